/*
 * Loads an image through the default AWT toolkit, which returns at once while pixel data arrives
 * in the background. Asking for the width with a LoadFailureObserver registers that observer for
 * later updates, so any load error is logged with its URL.
 */
package prirotor.server.impl;

import com.mivalor.debug.Logger;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.net.URL;

/** A simple ImageLoader implementation that uses the AWT image loading
 * mechanism to load images in an asynchronous fashion. */

public final class AsynchronousImageLoader implements ImageLoader {

  private static final Logger logger = Logger.get("prirotor.map.internal.AsynchronousImageLoader");

  @Override
  public final Image load(final Url url) {

    Image image;
    URL u=StyleParser.toUrl(url);
    image=Toolkit.getDefaultToolkit().getImage(u);
    image.getWidth(new LoadFailureObserver(u));
    return image;

  }

  static final class LoadFailureObserver implements ImageObserver {

    private final URL url;

    public LoadFailureObserver(URL url) {

      this.url=url;

    }

    @Override
    public final boolean imageUpdate(Image image,int infoFlags,int x,int y,int width,int height) {

      if((infoFlags&ImageObserver.ERROR)>0) logger.error("Failed to load image: "+url);
      // Returning false tells AWT that no more updates are wanted, which happens once ALLBITS is
      // set; otherwise true keeps the observer registered.
      if((infoFlags&ImageObserver.ALLBITS)!=0) return false; else return true;

    }

  }

}

/*
 * Starts loading images from resource URLs through the AWT toolkit without waiting for them. An
 * observer logs load errors and tells AWT to stop sending updates once the image is complete.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.net.URL;

public final class ImageLoader implements ImageLoader2 {
    private static final Logger logger=Logger.get("prirotor.map.internal.AsynchronousImageLoader");

    public final Image loadImage(ResourceUrl resource) {
        URL u=ColorFontUtil.toURL(resource);
        Image result=Toolkit.getDefaultToolkit().getImage(u);
        // start the async load of the image
        result.getWidth(new LoadObserver(u));
        return result;
    }

    static Logger getLogger() {
        return logger;
    }

    static final class LoadObserver implements ImageObserver {
        private final URL url;

        public LoadObserver(URL url) {
            this.url=url;
        }

        public final boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
            if((infoflags & ImageObserver.ERROR)>0)
                getLogger().error(new StringBuffer("Failed to load image: ").append(url).toString());

            // Returning false once ALLBITS is set ends the updates. Until then, true keeps the
            // observer registered, including after an error has been logged.
            if((infoflags & ImageObserver.ALLBITS)!=0)
                return false;
            return true;
        }
    }

}

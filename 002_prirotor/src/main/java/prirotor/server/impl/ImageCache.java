package prirotor.server.impl;

import java.awt.Image;
import java.util.Hashtable;

/**
  * Caches images loaded by an ImageLoader, keyed by URL.
  */

public final class ImageCache {

  // Stored for URLs whose image could not be loaded
  private static final Object NULL_MARKER = new Object();
  /**
   * Created on first lookup and shared by all callers without synchronization.
   */
  private static Hashtable imageMap /* Url -> Image or NULL_MARKER */;
  private static ImageLoader imageSource = new AsynchronousImageLoader();

  // Public methods

  public static Image getImage(Url url) {
    Image i;
    if (imageMap != null) {
      Object o = imageMap.get(url);
      // A URL that failed before is loaded again on each call, and the marker is overwritten if it
      // succeeds.
      if (o == NULL_MARKER) i = null;
      else i = (Image) o;
    }
    else i = null;
    if (i == null) {
      i = imageSource.load(url);
      if (imageMap == null) imageMap = new Hashtable();
      if (i == null) imageMap.put(url, NULL_MARKER);
      else imageMap.put(url, i);
    }
    return i;
  }

  /**
    * Sets the loader used for images that are not yet cached.
    */
  public static void setImageSource(ImageLoader source) { ImageCache.imageSource = source; }

}

/*
 * Keeps one process-wide table of images by URL, filled lazily through a replaceable loader on the
 * first request for each URL.
 */
package prirotor.webmap.internal;

import java.awt.Image;
import java.util.Hashtable;

/**
 * Caches loaded images by URL.
 * 
 */
public final class ImageCache {

    /**
     * Marker stored for URLs whose load returned null, because Hashtable accepts no null values;
     * getImage turns it back into null.
     */
    private static final Object missing = new Object();

    private static Hashtable images;
    
    private static ImageLoader loader = new AsyncImageLoader();

    public static Image getImage(Url url) {
        Object cached = images == null ? null : images.get(url);
        Image im = cached == missing ? null : (Image) cached;
        if (im == null) {
            im = loader.load(url);
            if (images==null) images=new Hashtable();
            if (im ==null)
                images.put(url,missing);
            else
                images.put(url, im);
            
       }
        return im;
    }
    
    public static void setLoader(ImageLoader loader) {
        ImageCache.loader=loader;
    }
}

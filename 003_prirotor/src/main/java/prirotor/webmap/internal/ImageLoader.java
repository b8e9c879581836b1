package prirotor.webmap.internal;

import java.awt.Image;

/**
 * Loads images for ImageCache.
 */
public interface ImageLoader {

    /**
     *
     * @param name name of the image
     *
     * @return Image if available, null otherwise.
     */
    Image load(Url name);
}

package prirotor.server.impl;

import java.awt.Image;

/**
 * Loads images from a Url abstraction.
 */
public interface ImageLoader  {
    /**
     * Loads the image at the given location.
     */
    public Image load(Url url);
}

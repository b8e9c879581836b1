/*
 * Loads one image for a URL; ImageCache treats a null result as a failed load.
 */
package prirotor.webmap.internal;

import java.awt.Image;

public interface ImageLoader2 {
	Image loadImage(ResourceUrl url);
}

/*
 * Receives AWT loading updates for one image URL and logs when loading fails.
 */
package prirotor.webmap.internal;

import java.awt.Image;
import java.awt.image.ImageObserver;
import java.net.URL;

final class ImageLoadObserver implements ImageObserver {

    private final URL url;

    public ImageLoadObserver(final URL url) {
        this.url = url;
    }

    public final boolean imageUpdate(final Image img, final int infoflags, final int x, final int y, final int width, final int height) {
        if ((infoflags & ImageObserver.ERROR) > 0) {
            AsyncImageLoader.getLogger().error(new StringBuffer("Failed to load image: ").append(url).toString());
        }
        // Returning true keeps updates coming until ALLBITS reports the image complete.
        return (infoflags & ImageObserver.ALLBITS) == 0;
    }
}

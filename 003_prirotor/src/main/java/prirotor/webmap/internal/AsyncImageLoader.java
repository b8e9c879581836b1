/*
 * Starts loading an image through the default AWT toolkit and returns it at once, before its
 * pixels arrive; an ImageLoadObserver logs load failures.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;

public final class AsyncImageLoader implements ImageLoader {

    private static final Logger logger = Logger.get("prirotor.map.internal.AsynchronousImageLoader");

    public final Image load(final Url url) {
        final URL native_url = ConfigStyles.toURL(url);
        final Image img = Toolkit.getDefaultToolkit().getImage(native_url);
        // Asking for the width with an observer starts the load and attaches the observer to it.
        img.getWidth(new ImageLoadObserver(native_url));
        return img;
    }

    static Logger getLogger() {
        return logger;
    }
}

/*
 * Loads an image on the calling thread by converting the Url with StyleParser.toUrl and reading it
 * with ImageIO. An IOException is logged and yields null, and ImageIO itself returns null for data
 * that no reader accepts.
 */
package prirotor.server.impl;

import com.mivalor.debug.Logger;

import java.awt.Image;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class SynchronousImageLoader
implements ImageLoader {
    
    private final static Logger logger =
        Logger.get("prirotor.map.internal.SynchronousImageLoader");
    
    public SynchronousImageLoader() { }
    
    public final Image load(Url url) {
        try {
            return ImageIO.read(StyleParser.toUrl(url));
        }
        catch (IOException ioe) {
            logger.error("Failed to load image: " + url);
            return null;
        }
    }
}

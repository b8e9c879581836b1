/*
 * Creates RGB or ARGB images. When a display exists it uses the default screen's graphics
 * configuration so the pixel layout matches the screen, and otherwise it uses plain BufferedImage
 * instances.
 */
package prirotor.server.impl;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Transparency;
import java.awt.image.BufferedImage;

public final class CompatibleImages {

    /**
     * Set once when the class loads; it stays null on headless systems, which selects the plain
     * BufferedImage branch in both factories.
     */
    private static GraphicsConfiguration config;

    static {
        if ( !GraphicsEnvironment.isHeadless() ) {
            GraphicsEnvironment localGraphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice defaultScreenDevice = localGraphicsEnvironment.getDefaultScreenDevice();
            config = defaultScreenDevice.getDefaultConfiguration();
        }
    }

    public static BufferedImage createRgbImage(int width, int height) {
        if (config != null) {
            return config.createCompatibleImage(width, height, BufferedImage.TYPE_INT_RGB);
        }
        else {
            return new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        }
    }

    public static BufferedImage createArgbImage(int width, int height) {
        if (config != null) {
            // Transparency.TRANSLUCENT asks for an image with a full alpha channel.
            return config.createCompatibleImage(width, height, Transparency.TRANSLUCENT);
        }
        else {
            return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        }
    }
}

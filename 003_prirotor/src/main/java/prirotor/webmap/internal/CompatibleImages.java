/*
 * Creates opaque or transparent BufferedImages, using the default screen configuration when a
 * display exists and plain BufferedImage types otherwise.
 */
package prirotor.webmap.internal;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Transparency;
import java.awt.image.BufferedImage;

/**
 * Creates images compatible with the default screen device, falling back
 * to plain buffered images when running headless.
 */
public final class CompatibleImages {
    /**
     * Stays null when headless. The static block sets it once at class load, and both factory
     * methods branch on it.
     */
    private static GraphicsConfiguration defaultConfig;
    
    static {
        if (!GraphicsEnvironment.isHeadless()) {
            GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice device = environment.getDefaultScreenDevice();
            defaultConfig = device.getDefaultConfiguration();
        }
    }
 
    public static BufferedImage createOpaqueImage(int w,int h) {
        if (defaultConfig!=null) {
            return defaultConfig.createCompatibleImage(w, h, Transparency.OPAQUE);
        } else
            return new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB);
    }
    
    public static BufferedImage createTransparentImage(int w,int h) {
        if (defaultConfig!=null) {
            // BITMASK pixels are either fully opaque or fully transparent, while the headless
            // fallback TYPE_INT_ARGB keeps a full alpha channel, so partial transparency differs
            // between the two paths.
            return defaultConfig.createCompatibleImage(w, h, Transparency.BITMASK);
        } else
            return new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
    }

}

/*
 * Creates RGB and ARGB integer-pixel images that match the default screen when a display exists.
 * The static block looks up the default screen configuration once, at class load, and leaves it
 * null in headless mode. Each factory method then falls back to a plain BufferedImage of the same
 * type.
 */
package prirotor.webmap.internal;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;

public final class ImageFactory {
	private static GraphicsConfiguration defaultConfiguration;
	static {
		if (!GraphicsEnvironment.isHeadless()) {
			GraphicsEnvironment localGraphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
			GraphicsDevice defaultScreenDevice = localGraphicsEnvironment.getDefaultScreenDevice();
			defaultConfiguration = defaultScreenDevice.getDefaultConfiguration();
		}
	}

	public static BufferedImage createRgbImage(int width, int height) {
		if (defaultConfiguration != null) {
			return defaultConfiguration.createCompatibleImage(width, height, BufferedImage.TYPE_INT_RGB);
		} else {
			return new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		}
	}
	
	public static BufferedImage createArgbImage(int width, int height) {
		if (defaultConfiguration != null) {
			return defaultConfiguration.createCompatibleImage(width, height, BufferedImage.TYPE_INT_ARGB);
		} else {
			return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		}
	}
	
}

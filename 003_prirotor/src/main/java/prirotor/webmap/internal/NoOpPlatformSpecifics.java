package prirotor.webmap.internal;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URLConnection;

import prirotor.misc.internal.PlatformSpecificsImpl;

/**
 * Just a dummy implementation that does nothing.
 * It is used when no platform specific implementation
 * can or should be loaded.
 */
public final class NoOpPlatformSpecifics implements PlatformSpecificsImpl {

	/**
	 * @nowarn
	 */
	public boolean isAntialiasingEnabled(Graphics g) {
		return false;
	}

	/**
	 * @nowarn
	 */
	public void setAntialiasing(Graphics g, boolean set) {
	}

	/**
	 * @nowarn
	 */
	public Object getStroke2(Graphics g) {
		return null;
	}

	/**
	 * @nowarn
	 */
	public void setStroke2(Graphics g, Object stroke) {
	}

	/**
	 * @nowarn
	 */
	public Object createStroke(int width) {
		return null;
	}

	/**
	 * @nowarn
	 */
	public Object createDashedStroke(int width, int[] dashes) {
		return null;
	}

	/**
	 * @nowarn
	 */
	public Color createColor(int r, int g, int b, int a) {
		// The alpha value is dropped, giving an opaque color.
		return new Color(r, g, b);
	}

	/**
	 * @nowarn
	 */
	public void setConnectionOptions(URLConnection connection, int connTimeout) {

	}

	/**
	 * @nowarn
	 */
	public void resetConnectionOptions(URLConnection connection, int readTimeout) {

	}

	/**
	 * @nowarn
	 */
	public RuntimeException wrapException(Throwable cause) {
		// Only the message is kept; the cause and its stack trace are lost.
		return new RuntimeException(cause.getMessage());
	}

	/**
	 * @nowarn
	 */
	public void addMouseWheelHandler(Component source, WheelEventHandler handler) {
	}

	/**
	 * 
	 * @nowarn
	 */
	public void removeMouseWheelHandler(Component source, WheelEventHandler handler) {
	}

	/**
	 * @nowarn
	 */
	public void rotateGraphics(Graphics g, double scale, int w, int h) {
	}

	/**
	 * @nowarn
	 */
	public void setImageTexturePaint(Graphics g, Image image) {
	}
}

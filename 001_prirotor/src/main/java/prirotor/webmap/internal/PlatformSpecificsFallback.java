/*
 * Do-nothing implementation of PlatformSpecificsImpl. Drawing, connection and mouse wheel hooks
 * have no effect, the stroke factories and getStroke2 return null, and antialiasing is reported as
 * off. PlatformSpecifics uses it for old runtimes or when no other implementation can be loaded.
 */
package prirotor.webmap.internal;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URLConnection;

import prirotor.misc.internal.PlatformSpecificsImpl;

/**
 * This class is the fallback implementation for java specific classes.<br>
 * It is used for java 1.1 or if no other implementation could be loaded.
 */
public final class PlatformSpecificsFallback implements PlatformSpecificsImpl {

	public PlatformSpecificsFallback() {
	}

	public final boolean isAntialiasingEnabled(Graphics g) {
		return false;
	}
	
	public final void setAntialiasing(Graphics g, boolean aa) {
	}
	
	public final Object getStroke2(Graphics g) {
		return null;
	}

	public final void setStroke2(Graphics g, Object state) {
	}

	public final Object createDashedStroke(int length, int[] data) {
		return null;
	}

	public final Object createStroke(int length) {
		return null;
	}

	/**
	 * The alpha argument is ignored, so the resulting color is always opaque.
	 */
	public final Color createColor(int r, int g, int b, int alpha) {

		return new Color(r, g, b);
	}

	public final void resetConnectionOptions(URLConnection conn, int timeout) {
	}

	public final void setConnectionOptions(URLConnection conn, int timeout) {
	}

	/**
	 * Only the message is kept; the original cause and its stack trace are not attached.
	 */
	public final RuntimeException wrapException(Throwable t) {
		return new RuntimeException(t.getMessage());
	}
	
	public final void removeMouseWheelHandler(Component c, PlatformSpecifics.MouseEventListener l) {
	}

	public final void rotateGraphics(Graphics g, double factor, int dx, int dy) {
	}

	public final void setImageTexturePaint(Graphics g, Image i) {
	}

	public final void addMouseWheelHandler(Component c, PlatformSpecifics.MouseEventListener l) {
	}
}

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

	public final boolean isGraphicsSupported(Graphics g) {
		return false;
	}
	
	public final void setGraphicsFlag(Graphics g, boolean aa) {
	}
	
	public final Object getGraphicsState(Graphics g) {
		return null;
	}

	public final void restoreGraphicsState(Graphics g, Object state) {
	}

	public final Object createBuffer(int length, int[] data) {
		return null;
	}

	public final Object allocate(int length) {
		return null;
	}

	public final Color createColor(int r, int g, int b, int alpha) {

		return new Color(r, g, b);
	}

	public final void setReadTimeout(URLConnection conn, int timeout) {
	}

	public final void setConnectTimeout(URLConnection conn, int timeout) {
	}

	public final RuntimeException wrapException(Throwable t) {
		return new RuntimeException(t.getMessage());
	}
	
	public final void removeMouseListener(Component c, PlatformSpecifics.MouseEventListener l) {
	}

	public final void drawScaled(Graphics g, double factor, int dx, int dy) {
	}

	public final void drawImage(Graphics g, Image i) {
	}

	public final void addMouseListener(Component c, PlatformSpecifics.MouseEventListener l) {
	}
}

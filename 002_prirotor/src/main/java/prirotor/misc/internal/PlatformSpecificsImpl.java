/*
 * Declares the operations that vary by platform: antialiasing, strokes exchanged as Object,
 * colours with alpha, connection timeouts, exception wrapping, rotation and texture paints.
 * PlatformSpecifics12 implements it and PlatformSpecifics15 adds working timeouts.
 */
package prirotor.misc.internal;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URLConnection;

public interface PlatformSpecificsImpl {

	boolean isAntialiasing(Graphics g);

	void setAntialiasing(Graphics g, boolean value);

	Object getStroke2(Graphics g);

	void setStroke2(Graphics g, Object stroke);

	Object createStroke(int width);

	Object createDashedStroke(int width, int[] lengths);

	Color createColor(int r, int g, int b, int a);

	void setConnectTimeout(URLConnection connection, int i);

	void setReadTimeout(URLConnection connection, int i);

	RuntimeException wrapException(Throwable t);

	void rotate2(Graphics g, double theta, int x, int y);

	/** Sets a texture paint made from the image. */
	void drawTexture(Graphics g, Image i);
}

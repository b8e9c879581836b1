/*
 * Implements the platform hooks with Java2D. Every Graphics argument is cast to Graphics2D, so any
 * other Graphics raises ClassCastException. Strokes pass through the interface as plain Object
 * values that setStroke2 casts back to Stroke. Both timeout setters do nothing here, so
 * URLConnection defaults stay in place.
 */
package prirotor.misc.internal;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;
import java.net.URLConnection;

import prirotor.server.impl.CompatibleImages;

public class PlatformSpecifics12 implements PlatformSpecificsImpl {

	@Override
	public final boolean isAntialiasing(final Graphics g) {
		return ((Graphics2D) g).getRenderingHint(RenderingHints.KEY_ANTIALIASING) == RenderingHints.VALUE_ANTIALIAS_ON;
	}

	@Override
	public final void setAntialiasing(final Graphics g, final boolean value) {
		final Graphics2D g2 = (Graphics2D) g;
		if (value) {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		} else {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		}
	}

	@Override
	public final Object getStroke2(final Graphics g) {
		return ((Graphics2D) g).getStroke();
	}

	@Override
	public final void setStroke2(final Graphics g, final Object stroke) {
		((Graphics2D) g).setStroke((Stroke) stroke);
	}

	@Override
	public final Object createStroke(final int width) {
		return new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	}

	@Override
	public final Object createDashedStroke(final int width, final int[] lengths) {
		// A null lengths array leaves dashes null, which BasicStroke draws as a solid line.
		float[] dashes = null;
		if (lengths != null) {
			// Entries alternate on and off lengths in units of the stroke width. An odd count gets
			// one extra gap of one width so the entries pair up: {3} at width 2 becomes {5, 2}.
			if (lengths.length % 2 == 0) {
				dashes = new float[lengths.length];
			} else {
				dashes = new float[lengths.length + 1];
				dashes[lengths.length] = width;
			}
			for (int i = 0; i < lengths.length; i += 2) {
				// Even indexes are dashes and odd indexes are gaps. For lengths {3, 2} and width
				// 2, the dash is 1 + 2 * 2 = 5 and the gap is (2 + 1) * 2 = 6.
				dashes[i] = 1 + (lengths[i] - 1) * width;
			}
			for (int i = 1; i < lengths.length; i += 2) {
				dashes[i] = (lengths[i] + 1) * width;
			}
		}
		return new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10.0f, dashes, 0.0f);
	}

	@Override
	public final Color createColor(final int red, final int green, final int blue, final int alpha) {
		return new Color(red, green, blue, alpha);
	}

	@Override
	public void setConnectTimeout(final URLConnection connection, final int millis) {
	}

	@Override
	public void setReadTimeout(final URLConnection connection, final int millis) {
	}

	@Override
	public final RuntimeException wrapException(final Throwable t) {
		return new RuntimeException(t);
	}

	@Override
	public final void rotate2(final Graphics g, final double theta, final int x, final int y) {
		final Graphics2D g2 = (Graphics2D) g;
		g2.rotate(theta, x, y);
	}

	@Override
	public final void drawTexture(final Graphics g, final Image i) {
		final Graphics2D g2 = (Graphics2D) g;
		final int width = i.getWidth(null);
		final int height = i.getHeight(null);
		// getWidth and getHeight return -1 while the size is not yet known, and then the current
		// paint is left unchanged.
		if (width != -1 && height != -1) {
			final Rectangle r = new Rectangle(0, 0, width, height);
			final BufferedImage image = CompatibleImages.createArgbImage(width, height);
			// The image is copied into an ARGB BufferedImage because TexturePaint takes only a
			// BufferedImage. The rectangle anchors one tile at the origin at the image's own size.
			image.createGraphics().drawImage(i, 0, 0, null);
			final TexturePaint tp = new TexturePaint(image, r);
			g2.setPaint(tp);
		}
	}

}

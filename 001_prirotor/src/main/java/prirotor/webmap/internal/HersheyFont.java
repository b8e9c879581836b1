package prirotor.webmap.internal;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * A stroke font read from a file in the Hershey format (.jhf), as HersheyLabelLayer draws its
 * labels with it.
 * <p>
 * Each glyph of the file is a 5-character glyph number, a 3-character count of coordinate pairs,
 * then that many pairs of characters, each character giving a value as its distance from 'R'. The
 * first pair holds the left and right extent of the glyph, the others its vertices; the pair " R"
 * lifts the pen. A glyph may continue on the next line. The glyphs stand in the order of the
 * characters from ' ' on. In font units y grows downwards, the baseline is at 9 and capitals
 * reach up to -12.
 */
public final class HersheyFont {
	/**
	 * Character codes count from here, so the glyph at index i is drawn for the char FIRST_CHAR +
	 * i.
	 */
	private static final int FIRST_CHAR = ' ';
	private static final int BASELINE = 9;
	private static final int CAP_TOP = -12;

	/** The name the font is shared under. */
	public String name;
	/** Horizontal size of a font unit, in pixels. */
	public float width = 1f;
	/** Vertical size of a font unit, in pixels. */
	public float height = 1f;
	/** Where the y of drawString lies on the text: 3 at its baseline, else at its middle. */
	public int direction = 3;
	/** Where the x of drawString lies on the text: 0 at its center, else at its left end. */
	public int alignment = 1;
	/** Rotation of the text in degrees, counterclockwise. */
	public double angle;

	private final int[] left;
	private final int[] right;
	/** Per glyph its vertices as x, y pairs; Integer.MIN_VALUE pairs lift the pen. */
	private final int[][] vertices;

	public HersheyFont(URL url) {
		if (url == null) {
			throw new IllegalArgumentException("Hershey font not found");
		}
		// Each byte becomes one char as it stands, so the file is read as ISO-8859-1.
		StringBuffer text = new StringBuffer();
		try {
			InputStream in = url.openStream();
			try {
				int c;
				while ((c = in.read()) >= 0) {
					// Line ends only wrap long glyphs, so they are dropped.
					if (c != '\n' && c != '\r') {
						text.append((char) c);
					}
				}
			}
			finally {
				in.close();
			}
		}
		catch (IOException e) {
			throw new IllegalArgumentException("Can not read Hershey font " + url + ": " + e.getMessage());
		}

		ArrayList<int[]> glyphs = new ArrayList<int[]>();
		int pos = 0;
		// Fewer than 8 characters left cannot hold a glyph header, so such a tail is ignored.
		while (pos + 8 <= text.length()) {
			// The 5-character glyph number is skipped; glyphs are indexed only by their order. The
			// count includes the extent pair, so a count of 1 gives a glyph with no vertices.
			int pairs = Integer.parseInt(text.substring(pos + 5, pos + 8).trim());
			pos += 8;
			// Checked before reading, so a cut-off last glyph is refused instead of reading past
			// the text.
			if (pos + 2 * pairs > text.length()) {
				throw new IllegalArgumentException("Truncated glyph in Hershey font " + url);
			}
			int[] glyph = new int[2 * pairs];
			for (int i = 0; i < glyph.length; i += 2) {
				char x = text.charAt(pos + i);
				char y = text.charAt(pos + i + 1);
				// Real coordinates stay within the char range, so they never clash with the
				// Integer.MIN_VALUE marker.
				boolean penUp = x == ' ' && y == 'R';
				glyph[i] = penUp ? Integer.MIN_VALUE : x - 'R';
				glyph[i + 1] = penUp ? Integer.MIN_VALUE : y - 'R';
			}
			pos += 2 * pairs;
			glyphs.add(glyph);
		}

		left = new int[glyphs.size()];
		right = new int[glyphs.size()];
		vertices = new int[glyphs.size()][];
		for (int i = 0; i < glyphs.size(); i++) {
			int[] glyph = glyphs.get(i);
			left[i] = glyph[0];
			right[i] = glyph[1];
			vertices[i] = new int[glyph.length - 2];
			System.arraycopy(glyph, 2, vertices[i], 0, glyph.length - 2);
		}
	}

	private int glyphIndex(char c) {
		int i = c - FIRST_CHAR;
		// Characters the font lacks are drawn as '?' or, without that, as space.
		if (i < 0 || i >= vertices.length) {
			i = '?' - FIRST_CHAR;
		}
		// A font with fewer than 32 glyphs has no '?', so glyph 0, the space, stands in.
		return i < vertices.length ? i : 0;
	}

	/** The advance of the text, in font units. */
	private int advance(String s) {
		int w = 0;
		for (int i = 0; i < s.length(); i++) {
			int g = glyphIndex(s.charAt(i));
			// For example, extents -5 and 5 advance the pen by 10 units.
			w += right[g] - left[g];
		}
		return w;
	}

	/** Font units from where x and y lie on the text to its left end and to its baseline. */
	private double[] origin(String s) {
		// For example, an advance of 20 units puts x 10 units right of the left end.
		double u = alignment == 0 ? -advance(s) / 2.0 : 0;
		// The value is (9 - -12) / 2 = 10.5, so y lies 10.5 units above the baseline, halfway
		// between it and the cap tops.
		double v = direction == 3 ? 0 : (BASELINE - CAP_TOP) / 2.0;
		return new double[] { u, v };
	}

	/** Turns a point of the text, in font units from its left end and baseline, to the display. */
	private int[] toDisplay(double u, double v, int x, int y, double[] origin) {
		double su = (u + origin[0]) * width;
		double sv = (v + origin[1]) * height;
		double a = Math.toRadians(angle);
		double cos = Math.cos(a);
		double sin = Math.sin(a);
		// With y growing downwards, this turns the text counterclockwise on screen. At 90 degrees
		// the text runs upward.
		return new int[] {
			x + (int) Math.round(su * cos + sv * sin),
			y + (int) Math.round(sv * cos - su * sin) };
	}

	public final void drawString(String s, int x, int y, Graphics g) {
		double[] origin = origin(s);
		int pen = 0;
		for (int i = 0; i < s.length(); i++) {
			int glyph = glyphIndex(s.charAt(i));
			int[] v = vertices[glyph];
			int[] last = null;
			for (int k = 0; k < v.length; k += 2) {
				if (v[k] == Integer.MIN_VALUE) {
					// A lift ends the polyline, so the next vertex starts a new one and no line
					// joins the two.
					last = null;
					continue;
				}
				// Shifting by the left extent puts the glyph's left edge at the pen. Subtracting
				// BASELINE makes v 0 on the baseline.
				int[] p = toDisplay(pen + v[k] - left[glyph], v[k + 1] - BASELINE, x, y, origin);
				if (last != null) {
					g.drawLine(last[0], last[1], p[0], p[1]);
				}
				last = p;
			}
			pen += right[glyph] - left[glyph];
		}
	}

	/**
	 * The display box of the text drawn at x, y: from its left to its right end and from the top
	 * of capitals to the baseline.
	 */
	public final Rectangle getBounds(String s, int x, int y, Graphics g) {
		double[] origin = origin(s);
		int w = advance(s);
		Rectangle bounds = null;
		// For rotated text, the result is the axis-aligned box around all four corners. An empty
		// string gives a box of zero width.
		double[][] corners = { { 0, CAP_TOP - BASELINE }, { w, CAP_TOP - BASELINE }, { 0, 0 }, { w, 0 } };
		for (int i = 0; i < corners.length; i++) {
			int[] p = toDisplay(corners[i][0], corners[i][1], x, y, origin);
			if (bounds == null) {
				bounds = new Rectangle(p[0], p[1], 0, 0);
			}
			else {
				bounds.add(p[0], p[1]);
			}
		}
		return bounds;
	}
}

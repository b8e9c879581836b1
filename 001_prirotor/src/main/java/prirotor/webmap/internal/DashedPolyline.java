/*
 * Draws line features as polylines whose stroke width and dash pattern come from configuration,
 * either one default or per feature through a bound attribute column. The constructor parses the
 * default pattern and any keyed patterns into the dashes table. drawFeatures then takes one of
 * four paths: plain polylines while thin lines are interacting, a perspective renderer, a
 * per-feature stroke path, or one shared stroke for all features. update recomputes xScale and
 * yScale, which only the perspective path reads, so it has to run before that path draws. The
 * xPoints and yPoints buffers are shared by every path that calls g.drawPolyline and grow through
 * ensureCapacity.
 */
package prirotor.webmap.internal;

import java.awt.Graphics;
import java.util.StringTokenizer;

import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;

public final class DashedPolyline
extends LineLayerBase
{
	/**
	 * Reused coordinate buffers for g.drawPolyline; they start at 200 entries and are replaced by
	 * larger arrays when a feature has more points, and are never shrunk.
	 */
	private int[] xPoints = new int[200];
	private int[] yPoints = new int[200];
	/**
	 * Per-axis inverse of the dataset ratio times display-to-geo size, set in update; multiplied
	 * into the renderer scale in the perspective path.
	 */
	private float xScale, yScale;

	/**
	 * Holds the default dash pattern as an int[] or null, plus per-key patterns when an attribute
	 * column is bound.
	 */
	private final AttributeTable		dashes;

	DashedPolyline(ConfigNode node, MapResources resources) throws RaveException, MapException, WebMapException {
		super(node, resources);

		dashes = new AttributeTable((Object) null);

		String s;

		// Binding the column is what lets dashes.resolveValue choose a pattern per feature in
		// drawFeatures.
		if (node.hasValue("dashesAttribute"))
			dashes.bindColumn(dataset.classNamed(className), node.getValue("dashesAttribute"));

		ConfigNode[] subNodes;
		int i;
		String key;

		if (node.hasValue("dashes")) {
			// A blank 'dashes' value stores a null default pattern instead of calling parseDashes.
			if ((s = node.getValue("dashes", "")).trim().length() == 0)
				dashes.defaultValue = null;
			else
				dashes.defaultValue = parseDashes(s);
		}

		// Keyed sub-nodes are read only when an attribute is bound; each maps its key to a parsed
		// pattern, and a blank value maps to null.
		if (node.hasValue("dashesAttribute") && (subNodes = node.getSubNodes("dashes")) != null) {
			for (i = 0; i < subNodes.length; i++) {
				key = subNodes[i].getValue("key");

				int[] pattern;

				if ((s = subNodes[i].getValue("value", "")).trim().length() == 0)
					pattern = null;
				else
					pattern = parseDashes(s);

				dashes.setField(key, (Object)pattern);
			}
		}
	}

	/**
	 * Splits on whitespace and parses each token as an int, e.g. "4 2" gives {4, 2}; an empty or
	 * all-blank string gives null, and any non-integer token throws WebMapException.
	 */
	private static int[] parseDashes(String s) throws WebMapException {
		StringTokenizer tokenizer = new StringTokenizer(s);
		int count;

		if ((count = tokenizer.countTokens()) == 0)
			return null;

		int[] values = new int[count];

		for (int j = 0; j < values.length; j++) {
			try	{
				values[j] = Integer.parseInt(tokenizer.nextToken());
			}
			catch (NumberFormatException e) {
				throw new WebMapException("Non-numeric values in 'dashes' attribute!");
			}
		}

		return values;
	}

	public final void drawFeatures(Graphics g, Cursor2 cursor) throws RaveException {
		g.setPaintMode();

		GraphicsStateGuard guard = new GraphicsStateGuard(g, computeLevel());
		g.setColor(this.getDefaultColor());

		int defaultWidth = this.getDefaultWidth();
		// bufferSize acts as an 8.8 fixed-point factor: width 4 with bufferSize 512 gives
		// (4*512)>>8 = 8.
		int lineWidth = (defaultWidth * bufferSize) >> 8;

		int[] defaultDashes = (int[])dashes.defaultValue;
		// True when width or dash pattern has per-feature values, which selects the per-feature
		// stroke branch below.
		boolean varying = widthStyle.hasValues() || dashes.hasValues();

		// While thin lines are interacting, features are drawn with whatever stroke is current and
		// the dash patterns are not applied.
		if (thinLines && interacting2) {
			this.drawPolylines(g, cursor);
		} else if (coordinateTransformer instanceof PerspectiveTransformer) {
			GeometryBuilder builder = cursor.createBuilder();
			PointArray points = new PointArray();
			PolylineRenderer renderer = new PolylineRenderer();
			renderer.graphics = g;
			renderer.transformer = coordinateTransformer;

			while (cursor.fillBuilder(builder)) {
				builder.setPoints(points);
				g.setColor(getColor(builder));
				int width;

				// Widths below 2 are passed unscaled; otherwise the width is scaled by
				// bufferSize*3/512, e.g. width 4 with bufferSize 256 gives (4*256*3)>>9 = 6, and
				// then by xScale and yScale.
				if ((width = getWidth(builder)) < 2) {
					renderer.setScale(width, width);
				} else {
					int scaled = (width * bufferSize * 3) >> 9;
					renderer.setScale((int)(xScale * scaled), (int)(yScale * scaled));
				}

				renderer.draw(points, 0, points.size());
			}
		} else if (varying) {
			Object savedStroke = PlatformSpecifics.getStroke(g);
			GeometryBuilder builder = cursor.createBuilder();
			PointArray points = new PointArray();
			boolean widthVaries = widthStyle.hasValues();
			boolean dashesVary = dashes.hasValues();
			boolean colorVaries = colorStyle.hasValues();
			int baseWidth = getDefaultWidth();
			baseWidth = (baseWidth * bufferSize) >> 8;
			int[] baseDashes = (int[])dashes.defaultValue;
			// The -1 width and the empty array stand in for "no previous stroke", so the first
			// feature is normally seen as a change and installs its own stroke.
			int lastWidth = -1;
			int[] lastDashes = new int[0];

			while (cursor.fillBuilder(builder)) {
				builder.setPoints(points);
				toDisplay(points);

				if (points.size() != 0) {
					if (colorVaries)
						g.setColor(getColor(builder));

					boolean changed = false;
					int width = baseWidth;
					int[] pattern = baseDashes;

					if (widthVaries)
						width = (getWidth(builder) * bufferSize) >> 8;

					if (dashesVary)
						pattern = (int[])dashes.resolveValue(builder);

					// Width is compared only when it varies; otherwise every feature uses the
					// fixed baseWidth.
					if (widthVaries && width != lastWidth)
						changed = true;

					// Only replace the stroke when the dash pattern differs from the previous one
					if (dashesVary)
						if (pattern != lastDashes && (pattern == null || lastDashes == null || pattern.length != lastDashes.length)) {
							changed = true;
						} else if (pattern != lastDashes && pattern != null && lastDashes != null) {
							// Element-wise comparison is reached only for two distinct non-null
							// arrays of equal length.
							for (int k = 0; k < pattern.length; k++) {
								if (pattern[k] != lastDashes[k]) {
									changed = true;

									break;
								}
							}
						}

					// When nothing changed, the stroke set for an earlier feature stays on g, so
					// no new stroke is built.
					if (changed) {
						PlatformSpecifics.setStroke(g, PlatformSpecifics.createBuffer(width, pattern));
					}

					lastWidth = width;
					lastDashes = pattern;

					int size;

					ensureCapacity(size = points.size());

					for (int n = 0; n < size; n++) {
						xPoints[n] = points.getX(n);
						yPoints[n] = points.getY(n);
					}

					g.drawPolyline(xPoints, yPoints, size);
				}
			}

			// Puts back the stroke saved before the loop so drawing after this layer does not
			// inherit the last feature's stroke.
			PlatformSpecifics.setStroke(g, savedStroke);
		} else {
			Object savedStroke = PlatformSpecifics.getStroke(g);
			PlatformSpecifics.setStroke(g, PlatformSpecifics.createBuffer(lineWidth, defaultDashes));
			this.drawPolylines(g, cursor);
			PlatformSpecifics.setStroke(g, savedStroke);
		}

		// Restores the graphics state captured by the guard at the start, after whichever branch
		// ran.
		guard.restore();
	}

	protected final void update(boolean flag1, boolean flag2, MapContainer container) throws WebMapException {
		super.update(flag1, flag2, container);

		xScale = 1.0F / (float)(dataset.getRatio(0) * coordinateTransformer.getWidth() / coordinateTransformer.getGeoWidth());
		yScale = 1.0F / (float)(dataset.getRatio(1) * coordinateTransformer.getHeight() / coordinateTransformer.getGeoHeight());
	}

	private final void drawPolylines(Graphics g, Cursor2 cursor) throws RaveException {
		GeometryBuilder builder = cursor.createBuilder();
		PointArray points = new PointArray();

		int j;

		// With per-feature colors each feature sets its own color; otherwise the color already set
		// on g is used for all.
		if (colorStyle.hasValues()) {
			while (cursor.fillBuilder(builder)) {
				builder.setPoints(points);
				toDisplay(points);

				if (points.size() != 0) {
					g.setColor(getColor(builder));
					ensureCapacity(j = points.size());

					for (int i = 0; i < j; i++) {
						xPoints[i] = points.getX(i);
						yPoints[i] = points.getY(i);
					}

					g.drawPolyline(xPoints, yPoints, j);
				}
			}
		} else {
			while (cursor.fillBuilder(builder)) {
				builder.setPoints(points);
				toDisplay(points);

				if (points.size() != 0) {
					ensureCapacity(j = points.size());

					for (int k = 0; k < j; k++) {
						xPoints[k] = points.getX(k);
						yPoints[k] = points.getY(k);
					}

					g.drawPolyline(xPoints, yPoints, j);
				}
			}
		}
	}

	/**
	 * Both arrays grow together; old contents are not copied because every caller refills them
	 * before drawing.
	 */
	private final void ensureCapacity(int size) {
		if (xPoints.length < size) {
			xPoints = new int[size];
			yPoints = new int[size];
		}
	}
}

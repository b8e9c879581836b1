package prirotor.webmap.internal;

import java.awt.Graphics;
import java.util.StringTokenizer;

import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;

/// A line layer that can draw dashed lines and variable-width pitched lines.
/// <p><b>dashes</b> is a whitespace-separated list of integers giving the default dash pattern.
/// If <b>dashesAttribute</b> is given, it names a feature attribute whose value selects a dash pattern
/// from the <b>dashes</b> sub-nodes, each of them holding a <b>key</b> and a <b>value</b>.</p>
public final class DashedLineLayer extends AbstractLineLayer
{
	private float    xScale, yScale;

	/// The dash patterns, the default one from <b>dashes</b> and those selected by <b>dashesAttribute</b>.
	private final AttributeValueMap dashStyle = new AttributeValueMap(null);

	private int[] xs = new int[200];
	private int[] ys = new int[200];


	/// @param parentElem   The configuration node of this map layer.
	DashedLineLayer(ConfigNode parentElem, MapResources resources) throws RaveException, LayerException, ConfigurationException
	{
		super(parentElem, resources);

		ConfigNode config = parentElem;

		// The selector is bound before the default and named patterns are read, so the patterns
		// below fill a map that already knows which attribute it reads.
		if (config.hasValue("dashesAttribute")) {
			dashStyle.bind(lookup.getAttribute(attributeName),
							config.getValue("dashesAttribute"));
		}
		if (config.hasValue("dashes")) {
			String dashesStr = config.getValue("dashes", "");
			// A blank or whitespace-only "dashes" value clears the default pattern, which gives
			// solid lines.
			if (dashesStr.trim().length() == 0)
				dashStyle.defaultValue = null;
			else {
				int[] dashes = parseDashes(dashesStr);
				dashStyle.defaultValue = dashes;
			}
		}
		// Named patterns are read only when a selecting attribute exists; without one, "dashes"
		// sub-nodes are ignored.
		if (parentElem.hasValue("dashesAttribute")) {
			ConfigNode[] configs = parentElem.getSubNodes("dashes");
			if (configs != null) {
				for (int i=0; i<configs.length; i++) {
					String key = configs[i].getValue("key");
					// A missing or blank value parses to null, so that key selects a solid line.
					String dashesStr = configs[i].getValue("value", "");
					int[] dashes = parseDashes(dashesStr);
					dashStyle.setNamedValue(key, dashes);
				}
			}
		}
	}


	/**
	 * Returns null for a string with no tokens, meaning solid; for example "4 2" gives {4, 2}. Any
	 * non-integer token fails the whole pattern.
	 */
	private static int[] parseDashes(String dashesStr) throws ConfigurationException
	{
		int[] dashes;
		StringTokenizer tokens = new StringTokenizer(dashesStr);
		int length = tokens.countTokens();
		if (length == 0)
			return null;
		try {
			dashes = new int[length];
			for (int j=0; j<length; j++)
				dashes[j] = Integer.parseInt(tokens.nextToken());
		} catch (NumberFormatException e) {
			throw new ConfigurationException("Non-numeric values in 'dashes' attribute!");
		}
		return dashes;
	}


	/// Renders the given features.
	/// @param graphics  The graphics object containing the image to render to.
	/// @param features  The features to render.
	public final void paintFeatures(Graphics graphics, RaveIterator features)
			   throws RaveException
	{
		graphics.setPaintMode();
		final RenderHintScope scope = new RenderHintScope(graphics, updateScale());

		graphics.setColor(getBaseColor());
		// Base width is scaled by gridSize in 1/256 units; for example width 3 with gridSize 256
		// gives 3 pixels.
		int flatWidthPixels = this.getBaseWidth() * gridSize >> 8;

		final int[] buffer    = (int[]) dashStyle.defaultValue;
		boolean useMult = (widthAttributes.hasValues() || dashStyle.hasValues());
		// Thin lines after an update skip strokes and dashes entirely and draw with the default
		// pen.
		if (thinLines && updated) {
			drawSimple(graphics, features);
			scope.restore();
			return;
		}
		if (coordinateTransformer instanceof PitchedTransformer) {
			// a pitched transformer means the line width follows the feature and the map scale.
			GeometrySink pipe = features.newSink();
			PointArray points = new PointArray();
			PolylineRenderer renderer = new PolylineRenderer();
			renderer.graphics = graphics;
			renderer.transformer = coordinateTransformer;
			while (features.next(pipe)) {
				pipe.getPoints(points);
				graphics.setColor(getColor(pipe));
				int w = getWidth(pipe);
				// Widths below 2 keep a hairline pen; wider lines are scaled by gridSize*3/512,
				// then by the per-axis scale set in update.
				if (w < 2)
					renderer.setPenSize(w, w);
				else {
					// For example w=4, gridSize=256 gives 4*256*3>>9 = 6 before the axis scale.
					w = w*gridSize*3 >> 9;
					renderer.setPenSize((int) (xScale * w), (int) (yScale * w));
				}
				renderer.strokePath(points, 0, points.size());
			}
		}
		else if (useMult) {
			Object oldState = PlatformSpecifics.saveState(graphics);
			GeometrySink pipe = features.newSink();
			PointArray points = new PointArray();
			boolean widthAttr = widthAttributes.hasValues();
			boolean dashAttr = dashStyle.hasValues();
			boolean colorAttr = colorAttributes.hasValues();

			int baseWidthPixels = this.getBaseWidth() * gridSize >> 8;
			final int[] defaultDashes = (int[]) this.dashStyle.defaultValue;
			// Starts as an empty array, not null, so the first feature with a null pattern still
			// counts as changed and sets its stroke.
			int[] lastDashes = new int[0];
			int lastWidthPixels = -1;
			int size;
			while (features.next(pipe)) {
				pipe.getPoints(points);
				convertVertices(points);
				if (points.size() == 0)  // vertices were all clipped
					continue;

				if (colorAttr)
					graphics.setColor(getColor(pipe));

				int widthPixels = (widthAttr
								   ? getWidth(pipe)
								   : baseWidthPixels);
				int[] dashes = (dashAttr
								? (int[]) dashStyle.getValueFor(pipe)
								: defaultDashes);
				// Only replace the stroke when the line width or the dash pattern has changed.
				if (!widthAttr || widthPixels == lastWidthPixels) {
					if (dashAttr) {
						boolean equal;
						if (dashes == null && lastDashes == null)
							equal = true;
						else if (dashes != null && lastDashes != null && dashes.length == lastDashes.length) {
							equal = true;
							for (int j=0; j<dashes.length; j++) {
								if (dashes[j] != lastDashes[j]) {
									equal = false;
									break;
								}
							}
						}
						else
							equal = false;
						if (!equal) {
							PlatformSpecifics.restoreState(graphics,
																   PlatformSpecifics.createBuffer(widthPixels, dashes));
						}
					}
				}
				else {
					PlatformSpecifics.restoreState(graphics,
														   PlatformSpecifics.createBuffer(widthPixels, dashes));
				}
				lastWidthPixels = widthPixels;
				lastDashes = dashes;

				// draw the path.
				size = points.size();
				// The coordinate buffers only grow; they are reused across features and calls.
				ensureCapacity(size);
				for (int i=0; i<size; i++) {
					xs[i] = points.getX(i);
					ys[i] = points.getY(i);
				}
				graphics.drawPolyline(xs, ys, size);
			}
			// restore the old state
			PlatformSpecifics.restoreState(graphics, oldState);
		}
		else {
			// one width and one dash pattern for all lines.
			Object oldState = PlatformSpecifics.saveState(graphics);
			PlatformSpecifics.restoreState(graphics, PlatformSpecifics.createBuffer(flatWidthPixels, buffer));
			drawSimple(graphics, features);
			// restore the old state
			PlatformSpecifics.restoreState(graphics, oldState);
		}

		scope.restore();
	}


	/// Sets the scale factors for the pitched lines, so that they can be resized correctly at varying
	/// zoom levels.
	protected final void update(boolean cursor, boolean zoom, MapComponent sender) throws ConfigurationException
	{
		// The scales are the inverse of pixels per geo unit on each axis, so pitched widths follow
		// the zoom level.
		super.update(cursor, zoom, sender);
		xScale = 1.0F / (float) ((lookup.getAxisScale(0) * coordinateTransformer.getWidth()) / coordinateTransformer.getGeoWidth());
		yScale = 1.0F / (float) ((lookup.getAxisScale(1) * coordinateTransformer.getHeight()) / coordinateTransformer.getGeoHeight());
	}


	/**
	 * Draws every feature as a polyline with whatever stroke is set on the graphics; the colour is
	 * set per feature only when colour attributes exist.
	 */
	private void drawSimple(Graphics graphics, RaveIterator features)
			   throws RaveException
	{
		GeometrySink pipe = features.newSink();
		PointArray points = new PointArray();

		if (colorAttributes.hasValues()) {
			while (features.next(pipe)) {
				pipe.getPoints(points);
				convertVertices(points);
				if (points.size() == 0)
					continue;
				graphics.setColor(getColor(pipe));
				int size = points.size();
				ensureCapacity(size);
				for (int i=0; i<size; i++) {
					xs[i] = points.getX(i);
					ys[i] = points.getY(i);
				}
				graphics.drawPolyline(xs, ys, size);
			}
		}
		else {
			while (features.next(pipe)) {
				pipe.getPoints(points);
				convertVertices(points);
				if (points.size() == 0)
					continue;
				int size = points.size();
				ensureCapacity(size);
				for (int i=0; i<size; i++) {
					xs[i] = points.getX(i);
					ys[i] = points.getY(i);
				}
				graphics.drawPolyline(xs, ys, size);
			}
		}
	}


	/**
	 * The arrays are replaced only when too small; the old contents are not kept.
	 */
	private void ensureCapacity(int size)
	{
		if (xs.length < size) {
			xs = new int[size];
			ys = new int[size];
		}
	}

}

package prirotor.webmap.internal;

import java.awt.Graphics;

import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;

/**
 * Paints points or vertices of a dataset. When the layer has a
 * symbolAttribute or imageAttribute attribute it will be used to display a named
 * point symbol. Named point symbols can be defined using image
 * tags added to the PointLayer itself.
 */
public final class PointLayer extends FeatureLayer {
	private final AttributeTable symbols = new AttributeTable(null);
	private NamedColor color = ConfigStyles.defaultColor;
	/**
	 * Holds the width of a point, or 0 if the point should be displayed using a NamedSymbol.
	 */
	private int width = 0;
	/** Creates a new PointLayer, PointLayer takes a width parameter
	 * in the config. Setting the width to a value greater than 0
	 * will results in a point of width by width dots to be displays
	 * instead of the symbol.
	 * <dl>
	 * <dt>Configuration Attributes.</dt>
	 * <dd>
	 * <dl>
	 *	<dt>color</dt><dd>The color the PointLayer draws its points with. (optional)</dd>
	 *	<dt>width</dt><dd>The width of each of the points (in pixels). Points with a width greater than 0 are displayed
	 *						as rectangles filled with the color specified (optional)</dd>
	 * 	<dt>symbolAttribute</dt><dd>The name of the attribute containing the named image that should be used.</dd>
	 * 	<dt>imageAttribute</dt>
	 * 	<dd>The name of the attribute containing the named image that should be used.</dd>
	 * 	<dt>image</dt>
	 * 	<dd>The name of the default image that should be used.</dd>
	 * <dt>&lt;image&gt;</dt><dd>A child of the element, should describe a named image for use in the layer.</dd>
	 * </dl>
	 * </dd></dl>
	 * @param el
	 * @param e
	 */
	PointLayer(ConfigNode el, MapResources e) throws RaveException, MapException, MapException2 {
		super(el, e);

		width = el.getValue("width", width);
		color = ConfigStyles.resolve(el, "color", e, color);

		if (el.hasValue("symbolAttribute")) symbols.bind(dataset.getClassByName(className), el.getValue("symbolAttribute"));
		if (el.hasValue("imageAttribute")) symbols.bind(dataset.getClassByName(className), el.getValue("imageAttribute"));

		// The image attribute sets the default symbol, used when a feature's attribute names no
		// known symbol.
		if (el.hasValue("image")) symbols.defaultValue = ConfigStyles.resolve(el, "image", e, (NamedSymbol) symbols.defaultValue);

		// Load default: each of the symbols can be referenced by their name.
		ConfigNode[] nodes = el.getSubNodes("image");
		if (nodes == null) return;

		for (int t=0;t<nodes.length;t++) {
			// A file image is keyed by its value attribute and loaded from file; otherwise it is
			// keyed by key and resolved from value.
			boolean file = nodes[t].hasValue("file");
			String key = file ? nodes[t].getValue("value") : nodes[t].getValue("key");
			String use = file ? "file" : "value";

			NamedSymbol ps = ConfigStyles.resolve(nodes[t], use, e, (NamedSymbol) null);
			symbols.setNamedValue(key, ps);
		}
	}

	/**
	 * Paints the features of this layer.
	 * <p>Depending on the shape type of the class, each feature is drawn at an averaged
	 * point of its geometry, at each of its vertices, or at its single point.<br>If the width
	 * is greater than 0, a filled rectangle is drawn, otherwise the feature's symbol, if any.</p>
	 */
	public final void paintFeatures(Graphics g, RaveIterator iterator) throws RaveException {
		g.setColor(color.color);
		g.setPaintMode();

		// Shape types 3 and 6 are drawn at an averaged point, 2 and 5 at each vertex.
		int adjust = 0;
		Schema c = iterator.getClassRef();

		switch(c.shapeType) {
			case 3: case 6: adjust = 1; break;
			case 2: case 5: adjust = -1; break;
		}

		GeometrySink sink = iterator.createOutput();

		int[] p = new int[2];
		while (iterator.fill(sink)) {
			if (adjust > 0) {
				int sx = 0;
				int sy = 0;
				PointArray array = new PointArray();
				sink.fillPoints(array);
				//For some records this array has no point. 
				if (array.size() == 0) continue;
				// The averaged point is the mean of four samples at the middles of the first four
				// fifths of the vertex list. For example, 10 points give step 2 and use indices 1,
				// 3, 5 and 7. Fewer than 5 points give step 0, so point 0 is used four times.
				int step = array.size() / 5;
				for(int t=0;t<4;t++) {
					sx += array.get(0, step*t + step/2);
					sy += array.get(1, step*t + step/2);
				}

				sx /= 4;
				sy /= 4;

				p[0] = sx;
				p[1] = sy;
			}
			else if (adjust < 0) {
				PointArray array = new PointArray();
				sink.fillPoints(array);
				if ( array.size() == 0 ) continue;
				// Every vertex except the last is drawn here; the last one falls through to the
				// shared draw below.
				for(int i = 0; i < array.size()-1; i ++){
					// A new array is allocated for each vertex because toDisplay converts in
					// place.
					p = new int[2];
					p[0] = array.getX(i);
					p[1] = array.getY(i);
					toDisplay(p, p);
					drawPoint(g, sink, p[0], p[1]);
				}
				
				p[0] = array.getX(array.size()-1);
				p[1] = array.getY(array.size()-1);
			}
			else {
				sink.fillInts(p);
				// A point exactly at dataset origin 0,0 is treated as empty and skipped.
				if (p[0] == 0 && p[1] == 0) continue;
			}

			toDisplay(p, p);
			drawPoint(g, sink, p[0], p[1]);
		}
	}

	private void drawPoint(Graphics g, GeometrySink gs, int x, int y){
		NamedSymbol ps = (NamedSymbol) symbols.getValueFor(gs);

		// A positive width always draws a filled square centred on the point, ignoring symbols;
		// otherwise features without a resolved symbol are not drawn.
		if (width > 0) g.fillRect(x - width/2, y - width/2, width, width);
		else if (ps != null) ps.draw(g, x, y);
	}
}

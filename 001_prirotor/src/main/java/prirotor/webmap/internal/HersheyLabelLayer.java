/*
 * Draws labels with a Hershey vector font. The constructor picks the font file and glyph size from
 * one of two config forms. A "LabelLayer" node derives the size from an AWT font's point size; any
 * other node gives the font path and size directly. Loaded fonts are shared through the map
 * resources' item list, keyed by path, so the shared font's width and height are set again before
 * each measuring or drawing pass. update asks the labeler for label positions, and drawFeatures
 * then walks them, drawing either rotated text with a halo or horizontal text with an optional
 * shield box and halo.
 */
package prirotor.webmap.internal;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Vector;

import prirotor.RaveException;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;

/**
 * Label layer that draws its labels with a Hershey vector font.
 */
public final class HersheyLabelLayer extends LabelLayerBase {

	/**
	 * This instance can be the same object another layer uses for the same font path. Its size,
	 * direction, alignment and angle fields are therefore set just before each use.
	 */
	private final HersheyFont hersheyFont;

	private final float fontWidth;
	private final float fontHeight;

	private final boolean rotated;

	private final String hersheyFontName;
	private final Float hersheyFontWidth;
	private final Float hersheyHeight;

	/**
	 * Construct a LabelLayer from the configuration node.
	 * 
	 * @param l
	 *            a label configuration node
	 * @exception WebMapException
	 *                if the configuration has an unknown value
	 */
	HersheyLabelLayer(ConfigNode l, MapResources res) throws ClassNotFoundException,
            IllegalAccessException, InstantiationException, RaveException, MapException,
            WebMapException {

		super(l, res);

		rotated = l.getValue("rotated", false);

		String fontStr;
		if (l.getName().equals("LabelLayer")) {
            // The font's size is read below without a null check, so this node must yield a font
            // for "font".
            Font fn = ColorFontUtil.getFont(l, "font", (Font) null);
			hersheyFontName = l.getValue("hersheyFont", (String) null);
			float hersheyFontWidthV = l.getValue("hersheyFontWidth", -1f);
			// -1 means "not configured". A null then makes the size come from the AWT font size
			// instead.
			hersheyFontWidth = hersheyFontWidthV != -1f ? new Float(hersheyFontWidthV) : null;
			float hersheyHeightV = l.getValue("hersheyHeight", -1f);
			hersheyHeight = hersheyHeightV != -1f ? new Float(hersheyHeightV) : null;

			fontStr = hersheyFontName != null ? hersheyFontName : "/prirotor/res/futural.jhf";

            int fontSize = fn.getSize();
			// Example: a 12-point font with no Hershey overrides gives width 0.03*12 = 0.36 and
			// height 0.035*12 = 0.42.
			fontWidth = hersheyFontWidth != null ? hersheyFontWidth.floatValue() : 0.03f * fontSize;
			fontHeight = hersheyHeight != null ? hersheyHeight.floatValue() : 0.035f * fontSize;
		} else {
			// Other node types name the font file directly, and width and height default to 0.5
			// each.
			fontStr = l.getValue("font");
			fontWidth = l.getValue("fontWidth", 0.5f);
			fontHeight = l.getValue("fontHeight", 0.5f);

			hersheyFontName = null;
			hersheyFontWidth = null;
			hersheyHeight = null;

		}

		//
		// Hersheyfont
		//

		hersheyFont = loadHersheyFont(fontStr, l, res);

	}

	// Fonts are shared through the map resources, keyed by their path.
	private static HersheyFont loadHersheyFont(String fontStr, ConfigNode l, MapResources res) {

		// The list is created on first use. Every element is cast to HersheyFont, so the list must
		// hold only fonts.
		if (res.items == null)
			res.items = new Vector();
        Vector fonts = res.items;

		// This is a linear search by the path string. The first layer that asks for a path loads
		// and adds the font, and later layers with the same path get that same object.
		for (int i = 0; i < fonts.size(); i++)
			if (((HersheyFont) fonts.elementAt(i)).name.equals(fontStr))
				return (HersheyFont) fonts.elementAt(i);

        // The font path is resolved relative to the config node before it is turned into a URL.
        ResourceUrl url = ResourceUrl.parse(l.absolutePath(fontStr));
        HersheyFont f = new HersheyFont(ColorFontUtil.toURL(url));
		f.name = fontStr;
		fonts.addElement(f);
		return f;
	}

	public final void update(boolean isInteracting, boolean wasInteracting, MapContainer container)
			throws WebMapException {
		// The old result is cleared first, so any early return below leaves no labels to draw.
		labels = null;
		level = -1;

		super.update(isInteracting, wasInteracting, container);

		try {
            Cursor2 ci = fetchDrawable(true);

			// While interacting, a layer that is not intermediate-visible produces no labels.
			if (isInteracting && !intermediateVisible) {
				interacting = false;
				return;
			}

			if (ci == null) {
				interacting = false;
				return;
			}

			// This layer's size is applied to the possibly shared font before text is measured.
			hersheyFont.height = fontHeight;
			hersheyFont.width = fontWidth;

			// Text extents are measured with the container component's Graphics so the labeler can
			// place labels by their real size.
			textAccessor.calculateMetrics(container.getComponent().getGraphics());

			this.labels = labeler.createLabel(ci, textAccessor, placement, priority,
					coordinateTransformer, rotated, computeLevel(), subPriorityFactor);

		} catch (Exception e) {
			// Any failure becomes an Error that carries only the message, or "Unknown" when the
			// message is null.
			throw new Error(e.getMessage() == null ? "Unknown" : e.getMessage());
		}
	}

	/**
	 * Both loops walk the layer's labels field, taking one TileInfo per isReady/getInfo pair.
	 */
	public final void drawFeatures(Graphics graph, Cursor2 labels) {
		graph.setColor(getTextColor());
		graph.setPaintMode();

		hersheyFont.height = fontHeight;
		hersheyFont.width = fontWidth;

		// Rotated mode uses direction 1 and alignment 0, and each label sets its own angle. Each
		// TileInfo's width and height fields are used as the drawing position.
		if (rotated) {
			hersheyFont.direction = 1;
			hersheyFont.alignment = 0;

			while (this.labels.isReady()) {
                TileInfo i = this.labels.getInfo();
				// Entries whose visible flag is set are not drawn.
				if (i.visible)
					continue;

                String s = i.label;
                // The angle is the flags value divided by ten. For example, flags 450 gives 45.
                double angle = i.flags / 10;

				hersheyFont.angle = angle;

				// The halo is the text drawn four times in the halo colour, shifted one pixel
				// left, right, up and down. Then the text colour is restored so the main text
				// lands on top.
				if (getHaloColor() != null) {
					graph.setColor(getHaloColor());
					hersheyFont.drawString(s, i.width - 1, i.height, graph);
					hersheyFont.drawString(s, i.width + 1, i.height, graph);
					hersheyFont.drawString(s, i.width, i.height - 1, graph);
					hersheyFont.drawString(s, i.width, i.height + 1, graph);
					graph.setColor(getTextColor());
				}

				hersheyFont.drawString(s, i.width, i.height, graph);
			}
		} else {
			// Horizontal mode uses direction 3 and alignment 1 with no rotation.
			hersheyFont.direction = 3;
			hersheyFont.alignment = 1;
			hersheyFont.angle = 0.0;

			while (this.labels.isReady()) {
                TileInfo i = this.labels.getInfo();
                int x = i.width;
                int y = i.height;
                String s = i.label;

				if (getShieldColor() != null) {
                    // The shield box is 3 pixels wider than the text on each side, and its top is
                    // at y - minY. Example: text bounds 40x10 at x=100 give a box starting at x=97
                    // that is 46 wide and 12 high.
                    Rectangle bounds = hersheyFont.getBounds(s, i.width, i.height, graph);

                    int w = bounds.width;
                    int h = bounds.height;

					graph.setColor(getShieldColor());
					graph.fillRoundRect(x - 3, y - i.minY, w + 6, h + 2, 5, 5);
					// The box gets a gray outline drawn over its fill.
					graph.setColor(Color.gray);
					graph.drawRoundRect(x - 3, y - i.minY, w + 6, h + 2, 5, 5);
					graph.setColor(getTextColor());
				}

				if (getHaloColor() != null) {
					graph.setColor(getHaloColor());
					// Text is drawn 3 pixels below the label's y, and the halo copies use that
					// same offset.
					hersheyFont.drawString(s, x - 1, y + 3, graph);
					hersheyFont.drawString(s, x + 1, y + 3, graph);
					hersheyFont.drawString(s, x, y + 3 - 1, graph);
					hersheyFont.drawString(s, x, y + 3 + 1, graph);
					graph.setColor(getTextColor());
				}

				hersheyFont.drawString(s, x, y + 3, graph);
			}
		}
	}
}

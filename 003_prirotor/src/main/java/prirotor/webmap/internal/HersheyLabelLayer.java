/*
 * Draws labels with vector Hershey fonts, either upright with optional shield and halo or rotated
 * with an optional halo. The constructor reads character sizes from the config and gets the font
 * from a cache kept in MapResources.entries. update fetches features and asks the labeler for a
 * label cursor. paintFeatures walks that cursor and draws each label. Cached font objects are
 * shared by name across layers, so the character size is written back onto the font before
 * measuring and drawing.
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
 * Labels rendered via Hershey fonts.
 */
public final class HersheyLabelLayer extends AbstractLabelLayer {

    /**
     * This may be the same object as another layer's font, because loadFont shares fonts by file
     * name.
     */
    private final HersheyFont font;

    private final float charWidth;

    private final float charHeight;

    private final boolean rotated;

    // Hershey font settings read from the configuration
    private final String hersheyFont;
    private final Float hersheyFontWidth;
    private final Float hersheyHeight;


    //----------------------------------------------------------------
    // Construction
    //----------------------------------------------------------------

    /** Create a Label with the contents of the configuration */
	HersheyLabelLayer(ConfigNode config, MapResources resources) throws ClassNotFoundException, IllegalAccessException,
	InstantiationException, RaveException, MapException, LayerConfigException {
		super(config, resources);

        rotated = config.getValue("rotated", false);

		String file;
		// For LabelLayer nodes, the size comes from the font entry unless hersheyFontWidth or
		// hersheyHeight is given; -1.0f stands for absent. A size-12 font gives width 12*0.03 =
		// 0.36 and height 12*0.035 = 0.42.
		if (config.getName().equals("LabelLayer")) {
		    Font font = ConfigStyles.readFont(config, "font", (Font) null);

		    hersheyFont = config.getValue("hersheyFont", (String) null);
		    float _hersheyFontWidth = config.getValue("hersheyFontWidth", -1.0f);
		    hersheyFontWidth = _hersheyFontWidth != -1.0f? new Float(_hersheyFontWidth) : null;
		    float _hersheyHeight = config.getValue("hersheyHeight", -1.0f);
		    hersheyHeight = _hersheyHeight != -1.0f? new Float(_hersheyHeight) : null;

		    file = hersheyFont != null? hersheyFont : "/prirotor/res/futural.jhf";

		    int size = font.getSize();
		    charWidth = hersheyFontWidth != null? hersheyFontWidth.floatValue() : size*0.03f;
		    charHeight = hersheyHeight != null? hersheyHeight.floatValue() : size*0.035f;
		} else {
            hersheyFont = null;
            hersheyFontWidth = null;
            hersheyHeight = null;
            // Other node names name the font file directly and default both dimensions to 0.5.
            file = config.getValue("font");

            charWidth = config.getValue("fontWidth", 0.5f);
            charHeight = config.getValue("fontHeight", 0.5f);
		}
		font = loadFont(file, config, resources);
	}

	private static HersheyFont loadFont(String name, ConfigNode config, MapResources resources) {
		if (resources.entries == null) resources.entries = new Vector();
		final Vector fonts = resources.entries;
		// This is a linear search by exact name. The first layer to ask reads the stream, and
		// later layers with the same name reuse that instance.
		for (int i = 0; i < fonts.size(); i++) if (((HersheyFont)fonts.elementAt(i)).name.equals(name)) {
			return (HersheyFont)fonts.elementAt(i);
		}
        final HersheyFont font;
        font = new HersheyFont(ConfigStyles.readStream(Url.fromUrl(config.absolutePath(name))));
		font.name = name;
		fonts.addElement(font);
		return font;
	}

	//----------------------------------------------------------------
	// Filter
    //----------------------------------------------------------------


    /**
     * Filter the features and prepare them for drawing
     */
	public final void update(boolean boxChanged, boolean dataChanged, MapComponent map) throws LayerConfigException {
		// The old cursor is cleared before any early return, so a failed or empty update leaves
		// nothing to draw.
		labelIterator = null;
		currentLevel = -1;
		super.update(boxChanged, dataChanged, map);

		try {
			final RaveIterator selection = super.fetchFeatures(true);
			// While the box is changing and the layer is hidden during interaction, or when there
			// is no selection, the layer reports no content and keeps a null cursor.
			if ((boxChanged && !intermediateVisible) || selection == null) {
                hasContent = false;
                return;
            }

			// The shared font gets this layer's size before the labeler measures text through the
			// accessor.
			font.height = charHeight;
			font.width = charWidth;

			textAccessor.calculateMetrics(map.getComponent().getGraphics());
			labelIterator = labeler.createLabel(selection, textAccessor, placement, priority, coordinateTransformer, rotated, subPriorityIndex(), subPriorityFactor);
		}
		catch(Exception e) {
            // Every failure, including a checked one, becomes an Error carrying the message, or
            // "Unknown" if the message is null.
            throw new Error(e.getMessage() == null ? "Unknown" : e.getMessage());
		}
	}


    // Painting
    //----------------------------------------------------------------

	/**
     * Draws the interior.
     */
	public final void paintFeatures(Graphics g, RaveIterator selection) {
		// The labels come from labelIterator, not from the selection parameter; draw passes that
		// same cursor in.
		g.setColor(getTextColor());
		g.setPaintMode();
		font.height = charHeight;
		font.width = charWidth;

		if (rotated) {
			font.alignment = 1;
			font.lineSpacing = 0;
			while (labelIterator.hasNext()) {
                final LabelInfo l = labelIterator.current();
        		if (!l.visible) {
                    String text = l.text;
    				font.angle = l.angle / 10;
    				// The halo is four copies offset by one pixel left, right, up and down, drawn
    				// before the text in the text color.
    				if (getHaloColor() != null) {
                        g.setColor(getHaloColor());
                    	font.draw(text, l.x - 1, l.y, g);
                    	font.draw(text, l.x + 1, l.y, g);
                    	font.draw(text, l.x, l.y - 1, g);
                    	font.draw(text, l.x, l.y + 1, g);
                    	g.setColor(getTextColor());
                	}
                	font.draw(text, l.x, l.y, g);
                }
            }
		} else {
			font.alignment = 3;
			font.lineSpacing = 1;
			font.angle = 0;
			while (labelIterator.hasNext()) {
                final LabelInfo l = labelIterator.current();
				final int x = l.x, y = l.y;
				final String text = l.text;
                if (getShieldColor() != null) {
					final Rectangle rect = font.measure(text, l.x, l.y, g);
        		    g.setColor(getShieldColor());
                    // The shield starts 3 px left of the text, is 6 px wider and 2 px taller, and
                    // its top sits l.row above the baseline. A 40x10 text at (100,50) with row 8
                    // gives a 46x12 box at (97,42).
                    g.fillRoundRect(x - 3, y - l.row, rect.width + 6, rect.height + 2, 5, 5);
        		    g.setColor(Color.gray);
                    g.drawRoundRect(x - 3, y - l.row, rect.width + 6, rect.height + 2, 5, 5);
                    g.setColor(getTextColor());
                }
       		    if (getHaloColor() != null) {
                    g.setColor(getHaloColor());
                    font.draw(text, x - 1, y + 3, g);
                    font.draw(text, x + 1, y + 3, g);
                    font.draw(text, x, y + 3 - 1, g);
                    font.draw(text, x, y + 3 + 1, g);
                    g.setColor(getTextColor());
                }
                // Upright text, and its halo above, are drawn 3 px below the label point.
                font.draw(text, x, y + 3, g);
			}
		}
	}
}

package prirotor.webmap.internal;

import java.awt.Color;

import prirotor.RaveException;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;

/**
 * This is the abstract base class for all line layers.
 */
public abstract class AbstractLineLayer extends FeatureLayer {

    //----------------------------------------------------------------
    // Properties
    //----------------------------------------------------------------


    /** Default line color. */
    private static final NamedColor defaultColor = new NamedColor("", Color.red);

    /** Color map for this LineLayer, classifies according to the color attribute. */
	final AttributeTable colorAttributes = new AttributeTable(defaultColor);

    /** Width map for this LineLayer, classifies according to the width attribute. */
	final AttributeTable widthAttributes = new AttributeTable(Integer.valueOf(1));

    /** Global antialiasing flag. */
	private boolean antialiasingSet = false;
	private boolean antialiasing = false;

    /** Grid size. */
    int gridSize = 256;

    /** Whether the last update changed the box or the data. */
    boolean updated = false;

    /** Do not antialias during interaction? */
	private boolean noAntialiasDuringInteraction = false;

    /** Use one pixel lines during interaction? */
	boolean thinLines = false;


    //----------------------------------------------------------------
	// Construction
    //----------------------------------------------------------------


    /** Constructor. */
	AbstractLineLayer(ConfigNode config, MapResources resources) throws RaveException, MapException, LayerConfigException {
		super(config, resources);

		if (config.hasValue("width")) {
            // Only the default width is set here; per-value widths come from the "width" subnodes
            // further down.
            widthAttributes.defaultValue = Integer.valueOf(config.getValue("width", 1));
        }

		if (config.hasValue("color")) {
            colorAttributes.defaultValue = ConfigStyles.readColor(config, "color", resources, (NamedColor)colorAttributes.defaultValue);
        }

        if (config.hasValue("antialiasing")) {
            antialiasingSet = true;
            antialiasing = config.getValue("antialiasing", antialiasing);
        }

		if (config.hasValue("widthAttribute")) {
            widthAttributes.bind(dataset.lookup(className), config.getValue("widthAttribute"));
        }

		if (config.hasValue("colorAttribute")) {
            colorAttributes.bind(dataset.lookup(className), config.getValue("colorAttribute"));
        }

		// An unknown value is treated like "NONE" and leaves both flags false.
		String s = config.getValue("optimizationDuringInteraction", "NONE");
		if (s.equals("NO_ANTIALIAS")) {
            noAntialiasDuringInteraction = true;
            thinLines = false;
        } else if (s.equals("THIN_LINES")) {
            noAntialiasDuringInteraction = false;
            thinLines = true;
        } else if (s.equals("NO_ANTIALIAS_AND_THIN_LINES")) {
            noAntialiasDuringInteraction = true;
            thinLines = true;
        }

        // color and width classes
        ConfigNode[] children;
        // Width classes are read only when a widthAttribute is bound; a missing "value" becomes
        // -1.
        if (config.hasValue("widthAttribute")
        && (children = config.getSubNodes("width")) != null) {
            // fill table
            for (int i = 0; i < children.length; i++) {
                String name = children[i].getValue("key");
                widthAttributes.setNamedValue(name, Integer.valueOf(children[i].getValue("value", -1)));
            }
        }

        if (config.hasValue("colorAttribute")
        && (children = config.getSubNodes("color")) != null) {
            // fill table
            for (int i = 0; i < children.length; i++) {
                String name = children[i].getValue("key");
                // Class colors that cannot be read fall back to the red default, not to the
                // layer's configured color.
                colorAttributes.setNamedValue(name, ConfigStyles.readColor(children[i], "value", resources, defaultColor));
            }
        }
    }


    //----------------------------------------------------------------


    /** Instantiates a new LineLayer according to the platform through <tt>config</tt>. */
	static AbstractLineLayer create(ConfigNode config, MapResources resources) throws RaveException, MapException, LayerConfigException {
		if (config.getName().equals("LineLayer")) {
            if (PlatformSpecifics.isNativeEnabled()
            || (config.getValue("width", 1) == 1 && !config.hasValue("widthAttribute"))) {
                return new DashedPolylineLayer(config, resources);
            }
            return new PolylineLayer(config, resources, true);
        }
        return new PolylineLayer(config, resources, false);
    }


    //----------------------------------------------------------------
    //
    //----------------------------------------------------------------


    /** Update layer */
    protected void update(boolean intermediate, boolean completely, MapComponent map) throws LayerConfigException {
        super.update(intermediate, completely, map);

        // The parameter names differ from the base class, but the first argument is still the
        // box-changed flag and the second the data-changed flag.
        updated = completely || intermediate;
    }

    /** Returns whether lines are currently drawn with antialiasing. */
    protected final boolean useAntialiasing() {
        // Antialiasing applies only when it was configured explicitly, and it is suppressed after
        // a box or data change if NO_ANTIALIAS was configured.
        return antialiasingSet && (!updated || !noAntialiasDuringInteraction)? antialiasing : false;
    }


    //----------------------------------------------------------------
    //
    //----------------------------------------------------------------

    /** Returns the color for this specific feature. */
    final Color getColor(GeometrySink sink) {
        NamedColor col;
        // This assumes every value in the color table is a NamedColor.
        return (col = (NamedColor)colorAttributes.getValueFor(sink)).color;
    }

    /** Returns the default color of this layer. */
    final Color getBaseColor() {
        NamedColor col;
        return (col = (NamedColor)colorAttributes.defaultValue).color;
    }

    /** Returns the line width for this specific feature. */
    final int getWidth(GeometrySink sink) {
        Integer i;
        return (i = (Integer)widthAttributes.getValueFor(sink)).intValue();
    }

    /** Returns the default line width of this layer. */
    final int getBaseWidth() {
        Integer i;
        return (i = (Integer)widthAttributes.defaultValue).intValue();
    }
}

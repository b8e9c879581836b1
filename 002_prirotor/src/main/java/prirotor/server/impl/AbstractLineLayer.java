package prirotor.server.impl;

import java.awt.Color;

import prirotor.GeoObject;
import prirotor.map.MapComponent;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;

/**
 * Abstract base class for line layers.
 * This class reads the theme file for styling definitions.
 *
 */

public abstract class AbstractLineLayer extends PriroTorLayer {

	private static final NamedColor DEFAULT_COLOR = new NamedColor("", Color.red);

	/**
	 * AttributeTable values are untyped: colors holds NamedColor and widths holds Integer, and the
	 * getters below cast to those types.
	 */
	private final AttributeTable colors = new AttributeTable(DEFAULT_COLOR);
	private final AttributeTable widths = new AttributeTable(1);

	private boolean antialiasingSpecified = false;
	private boolean antialiasing = false;
	private int lineLimit = 256;

	private final boolean widthsVaried;

	// updated in prepare
	private boolean interacting = false;

	/**
	 * Set to whether the antialias should be omitted for rendering
	 * the line layer while interacting.
	 */
	private boolean noAntialias = false;

	private boolean thinLines = false;

	AbstractLineLayer(final ConfigNode node, final MapResources resources)
	throws Exception {

		super(node, resources);

		applyConfig(node, resources);

		ConfigNode[] subNodes;
		String key;

		if (node.hasValue("widthAttribute") &&
				(subNodes = node.getSubNodes("width")) != null) {

			for (int i = 0; i < subNodes.length; ++i) {

				key = subNodes[i].getValue("key");

				// A width entry with no value is stored as -1.
				widths.setValueByKey(key, subNodes[i].getValue("value", -1));
			}
		}

		if (node.hasValue("colorAttribute") &&
				(subNodes = node.getSubNodes("color")) != null) {

			for (int i = 0; i < subNodes.length; ++i) {

				key = subNodes[i].getValue("key");
				final NamedColor value =
					StyleParser.getResourceColor(subNodes[i], "value",
							resources, DEFAULT_COLOR);

				colors.setValueByKey(key, value);
			}
		}

		// This is fixed once construction is done; setProperties does not recompute it.
		widthsVaried = this.widths.hasValues();
	}

	private void applyConfig(final ConfigNode node, final MapResources resources)
	throws ConfigException2 {

		if (node.hasValue("width")) {
			widths.defaultValue = new Integer(node.getValue("width", 1));
		}

		if (node.hasValue("color")) {
			colors.defaultValue =
				StyleParser.getResourceColor(node, "color", resources, (NamedColor) colors.defaultValue);
		}

		if (node.hasValue("antialiasing")) {
			antialiasingSpecified = true;
			antialiasing = node.getValue("antialiasing", antialiasing);
		}

		// The attribute is bound before the key tables are filled in the constructor.
		if (node.hasValue("widthAttribute")) {
			widths.bindAttribute(
					dataset.classObjectByName(className),
					node.getValue("widthAttribute")
			);
		}

		if (node.hasValue("colorAttribute")) {
			colors.bindAttribute(
					dataset.classObjectByName(className),
					node.getValue("colorAttribute")
			);
		}

		String value;

		// Any other value, including the NONE default, leaves both flags unchanged, so
		// setProperties cannot switch them off.
		if ((value = node.getValue("optimizationDuringInteraction", "NONE")).equals("NO_ANTIALIAS")) {
			thinLines = false;
			noAntialias = true;

		} else if (value.equals("THIN_LINES")) {
			thinLines = true;
			noAntialias = false;

		} else if (value.equals("NO_ANTIALIAS_AND_THIN_LINES")) {
			thinLines = noAntialias = true;
		}
	}

	@Override
	public String getProperty(final String name) {

		if ("width".equals(name)) {
			return "" + widths.defaultValue;

		} else if ("color".equals(name)) {
			return colors.defaultValue.toString();

		} else if ("antialiasing".equals(name)) {
			return ""+antialiasing;

		} else if ("widthAttribute".equals(name)) {
			return widths.name;

		} else if ("colorAttribute".equals(name)) {
			return colors.name;

		} else if ("optimizationDuringInteraction".equals(name)) {
			return thinLines ?
				(noAntialias ? "NO_ANTIALIAS_AND_THIN_LINES" : "THIN_LINES") :
				(noAntialias ? "NO_ANTIALIAS" : "NONE");

		} else {
			return super.getProperty(name);
		}
	}

	@Override
	public void setProperties(final ConfigNode props)
	throws ConfigException2 {

		applyConfig(props, (MapResources) null);

		super.setProperties(props);
	}


    /**
     * AbstractLineLayer factory method that decides between
     * LineLayer and DashedLine.
     * <p>
     * For a node named "LineLayer" a DashedLine is created unless the
     * platform implementation is unavailable and the width differs
     * from 1 or is given by an attribute; in that case, and for any
     * other node name, a LineLayer is created.
     *
     * @param node The ConfigNode describing the layer.
     * @param resources The MapResources for accessing shared objects.
     *
     * @see LineLayer
     * @see DashedLine
     */
	public static AbstractLineLayer create(final ConfigNode node, final MapResources resources)
	throws Exception {

		if (node.getName().equals("LineLayer")) {

			// With the platform implementation present, a DashedLine is always used. Without it, a
			// DashedLine is used only for a fixed width of 1.
			return (PlatformFacade.isImplAvailable() || (
					(node.getValue("width", 1) == 1) &&
					!node.hasValue("widthAttribute"))) ?
				new DashedLine(node, resources) :
				new LineLayer(node, resources, true);

		} else {
			return new LineLayer(node, resources, false);
		}
	}

	@Override
	public void prepare(final boolean intermediate, final boolean full,
			final MapComponent mapComponent)
	throws Exception {

		super.prepare(intermediate, full, mapComponent);

		// A full or intermediate prepare counts as interacting, which can turn antialiasing off
		// through needsAntialias.
		interacting = (full || intermediate);
	}

    /**
     * Whether thin lines should be used while interacting.
     */
	public final boolean useThinLines() {
		return this.thinLines;
	}

	protected final boolean needsAntialias() {
		// Antialiasing is used only when it is explicitly enabled. It is turned off during
		// interaction when NO_ANTIALIAS optimization is set.
		return (antialiasingSpecified && (!interacting || !noAntialias) && antialiasing);
	}

	final int getLineLimit() {
		return lineLimit;
	}


	final Color getColor(final GeoObject object) {
		return ((NamedColor) colors.getValueFor(object)).color;
	}

	final Color getDefaultColor() {
		return ((NamedColor) colors.defaultValue).color;
	}

	final boolean hasColorAttribute() {
		return colors.hasValues();
	}

	final int getWidthFor(final GeoObject object) {
		return (Integer) widths.getValueFor(object);
	}

	final int getDefaultWidth() {
		return (Integer) widths.defaultValue;
	}

	final boolean hasWidthAttribute() {
		return widths.hasValues();
	}

	final boolean isInteracting() {
		return interacting;
	}
}

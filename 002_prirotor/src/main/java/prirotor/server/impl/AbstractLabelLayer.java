/*
 * Configures and supplies the shared settings for a map label layer: text, shield and halo colors,
 * priority and sub-priority, placement, antialiasing, and the TextAccessor that yields each
 * label's text. The constructor optionally loads a custom TextAccessor class, then runs
 * applyConfig, which setProperties also reuses to apply partial updates. getProperty reads the
 * same keys back. The static create factory picks a concrete subclass. Subclasses attach a label
 * job with setLabels during prepare; draw hands it to drawFeatures and then detachFilter drops it,
 * so each job is drawn at most once.
 */
package prirotor.server.impl;

import com.mivalor.debug.Logger;

import java.awt.Color;
import java.awt.Graphics;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import prirotor.RaveException;
import prirotor.labeler.Labeler;
import prirotor.map.MapResources;
import prirotor.map.TextAccessors.DefaultTextAccessor;
import prirotor.map.TextAccessors.MixedTextAccessor;
import prirotor.map.TextAccessors.StringAttributeAccessor;
import prirotor.map.TextAccessors.UpperTextAccessor;
import prirotor.misc.ConfigNode;

/**
 * Abstract base class for label layers.
 * This class loads the labeler and reads the
 * resources from the theme file.
 *
 */

public abstract class AbstractLabelLayer extends PriroTorLayer {

	private static final Logger log = 
        Logger.get("prirotor.map.LabelLayer");

	private short priority = 10;
	private String subPriorityAttribute = "";
	private double subPriorityFactor = 1.0;

	private DefaultTextAccessor textAccessor;
	private LabelPlacement placement = LabelPlacement.CORNER;
	private NamedColor textColor = StyleParser.defaultColor;
	private NamedColor shieldColor = null; 
	private NamedColor haloColor = null;

	private final Labeler labeler;
	private LabelFilterBase labels;

	/**
	 * The labeler comes from the shared MapResources and is fixed for the layer's lifetime;
	 * subclasses reach it through getLabeler to build label jobs.
	 */
	private final boolean suppressed = false;

	private boolean antialiasingSpecified = false;
	private boolean antialiasing = false;

	private String caseMode = "";
	private String staticText = null;
	private String textAttribute = "";

	/**
	 * Once a TextAccessor class has been loaded from the config, chooseAttributeTextAccessor
	 * returns early, so later attribute or case settings do not replace it.
	 */
	private boolean hasTextAccessor = false;

	// the parameters to create a RotatedLabelLayer.
	private static final Class[] constructorTypes = {
		ConfigNode.class, MapResources.class
	};


	AbstractLabelLayer(final ConfigNode node, final MapResources resources)
	throws Exception {

		super(node, resources);

		setPickable(node.getValue("pickable", false));
        // Reads "intermediateVisible" first and falls back to "visibleDuringInteraction", then to
        // false.
        setIntermediateVisible(node.getValue("intermediateVisible",
        		node.getValue("visibleDuringInteraction", false)));

		labeler = resources.getLabeler();

		// see if a TextAccessor is specified:
		
		ConfigNode subNode;
		
		// The custom accessor is loaded before applyConfig runs, so hasTextAccessor is already set
		// when applyConfig picks an attribute accessor.
		if ((subNode = node.getSubNode("TextAccessor")) != null) {

			final String value = subNode.getValue("class");

			ClassLoader classLoader;
			Class accessorClass;

			// A null class loader makes the layer keep its default accessor and log an error
			// instead of failing.
			if ((classLoader = getClass().getClassLoader()) == null) {
				log.error("Can not load TextAccessor class " + value +
						". Using default. This feature is not available in Java 1.1.");
			} else {
				accessorClass = classLoader.loadClass(value);

				// The loaded class must have a no-argument constructor and be assignable to
				// DefaultTextAccessor; it is then configured with its sub-node and the dataset
				// class object for this layer's className.
				final DefaultTextAccessor accessor = (DefaultTextAccessor) accessorClass.newInstance();
				accessor.config(subNode, dataset.classObjectByName(className));

				this.textAccessor = accessor;
				hasTextAccessor = true;
			}
		}

		applyConfig(node, resources);
	}

	private void applyConfig(final ConfigNode node, final MapResources resources)
	throws ConfigException2 {

		// Each default is the field's current value, so keys missing from node leave settings
		// unchanged; this is what makes the setProperties reuse work.
		textColor = StyleParser.getResourceColor(node, "textColor", resources, textColor);

		// The "X" default separates a missing key from an empty one: a missing key resolves the
		// color with the current value as fallback, while an explicitly empty value turns the
		// shield off (null).
		shieldColor = (node.getValue("shieldColor", "X").length() == 0) ?
			null : StyleParser.getResourceColor(node, "shieldColor", resources, shieldColor);

		haloColor = (node.getValue("haloColor", "X").length() == 0) ?
			null : StyleParser.getResourceColor(node, "haloColor", resources, haloColor);

		// The value is narrowed to short, so values outside -32768..32767 wrap; for example, 40000
		// becomes -25536.
		priority = (short) node.getValue("priority", priority);
		subPriorityFactor = node.getValue("subPriorityFactor", subPriorityFactor);
		// The default is the current value, so a setProperties call that omits the key keeps the
		// sub-priority attribute.
		subPriorityAttribute = node.getValue("subPriorityAttribute", subPriorityAttribute);

		if (node.hasValue("placementPreferences")) {

			final String value = node.getValue("placementPreferences");

			if (value.equals("CORNER")) {
				placement = LabelPlacement.CORNER;
			} else if (value.equals("CENTER")) {
				placement = LabelPlacement.CENTER;
			} else if (value.equals("CENTER_AVERAGE")) {
				placement = LabelPlacement.CENTER_AVERAGE;
			} else if (value.equals("CENTER_FIX")) {
				placement = LabelPlacement.CENTER_FIX;
			} else {
				// Fields assigned before this throw, such as the colors and priority, keep their
				// new values.
				throw new ConfigException2("Unknown placementPreferences: " + value);
			}
		}

		applyConfig(node);

		if (node.hasValue("antialiasing")) {
			antialiasingSpecified = true;
			antialiasing = node.getValue("antialiasing", antialiasing);
		}

		staticText = StyleParser.nonBlankOrNull(
				node.getValue("staticText", staticText));

		// A non-blank staticText takes precedence over textAttribute and clears it, so getProperty
		// then reports an empty textAttribute.
		if (staticText != null) {

			textAttribute = "";

			// The accessor is rebuilt only when this node sets the case or the text source; a
			// setProperties call touching neither keeps the existing accessor.
			if (node.hasValue("case") || node.hasValue("staticText")) {
				chooseStaticTextAccessor(node, staticText);
			}

		} else {

			textAttribute = node.getValue("textAttribute", textAttribute);

			if (node.hasValue("case") || node.hasValue("textAttribute")) {
				chooseAttributeTextAccessor(node, textAttribute);
			}
		}
	}

	@Override
	public String getProperty(final String name) {
		if ("textAttribute".equals(name)) {
			return textAttribute;

		} else if ("textColor".equals(name)) {
			return textColor.toString();

		} else if ("shieldColor".equals(name)) {
			return StyleParser.stringOf(shieldColor);

		} else if ("haloColor".equals(name)) {
			return StyleParser.stringOf(haloColor);

		} else if ("priority".equals(name)) {
			return "" + priority;

		} else if ("subPriorityAttribute".equals(name)) {
			return "" + subPriorityAttribute;

		} else if ("subPriorityFactor".equals(name)) {
			return "" + subPriorityFactor;

		} else if ("placementPreferences".equals(name)) {
			return placement.name;

		} else if ("antialiasing".equals(name)) {
			return "" + antialiasing;

		} else if ("labelRepeatDistance".equals(name)) {
			return "" + placement.spacing;

		} else if ("pointDistance".equals(name)) {
			return "" + placement.adjustUnit;

		} else if ("rotateReadable".equals(name)) {
			return "" + placement.averaging;

		} else if ("breakLineAt".equals(name)) {
			return "" + placement.maxLineLength;

		} else if ("case".equals(name)) {
			return caseMode;

		} else if ("staticText".equals(name)) {
			return StyleParser.stringOf((Object) staticText);

		} else {
			return super.getProperty(name);
		}
	}

	@Override
	public void setProperties(final ConfigNode node)
	throws ConfigException2 {

		// Passes no MapResources; the keys that node omits fall back to the current field values
		// in applyConfig.
		applyConfig(node, (MapResources) null);

		super.setProperties(node);
	}

    /**
     * Reads the label placement parameters.
     */
	private void applyConfig(final ConfigNode node) {

		// Each placement value defaults to the current placement field. Every with* result is
		// assigned back to placement, and getProperty reads these same fields back.
		final int labelRepeatDistance = node.getValue("labelRepeatDistance", placement.spacing);
		// The cast to byte wraps values above 127; for example, 300 becomes 44.
		final byte pointLabelDistance = (byte) node.getValue("pointDistance", placement.adjustUnit);
		// rotateReadable is passed to withAveraging, and getProperty reads it back from
		// averaging.
		final boolean snapToGrid = node.getValue("rotateReadable", placement.averaging);
		final int breakLineAt = node.getValue("breakLineAt", placement.maxLineLength);

		placement = placement
			.withSpacing(labelRepeatDistance)
			.withAdjustUnit(pointLabelDistance)
			.withAveraging(snapToGrid)
			.withMaxLineLength(breakLineAt);
	}

    /**
     * Initialize appropriate TextAccessor for a static (i.e. predefined)
     * string. This can be either MixedTextAccessor, StringAttributeAccessor,
     * or UpperTextAccessor.
     */
	private void chooseStaticTextAccessor(final ConfigNode node, final String staticText_) {

		// mixedCase=true or case=MIXED (compared case-insensitively) selects mixed case,
		// case=UPPER selects upper case, and anything else, including a missing key, keeps the
		// text as is. caseMode records the choice for getProperty.
		if (node.getValue("mixedCase", false) ||
				node.getValue("case", "").equalsIgnoreCase("MIXED")) {

			caseMode = "MIXED";
			textAccessor = new MixedTextAccessor(staticText_);

		} else if (node.getValue("case", "").equalsIgnoreCase("UPPER")) {

			caseMode = "UPPER";
			textAccessor = new UpperTextAccessor(staticText_);

		} else {
			caseMode = "ASIS";
			textAccessor = new StringAttributeAccessor(staticText_);
		}
	}

    /**
     * Initialize appropriate TextAccessor for a textAttribute. This can
     * be either MixedTextAccessor, StringAttributeAccessor, or
     * UpperTextAccessor
     */
	private void chooseAttributeTextAccessor(final ConfigNode node, final String textAttribute_) {

		if (hasTextAccessor) {
			return;
		}

		// The attribute id is resolved by name in the dataset class object for className. The
		// chosen accessor reads that attribute from each object, while the static variant is given
		// the fixed string.
		final short textAttributeId = dataset.classObjectByName(className).getAttributeId(textAttribute_);

		if (node.getValue("mixedCase", false) ||
				node.getValue("case", "").equalsIgnoreCase("MIXED")) {

			caseMode = "MIXED";
			textAccessor = new MixedTextAccessor(textAttributeId);

		} else if (node.getValue("case", "").equalsIgnoreCase("UPPER")) {

			caseMode = "UPPER";
			textAccessor = new UpperTextAccessor(textAttributeId);

		} else {
			caseMode = "ASIS";
			textAccessor = new StringAttributeAccessor(textAttributeId);
		}
	}

    /**
     * AbstractLabelLayer factory method.
     * This method reads the name of the ConfigNode node and
     * creates a HersheyLabelLayer unless the name is "LabelLayer".
     * For "LabelLayer" it creates a LabelLayer, or, if the
     * <code>rotated</code> value is <code>true</code>, a
     * RotatedLabelLayer when the platform supports it and a
     * HersheyLabelLayer otherwise.
     *
     * @param node The ConfigNode describing the layer.
     * @param resources The MapResources for accessing shared objects.
     *
     * @throws Exception if loading the layer fails.
     *
     * @see prirotor.map.RotatedLabelLayer
     * @see HersheyLabelLayer
     */
	public static AbstractLabelLayer create(final ConfigNode node, final MapResources resources)
	throws Exception {

		final boolean rotation = node.getValue("rotated", false);

		try {

			// Only "LabelLayer" nodes can produce LabelLayer or RotatedLabelLayer. Any other node
			// name always produces a HersheyLabelLayer. RotatedLabelLayer is built by reflection
			// through its (ConfigNode, MapResources) constructor.
			if (node.getName().equals("LabelLayer")) {
				if (rotation) {
					if (PlatformFacade.isImplAvailable()) {
						final Class rotatedLabel =
							Class.forName("prirotor.map.RotatedLabelLayer");

						final Constructor ctor = rotatedLabel.getConstructor(constructorTypes);
						return (AbstractLabelLayer) ctor.newInstance(node, resources);

					} else {
						return new HersheyLabelLayer(node, resources);
					}

				} else {
					return new LabelLayer(node, resources);
				}

			} else {
				return new HersheyLabelLayer(node, resources);
			}


		} catch (final InvocationTargetException e) {

			// A reflective constructor wraps whatever it throws. The target is rethrown as an
			// Error or Exception, so callers see the same failure a direct constructor call would
			// give. Only a null target falls back to a RuntimeException carrying the wrapper's
			// message.
			final Throwable ex = e.getTargetException();

			if ((ex != null) && (ex instanceof Error)) {
				throw (Error) ex;
			}

			if ((ex != null) && (ex instanceof Exception)) {
				throw (Exception) ex;
			}

			throw new RuntimeException(e.getMessage());
		}
	}


    /**
     * Paints the layer.
     *
     * @param g The graphics context onto which we draw.
     */
	@Override
	public void draw(final Graphics g) {

		// no cycle running:
		if (labels == null) {
			return;
		}

		try {
			drawFeatures(g, labels);

		} catch (final RaveException e) {
			// A drawing failure is only logged, and the job is still detached afterwards.
			log.error("could not draw", e);
		}

		detachFilter();
	}

	@Override
	public final void detachFilter() {
		super.detachFilter();

		if (labels != null) {
			labels.hasMoreLabels();
			labels = null;
		}
	}

    /**
     * Returns the label priority.
     */
	public final short updateLevel() {
		// This priority is passed to the labeler when a label job is created.
		return priority;
	}

	protected final short getSubPriorityId() {
		// An empty attribute name yields Short.MAX_VALUE instead of an attribute id. Otherwise the
		// id is looked up again on every call.
		if (this.subPriorityAttribute.length() == 0) {
			return Short.MAX_VALUE;
		} else {
			return dataset.classObjectByName(className).getAttributeId(this.subPriorityAttribute);
		}
	}

	public final double getSubPriorityFactor() {
		return this.subPriorityFactor;
	}

	/** Returns the TextAccessor. */
	public final DefaultTextAccessor getTextAccessor() {
		return textAccessor;
	}

	public final LabelPlacement getPlacement() {
		return placement;
	}

	protected final boolean isAntialiasingSpecified() {
		return antialiasingSpecified;
	}
	public final boolean isAntialiasing() {
		return antialiasing;
	}

	public final Color getShieldColor() {
		// A null shield or halo color means that decoration is not drawn; the text color always
		// has a value.
		return (shieldColor == null) ? null : shieldColor.color;
	}
	public final Color getHaloColor() {
		return (haloColor == null) ? null : haloColor.color;
	}
	public final Color getTextColor() {
		return textColor.color;
	}

	final Labeler getLabeler() {
		return labeler;
	}

	final void setLabels(final LabelFilterBase labels) {
		this.labels = labels;
	}

	protected final LabelFilterBase getLabels() {
		return this.labels;
	}
}

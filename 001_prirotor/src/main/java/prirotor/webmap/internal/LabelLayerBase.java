/*
 * Base for label layers. The constructor reads the label settings (text, shield and halo colours,
 * priority, sub-priority, placement anchor, antialiasing) and chooses a text accessor: a custom
 * class, static text, or an attribute column, each with optional case handling. The create factory
 * picks the concrete layer from the node name, the "rotated" flag and whether native support is
 * available. It builds the rotated variant by reflection and rethrows any failure unchecked.
 * Subclasses fill labels in update; draw hands them to drawFeatures and then drops them, so each
 * computed label set is drawn at most once.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.awt.Color;
import java.awt.Graphics;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import prirotor.RaveException;
import prirotor.labeler.Labeler;
import prirotor.map.MapResources;
import prirotor.map.TextAccessors;
import prirotor.misc.ConfigNode;

/**
 * LabelLayer is used to label MapLayers. It reads the label definition and Labeler and passes
 * this information to the label method. It sets/resets current labels and passes the current
 * graphics object to the labels on draw.
 */
public abstract class LabelLayerBase extends LayerBase {

	private static final Logger LOG2 = Logger.get("prirotor.map.LabelLayer");
	/**
	 * These are the (ConfigNode, MapResources) parameter types used to find the rotated layer's
	 * constructor by reflection. The classes are cached in static fields.
	 */
	private static final Class[] constructorTypes = new Class[] {
			LabelLayerBase.ConfigNodeClass == null ? LabelLayerBase.ConfigNodeClass = loadClass("prirotor.misc.ConfigNode") : LabelLayerBase.ConfigNodeClass,
			LabelLayerBase.MapResourcesClass == null ? LabelLayerBase.MapResourcesClass = loadClass("prirotor.map.MapResources") : LabelLayerBase.MapResourcesClass };

	short priority = 10;

	/**
	 * Attribute that determines the subPriority of the label.
	 */
	private String subPriorityAttribute = "";
	double subPriorityFactor = 1.0;

    public TextAccessors.DefaultTextAccessor textAccessor;

	LabelAnchor placement = LabelAnchor.CORNER;

	private NamedColor textColor = ColorFontUtil.defaultColor;
	private NamedColor shieldColor = null;
	private NamedColor haloColor = null;

    final Labeler labeler;
    public AbstractTileItem labels;

	public boolean antialiasingSet = false;
	public boolean antialiasing = false;

	private String staticText = null;
	private String textAttribute = "";
	private boolean hasCustomTextAccessor = false;

	private static Class ConfigNodeClass;
	private static Class MapResourcesClass;
	private static Class FirstParameterClass;
	private static Class StringClass;
	private static Class ColorClass;
	private static Class FontClass;
	private static Class FloatClass;

	// Resolves and caches the parameter classes.
	static {
		// All these classes are resolved when the class loads. Any that is missing makes loadClass
		// throw NoClassDefFoundError.
		Class[] parameterTypes = {
				FirstParameterClass == null ? FirstParameterClass = loadClass("prirotor.webmap.internal.af") : FirstParameterClass,
				StringClass == null ? StringClass = loadClass("java.lang.String") : StringClass,
				StringClass == null ? StringClass = loadClass("java.lang.String") : StringClass,
				MapResourcesClass == null ? MapResourcesClass = loadClass("prirotor.map.MapResources") : MapResourcesClass,
				StringClass == null ? StringClass = loadClass("java.lang.String") : StringClass,
				ColorClass == null ? ColorClass = loadClass("java.awt.Color") : ColorClass,
				FontClass == null ? FontClass = loadClass("java.awt.Font") : FontClass,
				StringClass == null ? StringClass = loadClass("java.lang.String") : StringClass,
				FloatClass == null ? FloatClass = loadClass("java.lang.Float") : FloatClass,
				FloatClass == null ? FloatClass = loadClass("java.lang.Float") : FloatClass };
	}

	/**
	 * Construct a LabelLayer from the configuration node.
	 * 
	 * @param l
	 *            a label configuration node
	 * @exception WebMapException
	 *                if placementPreferences has an unknown value
	 */
	LabelLayerBase(ConfigNode l, MapResources res) throws ClassNotFoundException,
            IllegalAccessException, InstantiationException, RaveException, MapException,
            WebMapException {

		super(l, res);

		// Label layers default to not pickable and hidden during interaction, unlike the base
		// defaults. "visibleDuringInteraction" is read as the fallback key.
		pickable = l.getValue("pickable", false);
		intermediateVisible = l.getValue("intermediateVisible", l.getValue(
				"visibleDuringInteraction", false));

		labeler = res.getLabeler();

		// A custom accessor is loaded by class name and built with its no-argument constructor. It
		// must extend DefaultTextAccessor or the cast fails. A textAttribute setting will not
		// replace it, but staticText will.
		ConfigNode node = l.getSubNode("TextAccessor");
		if (node != null) {
			String cn = node.getValue("class");
			ClassLoader loader = this.getClass().getClassLoader();

			// With no class loader, only an error is logged and the default accessor stays.
			if (loader == null) {
				LOG2.error("Can not load TextAccessor class " + cn
						+ ". Using default. This feature is not available in Java 1.1.");
			} else {
                Class cls = loader.loadClass(cn);
                TextAccessors.DefaultTextAccessor ta = (TextAccessors.DefaultTextAccessor) cls
                        .newInstance();
				ta.config(node, dataset.classNamed(this.className));
				textAccessor = ta;
				hasCustomTextAccessor = true;
			}
		}

        textColor = ColorFontUtil.getColorResource(l, "textColor", res,
				textColor);
        // Only an explicitly empty value forces null. Otherwise the colour is looked up, with the
        // current value as the default.
        shieldColor = l.getValue("shieldColor", "X").length() == 0 ? null
				: ColorFontUtil.getColorResource(l, "shieldColor", res, shieldColor);
        haloColor = l.getValue("haloColor", "X").length() == 0 ? null
				: ColorFontUtil.getColorResource(l, "haloColor", res, haloColor);

		// The value is cast to short, so numbers outside the short range wrap around.
		priority = (short) l.getValue("priority", priority);
		subPriorityFactor = l.getValue("subPriorityFactor", subPriorityFactor);
		subPriorityAttribute = l.getValue("subPriorityAttribute", "");

		// Without the key, placement stays CORNER. Any value other than the four names makes
		// construction fail.
		if (l.hasValue("placementPreferences")) {
            String placementPreference = l.getValue("placementPreferences");
			if (placementPreference.equals("CORNER")) {
				placement = LabelAnchor.CORNER;
			} else if (placementPreference.equals("CENTER")) {
				placement = LabelAnchor.CENTER;
			} else if (placementPreference.equals("CENTER_AVERAGE")) {
				placement = LabelAnchor.CENTER_AVERAGE;
			} else if (placementPreference.equals("CENTER_FIX")) {
				placement = LabelAnchor.CENTER_FIX;
			} else {
				throw new WebMapException("Unknown placementPreferences: " + placementPreference);
			}
		}

        // When these keys are missing, the defaults come from the chosen anchor.
        int repeatDistance = l.getValue("labelRepeatDistance", placement.iterationLimit);
        byte pointDistance = (byte) l.getValue("pointDistance", placement.step);
        boolean rotateReadable = l.getValue("rotateReadable",  true);
        int breakLineAt = l.getValue("breakLineAt", -1);

		// A new LabelAnchor is built only for a setting that differs, so the shared anchor
		// constants are not modified. For example, a labelRepeatDistance equal to the anchor's
		// iterationLimit reuses the same instance. rotateReadable goes into the centered field and
		// breakLineAt into wrapWidth.
		LabelAnchor a = placement;
		a = a.iterationLimit == repeatDistance ? a : new LabelAnchor(a.name, a.xValues, a.xCosts,
				a.yValues, a.yCosts, a.averaging, a.centered, a.step, repeatDistance, a.wrapWidth);
		a = a.step == pointDistance ? a : new LabelAnchor(a.name, a.xValues, a.xCosts, a.yValues,
				a.yCosts, a.averaging, a.centered, pointDistance, a.iterationLimit, a.wrapWidth);

		a = rotateReadable == a.centered ? a : new LabelAnchor(a.name, a.xValues, a.xCosts,
				a.yValues, a.yCosts, a.averaging, rotateReadable, a.step, a.iterationLimit,
				a.wrapWidth);

		a = breakLineAt == a.wrapWidth ? a : new LabelAnchor(a.name, a.xValues, a.xCosts,
				a.yValues, a.yCosts, a.averaging, a.centered, a.step, a.iterationLimit, breakLineAt);

		placement = a;

		if (l.hasValue("antialiasing")) {
			antialiasingSet = true;
			antialiasing = l.getValue("antialiasing", antialiasing);
		}

		//
		// Set up text accessor
		//

		staticText = ColorFontUtil.nonBlank(l.getValue("staticText", staticText));

		// Static text clears the attribute name, and the accessor then holds the literal text
		// instead of a field index.
		if (staticText != null) {
			textAttribute = "";
			if (l.hasValue("case") || l.hasValue("staticText")) {
                String text = staticText;
				// A mixedCase flag or case "MIXED" picks mixed case, and case "UPPER" picks upper
				// case; both case names are matched ignoring case. Anything else keeps the text as
				// is.
				if (l.getValue("mixedCase", false)
						|| l.getValue("case", "").equalsIgnoreCase("MIXED")) {
					textAccessor = new TextAccessors.MixedTextAccessor(text);
				} else {
					if (l.getValue("case", "").equalsIgnoreCase("UPPER")) {
						textAccessor = new TextAccessors.UpperTextAccessor(text);
					} else {
						textAccessor = new TextAccessors.StringAttributeAccessor(text);
					}
				}
			}
		} else {
			textAttribute = l.getValue("textAttribute", textAttribute);

			if (l.hasValue("case") || l.hasValue("textAttribute")) {
				String text = textAttribute;
				// A custom accessor takes priority over an attribute-based one.
				if (!hasCustomTextAccessor) {
                    // The attribute name is turned into a field index of the layer's dataset
                    // class.
                    short idx = dataset.classNamed(this.className).indexOfField(text);
					if (l.getValue("mixedCase", false)
							|| l.getValue("case", "").equalsIgnoreCase("MIXED")) {
						textAccessor = new TextAccessors.MixedTextAccessor(idx);
					} else {
						if (l.getValue("case", "").equalsIgnoreCase("UPPER")) {
							textAccessor = new TextAccessors.UpperTextAccessor(idx);
						} else {
							textAccessor = new TextAccessors.StringAttributeAccessor(idx);
						}
					}
				}
			}
		}
	}

	/**
	 * Return a new LabelLayer configured according to l. A rotated LabelLayer is created through
	 * RotatedLabelLayer when native support is available, otherwise a Hershey font layer is used.
	 */
	static LabelLayerBase create(ConfigNode l, MapResources res) {
		try {
            boolean rotated = l.getValue("rotated", false);
			try {
				if (l.getName().equals("LabelLayer")) {
					if (rotated) {
						if (PlatformSpecifics.isNativeAvailable()) {
                            Class layerKlass = Class.forName("prirotor.map.RotatedLabelLayer");
                            Constructor c = layerKlass
									.getConstructor(constructorTypes);
							return (LabelLayerBase) c.newInstance(new Object[] { l, res });
						} else {
							return new HersheyLabelLayer(l, res);
						}
					} else {
						return new HaloTextLayer(l, res);
					}
				} else {
					return new HersheyLabelLayer(l, res);
				}
			} catch (InvocationTargetException e) {
                // The constructor's own exception is unwrapped so callers see it instead of the
                // reflection wrapper.
                Throwable targetException = e.getTargetException();
				if (targetException != null && targetException instanceof Error) {
					throw (Error) targetException;
				} else if (targetException != null && targetException instanceof Exception) {
					throw (Exception) targetException;
				} else {
					throw new RuntimeException(e.getMessage());
				}
			}
		} catch (Throwable t) {
			// Every throwable, checked ones included, leaves this method unchanged without being
			// declared.
			throw rethrow(t);
		}
	}

	/**
	 * With no labels nothing is drawn. A drawing error is logged, not propagated.
	 */
	public final void draw(Graphics g) {
		if (labels == null) {
			return;
		}

		try {
			drawFeatures(g, labels);
		} catch (RaveException e) {
			LOG2.error("could not draw", e);
		}

		// Dropping the labels after drawing means the next draw needs a new update first.
		clearFilterState();
	}

	public final void clearFilterState() {
		super.clearFilterState();

		if (labels != null) {
            labels.isReady();
			labels = null;
		}
	}

	/**
	 * Short.MAX_VALUE stands for "no sub-priority attribute". Otherwise the attribute's field
	 * index is returned.
	 */
	protected final short computeLevel() {
		if (subPriorityAttribute.length() == 0) {
			return Short.MAX_VALUE;
		} else {
			return dataset.classNamed(this.className).indexOfField(subPriorityAttribute);
		}
	}

	final void reset() {
		if (labels != null) {
            labels.isReady();
		}
	}

	public final Color getShieldColor() {
		if (shieldColor == null) {
			return null;
		} else {
			return shieldColor.color;
		}
	}

	public final Color getHaloColor() {
		if (haloColor == null) {
			return null;
		} else {
			return haloColor.color;
		}
	}

	public final Color getTextColor() {
		return textColor.color;
	}

	/**
	 * A missing class is reported as NoClassDefFoundError, with the ClassNotFoundException
	 * attached as its cause.
	 */
	private static java.lang.Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			NoClassDefFoundError error = new NoClassDefFoundError();
			throw (NoClassDefFoundError) error.initCause(e);
		}
	}

	// Rethrows any throwable unchanged without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so this throws the original object without a
		// ClassCastException.
		throw (T) thrown;
	}
}

/*
 * Builds the common state of a label layer from a ConfigNode: colors, priority and sub-priority, a
 * LabelPlacement, antialiasing and a DefaultTextAccessor chosen from a custom class, a static text
 * or a text attribute. The static create method picks the concrete layer from the node name, the
 * rotated flag and PlatformSpecifics. A subclass update stores a cursor in labelIterator. draw
 * then hands that cursor to paintFeatures and afterwards calls clearFilterCache, which discards
 * it, so each update yields at most one painted pass. The getters expose the configured colors to
 * the painting code.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.awt.Color;
import java.awt.Graphics;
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
 * Base class for layers that render labels on a map.
 */

public abstract class AbstractLabelLayer extends FeatureLayer {

	/**
	 * Shared by every label layer instance; used to report a missing class loader and failures
	 * while painting.
	 */
	private final static Logger logger = Logger.get("prirotor.map.LabelLayer");

	//--------------------------------------------------------------------------

	/** Constructor parameter types of the rotated label layer. */
	private static final Class[] constructorTypes = new Class[] { AbstractLabelLayer.configNodeClass == null ? (AbstractLabelLayer.configNodeClass = loadClass("prirotor.misc.ConfigNode")) : AbstractLabelLayer.configNodeClass, AbstractLabelLayer.mapResourcesClass == null ? (AbstractLabelLayer.mapResourcesClass = loadClass("prirotor.map.MapResources")) : AbstractLabelLayer.mapResourcesClass };

	//--------------------------------------------------------------------------

	/**
	 *  Label layer priority.
	 */
	short priority = 10;

	/**
	 * An empty name means no sub-priority attribute, which subPriorityIndex reports as
	 * Short.MAX_VALUE.
	 */
	private String subPriorityAttribute = "";

	double subPriorityFactor = 1.0;

	/** text accessor */
	public DefaultTextAccessor textAccessor;

    /** Defines the placement properties of this label layer. */
	LabelPlacement placement = LabelPlacement.CORNER;

	private NamedColor textColor = ConfigStyles.defaultColor;

	/**
	 * Null means no shield is painted; getShieldColor passes the null through to the painting
	 * code.
	 */
	private NamedColor shieldColor = null;

	private NamedColor haloColor = null;

	/**
	 * Taken from the MapResources passed to the constructor, so all layers built from the same
	 * resources use that Labeler.
	 */
	final Labeler labeler;

	/** Label iterator that draws all labels */
	public AbstractLabelCursor labelIterator;

	/** define whether antialiasing is set or not */
	public boolean hasAntialiasing = false;

    /**
     * Defines whether the label layer draws with antialiasing or not.
     */
	public boolean antialiasing = false;

    /** Defines a constant text for the labels */
	private String staticText = null;

    /** Defines a string-attribute for labeling */
	private String textAttribute = "";

	/** Set when the text accessor was configured with its own class. */
	private boolean customAccessor = false;

    //--------------------------------------------------------------------------
    // Construction
    //--------------------------------------------------------------------------

    /**
     * Create a label layer from the configuration.
     */
	AbstractLabelLayer(ConfigNode config, MapResources resources) throws ClassNotFoundException, IllegalAccessException,
	InstantiationException, RaveException, MapException, LayerConfigException {
		// The superclass constructor must run first, because dataset and className are used below
		// to resolve attribute fields.
		super(config, resources);

		// This overrides the superclass default, so a label layer is not pickable unless the
		// config says so.
		pickable = config.getValue("pickable", false);
		// The intermediateVisible key wins; the older visibleDuringInteraction key is only read
		// when it is absent, and false applies when neither is set.
		intermediateVisible = config.getValue("intermediateVisible", config.getValue("visibleDuringInteraction", false));

		labeler = resources.getLabeler();

		ConfigNode acc;

		// The accessor class named by the node's class value is loaded through this layer's class
		// loader, created with its no-argument constructor and configured with the layer's dataset
		// class. Setting customAccessor stops the textAttribute branch below from replacing it.
		if ((acc = config.getSubNode("TextAccessor")) != null) {
            String className = acc.getValue("class");
            ClassLoader loader = getClass().getClassLoader();
            if (loader == null) {
    	        logger.error("Can not load TextAccessor class "+className+". Using default. " + "This feature is not available in Java 1.1.");
    		}
            else {
                Class clazz = loader.loadClass(className);
                DefaultTextAccessor textAccessor = (DefaultTextAccessor)clazz.newInstance();
                textAccessor.config(acc, dataset.lookup(this.className));
                this.textAccessor = textAccessor;
                this.customAccessor = true;
            }
		}

		textColor = ConfigStyles.readColor(config, "textColor", resources, textColor);

		// An explicitly empty shieldColor turns the shield off. When the key is missing, the
		// non-empty sentinel "X" sends the lookup to readColor with the current null as the
		// fallback.
		shieldColor = config.getValue("shieldColor", "X").length() == 0? null : ConfigStyles.readColor(config, "shieldColor", resources, shieldColor);

		haloColor = config.getValue("haloColor", "X").length() == 0? null : ConfigStyles.readColor(config, "haloColor", resources, haloColor);

		// The cast keeps only 16 bits, so a configured 40000 becomes -25536.
		priority = (short)config.getValue("priority", priority);
		subPriorityFactor = config.getValue("subPriorityFactor", subPriorityFactor);
		subPriorityAttribute = config.getValue("subPriorityAttribute", "");

		// The match is case-sensitive, and an unknown value aborts construction. Without the key,
		// the CORNER preset stays in place.
		if (config.hasValue("placementPreferences")) {
			final String placementS = config.getValue("placementPreferences");
			if (placementS.equals("CORNER")) {
				placement = LabelPlacement.CORNER;
			} else if (placementS.equals("CENTER")) {
				placement = LabelPlacement.CENTER;
			} else if (placementS.equals("CENTER_AVERAGE")) {
				placement = LabelPlacement.CENTER_AVERAGE;
			} else if (placementS.equals("CENTER_FIX")) {
				placement = LabelPlacement.CENTER_FIX;
            } else {
                throw new LayerConfigException("Unknown placementPreferences: "+ placementS);
			}
		}

		// Each setter returns a LabelPlacement, so the result must be stored back. Missing keys
		// fall back to the preset's own maxIterations and adjustStep. The pointDistance cast to
		// byte turns 200 into -56.
		placement = placement.setIterationsGrid(
			config.getValue("labelRepeatDistance", placement.maxIterations),
			(byte)config.getValue("pointDistance", placement.adjustStep)
		).setAllowFallback(
			config.getValue("rotateReadable", true)
		).setMinLength(
			config.getValue("breakLineAt", -1)
		);

		// antialiasing
        if (config.hasValue("antialiasing")) {
            // This records that the key was present, so an explicit false can be told apart from
            // an unset value.
            hasAntialiasing = true;
            antialiasing =  config.getValue("antialiasing", antialiasing);
        }

        // static text
        staticText = ConfigStyles.expandText(config.getValue("staticText", staticText));
        // A static text takes precedence over any textAttribute. The case setting picks the
        // accessor: mixedCase or MIXED gives mixed case, UPPER gives upper case, and anything else
        // gives the text unchanged.
        if (staticText != null) {
            textAttribute = "";
            if (config.hasValue("case") || config.hasValue("staticText")) {
                String text = staticText;
                if (config.getValue("mixedCase", false)
                    || config.getValue("case", "").equalsIgnoreCase("MIXED")) {
                        textAccessor = new MixedTextAccessor(text);
                }
                else if (config.getValue("case", "").equalsIgnoreCase("UPPER")) {
                        textAccessor = new UpperTextAccessor(text);
                }
                else {
                        textAccessor = new StringAttributeAccessor(text);
                }
            }
        }
        else {
            textAttribute = config.getValue("textAttribute", textAttribute);
            if (config.hasValue("case") || config.hasValue("textAttribute")) {
                String attr = textAttribute;
                if (!customAccessor) {
                    // The attribute name is resolved to a field index once, at construction, so
                    // the index must still be valid against the dataset class when labels are
                    // produced.
                    short idx = dataset.lookup(className).findField(attr);
                    if (config.getValue("mixedCase", false)
                        || config.getValue("case", "").equalsIgnoreCase("MIXED")) {
                        textAccessor = new MixedTextAccessor(idx);
                    }
                    else if (config.getValue("case", "").equalsIgnoreCase("UPPER")) {
                        textAccessor = new UpperTextAccessor(idx);
                    }
                    else {
                        textAccessor = new StringAttributeAccessor(idx);
                    }
                }
            }
        }
    }

    //--------------------------------------------------------------------------

	/**
     * Create a label layer from the configuration.
     */
	static AbstractLabelLayer create(ConfigNode config, MapResources resources) {
		// The outer catch passes every throwable through sneakyThrow, so checked exceptions from
		// the constructors reach the caller even though create declares none.
		try {
		boolean rotated = config.getValue("rotated", false);
        try {
			if (config.getName().equals("LabelLayer")){
				if (rotated) {
					if (PlatformSpecifics.isNativeEnabled()) {
						// The rotated layer is built by reflection with constructorTypes, which
						// match its (ConfigNode, MapResources) constructor. Without native
						// support, rotated labels fall back to Hershey fonts.
						return (AbstractLabelLayer)Class.forName("prirotor.map.RotatedLabelLayer").getConstructor(constructorTypes).newInstance(new Object[]{config, resources});
					} else {
						return new HersheyLabelLayer(config, resources);
					}
				} else {
					return new LabelSymbol(config, resources);
				}
			} else
                return new HersheyLabelLayer(config, resources);
        } catch (InvocationTargetException e) {
            // The reflective constructor's own failure is unwrapped and rethrown, so callers see
            // the same exception a direct constructor call would give.
            Throwable th = e.getTargetException();
            if (th != null && th instanceof Error)      throw (Error)th;
            else if (th != null && th instanceof Exception) throw (Exception)th;
            else                                        throw new RuntimeException(e.getMessage());
        }
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	//--------------------------------------------------------------------------
	// Drawing
	//--------------------------------------------------------------------------

	/**
     * Draws label layers.
     */
	protected final void draw(Graphics g) {

        // The field is read once, so a concurrent clearFilterCache cannot null it between the
        // check and the use.
        AbstractLabelCursor li = labelIterator;
		if (li == null) return;

    	try {
            paintFeatures(g, li);
    	} catch(RaveException e) {
    	    logger.error("could not draw", e);
        }

    	// This runs even after a failed paint, so the cursor is dropped and a later draw does
    	// nothing until update sets a new one.
    	clearFilterCache();
	}

    public final void clearFilterCache() {
        super.clearFilterCache();
        if (labelIterator != null) {
            // The cursor gets one last hasNext call before the reference is released.
            labelIterator.hasNext();
            labelIterator = null;
        }
    }

	//--------------------------------------------------------------------------
	// Update & ready
	//--------------------------------------------------------------------------


	/**
     * Returns the field index of the sub-priority attribute, or Short.MAX_VALUE if none is set.
     */
	protected final short subPriorityIndex() {
        // Short.MAX_VALUE marks that no attribute is configured. Otherwise the field is looked up
        // by name on every call.
        return subPriorityAttribute.length() == 0? Short.MAX_VALUE
			: dataset.lookup(className).findField(subPriorityAttribute);
	}

	//--------------------------------------------------------------------------

	final void onDetach() {
		AbstractLabelCursor li = labelIterator;
		if (li != null) {
            // Unlike clearFilterCache, this keeps the cursor after calling hasNext on it.
            li.hasNext();
		}
	}

	//--------------------------------------------------------------------------

	public final Color getShieldColor() {
	    NamedColor shield;
		return (shield = this.shieldColor) == null? null : shield.color;
	}


	public final Color getHaloColor() {
	    NamedColor halo;
		return (halo = this.haloColor) == null? null : halo.color;
	}


	public final Color getTextColor() {
        NamedColor textColor;
		// There is no null check: textColor starts from ConfigStyles.defaultColor and readColor
		// receives it as the fallback.
		return (textColor = this.textColor).color;
	}

	//--------------------------------------------------------------------------

    private static Class configNodeClass, mapResourcesClass, clusterRootClass, stringClass, colorClass, fontClass, floatClass;

    static {
        Class[] types = { clusterRootClass == null ? (clusterRootClass = loadClass("prirotor.webmap.internal.ah")) : clusterRootClass,
                stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass, stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass,
                mapResourcesClass == null ? (mapResourcesClass = loadClass("prirotor.map.MapResources")) : mapResourcesClass, stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass,
                colorClass == null ? (colorClass = loadClass("java.awt.Color")) : colorClass, fontClass == null ? (fontClass = loadClass("java.awt.Font")) : fontClass,
                stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass, floatClass == null ? (floatClass = loadClass("java.lang.Float")) : floatClass,
                floatClass == null ? (floatClass = loadClass("java.lang.Float")) : floatClass };
    }

	/**
	 * A missing class becomes a NoClassDefFoundError with the original exception as its cause. The
	 * static initializers that call this cannot throw checked exceptions.
	 */
	private static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
		}
	}

	/** Rethrows any throwable without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Because T is erased, the unchecked cast does nothing at run time, and the original
		// throwable leaves without being wrapped. The RuntimeException return type lets callers
		// write throw sneakyThrow(t).
		throw (T) thrown;
	}

}

/*
 * Base for line layers. It resolves each feature's colour and width through two AttributeTables
 * whose defaults are red and 1. Either can be bound to an attribute column, with key/value
 * sub-nodes mapping attribute values to widths or colours. create picks the concrete polyline
 * class from the node name, native support and width settings. update records whether the map is
 * interacting, and computeLevel uses that together with the configured antialiasing and the
 * interaction optimisation mode.
 */
package prirotor.webmap.internal;

import java.awt.Color;

import prirotor.RaveException;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;

public abstract class LineLayerBase extends LayerBase {

	/**
	 * The fallback colour is red with an empty name. It is also used for mapped colour entries
	 * that fail to resolve.
	 */
	private static final NamedColor DEFAULT_COLOR = new NamedColor("", Color.red);

	final AttributeTable colorStyle = new AttributeTable(DEFAULT_COLOR);
	final AttributeTable widthStyle = new AttributeTable(new Integer(1));

	private boolean antialiasingSet = false;
	private boolean antialias = false;

    int bufferSize = 256;

	boolean interacting2 = false;
	private boolean noAntialias = false;
	boolean thinLines = false;

	LineLayerBase(ConfigNode l, MapResources res) throws RaveException, MapException,
            WebMapException {

		super(l, res);

		// The default width changes only when "width" is given.
		if (l.hasValue("width")) {
			Integer width = new Integer(l.getValue("width", 1));
			widthStyle.defaultValue = width;
		}

		if (l.hasValue("color")) {
            NamedColor color = ColorFontUtil.getColorResource(l, "color", res,
					(NamedColor) colorStyle.defaultValue);
			this.colorStyle.defaultValue = color;
		}

		if (l.hasValue("antialiasing")) {
			antialiasingSet = true;
			antialias = l.getValue("antialiasing", antialias);
		}

		// Binding a column makes resolveValue look up each feature's attribute value instead of
		// using the default.
		if (l.hasValue("widthAttribute")) {
			widthStyle.bindColumn(dataset.classNamed(this.className), l.getValue("widthAttribute"));
		}

		if (l.hasValue("colorAttribute")) {
			colorStyle.bindColumn(dataset.classNamed(this.className), l.getValue("colorAttribute"));
		}

        // "NONE" or any unknown mode leaves both interaction optimisations off.
        String s = l.getValue("optimizationDuringInteraction", "NONE");
        if (s.equals("NO_ANTIALIAS")) {
            thinLines = false;
            noAntialias = true;
        } else if (s.equals("THIN_LINES")) {
            thinLines = true;
            noAntialias = false;
        } else if (s.equals("NO_ANTIALIAS_AND_THIN_LINES")) {
            thinLines = true;
            noAntialias = true;
        }

        ConfigNode sub[];
		// Key/value sub-nodes are read only when an attribute column is bound. A missing value
		// maps to width -1.
		if (l.hasValue("widthAttribute") && (sub = l.getSubNodes("width")) != null) {
			for (int i = 0; i < sub.length; i++) {
				String value = sub[i].getValue("key");
                int width = sub[i].getValue("value", -1);

				Integer i2 = new Integer(width);
				widthStyle.setField(value, i2);
			}
		}

		if (l.hasValue("colorAttribute") && (sub = l.getSubNodes("color")) != null) {
			for (int i = 0; i < sub.length; i++) {
				String key = sub[i].getValue("key");
                NamedColor color = ColorFontUtil.getColorResource(sub[i], "value", res, DEFAULT_COLOR);
				this.colorStyle.setField(key, color);
			}
		}
	}

	/**
	 * A "LineLayer" with no native support and a width other than 1 or a width attribute gets
	 * PolylineLayer(true). Example: width 3 without native support gives PolylineLayer(true).
	 * Other "LineLayer" nodes get DashedPolyline, and any other node name gets
	 * PolylineLayer(false).
	 */
	static LineLayerBase create(ConfigNode l, MapResources res) throws RaveException, MapException,
            WebMapException {

		if (l.getName().equals("LineLayer")) {
			if (!PlatformSpecifics.isNativeAvailable()
					&& (l.getValue("width", 1) != 1 || l.hasValue("widthAttribute"))) {
				return new PolylineLayer(l, res, true);
			}

			return new DashedPolyline(l, res);
		}
		return new PolylineLayer(l, res, false);
	}

	protected void update(boolean isInteracting, boolean instantZoom, MapContainer container)
			throws WebMapException {
		super.update(isInteracting, instantZoom, container);
		// Interaction is treated like an instant zoom, as in the base visibility rule.
		interacting2 = instantZoom || isInteracting;
	}

	/**
	 * Returns true only when antialiasing was configured true and no NO_ANTIALIAS mode is active
	 * during interaction. Example: antialiasing=true with NO_ANTIALIAS while interacting returns
	 * false.
	 */
	protected final boolean computeLevel() {
        if (!antialiasingSet || interacting2 && noAntialias) {
            return false;
        }

        if (antialias) {
            return true;
        }

        return false;
    }

	final Color getColor(GeometryBuilder builder) {
        // The resolved value is cast to NamedColor, so the colour table must hold only NamedColor
        // values.
        NamedColor nc = (NamedColor) colorStyle.resolveValue(builder);
		return nc.color;
	}

	final Color getDefaultColor() {
		return ((NamedColor) colorStyle.defaultValue).color;
	}

	final int getWidth(GeometryBuilder builder) {
		// The resolved value is cast to Integer, so the width table must hold only Integer values.
		return ((Integer) widthStyle.resolveValue(builder)).intValue();
	}

	final int getDefaultWidth() {
		return ((Integer) widthStyle.defaultValue).intValue();
	}
}

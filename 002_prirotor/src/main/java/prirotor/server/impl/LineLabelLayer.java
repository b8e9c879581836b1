/*
 * Draws text labels along line features from up to four configured attributes, a from and a to
 * value on each side. The constructor resolves each configured attribute name to an id and
 * primitive type on the layer's class. readStyle loads color, offsets and font into the shared
 * LabelPlacer2, both at construction and when properties change. drawFeatures reads the four texts
 * per line and picks the layout: a side whose from and to texts match gets one mid-line label,
 * otherwise its values go at the start and end.
 */
package prirotor.server.impl;

import java.awt.Font;
import java.awt.Graphics;

import prirotor.GeoIterator;
import prirotor.GeoObject;
import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;

/**
 * A layer that labels lines with from/to attribute values on each side
 */
public final class LineLabelLayer extends PriroTorLayer {

	private NamedColor color = StyleParser.defaultColor;

	private final LabelPlacer2 labelStyle;

	// 32767 means no attribute
	private short fromLeftAttrId = 32767;
	private short toLeftAttrId = 32767;
	private short fromRightAttrId = 32767;
	private short toRightAttrId = 32767;
   
	/**
	 * Primitive types of the four attributes, set only for configured ones and passed to GeoUtils
	 * when formatting values.
	 */
	private short fromLeftType, toLeftType, fromRightType, toRightType;

	public LineLabelLayer(ConfigNode cfg, MapResources res)
	throws Exception {
		super(cfg, res);
		// Default style uses 8 point plain SansSerif; readStyle may replace the font and offsets
		// right after.
		this.labelStyle = new LabelPlacer2(new NamedFont("SansSerif-PLAIN-8",
                                                         new Font("SansSerif", Font.PLAIN, 8)), 7, 4);
		connect (true);
		readStyle(cfg, res);
		// An unconfigured side keeps id 32767, which attributeText turns into empty text.
		if (cfg.hasValue("fromLeftAttribute")) {
			this.fromLeftAttrId = dataset.classObjectByName(className).getAttributeId(cfg.getValue("fromLeftAttribute"));
			this.fromLeftType = GeoUtils.attributePrimitiveType(dataset.classObjectByName(className), fromLeftAttrId);
		}
		if (cfg.hasValue("toLeftAttribute")) {
			this.toLeftAttrId = dataset.classObjectByName(className).getAttributeId(cfg.getValue("toLeftAttribute"));
			this.toLeftType = GeoUtils.attributePrimitiveType(dataset.classObjectByName(className), toLeftAttrId);
		}
		if (cfg.hasValue("fromRightAttribute")) {
			this.fromRightAttrId = dataset.classObjectByName(className).getAttributeId(cfg.getValue("fromRightAttribute"));
			this.fromRightType = GeoUtils.attributePrimitiveType(dataset.classObjectByName(className), fromRightAttrId);
		}
		if (cfg.hasValue("toRightAttribute")) {
			this.toRightAttrId = dataset.classObjectByName(className).getAttributeId(cfg.getValue("toRightAttribute"));
			this.toRightType = GeoUtils.attributePrimitiveType(dataset.classObjectByName(className), toRightAttrId);
		}
	}

	/**
	 * Current values act as defaults, so settings missing from cfg keep their earlier values; res
	 * is null when called from setProperties.
	 */
	private void readStyle(ConfigNode cfg, MapResources res) throws ConfigException2 {
		this.color = StyleParser.getResourceColor(cfg, "color", res, this.color);
		this.labelStyle.offsetDistance = cfg.getValue("verticalOffset", this.labelStyle.offsetDistance);
		this.labelStyle.setAnchor(cfg.getValue("horizontalOffset", this.labelStyle.anchor));
		this.labelStyle.context = StyleParser.getResourceFont(cfg, "font", res, this.labelStyle.context);
	}

	@Override
	public final String getProperty(String name) {
		if ("color".equals(name)) {
			return color.toString();
		} else if ("verticalOffset".equals(name)) {
			return this.labelStyle.offsetDistance+"";
		} else if ("horizontalOffset".equals(name)) {
  			return this.labelStyle.anchor+"";
  		} else if ("font".equals(name)) {
  			return this.labelStyle.context.toString();
   		} else if ("fromLeftAttribute".equals(name)) {
  			return dataset.classObjectByName(className).getAttributeName(fromLeftAttrId);
		} else if ("toLeftAttribute".equals(name)) {
  			return dataset.classObjectByName(className).getAttributeName(toLeftAttrId);
 		} else if ("fromRightAttribute".equals(name)) {
  			return dataset.classObjectByName(className).getAttributeName(fromRightAttrId);
		} else if ("toRightAttribute".equals(name)) {
  			return dataset.classObjectByName(className).getAttributeName(toRightAttrId);
        }
    	return super.getProperty(name);
	}

	@Override
	public final void setProperties(ConfigNode cfg) throws ConfigException2 {
		readStyle(cfg, null);
		super.setProperties(cfg);
	}
	

	@Override
	public final void drawFeatures(Graphics gr, GeoIterator iter) throws RaveException {
		// labelStyle gets this Graphics before any placement, and the color is set once, so every
		// label of the layer shares it.
		this.labelStyle.init(gr);
		gr.setColor(this.color.color);
		// One GeoObject and one PointArray are reused for every feature; lines without points are
		// skipped.
		GeoObject o = iter.createGeoObject();
		PointArray pts = new PointArray();
		
		PlatformFacade.setGraphicsFlag(gr, true);
		while (iter.next(o)) {
			o.lineGeometry(pts);
			if (pts.size() == 0)
				continue;
			String fla = attributeText(o, fromLeftAttrId, fromLeftType), fra= attributeText(o, fromRightAttrId, fromRightType),
				   tla = attributeText(o, toLeftAttrId, toLeftType), tra = attributeText(o, toRightAttrId, toRightType);
			// la and ra tell whether each side's from and to texts match; together they choose one
			// of four layouts.
			boolean la = fla.equals(tla), ra = fra.equals(tra);
			if (la && ra) {
				// Skipped only when both sides are empty, so a single empty side is still drawn as
				// an empty string.
				if (fla.length() == 0 && fra.length() == 0)
					continue;
				this.labelStyle.placeMidLabel(pts, this);
				this.labelStyle.drawStartAbove(gr, fla);
				this.labelStyle.drawStartBelow(gr, fra);
			} else if (la) {
				// one left label mid-line, right labels at the ends
				if (fla.length() > 0) {
					this.labelStyle.placeMidLabel(pts, this);
					this.labelStyle.drawStartAbove(gr, fla);
				}

				if (fra.length() > 0) {
					this.labelStyle.placeStartLabel(pts, this);
					this.labelStyle.drawMidAlong(gr, fra);
				}

				if (tra.length() > 0) {
					this.labelStyle.placeEndLabel(pts, this);
					this.labelStyle.drawEndBelow(gr, tra);
				}
			} else if (ra) {
				// one right label mid-line, left labels at the ends
				if (fra.length() > 0) {
					this.labelStyle.placeMidLabel(pts, this);
					this.labelStyle.drawStartBelow(gr, fra);
				}

				if (fla.length() > 0) {
					this.labelStyle.placeStartLabel(pts, this);
					this.labelStyle.drawCentered(gr, fla);
				}

				if (tla.length() > 0) {
					this.labelStyle.placeEndLabel(pts, this);
					this.labelStyle.drawEndAbove(gr, tla);
				}
			} else {
				// Start placement carries the from values and end placement the to values; all
				// four are drawn even if some are empty.
				if (fla.length() == 0 && fra.length() == 0 && tla.length() == 0 && tra.length() == 0)
					continue;
				this.labelStyle.placeStartLabel(pts, this);
				this.labelStyle.drawCentered(gr, fla);
				this.labelStyle.drawMidAlong(gr, fra);
				this.labelStyle.placeEndLabel(pts, this);
				this.labelStyle.drawEndAbove(gr, tla);
				this.labelStyle.drawEndBelow(gr, tra);
			}
		}
	}

	/**
	 * An unconfigured attribute gives empty text; for primitive types 0, 2 and 4 a value formatted
	 * as exactly "0" is also emptied, so the length tests skip it.
	 */
	private static String attributeText(GeoObject o, short aid, short ptype) {
		if (aid  == 32767) {
			return "";
		}
		String t = GeoUtils.attributeToString(o, aid, ptype);
		// zero values of these attribute types are not shown
   		if (ptype == 0 || ptype == 2 || ptype == 4) {
   			if (t.equals("0"))
   				t = "";
   		}
   		return t;
  	}

 	public final void displayToDataset(int [] x, int [] y) {
		datasetToDisplay(x, y);
	}

   }

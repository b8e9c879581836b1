/*
 * Draws house-number ranges of line features as text along each line. The constructor resolves up
 * to four attribute columns (a start and an end number for each of two sides), plus a color, font
 * and offsets, into a LineLabeler. paintFeatures loads the Graphics into that labeler once, then
 * reads each feature's values through formatAttribute. Depending on which sides have a single
 * number rather than a range, it places labels at the midpoint, start or end of the line before
 * drawing them.
 */
package prirotor.webmap.internal;

import java.awt.Font;
import java.awt.Graphics;

import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;

public final class HouseNumberLayer extends FeatureLayer {
	private NamedColor	textColor;
	/**
	 * 32767 marks a column as not configured; formatAttribute turns it into an empty label, so a
	 * side without attributes draws nothing.
	 */
	private short fromLeftIndex = (short) 32767;
	private short toLeftIndex = (short) 32767;
	private short fromRightIndex = (short) 32767;
	private short toRightIndex = (short) 32767;
	private short fromLeftOffset;
	private short fromRightOffset;
	private short toLeftOffset;
	private short toRightOffset;
	private final LineLabeler style;

	HouseNumberLayer(ConfigNode c, MapResources resources)
	throws RaveException, MapException, MapException2 {
		super(c, resources);
		// The default color and the SansSerif 8 font apply unless the configuration names a
		// resource color or font.
		this.textColor = ConfigStyles.DEFAULT_COLOR;
		this.style = new LineLabeler(new NamedFont("SansSerif-PLAIN-8", new Font("SansSerif", Font.PLAIN, 8)), 7, 4);
		connected = true;
		textColor = ConfigStyles.getNamedColor(c, "color", resources, textColor);
		style.distance = c.getValue("verticalOffset", style.distance);
		style.margin = c.getValue("horizontalOffset", style.margin);
		style.spacing = -1;
		style.context = ConfigStyles.getNamedFont(c, "font", resources, style.context);
		if (c.hasValue("fromLeftAttribute"))
		{
			// Each configured attribute name is resolved to a column index of the layer's feature
			// class, together with its column type. formatAttribute uses that type to decide how
			// the value is printed and whether zero counts as empty.
			fromLeftIndex = AttributeLookup.forClass(className).columnIndex(c.getValue("fromLeftAttribute"));
			fromLeftOffset = WebMapUtils.getColumnType(AttributeLookup.forClass(className), fromLeftIndex);
		}
		if (c.hasValue("toLeftAttribute"))
		{
			toLeftIndex = AttributeLookup.forClass(className).columnIndex(c.getValue("toLeftAttribute"));
			toLeftOffset = WebMapUtils.getColumnType(AttributeLookup.forClass(className), toLeftIndex);
		}
		if (c.hasValue("fromRightAttribute"))
		{
			fromRightIndex = AttributeLookup.forClass(className).columnIndex(c.getValue("fromRightAttribute"));
			fromRightOffset = WebMapUtils.getColumnType(AttributeLookup.forClass(className), fromRightIndex);
		}
		if (c.hasValue("toRightAttribute"))
		{
			toRightIndex = AttributeLookup.forClass(className).columnIndex(c.getValue("toRightAttribute"));
			toRightOffset = WebMapUtils.getColumnType(AttributeLookup.forClass(className), toRightIndex);
		}
	}

	public final void paintFeatures(Graphics g, RaveIterator vector) throws RaveException {
		style.loadInput(g);
		g.setColor(textColor.color);
		GeometrySink sink = vector.createOutput();
		PointArray points = new PointArray();

		PlatformSpecifics.setAntialias(g, true);

		while (vector.fill(sink)) {
			sink.fillPoints(points);
			// Features without points are skipped before any attribute is read.
			if (points.size() == 0) {
				continue;
			}
			String labelRight = formatAttribute(sink,fromLeftIndex,fromLeftOffset);
			String labelLeft  = formatAttribute(sink,fromRightIndex,fromRightOffset);
			String labelRightEnd     = formatAttribute(sink,toLeftIndex,toLeftOffset);
			String labelLeftEnd      = formatAttribute(sink,toRightIndex,toRightOffset);
			// A side whose start and end numbers are equal is labelled once at the midpoint.
			// Otherwise its start value goes at the line's start and its end value at the end,
			// drawn reversed. For example fromLeft 1, toLeft 1, fromRight 2, toRight 8 gives "1"
			// above the midpoint, "2" before the start and "8" reversed above the end.
			boolean sameBeginNumber  = labelRight.equals(labelRightEnd);
			boolean sameEndNumber    = labelLeft.equals(labelLeftEnd);

			if (sameBeginNumber) {
				if (sameEndNumber) {
					// When both single numbers are empty, nothing is placed for this feature.
					if (labelRight.length() != 0 || labelLeft.length() != 0) {
						style.placeMidpoint(points, this);
						style.drawAbove(g, labelRight);
						style.drawBelow(g, labelLeft);
					}
				} else {
					if (labelRight.length() > 0) {
						style.placeMidpoint(points, this);
						style.drawAbove(g, labelRight);
					}
					if (labelLeft.length() > 0) {
						style.placeStart(points, this);
						style.drawBeforeStart(g, labelLeft);
					}
					if (labelLeftEnd.length() > 0) {
						style.placeEnd(points, this);
						style.drawReversedAbove(g, labelLeftEnd);
					}
				}
			} else if(sameEndNumber) {
				if (labelLeft.length() > 0) {
					style.placeMidpoint(points, this);
					style.drawBelow(g, labelLeft);
				}
				if (labelRight.length() > 0) {
					style.placeStart(points, this);
					style.drawOnLine(g, labelRight);
				}
				if (labelRightEnd.length() > 0) {
					style.placeEnd(points, this);
					style.drawReversedBelow(g, labelRightEnd);
				}
			} else {
				// With ranges on both sides, all four texts are drawn, empty ones included, as
				// soon as any of them is non-empty.
				if (labelRight.length() != 0 || labelLeft.length() != 0 || labelRightEnd.length() != 0 || labelLeftEnd.length() != 0) {
					style.placeStart(points, this);
					style.drawOnLine(g, labelRight);
					style.drawBeforeStart(g, labelLeft);
					style.placeEnd(points, this);
					style.drawReversedBelow(g, labelRightEnd);
					style.drawReversedAbove(g, labelLeftEnd);
				}
			}
		}
	}

	//Empty for an unset column; a zero value of column types 0, 2 and 4 is
	//shown as empty as well.
	private static String formatAttribute(GeometrySink sink, short column,short columnType) {
		if (column == 32767) {
			return "";
		}

		String values = WebMapUtils.getValueAsString(sink, column,columnType);
		if ((columnType == 0 || columnType == 2 || columnType == 4) && values.equals("0")) {
			values = "";
		}
		return values;
	}

	/** Maps the given coordinates through toDisplay().
	 */
	public final void placeLabels(int[] source, int[] target) {
		toDisplay(source, target);
	}
}

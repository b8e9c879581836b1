/*
 * Draws house-number ranges beside line features. The constructor resolves up to four attribute
 * fields (from/to on the left and right side) in the layer's dataset class, along with color, font
 * and offsets. drawFeatures walks the features of a selection, formats those fields and chooses
 * label positions depending on whether each side's from and to values match. The LabelPlacer2
 * object carries font metrics, offsets and the list of placed boxes between calls, so each place
 * call sets the position that the draw calls after it use.
 */
package prirotor.webmap.internal;

import java.awt.Font;
import java.awt.Graphics;

import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;

/**
 * Map layer that draws house numbers along line features.
 */
public final class HouseNumberLayer
    extends LayerBase
{
    /** Color used to draw the house numbers. */
    private NamedColor
        labelColor = ColorFontUtil.defaultColor;
    /**
     * Attribute indexes of the house number fields, Short.MAX_VALUE when not configured.
     */
    private short
        fromLeftIndex = Short.MAX_VALUE,
        toLeftIndex = Short.MAX_VALUE,
        fromRightIndex = Short.MAX_VALUE,
        toRightIndex = Short.MAX_VALUE;
    /**
     * Field types of the attributes above.
     */
    private short
        fromLeftValue,
        toLeftValue,
        fromRightValue,
        toRightValue;
    /**
     * Starts with 8-point plain SansSerif. Its offset is set to -1 in the constructor and measured
     * on the first draw.
     */
    private final LabelPlacer2
        labelStyle = new LabelPlacer2(new NamedFont("SansSerif-PLAIN-8", new Font("SansSerif", Font.PLAIN, 8)), 7, 4);

    /**
     * Each configured attribute name is looked up as a field of the dataset class className,
     * together with its field type. A side left unconfigured keeps Short.MAX_VALUE, which
     * attributeText turns into an empty string.
     */
    HouseNumberLayer(
        ConfigNode
            element,
        MapResources
            resources)
        throws RaveException, MapException, WebMapException
    {
        super(element, resources);
        connected = true;
        labelColor = ColorFontUtil.getColorResource(element, "color", resources, labelColor);
        labelStyle.distance = element.getValue("verticalOffset", labelStyle.distance);
        labelStyle.gap = element.getValue("horizontalOffset", labelStyle.gap);
        // -1 means the offset has not been measured yet, because measuring needs the font metrics
        // of a Graphics.
        labelStyle.offset = -1;
        labelStyle.fontSource = ColorFontUtil.getFontResource(element, "font", resources, labelStyle.fontSource);

        if(element.hasValue("fromLeftAttribute"))
        {
            fromLeftIndex = dataset.classNamed(className).indexOfField(element.getValue("fromLeftAttribute"));
            fromLeftValue = WebMapUtils.getFieldType(dataset.classNamed(className), fromLeftIndex);
        }
        if(element.hasValue("toLeftAttribute"))
        {
            toLeftIndex = dataset.classNamed(className).indexOfField(element.getValue("toLeftAttribute"));
            toLeftValue = WebMapUtils.getFieldType(dataset.classNamed(className), toLeftIndex);
        }
        if(element.hasValue("fromRightAttribute"))
        {
            fromRightIndex = dataset.classNamed(className).indexOfField(element.getValue("fromRightAttribute"));
            fromRightValue = WebMapUtils.getFieldType(dataset.classNamed(className), fromRightIndex);
        }
        if(element.hasValue("toRightAttribute"))
        {
            toRightIndex = dataset.classNamed(className).indexOfField(element.getValue("toRightAttribute"));
            toRightValue = WebMapUtils.getFieldType(dataset.classNamed(className), toRightIndex);
        }
    }

    public final void drawFeatures(
        Graphics
            g,
        Cursor2
            selection)
        throws RaveException
    {
        // The font is set before the metrics are read, so the offset is measured in the drawing
        // font; for example, a gap of 4 measures "____".
        g.setFont(labelStyle.fontSource.font);
        labelStyle.fontMetrics = g.getFontMetrics();
        if(labelStyle.offset == -1)
        {
            // the offset is the width of as many underscores as the gap holds
            char[] filler = new char[labelStyle.gap];
            for(int i = 0; i < filler.length; i++)
            {
                filler[i] = '_';
            }
            labelStyle.offset = labelStyle.fontMetrics.stringWidth(new String(filler));
        }
        // Boxes placed during an earlier draw are discarded, so each call starts from an empty
        // list.
        labelStyle.placedBoxes.clear();

        g.setColor(labelColor.color);

        // builder that receives each feature of the selection
        GeometryBuilder
            temp = selection.createBuilder();
        PointArray
            points = new PointArray();

        PlatformSpecifics.setAntialiasing(g, true);

        // fillBuilder loads the next feature into temp until the selection is exhausted; setPoints
        // then copies its geometry into points.
        while(selection.fillBuilder(temp))
        {
            temp.setPoints(points);
            // A single-pass block: every path ends in a break, which serves as an early exit for
            // the current feature.
            for(; ; )
            {
                if(points.size() == 0)
                {
                    break;
                }

                String
                    fromLeft = attributeText(temp, fromLeftIndex, fromLeftValue),
                    fromRight = attributeText(temp, fromRightIndex, fromRightValue),
                    toLeft = attributeText(temp, toLeftIndex, toLeftValue),
                    toRight = attributeText(temp, toRightIndex, toRightValue);

                boolean
                    leftSame = fromLeft.equals(toLeft),
                    rightSame = fromRight.equals(toRight);
                // Both sides constant: one label per side at the middle. Only the left side
                // constant: the left label at the middle, and the right range drawn at the start
                // and end. The mirror case follows. Otherwise all four values go at the line ends.
                if(leftSame)
                {
                    if(rightSame)
                    {
                        if(fromLeft.length() == 0 && fromRight.length() == 0)
                        {
                            break;
                        }

                        labelStyle.placeAtMiddle(points, this);
                        labelStyle.drawAlongLeft(g, fromLeft);
                        labelStyle.drawAlongRight(g, fromRight);
                        break;
                    }
                    if(fromLeft.length() > 0)
                    {
                        labelStyle.placeAtMiddle(points, this);
                        labelStyle.drawAlongLeft(g, fromLeft);
                    }
                    if(fromRight.length() > 0)
                    {
                        labelStyle.placeAtStart(points, this);
                        labelStyle.drawAtStart(g, fromRight);
                    }
                    if(toRight.length() > 0)
                    {
                        labelStyle.placeAtEnd(points, this);
                        labelStyle.drawBackAlong(g, toRight);
                    }
                    break;
                }
                if(rightSame)
                {
                    if(fromRight.length() > 0)
                    {
                        labelStyle.placeAtMiddle(points, this);
                        labelStyle.drawAlongRight(g, fromRight);
                    }
                    if(fromLeft.length() > 0)
                    {
                        labelStyle.placeAtStart(points, this);
                        labelStyle.drawAtEnd(g, fromLeft);
                    }
                    if(toLeft.length() > 0)
                    {
                        labelStyle.placeAtEnd(points, this);
                        labelStyle.drawFrontAlong(g, toLeft);
                    }
                    break;
                }

                // Only a feature with all four values empty is skipped here; otherwise all four
                // draw calls run, even with some empty strings.
                if(fromLeft.length() == 0 && fromRight.length() == 0 && toRight.length() == 0 && toLeft.length() == 0)
                {
                    break;
                }

                labelStyle.placeAtStart(points, this);
                labelStyle.drawAtEnd(g, fromLeft);
                labelStyle.drawAtStart(g, fromRight);
                labelStyle.placeAtEnd(points, this);
                labelStyle.drawFrontAlong(g, toLeft);
                labelStyle.drawBackAlong(g, toRight);
                break;
            }
        }

    }

    /**
     * A column of Short.MAX_VALUE means the attribute was not configured, so nothing is drawn for
     * it.
     */
    private static String attributeText(GeometryBuilder builder, short colum, short type)
    {
        if(colum == Short.MAX_VALUE)
        {
            return "";
        }

        String
            value = WebMapUtils.formatValue(builder, colum, type);
        // zero values of these field types are not shown
        if((type == 0 || type == 2 || type == 4) && value.equals("0"))
        {
            value = "";
        }
        return value;
    }

    /**
     * Passes both arrays unchanged to toDisplay.
     */
    public final void renderRange(int[] viewParameters, int[] ISO8208SWCodes)
    {
        toDisplay(viewParameters, ISO8208SWCodes);
    }
}

/*
 * A map polyline whose points, width and color come from a ConfigSource, either all given for a
 * new line or partly given with the rest copied from a previous polyline. Points are merged by
 * combineCoordinates and stored with setPoints. splitCoordinates turns them back into x and y
 * arrays whenever bounds, tile tests or script output need them.
 */
package prirotor.webmap.internal;

import java.awt.Color;

import prirotor.RaveException;

/**
 * Draws a custom polyline on the map using absolute geographical coordinates.
 */
public final class PolylineShape extends CustomLine implements MapFeature
{

    private final String shapeId;

    /**
     * When the previous element is a polyline, any points, width or color that are absent are
     * inherited from it. Values are read positionally: xPoints, yPoints, width, then color.
     */
    public PolylineShape(String elementId, ConfigSource nameValuePairs, MapFeature previous) throws RaveException
    {
        this.shapeId = elementId;

        if (previous instanceof PolylineShape)
        {
            final PolylineShape relatedPreviousElement = (PolylineShape) previous;
            final double[] xPoints = nameValuePairs.hasNonEmptyField() ? nameValuePairs.readDoubleArray() : null;
            final double[] yPoints = nameValuePairs.hasNonEmptyField() ? nameValuePairs.readDoubleArray() : null;
            // An absent x or y array is passed as null together with the previous points, and
            // combineCoordinates supplies the missing side.
            this.setPoints(WebMapUtils.combineCoordinates(xPoints, yPoints, relatedPreviousElement.points));
            this.width = nameValuePairs.hasNonEmptyField() ? nameValuePairs.readInt() : relatedPreviousElement.width;
            this.setColor(nameValuePairs.hasNonEmptyField() ? WebMapUtils.parseHexColor(nameValuePairs.readString(), Color.black) : relatedPreviousElement.getColor());
        }
        else
        {
            double[] xPoints;
            double[] yPoints;

            // A new line requires both arrays, and a NumberFormatException from either read is
            // rethrown as RaveException; width then defaults to 1 and color to black.
            try
            {
                xPoints = nameValuePairs.readDoubleArray();
                yPoints = nameValuePairs.readDoubleArray();
            }
            catch (NumberFormatException nfe)
            {
                throw new RaveException("New object required properties are missing! Required properties: xPoints, yPoints.");
            }

            this.setPoints(WebMapUtils.combineCoordinates(xPoints, yPoints, null));
            this.width = nameValuePairs.hasNonEmptyField() ? nameValuePairs.readInt() : 1;
            this.setColor(nameValuePairs.hasNonEmptyField() ? WebMapUtils.parseHexColor(nameValuePairs.readString(), Color.black) : Color.black);
        }
    }

    public final String getSymbolId()
    {
        return shapeId;
    }

    /**
     * The output follows the constructor's read order: id in double quotes, x array, y array,
     * width, then the toHex color in quotes. For example, id r with width 2 gives new
     * prirotor.Polyline("r",<x>,<y>,2,"<hex>").
     */
    public final String toScript()
    {
        final double[][] xy = getPoints();
        final double[] x = xy[0];
        final double[] y = xy[1];

        final StringBuffer jsCommand = new StringBuffer();
        jsCommand.append("new prirotor.Polyline(\"");
        jsCommand.append(shapeId);
        jsCommand.append("\",");
        jsCommand.append(WebMapUtils.formatArray(x));
        jsCommand.append(',');
        jsCommand.append(WebMapUtils.formatArray(y));

        jsCommand.append(',');
        jsCommand.append(width);

        jsCommand.append(",\"");
        jsCommand.append(WebMapUtils.toHex(getColor()));
        jsCommand.append("\")");
        return jsCommand.toString();
    }

    /**
     * Splits the stored points and lets computeBounds widen the caller's target arrays with them.
     */
    public final void expandBounds(double[] minXYTarget, double[] maxXYTarget)
    {
        final double[][] xy = getPoints();
        final double[] x = xy[0];
        final double[] y = xy[1];

        WebMapUtils.computeBounds(x, y, minXYTarget, maxXYTarget);
    }

    public final boolean isWithin(double minX, double minY, double maxX, double maxY)
    {
        final double[][] xy = getPoints();
        final double[] x = xy[0];
        final double[] y = xy[1];

        return WebMapUtils.boxIntersects(x, y, minX, minY, maxX, maxY);
    }

    private double[][] getPoints()
    {
        return WebMapUtils.splitCoordinates(points);
    }

    public final void setFlags(boolean flag, boolean flag1)
    {
    }

    public final String toString()
    {
        final StringBuffer sb = new StringBuffer();
        sb.append("Polyline{id: ");
        sb.append(shapeId);
        sb.append("}");

        return sb.toString();
    }
}

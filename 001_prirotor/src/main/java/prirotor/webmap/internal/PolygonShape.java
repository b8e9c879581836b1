/*
 * A map polygon whose coordinates and color come from a ConfigSource, either all given for a new
 * shape or partly given with the rest taken from a previous polygon. Coordinates are merged by
 * combineCoordinates and stored with setPoints. splitCoordinates turns them back into x and y
 * arrays whenever bounds, tile tests or script output need them.
 */
package prirotor.webmap.internal;

import java.awt.Color;

import prirotor.RaveException;

/**
 * Draws a custom polygon on the map using absolute geographical coordinates.
 */
public final class PolygonShape extends CustomPolygon implements MapFeature
{

    private final String shapeId;

    public PolygonShape(String id, ConfigSource nameValuePairs, MapFeature previous) throws RaveException
    {
        this.shapeId = id;

        // With a previous polygon, the x array, y array and color are each optional and are read
        // in that order. An absent array is passed as null together with the previous points for
        // combineCoordinates to fill in, and an absent color keeps the previous one.
        if (previous instanceof PolygonShape)
        {
            final PolygonShape relatedPreviousElement = (PolygonShape) previous;
            final double[] xPoints = nameValuePairs.hasNonEmptyField() ? nameValuePairs.readDoubleArray() : null;
            final double[] yPoints = nameValuePairs.hasNonEmptyField() ? nameValuePairs.readDoubleArray() : null;
            this.setPoints(WebMapUtils.combineCoordinates(xPoints, yPoints, relatedPreviousElement.points));
            this.setColor(nameValuePairs.hasNonEmptyField() ? WebMapUtils.parseHexColor(nameValuePairs.readString(), Color.black) : relatedPreviousElement.getColor());
        }
        else
        {
            double[] xPoints;
            double[] yPoints;

            // A new polygon requires both arrays, and a NumberFormatException from either read is
            // rethrown as RaveException; color defaults to black.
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
            this.setColor(nameValuePairs.hasNonEmptyField() ? WebMapUtils.parseHexColor(nameValuePairs.readString(), Color.black) : Color.black);
        }
    }

    public final String getSymbolId()
    {
        return shapeId;
    }

    /**
     * Writes the id in double quotes, the x and y arrays as formatted by formatArray, then the
     * toHex color in quotes; unlike the polyline it takes no width argument.
     */
    public final String toScript()
    {
        final double[][] xy = getPoints();
        final double[] x = xy[0];
        final double[] y = xy[1];

        final StringBuffer jsCommand = new StringBuffer();
        jsCommand.append("new prirotor.Polygon(\"");
        jsCommand.append(shapeId);
        jsCommand.append("\",");
        jsCommand.append(WebMapUtils.formatArray(x));
        jsCommand.append(',');
        jsCommand.append(WebMapUtils.formatArray(y));

        jsCommand.append(",\"");
        jsCommand.append(WebMapUtils.toHex(getColor()));
        jsCommand.append("\")");
        return jsCommand.toString();
    }

    public final void expandBounds(double[] minXYTarget, double[] maxXYTarget)
    {
        final double[][] xy = getPoints();
        final double[] x = xy[0];
        final double[] y = xy[1];

        WebMapUtils.computeBounds(x, y, minXYTarget, maxXYTarget);
    }

    /**
     * The stored points are split again on each call and handed to boxIntersects with the query
     * box.
     */
    public final boolean isWithin(double minX, double minY, double maxX, double maxY)
    {
        final double[][] xy = getPoints();
        final double[] x = xy[0];
        final double[] y = xy[1];

        return WebMapUtils.boxIntersects(x, y, minX, minY, maxX, maxY);
    }

    public final void setFlags(boolean flag, boolean flag1)
    {
    }

    private double[][] getPoints()
    {
        return WebMapUtils.splitCoordinates(points);
    }

    public final String toString()
    {
        final StringBuffer sb = new StringBuffer();
        sb.append("Polygon{id: ");
        sb.append(shapeId);
        sb.append("}");

        return sb.toString();
    }
}

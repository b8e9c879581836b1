package prirotor.webmap.internal;

import java.awt.Color;

import prirotor.RaveException;

/**
 * <p>
 * A polygon map feature.
 * </p>
 */
public final class Polygon extends CustomPolygon implements MapItem
{
////////////////////////////////////////////////
// Object
////////////////////////////////////////////////

    /**
     * Parses a polygon based on the given set of tokens.
     *
     * @param id           feature id
     * @param tokenizer  token queue for this shape
     * @param oldFeature  old version of the feature or null
     *
     * @throws prirotor.RaveException if required properties are missing
     */
    public Polygon(String id,
                   final CommandTokenizer tokenizer,
                   final MapItem oldFeature) throws RaveException
    {
        // Without an old polygon the coordinates are required.

        this.id = id;
        // A prior feature of another type is treated as absent, so both coordinate arrays are then
        // required.
        if (oldFeature instanceof Polygon)
        {
            // Values that are not given keep those of the old polygon.

            final MapItem oldPolygon = oldFeature;
            // Missing x or y arrays are passed as null so combineCoords can take those values from
            // the old points.
            super.setPoints(
                    WebMapUtils.combineCoords(
                            tokenizer.hasNext() ? tokenizer.nextDoubleArray()
                                    : null,
                            tokenizer.hasNext() ? tokenizer.nextDoubleArray()
                                    : null,
                            ((Polygon) oldPolygon).points));

            // The colour is the third token and can be given only after both arrays.
            this.setColor(tokenizer.hasNext() ? WebMapUtils.parseColor(
                    tokenizer.nextString(), Color.black)
                    : ((Polygon) oldPolygon).getColor());
        }
        else
        {
            final double[] xPoints;
            final double[] yPoints;
            try
            {
                // Only a NumberFormatException is turned into a RaveException.
                xPoints = tokenizer.nextDoubleArray();
                yPoints = tokenizer.nextDoubleArray();
            }
            catch (NumberFormatException x)
            {
                throw new RaveException(
                        "New object required properties are missing! Required properties: xPoints, yPoints.");
            }
            super.setPoints(
                    WebMapUtils.combineCoords(
                            xPoints,
                            yPoints, null));

            // A new polygon defaults to black.
            this.setColor(tokenizer.hasNext() ? WebMapUtils.parseColor(
                    tokenizer.nextString(), Color.black)
                    : Color.black);
        }
    } // Polygon()

    /**
     * Returns the feature ID of this polygon.
     *
     * @return  the id
     */
    public final String getId()
    {
        return id;
    } // getId()

////////////////////////////////////////////////
// Interface MapItem
////////////////////////////////////////////////

    // Description copied from interface.
    public final String toScriptString()
    {
        // The x and y arrays are rebuilt from the combined points on every call.
        final double[][] points = getPoints();
        final double[] xPoints = points[0];
        final double[] yPoints = points[1];
        final StringBuffer result = new StringBuffer();
        result.append("new prirotor.Polygon(\"");
        result.append(id);
        result.append("\",");
        result.append(WebMapUtils.arrayToString(xPoints));
        result.append(',');
        result.append(WebMapUtils.arrayToString(yPoints));
        result.append(",\"");
        result.append(WebMapUtils.colorToHex(getColor()));
        result.append("\")");

        return result.toString();
    } // toScriptString()

    // Description copied from interface.
    public final void expandBounds(double[] mins, double[] maxs)
    {
        final double[][] points = getPoints();
        final double[] xPoints = points[0];
        final double[] yPoints = points[1];
        // The computed bounds are written into mins and maxs.
        WebMapUtils.computeBounds(xPoints, yPoints, mins, maxs);
    } // expandBounds()

    // Description copied from interface.
    public final boolean intersects(double mins_x, double mins_y, double maxs_x, double maxs_y)
    {
        final double[][] points = getPoints();
        final double[] xPoints = points[0];
        final double[] yPoints = points[1];
        // The overlap test goes by the points' bounds, not the polygon's outline.
        return WebMapUtils.boundsOverlap(xPoints, yPoints,
            mins_x, mins_y, maxs_x, maxs_y);
    } // intersects()

    // Description copied from interface.
    public final void setFocus(boolean b, boolean b1)
    {
    } // setFocus()

////////////////////////////////////////////////
// Private methods
////////////////////////////////////////////////

    /**
     * Returns the coordinates as a 2-element array of double arrays (x and y
     * respectively).
     *
     * @return  the coordinates
     */
    private double[][] getPoints()
    {
        return WebMapUtils.splitCoords(super.points);
    } // getPoints()

    /**
     * Returns a textual representation of the object's value.
     *
     * @return  the textual representation
     */
    public final String toString()
    {
        return "Polygon{" + "id: " + id + "}";
    } // toString()

////////////////////////////////////////////////
// Constants and variables
////////////////////////////////////////////////

    /**
     * The {@link MapItem} ID used to represent a unique feature within a
     * collection.
     */
    private final String id;
} // class Polygon

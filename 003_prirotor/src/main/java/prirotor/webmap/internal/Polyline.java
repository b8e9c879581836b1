package prirotor.webmap.internal;

import java.awt.Color;

import prirotor.RaveException;

/**
 * <p>
 * A polyline map feature.
 * </p>
 */
public final class Polyline extends CustomLine implements MapItem
{
////////////////////////////////////////////////
// Object
////////////////////////////////////////////////

    /**
     * Parses a polyline based on the given set of tokens.
     *
     * @param id  feature id
     * @param tokenizer  token queue for this shape
     * @param oldFeature  old version of the feature or null
     *
     * @throws prirotor.RaveException if required properties are missing
     */
    public Polyline(String id,
                    final CommandTokenizer tokenizer,
                    final MapItem oldFeature) throws RaveException
    {
        // Without an old polyline the coordinates are required.

        this.id = id;
        // A prior feature of another type is treated as absent, so both coordinate arrays are then
        // required.
        if (oldFeature instanceof Polyline)
        {
            // Values that are not given keep those of the old polyline.

            final MapItem oldPolyline = oldFeature;
            // Tokens are read in a fixed order: x array, y array, width, colour. Only trailing
            // values can be left out.
            super.setPoints(WebMapUtils.combineCoords(
                    tokenizer.hasNext() ? tokenizer.nextDoubleArray()
                            : null,
                    tokenizer.hasNext() ? tokenizer.nextDoubleArray()
                            : null,
                    ((Polyline) oldPolyline).points));
            lineWidth = tokenizer.hasNext() ? tokenizer.nextInt() :
                ((Polyline) oldPolyline).lineWidth;
            this.setColor(tokenizer.hasNext() ? WebMapUtils.parseColor(
                    tokenizer.nextString(), Color.black)
                    : ((Polyline) oldPolyline).getColor());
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
            super.setPoints(WebMapUtils.combineCoords(
                    xPoints,
                    yPoints, null));

            // A new polyline defaults to width 1, unlike an ellipse, where 0 means filled.
            lineWidth = tokenizer.hasNext() ? tokenizer.nextInt() : 1;
            this.setColor(tokenizer.hasNext() ? WebMapUtils.parseColor(
                    tokenizer.nextString(), Color.black)
                    : Color.black);
        }
    } // Polyline()

    /**
     * Returns the feature ID of this polyline.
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
        result.append("new prirotor.Polyline(\"");
        result.append(id);
        result.append("\",");
        result.append(WebMapUtils.arrayToString(xPoints));
        result.append(',');
        result.append(WebMapUtils.arrayToString(yPoints));
        result.append(',');
        // The width comes before the colour, the same order in which the constructor reads them.
        result.append(lineWidth);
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
        WebMapUtils.computeBounds(xPoints, yPoints, mins, maxs);
    } // expandBounds()

    // Description copied from interface.
    public final boolean intersects(double mins_x, double mins_y, double maxs_x, double maxs_y)
    {
        final double[][] points = getPoints();
        final double[] xPoints = points[0];
        final double[] yPoints = points[1];
        // The overlap test goes by the points' bounds, not by the line segments.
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

    // Description copied from interface.
    public final String toString()
    {
        return "Polyline{" + "id: " + id + "}";
    } // toString()

////////////////////////////////////////////////
// Constants and variables
////////////////////////////////////////////////

    /**
     * The {@link MapItem} ID used to represent a unique feature within a
     * collection.
     */
    private final String id;
} // class Polyline

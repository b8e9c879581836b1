package prirotor.webmap.internal;

import java.awt.Color;
import java.awt.Graphics;

import prirotor.RaveException;
import prirotor.misc.CoordinateTransformer;

/**
 * <p>
 * An ellipse map feature.
 * </p>
 */
public final class Ellipse extends AbstractMapFeature implements MapItem
{
////////////////////////////////////////////////
// Object
////////////////////////////////////////////////

    /**
     * Parses an ellipse based on the given set of tokens.
     *
     * @param id  feature id
     * @param tokenizer  token queue for this shape
     * @param oldFeature  old version of the feature or null
     *
     * @throws prirotor.RaveException if required properties are missing
     */
    public Ellipse(String id,
                   final CommandTokenizer tokenizer,
                   final MapItem oldFeature) throws RaveException
    {
        // Without an old ellipse the coordinates are required.

        this.id = id;
        // A prior feature of another type is treated as absent, so all four coordinates are then
        // required.
        if (oldFeature instanceof Ellipse)
        {
            // Values that are not given keep those of the old ellipse.

            final MapItem oldEllipse = oldFeature;
            // Values are read in a fixed order: x1, y1, x2, y2, line width, colour. Only trailing
            // values can be left out; a leading value cannot be skipped.
            x1 = tokenizer.hasNext() ? tokenizer.nextDouble()
                    : ((Ellipse) oldEllipse).x1;
            y1 = tokenizer.hasNext() ? tokenizer.nextDouble()
                    : ((Ellipse) oldEllipse).y1;
            x2 = tokenizer.hasNext() ? tokenizer.nextDouble()
                    : ((Ellipse) oldEllipse).x2;
            y2 = tokenizer.hasNext() ? tokenizer.nextDouble()
                    : ((Ellipse) oldEllipse).y2;
            lineWidth = tokenizer.hasNext() ? tokenizer.nextInt() :
                ((Ellipse) oldEllipse).lineWidth;
            color = tokenizer.hasNext() ? WebMapUtils.parseColor(
                    tokenizer.nextString(), Color.black)
                    : ((Ellipse) oldEllipse).color;
        }
        else
        {
            try
            {
                // Only a NumberFormatException is turned into a RaveException; any other failure
                // raised by the tokenizer propagates unchanged.
                x1 = tokenizer.nextDouble();
                y1 = tokenizer.nextDouble();
                x2 = tokenizer.nextDouble();
                y2 = tokenizer.nextDouble();
            }
            catch (NumberFormatException x)
            {
                throw new RaveException(
                        "New object required properties are missing! Required properties: x1, x2, y1, y2.");
            }

            // New ellipses default to line width 0, which means filled, and to black.
            lineWidth = tokenizer.hasNext() ? tokenizer.nextInt() : 0;
            color = tokenizer.hasNext() ? WebMapUtils.parseColor(
                    tokenizer.nextString(), Color.black)
                    : Color.black;
        }


        // Transform the supplied coordinates into proper minimum
        // and maximum x and y values.

        // Normalize the x coordinates.

        if (x1 < x2)
        {
            // The raw corners can come in any order; the stored bounds always keep min <= max.
            minX = x1;
            maxX = x2;
        }
        else
        {
            minX = x2;
            maxX = x1;
        }

        // Normalize the y coordinates.

        if (y1 < y2)
        {
            minY = y1;
            maxY = y2;
        }
        else
        {
            minY = y2;
            maxY = y1;
        }
    } // Ellipse()

    /**
     * Returns the feature ID of this Ellipse.
     *
     * @return  the ID
     */
    public final String getId()
    {
        return id;
    } // getId()

////////////////////////////////////////////////
// Interface MapItem
////////////////////////////////////////////////

    // Description copied from interface.

    public final void draw(Graphics g, CoordinateTransformer transformer)
    {
        PlatformSpecifics.setAntialias(g, true);

        final int[] topLeft = topLeftDisplay(transformer);
        final int[] bottomRight = bottomRightDisplay(transformer);

        g.setColor(color);

        int[] p1 = topLeft;
        int[] p2 = bottomRight;

        // The two corners are swapped in place so p1 is the top left after the y axis flips. For
        // example, (10,40) and (30,5) become (10,5) and (30,40).
        if (p1[0] > p2[0])
        {
            final int t = p1[0];
            p1[0] = p2[0];
            p2[0] = t;
        } // if

        if (p1[1] > p2[1])
        {
            final int t = p1[1];
            p1[1] = p2[1];
            p2[1] = t;
        } // if

        final int originX = topLeft[0];
        final int originY = topLeft[1];
        // p1 and p2 are the same arrays as topLeft and bottomRight, so width and height are never
        // negative after the swaps.
        final int width = bottomRight[0] - originX;
        final int height = bottomRight[1] - originY;

        // A line width of zero or less fills the ellipse.

        if (lineWidth <= 0)
        {
            g.fillOval(originX, originY, width, height);
        }
        else
        {
            if (PlatformSpecifics.isNativeEnabled())
            {
                // Draw the outline with a stroke of the line width.

                final Object state = PlatformSpecifics.saveState(g);
                // A stroke of lineWidth is applied through restoreState, and the saved state is
                // restored afterwards so later drawing is unaffected.
                PlatformSpecifics.restoreState(g, PlatformSpecifics.createBuffer(lineWidth));
                g.drawOval(originX, originY, width, height);
                PlatformSpecifics.restoreState(g, state);
            }
            else
            {
                // Approximate a wide outline with concentric ovals.

                for (int i = 0; i < lineWidth; i++)
                {
                    // Even steps draw outward and odd steps inward. For width 3, the steps give
                    // offsets 0, 0 (shrunk by 1) and -1 (grown by 2).
                    if ((i % 2) == 0)
                    {
                        g.drawOval(originX - (i / 2),
                                originY - (i / 2),
                                width + i, height + i);
                    }
                    else
                    {
                        g.drawOval(originX + (i / 2),
                                originY + (i / 2),
                                width - i, height - i);
                    }
                }
            }
        }

        // Antialiasing is switched off again for whatever draws next.
        PlatformSpecifics.setAntialias(g, false);

    } // draw()

    // Description copied from interface.
    public final void moveTo(double geoX, double geoY)
    {
        // Despite its name, this moves the ellipse by an offset; it does not set an absolute
        // position.
        minX += geoX;
        maxX += geoX;
        minY += geoY;
        maxY += geoY;
        x1 += geoX;
        x2 += geoX;
        y1 += geoY;
        y2 += geoY;
    } // moveTo()

    // Description copied from interface.
    public final boolean intersects(final int[] outerDisplayPoint,
                                    final int[] outerEndDisplayPoint,
                                    final CoordinateTransformer transformer)
    {
        final int[] topLeft = topLeftDisplay(transformer);
        final int[] bottomRight = bottomRightDisplay(transformer);

        int[] p1 = topLeft;
        int[] p2 = bottomRight;

        // This swaps in place, like draw, which keeps the radii below non-negative.
        if (topLeft[0] > bottomRight[0])
        {
            WebMapUtils.swapAt(p1, p2, 0);
        } // if

        if (topLeft[1] > bottomRight[1])
        {
            WebMapUtils.swapAt(p1, p2, 1);
        } // if

        // Check the bounding box, widened by half the line width.

        if (!((outerEndDisplayPoint[0] > (p1[0] - (lineWidth / 2)))
                && (outerDisplayPoint[0] < (p2[0] + (lineWidth / 2)))
                && (outerEndDisplayPoint[1] > (p1[1] - (lineWidth / 2)))
                && (outerDisplayPoint[1] < (p2[1] + (lineWidth / 2)))))
        {
            // A rectangle whose box misses the widened bounds cannot touch the ellipse.
            return (false);
        }

        // Compute the ellipse center and semi-axes.
        double xRadius = (bottomRight[0] - topLeft[0]) / 2;
        // The subtraction uses integers, so the radius is truncated; 7 px gives 3.0.
        double yRadius = (bottomRight[1] - topLeft[1]) / 2;

        final double[] semiAxis = {xRadius, yRadius};

        final double[] center = {topLeft[0] + xRadius, topLeft[1] + yRadius};

        // A degenerate ellipse, 0 or 1 pixel wide, is never hit, which also avoids division by
        // zero.
        if ((semiAxis[0] <= (double) 0) || (semiAxis[1] <= (double) 0))
        {
            return (false);
        }

        // The sum counts the four rectangle corners, -1 for each inside and +1 for each outside.
        int intercept = 0;

        intercept += sideOfEllipse(center, semiAxis, outerDisplayPoint);
        intercept += sideOfEllipse(center, semiAxis, outerEndDisplayPoint);
        intercept += sideOfEllipse(center, semiAxis, new int[]
            { outerDisplayPoint[0], outerEndDisplayPoint[1]});
        intercept += sideOfEllipse(center, semiAxis, new int[]
            { outerEndDisplayPoint[0], outerDisplayPoint[1]});

        // Four corners: -4 when all are inside, 4 when all are outside.
        int pointcount = 4;
        // Corners on both sides of the curve mean the rectangle crosses the outline.
        if ((intercept < pointcount) && (intercept > -pointcount))
        {
            return (true);
        }
        else if ((intercept != (pointcount * -1)) && ((
                (outerDisplayPoint[0] < center[0])
                && (outerEndDisplayPoint[0] > center[0])) || (
                (outerDisplayPoint[1] < center[1])
                && (outerEndDisplayPoint[1] > center[1]))))
        {
            return (true);
        }
        else
        {
            return (false);
        }

    } // intersects()

    /**
     * Returns -1 if the point is inside the ellipse and +1 otherwise.
     *
     * @param center  ellipse center
     * @param ellipseAxes  radii of the box that bounds the ellipse
     * @param point    display point to test
     *
     * @return  +/-1
     */
    private int sideOfEllipse(double[] center, double[] ellipseAxes, int[] point)
    {
        final double[] center2 = center;
        final double[] inverseRadius = ellipseAxes;

        double dx = (point[0] - center2[0]);
        double dy = (point[1] - center2[1]);

        double checkPoint = ((dx * dx) / (inverseRadius[0] * inverseRadius[0]))
                + ((dy * dy) / (inverseRadius[1] * inverseRadius[1]));

        // A point exactly on the curve counts as outside.
        if (checkPoint < (double) 1)
        {
            return (-1);
        }
        else if (checkPoint == (double) 1)
        {
            return (1);
        }
        else
        {
            return (1);
        }


    } // sideOfEllipse

    // Description copied from interface.
    public final void setFocus(boolean isFocused, boolean isFixed)
    {
    } // setFocus()

    // Description copied from interface.
    public final void getGeoBounds(double[] mins, double[] maxs)
    {
        mins[0] = minX;
        mins[1] = minY;
        maxs[0] = maxX;
        maxs[1] = maxY;
    } // getGeoBounds()

    // Description copied from interface.
    public final void expandBounds(double[] mins, double[] maxs)
    {
        // This only widens the given bounds and never shrinks them.
        if (minX < mins[0])
        {
            mins[0] = minX;
        }
        if (maxX > maxs[0])
        {
            maxs[0] = maxX;
        }
        if (minY < mins[1])
        {
            mins[1] = minY;
        }
        if (maxY > maxs[1])
        {
            maxs[1] = maxY;
        }
    } // expandBounds()

    // Description copied from interface.
    public final boolean intersects(double mins_x, double mins_y, double maxs_x, double maxs_y)
    {
        // The bounds are strict, so boxes that only touch do not count as intersecting.
        return ((minX < maxs_x)
                && (maxX > mins_x)
                && (minY < maxs_y)
                && (maxY > mins_y));
    } // intersects()

    // Description copied from interface.
    public final String toScriptString()
    {
        final StringBuffer result = new StringBuffer();
        result.append("new prirotor.Ellipse(\"");
        result.append(id);
        result.append("\",");
        // The script form writes the normalised min/max corners, not the raw x1..y2 values, and
        // the id is not escaped.
        result.append(minX);
        result.append(',');
        result.append(minY);
        result.append(',');
        result.append(maxX);
        result.append(',');
        result.append(maxY);
        result.append(',');
        result.append(lineWidth);
        result.append(",\"");
        result.append(WebMapUtils.colorToHex(color));
        result.append("\")");
        return result.toString();
    } // toScriptString()

////////////////////////////////////////////////
// Private methods
////////////////////////////////////////////////

    /**
     * Returns the top left corner in display coordinates.
     */
    private int[] topLeftDisplay(CoordinateTransformer transformer)
    {
        // Top left in geographic terms is (minX, maxY), since y grows upward on the map.
        double[] bl = new double[]
            { minX, maxY };
        return toDisplay(bl, transformer);
    } // topLeftDisplay()

    /**
     * Returns the bottom right corner in display coordinates.
     */
    private int[] bottomRightDisplay(CoordinateTransformer transformer)
    {
        double[] br = new double[]
            { maxX, minY };
        return toDisplay(br, transformer);
    } // bottomRightDisplay()

    /**
     * Converts the given geographic point to display coordinates.
     *
     * @param geoPoint  a point with 2 components: x and y
     *
     * @return  the display point
     */
    private static int[] toDisplay(double[] geoPoint,
                                   CoordinateTransformer transformer)
    {
        int[] displayPoint = new int[2];
        transformer.geo2display(geoPoint, displayPoint);
        return displayPoint;
    } // toDisplay()

    /**
     * Returns a textual representation of the object.
     */
    public final String toString()
    {
        return "Ellipse{" + "id: " + id + "}";
    } // toString()

////////////////////////////////////////////////
// Constants and variables.
////////////////////////////////////////////////

    /**
     * The {@link MapItem} ID used to represent a unique feature within a
     * collection.
     */
    private final String id;

    /**
     * The minimum x coordinate in geographic units.
     */
    private double minX;

    /**
     * The minimum y coordinate in geographic units.
     */
    private double minY;

    /**
     * The maximum x coordinate in geographic units.
     */
    private double maxX;

    /**
     * The maximum y coordinate in geographic units.
     */
    private double maxY;

    /**
     * The color of the ellipse.
     */
    private Color color;

    /**
     * The outline width; zero or less fills the ellipse.
     */
    private int lineWidth = 0;

    /** x1 */
    private double x1;

    /** x2 */
    private double x2;

    /** y1 */
    private double y1;

    /** y2 */
    private double y2;
} // class Ellipse

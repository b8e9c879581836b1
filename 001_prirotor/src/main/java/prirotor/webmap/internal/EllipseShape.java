/*
 * Represents an ellipse given by two opposite corners in geographic coordinates. It draws the
 * ellipse through a CoordinateTransformer, hit-tests it against a screen box and writes it out as
 * a script constructor call. The constructor reads the corners, line width and color, copying any
 * absent value from a previous ellipse, then sorts the corners into min and max bounds. Drawing,
 * hit testing, tile tests and script output use those sorted bounds, while the raw start and end
 * values are kept so a later ellipse can inherit them.
 */
package prirotor.webmap.internal;

import java.awt.Color;
import java.awt.Graphics;

import prirotor.RaveException;
import prirotor.misc.CoordinateTransformer;

/**
 * Draws a custom ellipse on the map using absolute geographical coordinates.
 */
public final class EllipseShape extends BoundedElement implements MapFeature
{

    private final String shapeId;
    /**
     * Sorted bounding box: after construction min is never greater than max on either axis.
     */
    private double minX;
    private double minY;
    private double maxX;
    private double maxY;
    private Color color;
    /**
     * Zero or less means the ellipse is filled; a positive value is the outline thickness in
     * pixels.
     */
    private int lineWidth;
    /**
     * Corners as given, unsorted; only a following ellipse that inherits them reads these back.
     */
    private double startX;
    private double endX;
    private double startY;
    private double endY;

    public EllipseShape(String elementId, ConfigSource nameValuePairs, MapFeature previous) throws RaveException
    {
        shapeId = elementId;

        // With a previous ellipse every field is optional: present values are read in the order
        // startX, startY, endX, endY, width, color, and each absent one is copied from the
        // previous ellipse.
        if (previous instanceof EllipseShape)
        {
            final EllipseShape relatedPreviousElement = (EllipseShape) previous;

            this.startX = nameValuePairs.hasNonEmptyField() ? nameValuePairs.readDouble() : relatedPreviousElement.startX;
            this.startY = nameValuePairs.hasNonEmptyField() ? nameValuePairs.readDouble() : relatedPreviousElement.startY;
            this.endX = nameValuePairs.hasNonEmptyField() ? nameValuePairs.readDouble() : relatedPreviousElement.endX;
            this.endY = nameValuePairs.hasNonEmptyField() ? nameValuePairs.readDouble() : relatedPreviousElement.endY;
            this.lineWidth = nameValuePairs.hasNonEmptyField() ? nameValuePairs.readInt() : relatedPreviousElement.lineWidth;
            color = nameValuePairs.hasNonEmptyField() ? WebMapUtils.parseHexColor(nameValuePairs.readString(), Color.black) : relatedPreviousElement.color;
        }
        else
        {
            // Without a previous ellipse the four corner values are required, and a
            // NumberFormatException from any of them becomes a RaveException; width then defaults
            // to 0 (filled) and color to black.
            try
            {
                this.startX = nameValuePairs.readDouble();
                this.startY = nameValuePairs.readDouble();
                this.endX = nameValuePairs.readDouble();
                this.endY = nameValuePairs.readDouble();
            }
            catch (NumberFormatException nfe)
            {
                throw new RaveException("New object required properties are missing! Required properties: x1, x2, y1, y2.");
            }

            this.lineWidth = nameValuePairs.hasNonEmptyField() ? nameValuePairs.readInt() : 0;
            this.color = nameValuePairs.hasNonEmptyField() ? WebMapUtils.parseHexColor(nameValuePairs.readString(), Color.black) : Color.black;
        }

        // Sorting lets corners come in any order; start (10, 5) and end (2, 8) give minX 2, maxX
        // 10, minY 5, maxY 8.
        if (this.startX < this.endX)
        {
            this.minX = this.startX;
            this.maxX = this.endX;
        }
        else
        {
            this.minX = this.endX;
            this.maxX = this.startX;
        }

        if (this.startY < this.endY)
        {
            this.minY = this.startY;
            this.maxY = this.endY;
        }
        else
        {
            this.minY = this.endY;
            this.maxY = this.startY;
        }
    }

    public final String getSymbolId()
    {
        return shapeId;
    }

    public final void draw(Graphics graphics, CoordinateTransformer transformer)
    {
        PlatformSpecifics.setAntialiasing(graphics, true);
        // The display points come from (minX, maxY) and (maxX, minY), so which is upper-left
        // depends on the transformer's axis direction; the swaps below order them either way so
        // width and height are never negative.
        final int[] pointMin = displayPointMin(transformer);
        final int[] pointMax = displayPointMax(transformer);

        graphics.setColor(color);

        if (pointMin[0] > pointMax[0])
        {
            final int temp = pointMin[0];
            pointMin[0] = pointMax[0];
            pointMax[0] = temp;
        }

        if (pointMin[1] > pointMax[1])
        {
            final int temp = pointMin[1];
            pointMin[1] = pointMax[1];
            pointMax[1] = temp;
        }

        final int x = pointMin[0];
        final int y = pointMin[1];
        final int w = pointMax[0] - x;
        final int h = pointMax[1] - y;

        if (lineWidth <= 0)
        {
            graphics.fillOval(x, y, w, h);
        }
        else if (PlatformSpecifics.isNativeAvailable())
        {
            // The previous stroke is put back after drawing so later shapes on the same Graphics
            // do not inherit this width.
            final Object oldStroke = PlatformSpecifics.getStroke(graphics);
            final Object stroke = PlatformSpecifics.createStroke(lineWidth);
            PlatformSpecifics.setStroke(graphics, stroke);
            graphics.drawOval(x, y, w, h);
            PlatformSpecifics.setStroke(graphics, oldStroke);
        }
        else
        {
            // emulate a thick outline by drawing concentric ovals
            for (int lWidth = 0; lWidth < lineWidth; lWidth++)
            {
                // Even passes grow the oval by lWidth/2 on each side and odd passes shrink it; for
                // lineWidth 4 the passes draw (x,y,w,h), (x,y,w-1,h-1), (x-1,y-1,w+2,h+2) and
                // (x+1,y+1,w-3,h-3).
                if (lWidth % 2 == 0)
                {
                    graphics.drawOval(x - lWidth / 2, y - lWidth / 2, w + lWidth, h + lWidth);
                }
                else
                {
                    graphics.drawOval(x + lWidth / 2, y + lWidth / 2, w - lWidth, h - lWidth);
                }
            }
        }
        PlatformSpecifics.setAntialiasing(graphics, false);
    }

    /**
     * Moves the bounds and the start and end values, which an ellipse sent again with this id
     * inherits.
     */
    public final void setPosition(double mapOffsetX, double mapOffsetY)
    {
        this.minX += mapOffsetX;
        this.maxX += mapOffsetX;
        this.minY += mapOffsetY;
        this.maxY += mapOffsetY;
        this.startX += mapOffsetX;
        this.endX += mapOffsetX;
        this.startY += mapOffsetY;
        this.endY += mapOffsetY;
    }

    /**
     * Treats mousePositionXY as the low corner and mousePositionAltXY as the high corner of a
     * screen box, and reports whether that box crosses the ellipse outline as judged from its four
     * corners.
     */
    public final boolean intersects(int[] mousePositionXY, int[] mousePositionAltXY, CoordinateTransformer transformer)
    {
        int[] pointMin = displayPointMin(transformer);
        int[] pointMax = displayPointMax(transformer);

        if (pointMin[0] > pointMax[0])
        {
            WebMapUtils.swapAt(pointMin, pointMax, 0);
        }

        if (pointMin[1] > pointMax[1])
        {
            WebMapUtils.swapAt(pointMin, pointMax, 1);
        }

        // A rectangle test comes first: the box must overlap the display bounds widened by half
        // the line width, using integer division, so width 3 widens by 1 pixel.
        boolean mouseInBox = (mousePositionAltXY[0] > pointMin[0] - (this.lineWidth / 2)) && (mousePositionXY[0] < pointMax[0] + (this.lineWidth / 2));
        mouseInBox = mouseInBox && (mousePositionAltXY[1] > pointMin[1] - (this.lineWidth / 2)) && (mousePositionXY[1] < pointMax[1] + (this.lineWidth / 2));

        if (mouseInBox)
        {
            // The pixel span is halved in int arithmetic before becoming a double, so a span of 7
            // gives a radius of 3.0 and a center 3.0 past pointMin.
            final double radiusX = (pointMax[0] - pointMin[0]) / 2;
            final double radiusY = (pointMax[1] - pointMin[1]) / 2;
            final double[] ellipseCenter = new double[]{(radiusX + pointMin[0]), (radiusY + pointMin[1])};
            final double[] ellipseRadius = new double[]{radiusX, radiusY};

            // A zero radius would divide by zero in sideOf, so an ellipse that is flat on screen
            // never reports a hit.
            if (ellipseRadius[0] > 0 && ellipseRadius[1] > 0)
            {
                // Each corner scores -1 inside and +1 outside, so the sum is -4, -2, 0, 2 or 4.
                // Four outside corners whose box spans the center's x still sum to 4 and hit,
                // while four inside corners sum to -4 and never hit.
                final int topRight = sideOf(ellipseCenter, ellipseRadius, mousePositionAltXY);
                final int topLeft = sideOf(ellipseCenter, ellipseRadius, mousePositionXY);
                final int bottomRight = sideOf(ellipseCenter, ellipseRadius, new int[]{mousePositionXY[0], mousePositionAltXY[1]});
                final int bottomLeft = sideOf(ellipseCenter, ellipseRadius, new int[]{mousePositionAltXY[0], mousePositionXY[1]});
                final int cornerSum = (topLeft + topRight + bottomLeft + bottomRight);
                // corners both inside and outside the ellipse, or the box spans the center with not all corners inside
                return (cornerSum < 4 && cornerSum > -4) || (cornerSum != -4 && ((mousePositionXY[0] < ellipseCenter[0]
                        && mousePositionAltXY[0] > ellipseCenter[0])
                        || (mousePositionXY[1] < ellipseCenter[1]
                        && mousePositionAltXY[1] > ellipseCenter[1])));
            }
        }

        return false;
    }

    /**
     * Returns -1 when point is strictly inside, by the test (dx/rx)^2 + (dy/ry)^2 < 1, and 1 when
     * it is on or outside the edge.
     */
    private int sideOf(final double[] center, final double[] radii, final int[] point)
    {
        final double xDeltaToCenter = point[0] - center[0];
        final double yDeltaToCenter = point[1] - center[1];
        final boolean inEllipse = ((xDeltaToCenter * xDeltaToCenter) / (radii[0] * radii[0]) + (yDeltaToCenter * yDeltaToCenter) / (radii[1] * radii[1]) < 1);
        return inEllipse ? -1 : 1;
    }

    private int[] displayPointMin(CoordinateTransformer transformer)
    {
        return toDisplay(new double[]{minX, maxY}, transformer);
    }

    private int[] displayPointMax(CoordinateTransformer transformer)
    {
        return toDisplay(new double[]{maxX, minY}, transformer);
    }

    /**
     * geo2display fills the array passed in, so each call creates a new array and the min and max
     * points stay separate for the swaps.
     */
    private static int[] toDisplay(double[] geoCoordinates, CoordinateTransformer transformer)
    {
        final int[] screenCoordinates = new int[2];
        transformer.geo2display(geoCoordinates, screenCoordinates);
        return screenCoordinates;
    }

    /**
     * Emits the sorted bounds, not the raw start and end values, then the width and the toHex
     * color; id e1 with bounds 2,5,10,8 and width 0 gives new
     * prirotor.Ellipse("e1",2.0,5.0,10.0,8.0,0,"<hex>").
     */
    public final String toScript()
    {
        final StringBuffer jsCommand = new StringBuffer();
        jsCommand.append("new prirotor.Ellipse(\"");
        jsCommand.append(shapeId);
        jsCommand.append("\",");
        jsCommand.append(minX);
        jsCommand.append(',');
        jsCommand.append(minY);
        jsCommand.append(',');
        jsCommand.append(maxX);
        jsCommand.append(',');
        jsCommand.append(maxY);
        jsCommand.append(',');
        jsCommand.append(lineWidth);
        jsCommand.append(",\"");
        jsCommand.append(WebMapUtils.toHex(color));
        jsCommand.append("\")");
        return jsCommand.toString();
    }


    /**
     * Strict overlap test: an ellipse that only touches the tile edge, such as maxX equal to
     * tileMinX, is not within it.
     */
    public final boolean isWithin(double tileMinX, double tileMinY, double tileMaxX, double tileMaxY)
    {
        return (this.minX < tileMaxX && this.maxX > tileMinX) && (this.minY < tileMaxY && this.maxY > tileMinY);
    }

    /**
     * Grows caller-seeded bounds in place to include this ellipse; sides that are already wider
     * are left alone.
     */
    public final void expandBounds(double[] minXY, double[] maxXY)
    {
        if (this.minX < minXY[0])
        {
            minXY[0] = this.minX;
        }

        if (this.maxX > maxXY[0])
        {
            maxXY[0] = this.maxX;
        }

        if (this.minY < minXY[1])
        {
            minXY[1] = this.minY;
        }

        if (this.maxY > maxXY[1])
        {
            maxXY[1] = this.maxY;
        }
    }

    public final void setFlags(boolean flag, boolean flag1)
    {
    }

    public final void setGeometry(double[] minXYTarget, double[] maxXYTarget)
    {
        minXYTarget[0] = this.minX;
        minXYTarget[1] = this.minY;
        maxXYTarget[0] = this.maxX;
        maxXYTarget[1] = this.maxY;
    }

    public final String toString()
    {
        final StringBuffer sb = new StringBuffer();
        sb.append("Ellipse{id: ");
        sb.append(shapeId);
        sb.append("}");

        return sb.toString();
    }
}

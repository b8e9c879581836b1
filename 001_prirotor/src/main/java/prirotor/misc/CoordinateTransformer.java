/*
 * Holds the view state of a map display (geo center and size, pixel size, dataset-to-geo factors,
 * up, pitch) and converts points between geo, dataset and display coordinates. Subclasses supply
 * the two int-array dataset/display mappings and reset. Each geo conversion divides or multiplies
 * by the factors and delegates to those mappings, and the PointArray overloads run the same
 * mapping over every point in place. setTransform stores a full state and then calls reset.
 */
package prirotor.misc;

import prirotor.PointArray;
import prirotor.geometry.PointArray2D;

/** Transformations between display coordinates and geo coordinates.
 *  Provides get and set functions, and the following transformation functions:
 *      dataset2display (display2Dataset)
 *      display2geo (geo2display)
 *  reset() is called when the transform values are set;
 *  the CoordinateTransformer can then use the values to cache some other
 *  values.
 */  
public abstract class CoordinateTransformer
{
    /**
     * Geo units per dataset unit on each axis: geo is dataset times factor and dataset is geo
     * divided by factor, e.g. dataset 250 with factor 0.5 is geo 125.
     */
    protected double xFactor_;
    protected double yFactor_;
    private double up;
    private double pitch = 90;
    private double geoCenterX = 0;
    private double geoCenterY = 0;
    private double geoWidth = 0;
    private double geoHeight = 0;
    /**
     * Pixel size of the view; 100 until setTransform runs. Being public, it can be written without
     * reset being called.
     */
    public int width_ = 100;
    public int height_ = 100;
    private double unitsPerPixel;
        
    
    public abstract void dataset2display (int[] origin, int[] converted);
    public abstract void display2dataset (int[] origin, int[] converted);
    
    public final void getDisplayRect (int[] rect)
    {
        rect[0] = 0;
        rect[1] = 0;
        rect[2] = this.getWidth ();
        rect[3] = this.getHeight ();
    }

    /**
     * Goes from display pixels to dataset bounds through getBounds(int[]), then to geo by scaling,
     * giving min x, min y, max x, max y.
     */
    public final void getBounds (double[] rect)
    {
        final int[] displayRect = new int[4];
        this.getDisplayRect (displayRect);
        this.getBounds (displayRect);
        rect[0] = displayRect[0] * this.xFactor_;
        rect[1] = displayRect[1] * this.yFactor_;
        rect[2] = displayRect[2] * this.xFactor_;
        rect[3] = displayRect[3] * this.yFactor_;
    }

    public final void geo2display (double[] origin, int[] converted)
    {
        final int[] geoPoint = new int[2];
        // The int cast truncates toward zero, so geo 10.9 with factor 1 becomes dataset 10, and
        // -0.5 becomes 0.
        geoPoint[0] = (int)(origin[0] / this.xFactor_);
        geoPoint[1] = (int)(origin[1] / this.yFactor_);
        this.dataset2display (geoPoint, converted);
    }
    
    public final void geo2display (double origin[], PointArray converted)
    {
        // origin holds interleaved x, y pairs; a trailing odd value is ignored.
        final int count = origin.length / 2;
        converted.resize (count);
        for (int iPoint = 0; iPoint < count; ++iPoint)
        {
            converted.setX (iPoint, (int)(origin[2 * iPoint] / this.xFactor_));
            converted.setY (iPoint, (int)(origin[2 * iPoint + 1] / this.yFactor_));
        }
        this.dataset2display (converted);
    }
    
    public final void geo2display (PointArray2D geo, PointArray converted)
    {
        final int count = geo.size;
        // The dimension is set before resizing so the array is laid out as two values per point.
        converted.setDimension (2);
        converted.resize (count);
        for (int iPoint = 0; iPoint < count; ++iPoint)
        {
            converted.setX (iPoint, (int)(geo.getX(iPoint) / this.xFactor_));
            converted.setY (iPoint, (int)(geo.getY(iPoint) / this.yFactor_));
        }
        this.dataset2display (converted);
    }
    
    public final void display2geo (int[] origin, double[] converted)
    {
        final int[] geoPoint = new int[2];
        this.display2dataset (origin, geoPoint);
        converted[0] = geoPoint[0] * this.xFactor_;
        converted[1] = geoPoint[1] * this.yFactor_;
    }
    
    /**
     * Walks the flat array with a stride of the point dimension and maps only the first two values
     * of each point; any further values are left as they are. The same array p is passed as both
     * input and output, so implementations must allow that aliasing.
     */
    public void dataset2display (PointArray points)
    {
        final int[] pointData = points.getArray ();
        final int dim = points.getDimension ();
        final int count = points.size () * dim;
        final int[] p = new int[2]; //TODO: does this work in Z?
        for (int iPoint = 0; iPoint < count; iPoint += dim)
        {
            p[0] = pointData[iPoint];
            p[1] = pointData[iPoint + 1];
            this.dataset2display (p, p);
            pointData[iPoint] = p[0];
            pointData[iPoint + 1] = p[1];
        }
    }
    
    public void display2dataset (PointArray points)
    {
        final int[] pointData = points.getArray ();
        final int dim = points.getDimension ();
        final int count = points.size () * dim;
        final int[] p = new int[2]; //TODO: does this work in Z?
        for (int iPoint = 0; iPoint < count; iPoint += dim)
        {
            p[0] = pointData[iPoint];
            p[1] = pointData[iPoint + 1];
            this.display2dataset (p, p);
            pointData[iPoint] = p[0];
            pointData[iPoint + 1] = p[1];
        }
    }

    /**
     * Identity by default: both coordinates are copied unchanged unless a subclass overrides this.
     */
    public void forward (double[] origin, double[] converted)
    {
        converted[0] = origin[0];
        converted[1] = origin[1];
    }
    
    public void reverse (double[] origin, double[] converted)
    {
        converted[0] = origin[0];
        converted[1] = origin[1];
    }
    
    /**
     * Maps all four corners, not just two, so the result still encloses the view when the mapping
     * swaps or rotates axes. The array is overwritten in place with dataset min x, min y, max x,
     * max y; e.g. corners mapping to (10, 40), (30, 5), (12, 8) and (28, 42) give 10, 5, 30, 42.
     */
    public void getBounds (int[] displayRect)
    {
        final int[] ll = new int[2];
        final int[] ur = new int[2];
        final int[] bounds = new int[4];
        this.display2dataset (new int[]{displayRect[0], displayRect[1]}, ll);
        this.display2dataset (new int[]{displayRect[2], displayRect[3]}, ur);
        bounds[0] = Math.min (ll[0], ur[0]);
        bounds[1] = Math.min (ll[1], ur[1]);
        bounds[2] = Math.max (ll[0], ur[0]);
        bounds[3] = Math.max (ll[1], ur[1]);
        this.display2dataset (new int[]{displayRect[0], displayRect[3]}, ll);
        this.display2dataset (new int[]{displayRect[2], displayRect[1]}, ur);
        displayRect[0] = Math.min (bounds[0], Math.min (ll[0], ur[0]));
        displayRect[1] = Math.min (bounds[1], Math.min (ll[1], ur[1]));
        displayRect[2] = Math.max (bounds[2], Math.max (ll[0], ur[0]));
        displayRect[3] = Math.max (bounds[3], Math.max (ll[1], ur[1]));
    }
    
    public final double getGeoCenterX ()
    {
        return this.geoCenterX;
    }
    public final double getGeoCenterY ()
    {
        return this.geoCenterY;
    }
    public final double getGeoWidth ()
    {
        return this.geoWidth;
    }
    public final double getGeoHeight ()
    {
        return this.geoHeight;
    }
    public final int getWidth ()
    {
        return this.width_;
    }
    public final int getHeight ()
    {
        return this.height_;
    }
    public final double getUp ()
    {
        return this.up;
    }
    public final double getPitch ()
    {
        return this.pitch;
    }
    /**
     * geoHeight divided by the geo height of all pixel rows; e.g. geoHeight 5000, unitsPerPixel
     * 0.5 and height 1000 give 10. With unitsPerPixel 0 the double division yields infinity, which
     * the cast turns into Integer.MAX_VALUE.
     */
    public final int getScale() {
      return (int)(getGeoHeight() / (unitsPerPixel * this.height_));
    }
    
    /**
     * No-op by default; subclasses may override it.
     */
    public void setProjectionBounds(double a, double b, double c, double d) {}
    
    /** Defines the length factor at the center of projection, relative
      * to the length factor that corresponds to unitsPerPixel.
      * This value can be used to modify the scale of graphics at the center.
      * It is 1 by default.
      */  
    public double nominalLengthFactor()
    {
      return 1.0;
    }
    
    public double getXFactor() {
        return this.xFactor_;
    }
    
    public double getYFactor() {
        return this.yFactor_;
    }
    
    public final void setTransform (
            final double geoCenterX, final double geoCenterY,
            final double geoWidth, final double geoHeight,
            final int width, final int height,
            final double xFactor, final double yFactor,
            final double up, final double pitch,
            double unitsPerPixel)
    {
        this.geoCenterX = geoCenterX;
        this.geoCenterY = geoCenterY;
        // A zero geoHeight becomes 1 / xFactor and a zero geoWidth becomes 1 / yFactor, and zero
        // pixel sizes become 1. This keeps ratios such as geo width over pixel width, used by
        // TiledRasterLayer, finite.
        this.geoHeight = (geoHeight == 0) ? (1 / xFactor) : geoHeight;
        this.geoWidth = (geoWidth == 0) ? (1 / yFactor) : geoWidth;
        this.width_ = (width == 0) ? 1 : width;
        this.height_ = (height == 0) ? 1 : height;
        this.unitsPerPixel = unitsPerPixel;
        this.xFactor_ = xFactor;
        this.yFactor_ = yFactor;
        this.up = up;
        this.pitch = pitch;
        // Called last so subclasses derive cached values from the complete new state.
        this.reset ();
    }
    
    protected abstract void reset ();
}

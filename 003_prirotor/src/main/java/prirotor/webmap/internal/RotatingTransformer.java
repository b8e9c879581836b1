package prirotor.webmap.internal;

import prirotor.PointArray;
import prirotor.misc.CoordinateTransformer;

/**
 * A <code>RotatingTransformer</code> is used to convert
 * coordinates from a dataset to a display and back using
 * a view on the display which can be moved around.  This implementation
 * performs integer rotation.
 */
public final class RotatingTransformer extends CoordinateTransformer {

    /** The top-left corner of the display in the dataset coordinate system, in pixels. */
    private int originX = 0, originY = 0;

    /** The size of the display in pixels. */
    private int displayWidth = 1, displayHeight = 1;

    /** The size of the display in the dataset coordinate system, in pixels. */
    private long geoWidthPx = 1, geoHeightPx = 1;

    /**
     * The sine and cosine of the angle of rotation multiplied by 4096, which is
     * later divided by 4096 to give integer numbers suitable for integer math.
     */
    private int cosScaled = 4096, sinScaled = 0;

    /** The amount to add to the display coordinate after rotation. */
    private int offsetX = 0, offsetY = 0;

    /**
     * Resets the output of this coordinate transformer using the current
     * parameters.
     */
    protected final void reset() {

        double tw = getGeoCenterX() / getXFactor(), th = getGeoCenterY() / getYFactor();
        double twidth = getGeoWidth() / getXFactor(), theight = getGeoHeight() / getYFactor();

        double ol = tw - twidth / 2.0, ot = th + theight / 2.0;

        this.originX = (int) ol;
        this.displayWidth = getWidth();
        this.geoWidthPx = (int) twidth;

        this.displayHeight = getHeight();
        this.geoHeightPx = (int) theight;
        this.originY = (int) ot;

        // The angle is scaled by 4096 (a 12-bit fixed point) so that a later ">> 12" undoes the
        // scale. Example: an angle of 90 gives cos near 0 and sin 4096.
        this.cosScaled = (int) (Math.cos(getUp() * (Math.PI / 180.0)) * 4096.0);
        this.sinScaled = (int) (Math.sin(getUp() * (Math.PI / 180.0)) * 4096.0);

        // These offsets rotate the display about its centre. Rotating the corner (-w/2, -h/2) and
        // adding back w/2, h/2 keeps the centre of the display fixed.
        this.offsetX = (((-cosScaled * displayWidth / 2) - (sinScaled * displayHeight / 2)) >> 12) + (displayWidth / 2);
        this.offsetY = (((sinScaled * displayWidth / 2) - (cosScaled * displayHeight / 2)) >> 12) + (displayHeight / 2);

        // fix the geo-width and geo-height
        if (geoWidthPx == 0) geoWidthPx = 1;
        if (geoHeightPx == 0) geoHeightPx = 1;

        // As in the linear case, the lost fraction of the origin is rotated by the same matrix and
        // added into the offsets.
        double fx = (Math.floor(ol) - ol) * displayWidth / geoWidthPx;
        double fy = (ot - Math.floor(ot)) * displayHeight / geoHeightPx;
        offsetX += (int)((cosScaled * fx) + (sinScaled * fy)) >> 12;
        offsetY += (int)((-sinScaled * fx) + (cosScaled * fy)) >> 12;
        
    }

    /**
     * Transforms the source coordinate into the destination coordinate.
     *
     * @param inCoord  the size-2 array in the dataset coordinate system
     * @param outCoord  a size-2 array to place the display coordinate in
     */
    public final void dataset2display(final int[] inCoord, final int[] outCoord) {

        // Adding half the divisor rounds to the nearest value instead of truncating toward zero.
        int x = (int) ((((long) (inCoord[0] - originX) * displayWidth) + (geoWidthPx / 2)) / geoWidthPx);
        int y = (int) ((((long) (originY - inCoord[1]) * displayHeight) + (geoHeightPx / 2)) / geoHeightPx);

        // ry starts from x because the second row of the rotation also uses x first: ry = (-sin *
        // x + cos * y) >> 12.
        int rx = x, ry = x;
        rx *= cosScaled; rx += y * sinScaled; rx >>= 12;
        ry *= -sinScaled; ry += y * cosScaled; ry >>= 12;

        outCoord[0] = rx + offsetX;
        outCoord[1] = ry + offsetY;
        
    }

    /**
     * Transforms the source coordinate into the destination coordinate.
     *
     * @param inCoord   the size-2 array in the display coordinate system
     * @param outCoord  a size-2 array to place the dataset coordinate in
     */
    public final void display2dataset(final int[] inCoord, final int[] outCoord) {

        int rx = inCoord[0] - offsetX, ry = inCoord[1] - offsetY;

        // This applies the inverse (transposed) rotation of the one in dataset2display. Products
        // are int, so a large rx or ry multiplied by 4096 can overflow.
        int x = (cosScaled * rx) - (sinScaled * ry); x >>= 12;
        int y = (sinScaled * rx) + (cosScaled * ry); y >>= 12;

        outCoord[0] = (int)(x * geoWidthPx / displayWidth) + originX;
        outCoord[1] = originY - (int)(((y * geoHeightPx)+(displayHeight / 2)) / displayHeight);

    }

    /**
     * Converts all of the 2d or 3d dataset coordinates into relative display coordinates in place.
     * The z-dimension of each coordinate is not altered.
     */
    public final void dataset2display(final PointArray points) {

        int arr[] = points.getArray();

        int dimension = points.getDimension();
        int len = points.size() * dimension;

        // One scratch array is reused for all points, and converting in place through it is
        // allowed because each input is read before its output is written.
        int in[] = new int[2];

        for (int i = 0; i < len; i += dimension) {
            in[0] = arr[i + 0];
            in[1] = arr[i + 1];
            dataset2display(in, in);
            arr[i + 0] = in[0];
            arr[i + 1] = in[1];
        }

    }

    /**
     * Converts all of the 2d or 3d display coordinates into relative dataset coordinates in place.
     * The z-dimension of each coordinate is not altered.
     */
    public final void display2dataset(final PointArray points) {

        int arr[] = points.getArray();

        int dimension = points.getDimension();
        int len = points.size() * dimension;

        for (int i = 0; i < len; i += dimension) {

            int rx = arr[i + 0] - offsetX, ry = arr[i + 1] - offsetY;

            int x = (cosScaled * rx) - (sinScaled * ry); x >>= 12;
            int y = (sinScaled * rx) + (cosScaled * ry); y >>= 12;

            arr[i + 0] = (int)(x * geoWidthPx / displayWidth) + originX;
            arr[i + 1] = originY - (int)((y * geoHeightPx + displayHeight / 2) / displayHeight);

        }

    }

}

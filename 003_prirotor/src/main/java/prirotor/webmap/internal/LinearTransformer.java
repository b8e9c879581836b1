package prirotor.webmap.internal;

import prirotor.PointArray;
import prirotor.misc.CoordinateTransformer;

/**
 * A <code>LinearTransformer</code> is used to convert
 * coordinates from a dataset to a display and back using
 * a simple linear translation (only the position of the
 * display is changed, not its orientation or pitch).
 */
public final class LinearTransformer extends CoordinateTransformer {

    /** The top-left corner of the display in the dataset coordinate system, in pixels. */
    private int originX = 0, originY = 0;

    /** The size of the display in pixels. */
    private int displayWidth = 1, displayHeight = 1;

    /** The size of the display in the dataset coordinate system, in pixels. */
    private long geoWidthPx = 1, geoHeightPx = 1;

    /** The sub-pixel offset of the origin, in display pixels. */
    private int offsetX, offsetY;

    /**
     * Resets the output of this coordinate transformer using the current
     * parameters.
     */
    protected final void reset() {

        double tw = getGeoCenterX() / getXFactor(), th = getGeoCenterY() / getYFactor();
        double twidth = getGeoWidth() / getXFactor(), theight = getGeoHeight() / getYFactor();

        double ol = tw - twidth / 2.0, ot = th + theight / 2.0;

        this.originX = (int) Math.floor(ol);
        this.displayWidth = getWidth();
        this.geoWidthPx = (int) twidth;

        this.displayHeight = getHeight();
        this.geoHeightPx = (int) theight;
        this.originY = (int) Math.floor(ot);

        // fix the geo-width and geo-height
        if (geoWidthPx == 0) geoWidthPx = 1;
        if (geoHeightPx == 0) geoHeightPx = 1;

        // The fraction lost when flooring the origin is carried as a display-pixel offset.
        // Example: ol = 10.25, display 800 wide, geo 400 wide gives (10 - 10.25) * 2 = -0.5,
        // truncated to 0.
        this.offsetX = (int) ((Math.floor(ol) - ol) * displayWidth / geoWidthPx);
        this.offsetY = (int) ((ot - Math.floor(ot)) * displayHeight / geoHeightPx);

        // Later conversions divide by the display size, so a zero size would make toDatasetX and
        // toDatasetY throw.
        if (displayWidth == 0) displayWidth = 1;
        if (displayHeight == 0) displayHeight = 1;

    }

    /**
     * Transforms the source coordinate into the destination coordinate.
     *
     * @param inCoord   the size-2 array in the dataset coordinate system
     * @param outCoord  a size-2 array to place the display coordinate in
     */
    public final void dataset2display(final int[] inCoord, final int[] outCoord) {
        outCoord[0] = toDisplayX(inCoord[0]);
        outCoord[1] = toDisplayY(inCoord[1]);
    }

    /**
     * Transforms the source coordinate into the destination coordinate.
     *
     * @param inCoord   the size-2 array in the display coordinate system
     * @param outCoord  a size-2 array to place the dataset coordinate in
     */
    public final void display2dataset(final int[] inCoord, final int[] outCoord) {
        outCoord[0] = toDatasetX(inCoord[0]);
        outCoord[1] = toDatasetY(inCoord[1]);
    }

    /**
     * Converts all of the 2d or 3d dataset coordinates into relative display coordinates in place.
     * The z-dimension of each coordinate is not altered.
     */
    public final void dataset2display(final PointArray points) {

        int arr[] = points.getArray();

        int dimension = points.getDimension();
        int len = points.size() * dimension;

        for (int i = 0; i < len; i += dimension) {
            arr[i + 0] = toDisplayX(arr[i + 0]);
            arr[i + 1] = toDisplayY(arr[i + 1]);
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
            arr[i + 0] = toDatasetX(arr[i + 0]);
            arr[i + 1] = toDatasetY(arr[i + 1]);
        }

    }

    private final int toDisplayX(final int value) {
        // The long cast keeps the product from overflowing int before the division. Example:
        // 100000 * 1024 exceeds the int range.
        return (int) ((long) (value - originX) * displayWidth / geoWidthPx) + offsetX;
    }

    private final int toDisplayY(final int value) {
        // Dataset y grows upward and display y grows downward, so the difference is taken from
        // originY.
        return (int) ((long) (originY - value) * displayHeight / geoHeightPx) + offsetY;
    }

    private final int toDatasetX(final int value) {
        // geoWidthPx is a long, so this product is done in long arithmetic even without an
        // explicit cast.
        return (int) ((value - offsetX) * geoWidthPx / displayWidth) + originX;
    }

    private final int toDatasetY(final int value) {
        return originY - (int) ((value - offsetY) * geoHeightPx / displayHeight);
    }

}

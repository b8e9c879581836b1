/*
 * Maps integer dataset coordinates to display pixels and back, using a plain scale and translation
 * with no rotation. reset must run before any conversion. It reads the geographic centre and size
 * and the display size from the base class. From these it caches a whole-number origin at the
 * top-left corner, the two scale ratios, and pixel offsets that hold the origin's fractional part.
 * The converters apply (x - originX) * scale + offsetX. The y axis is flipped, so a larger dataset
 * y gives a smaller display y.
 */
package prirotor.server.impl;

import prirotor.PointArray;
import prirotor.misc.CoordinateTransformer;

/**
 * Simple linear coordinate transformer.
 */

public final class LinearCoordinateTransformer extends CoordinateTransformer {

    private double originX = 0;
    private double originY = 0;
    private int displayWidth = 1;
    private double datasetWidth = 1;
    private int displayHeight = 1;
    private double datasetHeight = 1;
    private int offsetX;
    private int offsetY;

    public LinearCoordinateTransformer() {
    }

    @Override
    public final void reset() {
        final double centerX =  getGeoCenterX() / getXFactor();
        final double centerY =  getGeoCenterY() / getYFactor();
        final double geoWidth = getGeoWidth() / getXFactor();
        final double geoHeight = getGeoHeight() / getYFactor();

        // The origin is the top-left corner: the left edge in x and the top edge (centre plus half
        // the height) in y.
        double ox = centerX  - geoWidth / 2;
        double oy = centerY + geoHeight / 2;

        // The origin keeps only its whole part; the fraction is added back through the offsets
        // below.
        originX = Math.floor(ox);
        displayWidth = getWidth();
        datasetWidth = geoWidth;

        displayHeight = getHeight();
        datasetHeight = geoHeight;

        originY = Math.floor(oy);

        // Example: ox = 75.4 with 500 px over 50 units gives originX = 75 and offsetX = (int)(-0.4
        // * 10) = -4. Then toDisplayX(80) = round(5 * 10) - 4 = 46, which matches (80 - 75.4) *
        // 10.
        offsetX = (int) ((Math.floor(ox) - ox) * displayWidth / datasetWidth);
        // For y the fraction is added instead. With oy = 200.5 at 10 px per unit, originY = 200
        // and offsetY = 5, so toDisplayY(190) = round(10 * 10) + 5 = 105.
        offsetY = (int) ((oy - Math.floor(oy)) * displayHeight / datasetHeight);

        // Zero sizes become one so that the conversion methods never divide by zero.
        if (datasetWidth == 0) datasetWidth = 1.0;
        if (datasetHeight == 0) datasetHeight = 1.0;

        if (displayWidth == 0) displayWidth = 1;
        if (displayHeight == 0) displayHeight = 1;

    }

    @Override
    public final void dataset2display(int coord[], int out[]) {
        out[0] = toDisplayX(coord[0]);
        out[1] = toDisplayY(coord[1]);
    }

    @Override
    public final void display2dataset(int coord[], int out[]) {
        out[0] = toDatasetX(coord[0]);
        out[1] = toDatasetY(coord[1]);
    }

    @Override
    public final void dataset2display(PointArray a) {
        int polygon[] = a.getArray();
        int dim = a.getDimension();
        int s = a.size() * dim;
        // Edits the point array in place. Each point spans dim slots and only the first two are
        // converted, so dim must be at least 2.
        for (int i = 0; i < s; i += dim) {
            polygon[i] = toDisplayX(polygon[i]);
            polygon[i+1] = toDisplayY(polygon[i+1]);
        }
    }

    @Override
    public final void display2dataset(PointArray a) {
        int polygon[] = a.getArray();
        int dim = a.getDimension();
        int s = a.size() * dim;
        for (int i = 0; i < s; i += dim) {
            polygon[i] = toDatasetX(polygon[i]);
            polygon[i+1] = toDatasetY(polygon[i+1]);
        }
    }

    private final int toDisplayX(int dx) {
        // originX is a whole number, so dx - originX is exact; offsetX carries the origin's
        // fraction.
        return (int) Math.round((dx - originX) * displayWidth / datasetWidth) + offsetX;
    }

    private final int toDisplayY(int dy) {
        return (int) Math.round((originY - dy) * displayHeight / datasetHeight) + offsetY;
    }

    private final int toDatasetX(int sx) {
        // Inverse of toDisplayX: removes the offset, unscales, adds back the whole-number origin,
        // and rounds to the nearest dataset unit.
        return (int) Math.round((sx - offsetX) * datasetWidth / displayWidth + originX);
    }

    private final int toDatasetY(int sy) {
        // Inverse of toDisplayY; subtracting from originY undoes the flip.
        return (int) Math.round(originY - (sy - offsetY) * datasetHeight / displayHeight);
    }
}

/*
 * Converts between integer dataset coordinates and display pixels by scaling, then rotating by the
 * up angle around the display centre, using 12-bit fixed-point sine and cosine. reset must run
 * first. It caches a floored top-left origin, integer dataset sizes, the scaled sine and cosine,
 * and pixel offsets that combine the centre rotation with the origin's dropped fraction. The
 * forward mapping scales and then rotates; the inverse removes the offsets, rotates back and
 * unscales. The point-array methods repeat the single-point formulas for each point in place.
 */
package prirotor.server.impl;

import prirotor.PointArray;
import prirotor.misc.CoordinateTransformer;

/**
 * Fast fixed-point coordinate transformer with rotation.
 */

public final class RotatingCoordinateTransformer extends CoordinateTransformer {

    private int originX = 0;
    private int originY = 0;
    private int displayWidth = 1;
    /**
     * Held as long so that the scaling products in the conversions are computed in 64 bits.
     */
    private long datasetWidth = 1;
    private int displayHeight = 1;
    private long datasetHeight = 1;

    /**
     * Cosine and sine of the up angle times 4096; the shift by 12 scales products back.
     */
    private int cosScaled = 4096;
    private int sinScaled = 0;

    private int offsetX = 0;
    private int offsetY = 0;

    public RotatingCoordinateTransformer() {
    }

    @Override
    public final void reset() {
        final double centerX =  getGeoCenterX() / getXFactor();
        final double centerY =  getGeoCenterY() / getYFactor();
        final double geoWidth = getGeoWidth() / getXFactor();
        final double geoHeight = getGeoHeight() / getYFactor();

        final double ox = centerX  - geoWidth / 2;
        final double oy = centerY + geoHeight / 2;
        // The origin is floored to int here; the lost fraction is added back through offsetX and
        // offsetY further down.
        originX = (int) Math.floor(ox);
        originY = (int) Math.floor(oy);

        displayWidth = getWidth();
        datasetWidth = (int) geoWidth;

        displayHeight = getHeight();
        datasetHeight = (int) geoHeight;

        cosScaled = (int) (Math.cos(getUp() * (Math.PI / 180)) * 4096);
        sinScaled = (int) (Math.sin(getUp() * (Math.PI / 180)) * 4096);

        // These make the rotation turn around the display centre: the forward mapping computes R·d
        // + R·(-c) + c, with c = (width / 2, height / 2). For a 400 by 300 display with up 0, both
        // offsets come to 0.
        offsetX = ((-cosScaled * displayWidth / 2 - sinScaled * displayHeight / 2) >> 12) + displayWidth / 2;
        offsetY = ((sinScaled * displayWidth / 2 - cosScaled * displayHeight / 2) >> 12) + displayHeight / 2;

        // Runs before the fractional correction below, which also divides by these sizes.
        if (datasetWidth == 0) datasetWidth = 1;
        if (datasetHeight == 0) datasetHeight = 1;

        // The fractions lost by flooring the origin, in pixels. They are rotated like any other
        // vector and added to the offsets.
        double dx1 = (Math.floor(ox) - ox) * displayWidth / datasetWidth;
        double dy1 = (oy - Math.floor(oy)) * displayHeight / datasetHeight;

        int dx11 = (int) (cosScaled * dx1 + sinScaled * dy1);
        int dy11 = (int) (-sinScaled * dx1 + cosScaled * dy1);

        offsetX += dx11 >> 12;
        offsetY += dy11 >> 12;

    }

    @Override
    public final void dataset2display(int coord[], int out[]) {
        // scale to display units, then rotate in 12-bit fixed point
        int dx2 = (int) (((coord[0] - originX) * (long) displayWidth + (datasetWidth / 2)) / datasetWidth);
        // Both axes add half the divisor before dividing, so results round. For example, 7 units
        // at 500 px per 1000 units gives (3500 + 500) / 1000 = 4.
        int dy2 = (int) (((originY - coord[1]) * (long) displayHeight + (datasetHeight / 2)) / datasetHeight);

        out[0] = ((cosScaled * dx2 + sinScaled * dy2) >> 12) + offsetX;
        out[1] = ((-sinScaled * dx2 + cosScaled * dy2) >> 12) + offsetY;

    }

    @Override
    public final void display2dataset(int coord[], int out[]) {
        // Inverse: remove the offsets, rotate by the transposed matrix, then unscale. x is
        // truncated toward zero, while y is rounded by adding half of displayHeight.
        int xx = coord[0] - offsetX;
        int yy = coord[1] - offsetY;

        int rx = (cosScaled * xx - sinScaled * yy) >> 12;
        int ry = (sinScaled * xx + cosScaled * yy) >> 12;

        out[0] = (int) (rx * datasetWidth / displayWidth) + originX;
        out[1] = originY - (int) ((ry * datasetHeight + (displayHeight / 2)) / displayHeight);
    }

    @Override
    public final void dataset2display(PointArray a) {
        int polygon[] = a.getArray();
        int dim = a.getDimension();
        int s = a.size() * dim;
        // Steps dim slots per point, converts only the first two, and overwrites them in place.
        for (int i = 0; i < s; i += dim) {
            int dx2 = (int) (((polygon[i] - originX) * (long) displayWidth + (datasetWidth / 2)) / datasetWidth);
            int dy2 = (int) (((originY - polygon[i+1]) * (long) displayHeight + (datasetHeight / 2)) / datasetHeight);

            polygon[i] = ((cosScaled * dx2 + sinScaled * dy2) >> 12) + offsetX;
            polygon[i+1] = ((-sinScaled * dx2 + cosScaled * dy2) >> 12) + offsetY;
        }
    }

    @Override
    public final void display2dataset(PointArray a) {
        int polygon[] = a.getArray();
        int dim = a.getDimension();
        int s = a.size() * dim;
        for (int i = 0; i < s; i += dim) {
            int rx = (cosScaled * (polygon[i] - offsetX) - sinScaled * (polygon[i+1] - offsetY)) >> 12;
            int ry = (sinScaled * (polygon[i] - offsetX) + cosScaled * (polygon[i+1] - offsetY)) >> 12;

            polygon[i] = (int) (rx * datasetWidth / displayWidth) + originX;
            polygon[i+1] = originY - (int) ((ry * datasetHeight + (displayHeight / 2)) / displayHeight);
        }
    }

}

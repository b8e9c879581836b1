/*
 * Buckets a latitude/longitude box into a row-major grid of Cells for PolygonTracer, sizing the
 * grid so cells come out roughly square after a cosine correction. cellAt treats anything off the
 * grid as empty. The direction tables and offsetPoint share one numbering of the eight neighbours,
 * with direction d standing for d times 45 degrees.
 */
package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class SpatialGrid
{
    /**
     * Holds a packed point and its cost; compareTo orders cells by ascending cost.
     */
    public static final class Cell implements Comparable
    {
        long point;
        long cost;

        public Cell(final long point, final long cost)
        {
            this.point = point;
            this.cost = cost;
        }

        @Override
        public final int compareTo(@NonNull final Object other)
        {
            Cell o = (Cell) other;
            final long diff = cost - o.cost;
            if (diff < 0)
                return -1;
            if (diff > 0)
                return 1;
            return 0;
        }
    }

    final Cell[] cells;

    final int columns;
    public final int rows;

    public final double minY; // Lng
    public final double minX; // Lat

    public final double cellWidth;
    public final double cellHeight;

    final long origin;

    public SpatialGrid(final double minLngDegree,
                       final double minLatDegree,
                       final double maxLngDegree,
                       final double maxLatDegree,
                       final double originLat,
                       final double originLng,
                       final int ringSize)
    {
        // Extend bounds for good measure
        double rLatDegree = (minLngDegree + maxLngDegree) / 2;
        final double padding;

        // The longer side gets ringSize cells, the other side a proportional count rounded up and
        // never below 1; the latitude-named span is first scaled by the cosine of the mean
        // longitude-named bound. With ringSize 40 and spans of 2 against 1, rows are 40 and
        // columns close to 20.
        if (maxLngDegree - minLngDegree > GeoUtil.cosDegrees(rLatDegree) * (maxLatDegree - minLatDegree))
        {
            // Padding is 1e-8 of the longer span and is added on each side, so a point on the
            // maximum bound falls inside the last cell rather than one past it.
            padding = 1e-8 * (maxLngDegree - minLngDegree);
            rows = Math.max(1, ringSize);
            columns = Math.max(1, (int) Math.ceil(GeoUtil.cosDegrees(rLatDegree) * (maxLatDegree - minLatDegree + padding)
                    / (maxLngDegree - minLngDegree + padding) * ringSize));
        }
        else
        {
            padding = GeoUtil.cosDegrees(rLatDegree) * (maxLatDegree - minLatDegree) * 1e-8;
            columns = Math.max(1, ringSize);
            rows = Math.max(1,
                    (int) Math.ceil((maxLngDegree - minLngDegree + padding)
                            / (GeoUtil.cosDegrees(rLatDegree) * (maxLatDegree - minLatDegree + padding)) * ringSize));
        }

        cells = new Cell[rows * columns];

        origin = GeoUtil.packLatLng(originLng, originLat);

        this.minY = minLngDegree - padding;
        this.minX = minLatDegree - padding;
        cellWidth = (maxLatDegree - minLatDegree + 2*padding) / columns;
        cellHeight = (maxLngDegree - minLngDegree + 2*padding) / rows;
    }

    @Nullable
    Cell cellAt(final int x, final int y)
    {
        // Off-grid coordinates return null, the same as an empty cell, so tracing needs no
        // separate bounds checks.
        if (x < 0 || y < 0 || x >= columns || y >= rows)
            return null;
        return cells[x + columns * y];
    }

    /**
     * Each direction step is 45 degrees: 0 is +x, 2 is +y, 4 is -x, 6 is -y, and the odd values
     * are the diagonals between them.
     */
    static final int[] DIR_DX = { +1, +1, 0, -1, -1, -1, 0, +1 };
    static final int[] DIR_DY = { 0, +1, +1, +1, 0, -1, -1, -1 };

    private static final double HALF_SQRT2 = Math.sqrt(2) / 2;
    /**
     * Cosine and sine of d times 45 degrees, matching the signs of DIR_DX and DIR_DY.
     */
    private static final double[] DIR_COS = {+1.0, +HALF_SQRT2, 0.0, -HALF_SQRT2, -1.0, -HALF_SQRT2, 0.0, +HALF_SQRT2};
    private static final double[] DIR_SIN = {0.0, +HALF_SQRT2, +1.0, +HALF_SQRT2, 0.0, -HALF_SQRT2, -1.0, -HALF_SQRT2};

    /**
     * The cosine times the first offset shifts latitude and the sine times the second shifts
     * longitude. Direction 1 with both offsets 0.0001 moves each by about 0.0000707 before
     * packLatLng truncates to steps of 0.00001.
     */
    static long offsetPoint(final long centerPoint,
                            final int direction,
                            final double lngPixelOffset,
                            final double latPixelOffset)
    {
        return GeoUtil.packLatLng(GeoUtil.unpackLat(centerPoint) + DIR_COS[direction] * lngPixelOffset,
                             GeoUtil.unpackLng(centerPoint) + DIR_SIN[direction] * latPixelOffset);
    }
}

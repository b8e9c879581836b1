/*
 * Turns a cloud of packed points into a closed outline. addPoint records each point and grows a
 * raw bounding box. traceOutline then lays a SpatialGrid over that box and keeps one
 * representative point per cell. It walks the boundary of the occupied cells and emits points
 * offset a quarter cell from each visited cell's point. The bounds are only meaningful once
 * addPoint has been called before traceOutline.
 */
package prirotor.server.impl;

import gnu.trove.list.array.TLongArrayList;

import org.eclipse.jdt.annotation.NonNull;

public final class PolygonTracer
{
    public final double originLat, originLng;
    public static final int GRID_SIZE = Math.round(40);
    private TLongArrayList points = new TLongArrayList();

    /**
     * Bounds start at the opposite extremes so the first addPoint sets them; x holds raw latitude
     * and y raw longitude.
     */
    public int minX = Integer.MAX_VALUE;
    public int minY = Integer.MAX_VALUE;
    public int maxX = Integer.MIN_VALUE;
    public int maxY = Integer.MIN_VALUE;

    public PolygonTracer(final double originLat, final double originLng)
    {
        this.originLat = originLat;
        this.originLng = originLng;
    }

    public final void addPoint(final long point)
    {
        final int x = GeoUtil.rawLat(point);
        final int y = GeoUtil.rawLng(point);
        minX = Math.min(minX, x);
        minY = Math.min(minY, y);
        maxX = Math.max(maxX, x);
        maxY = Math.max(maxY, y);
        points.add(point);
    }

    /**
     * Returns the outline of the added points as a closed list of packed points
     * (the first point is repeated at the end).
     */
    @NonNull
    public final TLongArrayList traceOutline() throws TraceException
    {
        SpatialGrid grid = new SpatialGrid(minY * 1e-5, minX * 1e-5, maxY * 1e-5, maxX * 1e-5, originLat, originLng,
                GRID_SIZE);

        // Keep, for each cell, the point farthest from the origin
        {
            for (int p = 0; p < points.size(); ++p)
            {
                long location = points.get(p);
                // The row comes from longitude and the column from latitude, each as the offset
                // from the padded grid minimum divided by the cell size; cells are stored
                // row-major.
                int cy = (int) ((GeoUtil.unpackLng(location) - grid.minY) / grid.cellHeight);
                int cx = (int) ((GeoUtil.unpackLat(location) - grid.minX) / grid.cellWidth);
                long dist = GeoUtil.squaredRawDistance(location, grid.origin);
                SpatialGrid.Cell cell = grid.cells[cx + grid.columns * cy];
                // A cell keeps the point with the largest squared raw distance from grid.origin;
                // on a tie the earlier point stays.
                if (cell == null || dist > cell.cost)
                    grid.cells[cx + grid.columns * cy] = new SpatialGrid.Cell(location, dist);
            }
        }

        // Pick the first occupied cell, scanning row by row
        int startCx = 0, startCy;
        for (startCy = 0; startCy < grid.rows; ++startCy)
        {
            for (startCx = 0; startCx < grid.columns; ++startCx)
                if (grid.cellAt(startCx, startCy) != null)
                    break;

            // The inner loop leaves startCx below columns only when it found a cell, and that ends
            // the row scan too.
            if (startCx < grid.columns)
                break;
        }

        if (startCy >= grid.rows)
            throw new RuntimeException("Could not find a polygon");

        int cx = startCx;
        int cy = startCy;

        double minStepX = grid.cellWidth / 4;
        double minStepY = grid.cellHeight / 4;

        // Pick direction pointing outwards (facing 180 degrees)
        int startDirection = -1;
        // Neighbours are tried from direction 4 (one column left) onward. Every cell before the
        // start in row-major order is empty or off the grid, so direction 4 is chosen at once.
        for (int i = 0; i < 8; ++i)
        {
            int direction = (i + 4) % 8;
            if (grid.cellAt(startCx + SpatialGrid.DIR_DX[direction], startCy + SpatialGrid.DIR_DY[direction]) == null)
            {
                startDirection = direction;
                break;
            }
        }

        if (startDirection < 0)
            throw new RuntimeException("Start position not at a border");

        TLongArrayList polygonOutline = new TLongArrayList();

        // If the start cell has no occupied neighbour, bail out.
        int direction = (startDirection + 8 - 1) % 8;
        int bailDirection = -1;
        // Scans the other seven neighbours in decreasing direction order. The first occupied one
        // sets bailDirection to its opposite, which seeds the incoming direction for the first
        // turn.
        while (direction != startDirection)
        {
            final SpatialGrid.Cell cell = grid.cellAt(startCx + SpatialGrid.DIR_DX[direction], startCy + SpatialGrid.DIR_DY[direction]);
            if (cell != null)
            {
                bailDirection = (direction + 4) % 8;
                break;
            }

            direction = (direction + 8 - 1) % 8;
        }

        if (bailDirection == -1)
        {
            // Bail out, creating a small square around the origin as fallback
            polygonOutline.add(SpatialGrid.offsetPoint(grid.origin, 1, 2.7000027000027e-05, 2.7000027000027e-05));
            polygonOutline.add(SpatialGrid.offsetPoint(grid.origin, 3, 2.7000027000027e-05, 2.7000027000027e-05));
            polygonOutline.add(SpatialGrid.offsetPoint(grid.origin, 5, 2.7000027000027e-05, 2.7000027000027e-05));
            polygonOutline.add(SpatialGrid.offsetPoint(grid.origin, 7, 2.7000027000027e-05, 2.7000027000027e-05));
            polygonOutline.add(polygonOutline.get(0));

            return polygonOutline;
        }

        int firstDirection = -1;
        while (true)
        {
            // Set starting point and move direction
            long previousPoint = grid.cellAt(cx, cy).point;
            // lastDirection is the step that brought the walk here; bailDirection is reused to
            // hold the next step.
            int lastDirection = bailDirection;
            bailDirection = -1;

            // Find next direction from a point on the border
            for (int i = (startDirection + 1) % 8; i != startDirection; i = (i + 1) % 8)
            {
                // Neighbours are tried in increasing direction order, from just past
                // startDirection to startDirection - 1, the cell the walk came from; so after the
                // first step a neighbour is always found.
                final SpatialGrid.Cell cell = grid.cellAt(cx + SpatialGrid.DIR_DX[i], cy + SpatialGrid.DIR_DY[i]);
                if (cell != null)
                {
                    bailDirection = i;
                    break;
                }
            }

            if (bailDirection == -1)
                break; // Bail out

            // Keep track of the first direction
            if (cx == startCx && cy == startCy)
            {
                // The walk stops when it leaves the start cell a second time in the direction it
                // first left it, so a start cell touched twice on a thin shape does not end the
                // walk early.
                if (firstDirection == -1)
                    firstDirection = bailDirection;
                else if (bailDirection == firstDirection)
                    break;
            }

            // Turn between the previous and the next step, normalised to (-4, 4]
            int directionDelta = bailDirection - lastDirection;
            // A turn from 7 to 1 gives -6, normalised to +2; a turn from 1 to 7 gives +6,
            // normalised to -2.
            if (directionDelta <= -4)
                directionDelta += 8;
            if (directionDelta > 4)
                directionDelta -= 8;

            // For a positive turn, two points are emitted, each offset from the cell's point at
            // direction plus 6 (a 90-degree rotation) of the incoming and of the outgoing step;
            // otherwise one point is emitted at the bisecting direction. The delta stays above -4,
            // so delta / 2 is at least -1 and the sum before % 8 is never negative.
            if (directionDelta > 0)
            {
                polygonOutline.add(
                        SpatialGrid.offsetPoint(previousPoint, (lastDirection + 6) % 8, minStepX, minStepY));
                polygonOutline.add(
                        SpatialGrid.offsetPoint(previousPoint, (bailDirection + 6) % 8, minStepX, minStepY));
            }
            else
            {
                polygonOutline.add(
                        SpatialGrid.offsetPoint(previousPoint, (lastDirection + directionDelta / 2 + 6) % 8,
                                minStepX, minStepY));
            }

            // The next scan starts one past the back direction, which is bailDirection + 4.
            startDirection = (bailDirection + 4 + 1) % 8;
            cx += SpatialGrid.DIR_DX[bailDirection];
            cy += SpatialGrid.DIR_DY[bailDirection];
        }

        // Closes the ring by repeating the first emitted point.
        polygonOutline.add(polygonOutline.get(0));
        return polygonOutline;
    }

    public static final class TraceException extends Exception {}
}

package prirotor.server.impl;

import java.util.Comparator;

import prirotor.webmap.internal.IntPoint;

/**
 * Compares tiles based on their distance to a point which is the center of a rectangle. The difference in
 * zoom step is added to that distance.
 */
public final class TileDistanceComparator implements Comparator
{
    private final int zoomStep;
    private final Point2 center;


    /**
     * Constructor.
     * 
     * @param area The area whose center and zoom step the tiles are compared against.
     */
    public TileDistanceComparator(PrioritizedArea area)
    {
        this.zoomStep = area.zoomStep;
        final IntPoint maxPoint = area.bounds.maxPoint;
        final IntPoint minPoint = area.bounds.minPoint;
        
        // Adding 0.5 puts the center in the middle of the tile cell; bounds 0..4 give a center of
        // 2.5.
        final double x = ((double) (minPoint.x + maxPoint.x)) / 2.0 + 0.5;
        final double y = ((double) (minPoint.y + maxPoint.y)) / 2.0 + 0.5;
        
        this.center = new Point2(x, y);
    }
    

    /**
     * Orders the two given tiles by their distance from the center, then by x and then by y.
     */
    public final int compare(Object o1, Object o2)
    {
        final TileCoord tc1 = (TileCoord) o1;
        final TileCoord tc2 = (TileCoord) o2;
        
        // Scaling by 1000 keeps three decimals of the distance when truncated to an int.
        final int d1 = (int) (1000.0 * this.distanceFromCenter(tc1));
        final int d2 = (int) (1000.0 * this.distanceFromCenter(tc2));
        
        if (d1 == d2)
        {
            // Same distance so we will sort based on x then y.
            if (tc1.x == tc2.x)
            {
                return tc1.y - tc2.y;
            }

            return tc1.x - tc2.x;
        }
        
        // Subtraction is used here, so this depends on the scaled distances staying well within
        // int range.
        return d1 - d2;
    }
    
    
    private double distanceFromCenter(TileCoord tc)
    {
        final int zoomDelta = this.zoomStep - tc.zoomStep;
        final double zoomDiff = Math.abs(zoomDelta);
        // Each step of zoom difference doubles or halves the center, moving it into the tile's own
        // grid.
        final double stepZoom = Math.pow(2.0, zoomDelta);
        final Point2 center = new Point2(this.center.x * stepZoom, this.center.y * stepZoom);
        final double x1 = Math.abs(center.x - tc.x);
        final double y1 = Math.abs(center.y - tc.y);
        
        // The zoom difference is added as whole tiles, so a tile one step away counts at least 1
        // farther.
        return zoomDiff + Math.sqrt(x1*x1 + y1*y1);
    }
}

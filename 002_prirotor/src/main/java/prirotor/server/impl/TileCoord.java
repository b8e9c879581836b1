package prirotor.server.impl;

import java.util.Comparator;

/**
 * Constant class for holding tile coordinates.
 * 
 * Both equals and hashCode are overridden so instances can be used as map keys.
 */
public final class TileCoord
{
    /**
     * Sorts in descending order: higher zoom step first, then higher row, then higher column.
     */
    public static final Comparator comparator = new Comparator()
    {
        public final int compare(Object o1, Object o2)
        {
            final TileCoord tc1 = (TileCoord) o1;
            final TileCoord tc2 = (TileCoord) o2;

            if (tc1.zoomStep == tc2.zoomStep)
            {
                if (tc1.y == tc2.y)
                {
                    // Plain subtraction can overflow for coordinates far apart in sign, which
                    // makes the ordering wrong.
                    return tc2.x - tc1.x;
                }

                return tc2.y - tc1.y;
            }

            return tc2.zoomStep - tc1.zoomStep;
        }
    };
    
    
    /**
     * Tile column.
     */
    public final int x;
    
    /**
     * Tile row.
     */
    public final int y;
    
    /**
     * Zoom step of this tile.
     */
    public final int zoomStep;


    /**
     * Constructor.
     * 
     * @param x Column number of this tile.
     * @param y Row number of this tile.
     * @param zoomStep The zoom step of this tile.
     */
    public TileCoord(int x, int y, int zoomStep)
    {
        this.x = x;
        this.y = y;
        this.zoomStep = zoomStep;
    }
    

    /**
     * Tile equality.
     */
    public final boolean equals(Object another)
    {
        if (another instanceof TileCoord == false)
        {
            return false;
        }
        final TileCoord that = (TileCoord) another;
        
        if (this.x == that.x && this.y == that.y && this.zoomStep == that.zoomStep)
        {
            return true;
        }
        
        return false;
    }


    /**
     * Tile hashcode.
     */
    public final int hashCode()
    {
        // With XOR, coordinates that only swap x and y, such as (1,2,0) and (2,1,0), hash the
        // same; this is still correct for equals.
        return this.x ^ this.y ^ this.zoomStep;
    }
    
    
    /**
     * Gives a short string representation of this tile coordinate.
     */
    public final String toString()
    {
        return "{x: " + this.x + ", y: " + this.y + ", zoomStep: " + this.zoomStep +"}";
    }
}

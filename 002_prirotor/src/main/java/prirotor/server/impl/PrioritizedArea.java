package prirotor.server.impl;

/**
 * Contains information on which area that should be prioritized.
 */
public final class PrioritizedArea 
{
    /**
     * Tile bounds of this area.
     */
    public final IntBounds bounds;
    
    /**
     * Zoom step of this area.
     */
    public final int zoomStep;

    
    /**
     * Constructor.
     * 
     * @param bounds The bounds of the area to prioritize.
     * @param zoomStep The zoom step of the area, may not be negative.
     */
    public PrioritizedArea(IntBounds bounds, int zoomStep)
    {
        // Zoom steps must not be negative; the bounds are not checked and a null bounds fails
        // later in hashCode and equals.
        if (zoomStep < 0)
        {
            throw new IllegalArgumentException("zoomStep may not be negative");
        }
        
        this.bounds = bounds;
        this.zoomStep = zoomStep;
    }


    /**
     * Must stay consistent with equals, which compares the same two fields.
     */
    public final int hashCode()
    {
        return this.bounds.hashCode() ^ this.zoomStep;
    }
    
    
    public final boolean equals(Object another)
    {
        if (another instanceof PrioritizedArea == false)
        {
            return false;
        }
        
        final PrioritizedArea that = (PrioritizedArea) another;
        if (this.bounds.equals(that.bounds) && this.zoomStep == that.zoomStep)
        {
            return true;
        }
        
        return false;
    }


    public final String toString()
    {
        return "{bounds: " + this.bounds.toString() + ", zoomStep: " + this.zoomStep + "}";
    }
}

package prirotor.server.impl;

/**
 * All bounds are inclusive; an empty range has a max below its min.
 */
final class TileRange  {
    /** Minimum horizontal tile index. */
    public int minX;
    
    /** Minimum vertical tile index. */
    public int minY;
    
    /** Minimum zoom step index. */
    public int minZoomStep;
    
    /** Maximum horizontal tile index. */
    public int maxX;
    
    /** Maximum vertical tile index. */
    public int maxY;
    
    /** Maximum zoom step index. */
    public int maxZoomStep;
    }

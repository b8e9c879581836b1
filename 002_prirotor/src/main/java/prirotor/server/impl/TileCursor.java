package prirotor.server.impl;

/**
 * Written by workers without synchronisation and read for progress reports.
 */
public final class TileCursor  {
    /** The zoom step currently processed. */
    public int zoomStep = 0;
    
    /** The range within the current zoom step processed. */
    public int rangeIndex = 0;
    
    /** The horizontal tile index currently processed within the range. */
    public int tileX = 0;
    
    /** The vertical tile index currently processed within the range. */
    public int tileY = 0;
    }

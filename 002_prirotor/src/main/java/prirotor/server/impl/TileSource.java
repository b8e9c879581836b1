/*
 * Holds what every tile source shares: a per-zoom-step tile size map and the geographic extent.
 * Subclasses fill both, usually from load, and provide the origin, the tile width and the address
 * of each tile.
 */
package prirotor.server.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper class for use with the tiled image classes.
 */
public abstract class TileSource
{
    private final Map tileSizes;
    /**
     * Declared volatile so readers on other threads see the extent assigned by setExtent.
     */
    public volatile DoubleBounds extent;


    protected TileSource()
    {
        this.tileSizes = Collections.synchronizedMap(new HashMap());
        // Starts infinite in both directions, so the extent covers everything until a subclass
        // sets a real one.
        this.extent = new DoubleBounds(
            new Point2(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY),
            new Point2(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY));
    }
    
    
    protected final void putTileSize(int zoomStep, TileSize tileSize)
    {
        this.tileSizes.put(zoomStep, tileSize);
    }
    
    
    protected final void setExtent(DoubleBounds extent)
    {
        this.extent = extent;
    }
    

    public final int getZoomStepCount()
    {
        // Counts the zoom steps that have a size stored, so it reads zero before load has run.
        return this.tileSizes.size();
    }


    public final TileSize getTileSize(int zoomStep)
    {
        return (TileSize) this.tileSizes.get(zoomStep);
    }
    
    
    public abstract int getTileWidth();


    public abstract double getOriginX();


    public abstract double getOriginY();


    public abstract void load() throws Exception;    
    
    
    public abstract String getTileUrl(TileCoord tileCoord);
}

package prirotor.server.impl;

import com.mivalor.debug.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Class used to simplify the implementation and interaction with tiled image sources.
 * 
 * Holds loaded tiles by tile coordinate together with a capacity and the area that is
 * of high priority for this cache.
 */
public final class TiledRasterImageCache
{
    static final Logger logger = Logger.get("prirotor.map.internal.raster.TiledRasterImageCache");
    
    /**
     * Every access to the map and the dirty flag synchronizes on the map itself, and that map is
     * the lock load tasks use too.
     */
    final Map tiles;
    final long capacity;
    PrioritizedArea prioritizedArea;
    boolean dirty;
    
    
    public TiledRasterImageCache(long capacity)
    {
        this.tiles = new HashMap();
        this.capacity = capacity;
        // Starts dirty so the first load over capacity triggers a purge.
        this.dirty = true;
    }
    
    
    public final CachedRaster getTile(TileCoord tc)
    {
        synchronized (this.tiles)
        {
            return (CachedRaster) this.tiles.get(tc);
        }
    }
    

    public final boolean containsTile(TileCoord tc)
    {
        synchronized (this.tiles)
        {
            return this.tiles.containsKey(tc);
        }
    }
 
    
    /**
     * This does not lock, so callers must already hold the tiles lock.
     */
    long getTotalSize()
    {
        long totalSize = 0;
        final Iterator iterator;
        
        synchronized (this.tiles)
        {
            for (iterator = this.tiles.values().iterator(); iterator.hasNext();)
            {
                final CachedRaster temp = (CachedRaster) iterator.next();
                totalSize += temp.sizeBytes;
            }

            return totalSize;
        }
    }


    public final long getCapacity()
    {
        synchronized (this.tiles)
        {
            return this.capacity;
        }
    }


    /**
     * Call this method to set the area which is of high priority and will be cached in favor of
     * all other tiles.
     * 
     * @param prioritizedArea The area of high priority.
     * @throws NullArgumentException If prioritizedArea is null.
     */
    public final void setPrioritizedArea(PrioritizedArea prioritizedArea)
    {
        // A null area is refused because the purge sorts by distance to this area.
        if (prioritizedArea == null)
        {
            throw new NullArgumentException("prioritizedArea");
        }
        
        synchronized (this.tiles)
        {
            // An equal area leaves dirty unchanged, so repeating a request does not cause another
            // purge.
            if (prioritizedArea.equals(this.prioritizedArea) == false)
            {
                this.dirty = true;
                this.prioritizedArea = prioritizedArea;
            }
        }
    }
}

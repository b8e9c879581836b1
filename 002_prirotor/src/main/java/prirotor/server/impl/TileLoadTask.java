/*
 * Loads one tile into a TiledRasterImageCache on a pool thread. run asks the source for the tile's
 * address, wraps it in a CachedRaster and stores it under the tiles map lock. If that pushes the
 * total size over capacity and the cache is marked dirty, it keeps only the tiles closest to the
 * prioritized area. It then notifies the callback.
 */
package prirotor.server.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

final class TileLoadTask implements Runnable
{
    private final TileCoord tileCoord;
    private final TileSource source;
    private final TiledRasterImageCache cache;
    private final LoadCallback callback;
    
    
    public TileLoadTask(TileSource source, LoadCallback callback, TiledRasterImageCache cache, TileCoord tileCoord)
    {
        if (tileCoord == null)
        {
            throw new NullArgumentException("tileCoord");
        }
        
        this.tileCoord = tileCoord;
        this.source = source;
        this.cache = cache;
        this.callback = callback;
    }
    
    
    public final void run()
    {
        // First we request from our source where the tile can be downloaded.
        final String tileUrl = this.source.getTileUrl(this.tileCoord);
        
        // Then we create a cache holder of that resource.
        final CachedRaster tile = new CachedRaster(tileUrl, false);

        synchronized (this.cache.tiles)
        {
            this.cache.tiles.put(this.tileCoord, tile);

            // A purge happens only while the dirty flag is set, which is at creation or after
            // setPrioritizedArea changes the area, so a full cache does not purge again on every
            // later load.
            if (this.cache.getTotalSize() > this.cache.capacity && this.cache.dirty)
            {
                synchronized (this.cache.tiles)
                {
                    final Map tiles = this.cache.tiles;
                    final List coords = new ArrayList(tiles.keySet());
                    // Sorting by distance from the prioritized area puts the tiles to keep first.
                    Collections.sort(coords, new TileDistanceComparator(this.cache.prioritizedArea));

                    // Keep the closest 60 percent of the tiles and purge the rest.
                    for (int i = (int) (coords.size() * 0.6); i < coords.size(); i++)
                    {
                        final Object removed = tiles.remove(coords.get(i));
                        TiledRasterImageCache.logger.debug("purging: " + removed);
                    }
                }

                // Cleared after a purge, so the next purge waits for a new prioritized area.
                this.cache.dirty = false;
            }
        }
        
        // The callback runs after the lock is released.
        this.callback.onLoaded();
    }
    
    
    public final boolean equals(Object another)
    {
        if (another instanceof TileLoadTask == false)
        {
            return false;
        }
        final TileLoadTask that = (TileLoadTask) another;
        
        // Two tasks for the same tile coordinate compare equal, whatever their source, cache or
        // callback.
        return this.tileCoord.equals(that.tileCoord);
    }
    
    
    public final int hashCode()
    {
        return this.tileCoord.hashCode();
    }
}

package prirotor.server.impl;

public final class TiledRasterImageRequester
{
    private final TileSource source;
    private final TiledRasterImageCache cache;
    private final LoadCallback callback;
    public final ThreadPool2 loader;

    
    public TiledRasterImageRequester(TileSource source, LoadCallback callback, TiledRasterImageCache cache)
    {
        if (callback == null)
        {
            throw new NullArgumentException("callback");
        }
        
        this.source = source;
        this.cache = cache;
        this.callback = callback;
        this.loader = new ThreadPool2(3, "TiledRasterImageLoader");
    }
    
    
    /**
     * Wait for the loader.
     * 
     * @throws InterruptedException If the wait was interrupted.
     */
    public synchronized void waitForLoader() throws InterruptedException
    {
        this.loader.queue.awaitIdle();
    }


    /**
     * Requests that an area should be loaded as a whole. Returns true if any tile was scheduled to
     * fetched.
     * 
     * @param area The area to load.
     * @return True if anything was requested. False if all tiles required for the given area were
     * cached.
     */
    public synchronized boolean requestArea(PrioritizedArea area)
    {
        // Dropping queued work first means only tiles of the newest area stay waiting.
        this.loader.queue.clear();
        boolean result = false;
        
        // The upper bounds are exclusive; equal min and max bounds request nothing.
        for (int x = area.bounds.minPoint.x; x < area.bounds.maxPoint.x; x++)
        {
            for (int y = area.bounds.minPoint.y; y < area.bounds.maxPoint.y; y++)
            {                
                final TileCoord coord = new TileCoord(x, y, area.zoomStep);
                
                if (this.requestTile(coord))
                {
                    result = true;
                }
            }
        }
        
        return result;
    }


    /**
     * Schedules a load task for the given tile unless the cache already contains it.
     * 
     * @param tc The tile coordinate to load.
     * @return True if a load task was scheduled.
     */
    private synchronized boolean requestTile(TileCoord tc)
    {
        // Tiles already loading but not yet in the cache are scheduled again.
        if(this.cache.containsTile(tc))
        {
            return false;
        }
        
        TileLoadTask rlt = new TileLoadTask(this.source, this.callback, this.cache, tc);
        
        this.loader.submit(rlt);
        return true;
    }
}

package prirotor.server.impl;

/**
 * Hands each requested key to a three-thread pool as a load task and skips keys the cache already
 * reports as present.
 */
public final class RasterImageRequester
{
    private final RasterCache cache; 
    private final LoadCallback callback;
    public final ThreadPool2 loader;
    private final boolean prefetch;
    
    /**
     * Constructor.
     * 
     * @param cache The cache to load tiles into.
     * @param callback The callback handed to each load task.
     * @param prefetch Flag handed to each load task.
     * @throws NullArgumentException If cache is null.
     */
    public RasterImageRequester(RasterCache cache, LoadCallback callback, boolean prefetch)
    {
        if (cache == null)
        {
            throw new NullArgumentException("cache");
        }
        this.cache = cache;
        this.callback = callback;
        // Three worker threads, so at most three tiles load at the same time.
        this.loader = new ThreadPool2(3, "RasterImageLoader");
        this.prefetch = prefetch;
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
     * Schedules a load task for the given key unless the cache already contains it.
     * 
     * @param key The key to load.
     * @return True if a load task was scheduled.
     */
    public synchronized boolean requestTile(RasterKey key)
    {
        // The check and the submit are not atomic against the cache, so a key loading but not yet
        // stored can be submitted again.
        if(this.cache.contains(key))
        {
            return false;
        }

        RasterLoadTask rlt = new RasterLoadTask(key, this.cache, this.callback, this.prefetch);
        this.loader.submit(rlt);
        return true;
    }
        
    
    /**
     * Clears the loader's queue.
     */
    public synchronized void stop()
    {
        // Only tasks still queued are dropped; tasks already running keep going.
        this.loader.queue.clear();
    }
}

/*
 * Queues background loads of map tiles that are not yet cached, using a pool of 3 threads. A null
 * callback is rejected; source and cache are not checked.
 */
package prirotor.webmap.internal;

public final class TileLoader2 {

    private final TileConfiguration source;
    private final TiledImageCache cache;
    private final ResourceHolder callback;

    public final ThreadPool loader;

    public TileLoader2(final TileConfiguration source,
            final ResourceHolder callback, final TiledImageCache cache) {

        if (callback == null)
            throw new NullArgumentException("callback");
        this.source = source;
        this.cache = cache;
        this.callback = callback;
        this.loader = new ThreadPool(3, "TiledRasterImageLoader");
    }

    /**
     * Holds this object's lock while waiting, so loadTiles calls from other threads block until it
     * returns.
     */
    public synchronized final void waitForCompletion()
            throws InterruptedException {
        loader.queue.waitForCompletion();
    }

    public synchronized final boolean loadTiles(final PrioritizedArea area) {

        // The pool's queue is suspended before the new tasks are queued.
        loader.queue.suspend();
        boolean loadingStarted = false;

        IntRect box = area.bounds;

        // Max bounds are exclusive: min (2,3) and max (4,5) give tiles (2,3), (2,4), (3,3) and
        // (3,4), all at area.zoomStep. The result is true if any tile was not already cached.
        for (int tileX = box.minPoint.x; tileX < box.maxPoint.x; ++tileX) {
            for (int tileY = box.minPoint.y; tileY < box.maxPoint.y; ++tileY) {
                TileIndex index = new TileIndex(tileX, tileY, area.zoomStep);

                if (loadTile(index))
                    loadingStarted = true;
            }
        }
        return loadingStarted;
    }

    private synchronized final boolean loadTile(TileIndex index) {

        if (cache.contains(index)) {
            return false;
        }

        TileLoadTask2 task = new TileLoadTask2(this.source, this.callback,
                this.cache, index);
        this.loader.executeUnique(task);

        return true;
    }

}//end class

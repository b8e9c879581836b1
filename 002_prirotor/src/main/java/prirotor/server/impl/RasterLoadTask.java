/*
 * Runnable that loads one raster on the calling thread and puts it into a RasterCache. run first
 * asks the cache to reserve the key, and if refused it returns without loading or calling back.
 * Otherwise it loads, stores the result even when the load failed and left an empty raster, then
 * calls onLoaded.
 */
package prirotor.server.impl;

/**
 * A raster load task representing a single file and extent.
 */
final class RasterLoadTask implements Runnable {
    private final RasterKey key;
    private final RasterCache cache;
    private final LoadCallback callback;
    private final boolean keepOriginal;
    
    public RasterLoadTask(RasterKey key,
            RasterCache cache, LoadCallback callback, boolean keepOriginal) {
        
        if (key==null) throw new NullArgumentException("rasterFile");
        if (cache==null) throw new NullArgumentException("cache");
        if (callback==null) throw new NullArgumentException("callback");
        
        this.key = key;
        this.cache = cache;
        this.callback = callback;
        this.keepOriginal = keepOriginal;
    }
    
    public final void run() {
        if (!cache.reserve(key))
            return;
        
        // When keepOriginal is true the decoded image is kept; when false it is copied to opaque
        // RGB.
        CachedRaster raster = new CachedRaster(
            key.path,
            keepOriginal
        );
        cache.put(key, raster);
        callback.onLoaded();
    }
    
    /**
     * Tasks are equal by key, so two tasks for one raster compare equal.
     */
    public final boolean equals(Object o) {
        if (!(o instanceof RasterLoadTask)) return false;
        RasterLoadTask that = (RasterLoadTask)o;
        return this.key.equals(that.key);
    }
    
    public final int hashCode() { return key.hashCode(); }
}

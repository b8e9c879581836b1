/*
 * Holds loaded rasters by key under a byte budget, and every access locks on the entries map so
 * load threads and readers can share it. When the summed sizeBytes reach maxBytes, eviction
 * removes every entry whose key does not overlap the context bounds. Entries in view are kept even
 * if that leaves the cache over budget. reserve lets a loader ask, before loading, whether a key
 * is in view and fits.
 */
package prirotor.server.impl;

import com.mivalor.debug.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class RasterImageCache implements RasterCache {
    private static final Logger logger = 
        Logger.get("prirotor.map.internal.raster.RasterImageCache");
    
    public final Map entries = new HashMap();
    private long maxBytes;
    /**
     * Area currently in view, read by eviction and reserve; it is public and assigned from outside
     * this class.
     */
    public DoubleBounds context;
    
    public RasterImageCache(long maxBytes) {
        this.maxBytes = maxBytes;
    }
    
    public final void put(RasterKey key, CachedRaster raster) {
        synchronized (entries) {
            entries.put(key, raster);
            enforceBudget();
        }
    }
    
    private void enforceBudget() {
        if (!isWithinBudget())
            evictUnused();
    }
    
    private boolean isWithinBudget() {
        // The comparison is strict, so a total equal to maxBytes, e.g. 1000 of 1000, already
        // counts as over budget.
        return totalBytes() < maxBytes;
    }
    
    private void evictUnused() {
        synchronized (entries) {
            // The entry just added by put is removed too if it lies outside context.
            Iterator<RasterKey> it = ((Set<RasterKey>)(entries.keySet())).iterator();
            while (it.hasNext()) {
                if (!it.next().overlaps(context))
                    it.remove();
            }
        }
    }
    
    public final CachedRaster get(RasterKey key) {
        synchronized (entries) {
            return (CachedRaster) entries.get(key);
        }
    }
    
    public final boolean contains(RasterKey key) {
        synchronized (entries) {
            return entries.containsKey(key);
        }
    }
    
    private long totalBytes() {
        synchronized(entries) {
            long size = 0;
            for (CachedRaster img : (Collection<CachedRaster>) (entries.values()))
                size += img.sizeBytes;
            return size;
        }
    }
    
    public final long getMaxBytes() {
        synchronized(entries) {
            return maxBytes;
        }
    }
    
    public final void setMaxBytes(long maxBytes) {
        synchronized(entries) {
            this.maxBytes = maxBytes;
            enforceBudget();
        }
    }
    
    /**
     * Records nothing. It returns false without logging for any key outside context, and logs only
     * when eviction still leaves no room.
     */
    public final boolean reserve(RasterKey key) {
        synchronized (entries) {
            if (key.overlaps(context)) {
                if (isWithinBudget())
                    return true;
                    
                evictUnused();
                if (isWithinBudget())
                    return true;
                logger.warning("No memory to load " + key.path);
            }
            
            return false;
        }
    }
}

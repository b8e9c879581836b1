/*
 * Holds raster images under CacheKey keys, with a size limit on the sum of each image's byteSize.
 * Once the total reaches capacity, entries whose extent misses bounds are dropped, while
 * intersecting entries stay even if the total is still over. isRequested lets a caller ask before
 * loading whether a key lies within bounds and fits after such eviction. The methods lock the
 * entries map.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class RasterImageCache implements ImageCache2 {
    
    private static final Logger log=Logger.get("prirotor.map.internal.raster.RasterImageCache");

    public final Map entries=new HashMap();
    public long capacity;
    
    /**
     * Entries whose keys do not match these bounds are evicted
     * when the cache is over capacity.
     */
    public DoubleRect bounds;

    public RasterImageCache(long cap) {
        capacity=cap;
    }

    public final void put(CacheKey key,RasterImage value) {
        synchronized(entries) {
            entries.put(key,value);
            // trim runs after every insert, so a new entry whose extent misses bounds is removed
            // at once when the cache is full.
            trim();
        }
    }

    public void trim() {
        if (!isWithinCapacity()) {
            evictStale();
        }
    }

    private boolean isWithinCapacity() {
        // The comparison is strict: with capacity 100, images of 60 and 40 bytes total 100 and
        // count as over capacity.
        if (this.totalSize() < this.capacity) {
            return true;
        } else {
            return false;
        }
    }

    private void evictStale() {
        synchronized(entries) {
            CacheKey k;
            for (Iterator it=entries.keySet().iterator();it.hasNext();) {
                if (!(k=(CacheKey)it.next()).matches(bounds)) {
                    it.remove();
                }
            }
        }
    }
    
    public final RasterImage get(CacheKey key) {
        synchronized(entries) {
            return (RasterImage) entries.get(key);
        }
    }
    
    public final boolean isLoaded(CacheKey key) {
        synchronized(entries) {
            return entries.containsKey(key);
        }
    }

    private long totalSize() {
        synchronized(entries) {
            long total=0;
            for (Iterator it=entries.values().iterator();it.hasNext();) {
                total+=((RasterImage) it.next()).byteSize;
            }
            
            return total;
        }
    }

    public final void setCapacity(long cap) {
        synchronized(entries) {
            capacity=cap;
            trim();
        }
    }
    
    public final boolean isRequested(CacheKey key) {
        synchronized(entries) {
           // Keys outside bounds are refused outright. For a key inside, one eviction pass is
           // tried; if the total still reaches capacity, a warning is logged and false is
           // returned.
           if (key.matches(bounds)) {
               if (isWithinCapacity()) {
                   return true;
               } else {
                   evictStale();
                   if (isWithinCapacity()) {
                       return true;
                   } else {
                       log.warning("No memory to load "+key.name);

                   }
               }

            } 
                
           return false;
          
        }
    }
    
}

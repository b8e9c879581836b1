/*
 * Caches raster images by RasterKey under a byte budget and evicts by visibility rather than by
 * age. Once the summed byteSize reaches maxBytes, every entry whose key misses the current extent
 * is dropped. Entries inside the extent are kept even if the budget is still exceeded. isPending
 * tells a loader whether a tile is worth loading: it must be visible and, after eviction if
 * needed, under budget.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class RasterImageCache implements RasterImageCache2 {

	private static final Logger logger = Logger.get("prirotor.map.internal.raster.RasterImageCache");
	
	public long maxBytes;
	public DoubleRect extent;
	public final Map entries = new HashMap();
	
	public RasterImageCache(long maxBytes) {
		this.maxBytes = maxBytes;
	}
	
	public final void store(RasterKey key, RasterImage image) {
		synchronized (entries) {
			entries.put(key, image);
			enforceLimit();
		}
	}
	
	public void enforceLimit() {
		if (!isWithinLimit()) {
			visibilityChanged();
		}
	}
	
	private boolean isWithinLimit() {
		final long size = totalSize();
		// Strictly below: with maxBytes 1000, a total of exactly 1000 already triggers eviction.
		if (size < maxBytes) {
			return true;
		}
		return false;
	}
	
	private void visibilityChanged() {
		synchronized (entries) {
			for (Iterator iter = entries.keySet().iterator(); iter.hasNext();) {
				RasterKey key = (RasterKey)iter.next();
				
				if (!key.intersects(extent)) {
					iter.remove();
				}
			}
		}
	}

	public final RasterImage get(RasterKey key) {
		RasterImage result;
		synchronized (entries) {
			result = (RasterImage)entries.get(key);
		}
		return result;
	}
	
	public final boolean isLoaded(RasterKey key) {
		boolean result;
		synchronized (entries) {
			result = entries.containsKey(key);
		}
		return result;
	}
	
	private long totalSize() {
		synchronized (entries) {
			long nBytes = 0;
			for (Iterator iter = entries.values().iterator(); iter.hasNext();) {
				nBytes += ((RasterImage)iter.next()).byteSize;
			}
			return nBytes;
		}
	}
	
	public final void setMaxBytes(long maxBytes) {
		synchronized (entries) {
			this.maxBytes = maxBytes;
			enforceLimit();
		}
	}
	
	/**
	 * Warns and returns false when the visible entries still fill the budget after eviction.
	 */
	public final boolean isPending(RasterKey key) {
		synchronized (entries) {
			if (!key.intersects(extent)) {
				return false;
			}
			
			if (isWithinLimit()) {
				return true;
			}
			
			visibilityChanged();
			
			if (isWithinLimit()) {
				return true;
			}
			
			logger.warning("No memory to load " + key.key);
			return false;
		}
	}
}

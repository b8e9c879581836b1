/*
 * Runnable that downloads one tile into its own RGB copy, adds it to TiledRasterImageCache and,
 * when the byte total passes the limit while the cache is marked dirty, drops the tiles that rank
 * lowest against the prioritized area. It then calls dispose on the callback. Tasks compare equal
 * by tile coordinate.
 */
package prirotor.webmap.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

final class TileLoadTask implements Runnable {
	private final TileCoord tileCoord;
	private final TileConfiguration configuration;
	private final TiledRasterImageCache cache;
	private final ResourceHolder callback;
	public TileLoadTask(final TileConfiguration configuration, final ResourceHolder callback, final TiledRasterImageCache cache, final TileCoord tileCoord) {
		if (tileCoord == null)
			throw new NullArgumentException("tileCoord");
		this.tileCoord = tileCoord;
		this.configuration = configuration;
		this.cache = cache;
		this.callback = callback;
	}
	public final void run() {
		// The download runs before the images lock is taken, so other threads can read the cache
		// meanwhile.
		final RasterImage image = new RasterImage(this.configuration.getTileUrl(this.tileCoord), false);
		final TiledRasterImageCache cache = this.cache;
		final TileCoord tileCoord = this.tileCoord;
		synchronized (cache.images) {
			cache.images.put(tileCoord, image);
			if (cache.totalBytes() > cache.maxBytes) {
				// memory limit was exceeded, so delete less important tiles
				if (cache.dirty) {
					synchronized (cache.images) {
						final Map map = cache.images;
						final PrioritizedArea prioritizedArea = cache.prioritizedArea;

						final double P = 0.6; // portion of the cache, by priority,
												// that is kept
						
						final List keys = new ArrayList( map.keySet() );
						// Lowest zoom difference plus distance from the area's center sorts first,
						// so the tail holds the least wanted tiles; the new tile may be among
						// them.
						Collections.sort(keys, new PriorityComparator(
								prioritizedArea));
						// Example: 10 tiles give to = 6, so indexes 6 to 9 are removed and six
						// stay.
						int to = (int) (keys.size() * P);

						for (int i = to; i < keys.size(); i++) {
							final Object key = keys.get(i);
							final Object removedValue = map.remove(key);
							TiledRasterImageCache.log.debug("purging: "	+ removedValue);
						}
					}
					// No further purge happens until setPrioritizedArea receives a different area,
					// even if the cache stays over its limit.
					cache.dirty = false;
				}
			}
		}
		this.callback.dispose();
	}
	@Override
	public final boolean equals(final Object obj) {
		if (!(obj instanceof TileLoadTask))
			return false;

		final TileLoadTask that = (TileLoadTask) obj;
		return this.tileCoord.equals(that.tileCoord);
	}

	@Override
	public final int hashCode() {
		return this.tileCoord.hashCode();
	}
}

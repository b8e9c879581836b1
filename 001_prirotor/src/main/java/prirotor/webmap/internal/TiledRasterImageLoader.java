/*
 * Turns a prioritized area into background tile loads: it drops every queued job, then queues a
 * TileLoadTask for each tile of the area that the cache does not yet hold. The cache's prioritized
 * area, which drives purging, is set on the cache itself, not here.
 */
package prirotor.webmap.internal;

/**
 * Loads tiles in background threads
 */
public final class TiledRasterImageLoader {
	private final TileConfiguration configuration;
	private final TiledRasterImageCache cache;
	private final ResourceHolder callback;
	public final ThreadPool executor;

	public TiledRasterImageLoader(final TileConfiguration mapConfig,
			final ResourceHolder callback, final TiledRasterImageCache cache) {
		if (callback == null)
			throw new NullArgumentException("callback");

		this.configuration = mapConfig;
		this.cache = cache;
		this.callback = callback;
		this.executor = new ThreadPool(3, "TiledRasterImageLoader");
	}
	public final synchronized void waitUntilDone() throws InterruptedException {
		this.executor.queue.awaitIdle();
	}
	public final synchronized boolean requestArea(
		final PrioritizedArea prioritizedArea
	) {
		// remove all tasks
		this.executor.queue.clearJobs();
		
		boolean result = false;
		final IntRect rect = prioritizedArea.bounds;
		final IntPoint min = rect.minPoint;
		final IntPoint max = rect.maxPoint;
		// Bounds are half open: min (5, 8) and max (11, 20) request 6 by 12, or 72 tiles; when max
		// does not exceed min on an axis nothing is queued and the result is false.
		for (int x = min.x; x < max.x; x++) {
			for (int y = min.y; y < max.y; y++) {
				final TileCoord tileCoord = new TileCoord(x, y,	prioritizedArea.zoomStep);

				if (request(tileCoord)) {
					result = true;
				}
			}
		}
		return result;
	}

	private synchronized boolean request(final TileCoord tileCoord) {
		if (this.cache.contains(tileCoord))
			return false;

		final TileLoadTask task = new TileLoadTask(configuration, callback,	cache, tileCoord);
		this.executor.executeIfAbsent(task);
		return true;
	}
}

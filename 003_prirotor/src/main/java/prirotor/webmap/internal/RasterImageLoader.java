/*
 * Queues raster loads on a three-thread pool; each task stores its image in the cache and releases
 * the callback.
 */
package prirotor.webmap.internal;

public final class RasterImageLoader
{
	private final ImageCache2 cache;
	private final ResourceHolder callback;
	private final boolean directImage;
	public final ThreadPool pool;

	public RasterImageLoader( final ImageCache2 cache,
			final ResourceHolder callback, final boolean directImage )
	{
		if ( cache == null )
		{
			throw new NullArgumentException( "cache" );
		}
		this.cache = cache;
		this.callback = callback;
		this.pool = new ThreadPool( 3, "RasterImageLoader" );
		this.directImage = directImage;
	}

	public synchronized void awaitIdle() throws InterruptedException
	{
		pool.executor.awaitIdle();
	}

	public synchronized boolean load( final CacheKey rasterFile )
	{

		// Returns false without queuing when the file is already loaded; true means a task was
		// handed to the pool, not that loading succeeded.
		if ( cache.isLoaded( rasterFile ) )
			return false;

		pool.executeUnique( new RasterLoadTask( rasterFile, cache, callback,
				directImage ) );
		return true;
	}

	public synchronized void stop()
	{
		pool.executor.stop();
	}
}

/*
 * Queues background loads of single images into a RasterImageCache2, skipping keys the cache
 * already reports as loaded; each queued RasterLoadTask later stores its result in the cache and
 * calls dispose on the callback.
 */
package prirotor.webmap.internal;

public final class RasterImageLoader {
	private final RasterImageCache2 cache;
	private final ResourceHolder callback;
	public final ThreadPool executor;
	private final boolean shared;
	/**
	 * callback is not checked here, but RasterLoadTask rejects null, so a null callback fails on
	 * the first request for a key that is not loaded.
	 */
	public RasterImageLoader( final RasterImageCache2 cache, final ResourceHolder callback, final boolean shared ) {
		if( cache == null )
			throw new NullArgumentException( "cache" );

		this.cache = cache;
		this.callback = callback;
		this.executor = new ThreadPool( 3, "RasterImageLoader" );
		this.shared = shared;
	}
	public final synchronized void waitUntilDone() throws InterruptedException {
		this.executor.queue.awaitIdle();
	}
	/**
	 * Requests a file to be loaded.
	 * @return true iff the file was not already in the cache
	 */
	public final synchronized boolean request( RasterKey rasterFile ) {
		if( this.cache.isLoaded( rasterFile ) )
			return false;
		
		final RasterLoadTask lt = new RasterLoadTask( rasterFile, this.cache, this.callback, shared );
		this.executor.executeIfAbsent( lt );
		return true;
	}
	public final synchronized void clearQueue() {
		this.executor.queue.clearJobs();
	}
}

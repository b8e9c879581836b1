/*
 * Runnable that loads one keyed image in the background, stores it in the cache and then calls
 * dispose on the callback. It compares equal by key alone, so two tasks for the same key are equal
 * and share a hash code.
 */
package prirotor.webmap.internal;

final class RasterLoadTask implements Runnable {
	private final RasterKey file;
	private final RasterImageCache2 cache;
	private final ResourceHolder callback;
	private final boolean shared;
	public RasterLoadTask( final RasterKey rasterFile, final RasterImageCache2 cache, final ResourceHolder callback, final boolean shared ) {
		if( rasterFile == null )
			throw new NullArgumentException( "rasterFile" );
		if( cache == null )
			throw new NullArgumentException( "cache" );
		if( callback == null )
			throw new NullArgumentException( "callback" );

		this.file = rasterFile;
		this.cache = cache;
		this.callback = callback;
		this.shared = shared;
	}
	public final void run() {
		// abort if this task was replaced
		if( !cache.isPending( file ) )
			return;

		// A failed load still yields a RasterImage with no image; it is stored like any other, and
		// draw on it does nothing.
		final RasterImage image = new RasterImage( this.file.key, this.shared );
		this.cache.store( this.file, image );
		this.callback.dispose();
	}
	@Override
	public final boolean equals( final Object obj ) {
		if( !( obj instanceof RasterLoadTask ) )
			return false;

		final RasterLoadTask that = (RasterLoadTask)obj;
		return this.file.equals( that.file );
	}
	@Override
	public final int hashCode() {
		return this.file.hashCode();
	}
}

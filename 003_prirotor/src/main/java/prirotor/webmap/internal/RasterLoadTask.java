/*
 * Runnable that loads one raster file into an ImageCache2 and then releases the ResourceHolder,
 * provided the cache still requests that file.
 */
package prirotor.webmap.internal;

final class RasterLoadTask implements Runnable
{
	private final ResourceHolder callback;
	private final CacheKey rasterFile;
	private final ImageCache2 cache;
	private final boolean directImage;

	public RasterLoadTask( final CacheKey rasterFile, final ImageCache2 cache,
			final ResourceHolder callback, final boolean directImage )
	{
		if ( rasterFile == null )
			throw new NullArgumentException( "rasterFile" );

		if ( cache == null )
			throw new NullArgumentException( "cache" );

		if ( callback == null )
			throw new NullArgumentException( "callback" );

		this.rasterFile = rasterFile;
		this.cache = cache;
		this.callback = callback;
		this.directImage = directImage;
	}

	public void run()
	{
		// If the cache no longer requests this file, the task ends without loading or releasing
		// the callback.
		if ( !cache.isRequested( rasterFile ) )
			return;

		// A failed load still yields a RasterImage without an image, which is stored just like a
		// success.
		final RasterImage temp = new RasterImage( rasterFile.name, directImage );

		cache.put( rasterFile, temp );

		callback.release();
	}

	/**
	 * Tasks that load the same raster file are equal.
	 */
	@Override
	public boolean equals( final Object obj )
	{
		// Equality depends only on the raster file.
		if ( !( obj instanceof RasterLoadTask ) )
			return false;

		final RasterLoadTask other = ( RasterLoadTask ) obj;
		return this.rasterFile.equals( other.rasterFile );
	}

	@Override
	public int hashCode()
	{
		return rasterFile.hashCode();
	}
}

package prirotor.webmap.internal;

/**
 * Cache that holds a single image, the one last requested.
 */
public final class SingleImageCache implements ImageCache2
{
	private CacheKey requested;
	private CacheKey loaded;
	private RasterImage img;

	public synchronized void put( final CacheKey file, final RasterImage img )
	{
		// Results for keys that are no longer requested are dropped, so a slow, stale load cannot
		// replace the current image.
		if ( requested != null && requested.equals( file ) )
		{
			loaded = file;
			this.img = img;
		}
	}

	public synchronized CacheKey getLoadedFile()
	{
		return loaded;
	}

	public synchronized RasterImage getImage()
	{
		return img;
	}

	public synchronized boolean isLoaded( final CacheKey file )
	{
		// With nothing loaded yet, only a null key counts as loaded.
		return loaded == null ? file == null : loaded.equals( file );
	}

	public synchronized boolean isRequested( final CacheKey file )
	{
		return requested == null ? false : requested.equals( file );
	}

	/**
	 * 
	 * @param file
	 *            the file to request
	 * @return false if the file was already requested
	 */
	public synchronized boolean request( final CacheKey file )
	{
		if ( requested != null && this.requested.equals( file ) )
			return false;

		this.requested = file;
		return true;
	}
}

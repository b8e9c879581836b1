/*
 * Contract for a cache of raster images keyed by CacheKey.
 */
package prirotor.webmap.internal;

public interface ImageCache2
{
	void put( final CacheKey rasterFile, RasterImage temp );

	boolean isLoaded( final CacheKey rasterFile );

	boolean isRequested( final CacheKey rasterFile );
}

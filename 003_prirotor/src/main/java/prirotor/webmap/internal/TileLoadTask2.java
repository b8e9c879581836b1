/*
 * Loads one tile into a TiledImageCache and, when the cache exceeds capacity after a change of
 * prioritized area, purges the tiles farthest from that area. The callback is released after every
 * load.
 */
package prirotor.webmap.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

final class TileLoadTask2 implements Runnable
{
	private final ResourceHolder callback;
	private final TileIndex tileCoord;
	private final TiledImageCache cache;
	private final TileConfiguration config;

	public TileLoadTask2( final TileConfiguration config,
			final ResourceHolder callback, final TiledImageCache cache,
			final TileIndex tileCoord )
	{
		if ( tileCoord == null )
			throw new NullArgumentException( "tileCoord" );

		this.tileCoord = tileCoord;
		this.config = config;
		this.cache = cache;
		this.callback = callback;
	}

	public void run()
	{
		final RasterImage temp = new RasterImage( config.getTileUrl( tileCoord ), false );

		// The put, the size check and the purge all happen under the images lock that
		// TiledImageCache also uses.
		synchronized ( cache.images )
		{
			cache.images.put( tileCoord, temp );
			// when over capacity, keep only the tiles closest to the prioritized area
			if ( cache.totalBytes() > cache.capacity && cache.dirty )
			{
				synchronized ( cache.images )
				{
					final Map map = cache.images;
					final PrioritizedArea prioritizedArea = cache.prioritizedArea;

					final double percentageToKeep = 0.6;
					final List keys = new ArrayList( map.keySet() );
					Collections.sort( keys, new DistanceComparator( prioritizedArea ) );
					// Keeps the nearest 60 percent in DistanceComparator order: with 50 tiles,
					// indices 30 to 49 are removed, which may include the tile just added.
					final int startIndex = ( int ) ( keys.size() * percentageToKeep );
					for ( int i = startIndex; i < keys.size(); i++ )
					{
						final Object purged = map.remove( keys.get( i ) );
						TiledImageCache.LOG.debug( "purging: " + purged );
					}
				}
				// Clearing dirty stops further purges until setPrioritizedArea records a different
				// area.
				cache.dirty = false;
			}
		}
		callback.release();
	}

	public boolean equals( final Object obj )
	{
		if ( !( obj instanceof TileLoadTask2 ) )
			return false;
		final TileLoadTask2 other = ( TileLoadTask2 ) obj;
		return this.tileCoord.equals( other.tileCoord );
	}

	public int hashCode()
	{
		return tileCoord.hashCode();
	}
}

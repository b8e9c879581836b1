/*
 * Map from TileIndex to RasterImage with a byte capacity and a prioritized area. Each method here
 * locks the images map, which TileLoadTask2 also locks while adding tiles and while purging when
 * over capacity.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class TiledImageCache
{
	static final Logger LOG = Logger
			.get( "prirotor.map.internal.raster.TiledRasterImageCache" );
	public final Map images;
	final long capacity;
	public PrioritizedArea prioritizedArea;
	/**
	 * Starts true, so a purge can run the first time the capacity is exceeded.
	 */
	public boolean dirty;

	public TiledImageCache( final long capacity )
	{
		this.dirty = true;
		this.images = new HashMap();
		this.capacity = capacity;
	}

	public RasterImage get( final TileIndex index )
	{
		synchronized ( images )
		{
			return ( RasterImage ) images.get( index );
		}
	}

	public boolean contains( final TileIndex index )
	{
		synchronized ( images )
		{
			return images.containsKey( index );
		}
	}

	long totalBytes()
	{
		synchronized ( images )
		{
			long total = 0;
			for ( final Iterator i = images.values().iterator(); i.hasNext(); )
			{
				// Failed loads have byteSize 0 and count nothing toward capacity.
				total += ( ( RasterImage ) i.next() ).byteSize;
			}
			return total;
		}
	}

	public void setPrioritizedArea( final PrioritizedArea prioritizedArea )
	{
		if ( prioritizedArea == null )
			throw new NullArgumentException( "prioritizedArea" );

		synchronized ( images )
		{
			// Setting an equal area leaves dirty unchanged.
			if ( !prioritizedArea.equals( this.prioritizedArea ) )
			{
				// a new area is prioritized => cache is also dirty!
				this.dirty = true;
				this.prioritizedArea = prioritizedArea;
			}
		}
	}
}

package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class TiledRasterImageCache {
	static final Logger log = Logger.get( "prirotor.map.internal.raster.TiledRasterImageCache" );
	public final Map images;
	final long maxBytes;
	public PrioritizedArea prioritizedArea;
	public boolean dirty;
	/**
	 * The cache starts dirty, so the first overflow is allowed to purge.
	 */
	public TiledRasterImageCache( long maxBytes ) {
		this.images = new HashMap();
		this.maxBytes = maxBytes;
		this.dirty = true;
	}
	public final RasterImage getImage( final TileCoord tile ) {
		synchronized( this.images ) {
			return (RasterImage)this.images.get( tile );
		}
	}
	public final boolean contains( final TileCoord tile ) {
		synchronized( this.images ) {
			return this.images.containsKey( tile );
		}
	}
	/**
	 * Get the approximate amount of memory in bytes which is used by the
	 * images in this cache.
	 */
	long totalBytes() {
		long result = 0;
		synchronized( this.images ) {
			for( final Iterator i = this.images.values().iterator(); i.hasNext(); ) {
				final RasterImage li = (RasterImage)i.next();
				result += li.byteSize;
			}
		}
		return result;
	}
	public final void setPrioritizedArea( final PrioritizedArea prioritizedArea ) {
		if( prioritizedArea == null )
			throw new NullArgumentException( "prioritizedArea" );

		// set prioritized area and mark this cache as dirty, i.e., it might
		// be necessary to free some memory
		synchronized( this.images ) {
			// Dirty is set only when the area changes, so purging runs once per new area.
			if( !prioritizedArea.equals( this.prioritizedArea ) ) {
				this.dirty = true;
				this.prioritizedArea = prioritizedArea;
			}
		}
	}
}

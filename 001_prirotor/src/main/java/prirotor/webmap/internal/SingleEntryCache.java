/*
 * Holds one pending key and the single most recently loaded key and image, all under the instance
 * lock. markPending must be called before a RasterLoadTask for that key runs, since the task skips
 * its work and store drops results for any key that is not the pending one.
 */
package prirotor.webmap.internal;

/**
 * Simply stores the most recently loaded image.
 */
public final class SingleEntryCache implements RasterImageCache2 {
	private RasterKey pending;
	private RasterKey loaded;
	private RasterImage image;
	public final synchronized void store( final RasterKey file, final RasterImage image ) {
		if( this.pending != null && this.pending.equals( file ) ) {
			this.loaded = file;
			this.image = image;
		}
	}
	public final synchronized RasterKey getLoaded() { return this.loaded; }
	public final synchronized RasterImage getImage() { return this.image; }
	public final synchronized boolean isLoaded( RasterKey file ) {
		// With nothing loaded, only a null key counts as loaded.
		if( this.loaded == null )
			return file == null;
		return this.loaded.equals( file );
	}
	public final synchronized boolean isPending( RasterKey file ) {
		if( this.pending == null )
			return false;
		return this.pending.equals( file );
	}
	public final synchronized boolean markPending( RasterKey file ) {
		if( this.pending != null && this.pending.equals( file ) )
			return false;
		this.pending = file;
		return true;
	}
}

/*
 * Immutable pairing of a TileSource with an integer index.
 */
package prirotor.webmap.internal;

public final class TileRef {
	public final TileSource source;
	public final int index;
	
	public TileRef(TileSource source, int index) {
		this.source = source;
		this.index = index;
	}
}

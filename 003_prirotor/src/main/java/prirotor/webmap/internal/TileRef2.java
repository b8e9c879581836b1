/*
 * Immutable reference to one tile: the schema it belongs to and its x and y indices.
 */
package prirotor.webmap.internal;

public final class TileRef2 {
	public final Schema source;
	public final int tileX, tileY;

	public TileRef2(Schema source, int tileX, int tileY) {
		this.source = source;
		this.tileX = tileX;
		this.tileY = tileY;
	}
}

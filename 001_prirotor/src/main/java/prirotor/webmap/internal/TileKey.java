/*
 * Identifies a tile load by x, y and the data source of its tile, and carries load state, stream
 * and parsed bounds. Zoom, state and the other mutable fields do not affect equality or hashing.
 */
package prirotor.webmap.internal;

import java.io.InputStream;

final class TileKey
{
	final TileNode tile;
	final int x;
	final int y;
	final short zoom;
	int state;
	InputStream stream;
	TileNode owner;
	TileBounds headerData;
	TileBounds bodyData;

	TileKey(TileNode tile, int x, int y, short zoom) {
		this.tile = tile;
		this.x = x;
		this.y = y;
		this.zoom = zoom;
	}

	final boolean sameKey(TileKey other) {
		// The source is compared by reference, so equal-looking sources that are separate objects
		// give unequal keys.
		return (this.x == other.x && this.y == other.y && this.tile.database.source == other.tile.database.source);
	}

	@Override
	public final boolean equals(Object obj) {
		if (obj instanceof TileKey) {
			return this.sameKey((TileKey)obj);
		}
		return false;
	}

	@Override
	public final int hashCode() {
		// Swapped coordinates such as (3,5) and (5,3) give the same hash and are told apart only
		// by equals.
		return this.x ^ this.y ^ this.tile.database.source.hashCode();
	}
}

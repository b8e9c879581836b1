/*
 * Immutable tile address by column, row and zoom step, used as a value key in the tile cache and
 * in load tasks.
 */
package prirotor.webmap.internal;

import java.util.Comparator;

public final class TileIndex
{
	public final int x, y, zoomStep;

	/**
	 * ORDER sorts by descending zoom step, then descending y, then descending x.
	 */
	public static final Comparator ORDER = new TileIndexComparator();

	public TileIndex( final int x, final int y, final int zoomStep )
	{
		this.x = x;
		this.y = y;
		this.zoomStep = zoomStep;
	}

	public boolean equals( final Object o )
	{
		if ( !( o instanceof TileIndex ) )
			return false;
		final TileIndex thatIndex = ( TileIndex ) o;
		return this.x == thatIndex.x
				&& this.y == thatIndex.y
				&& this.zoomStep == thatIndex.zoomStep;
	}

	public int hashCode()
	{
		return x ^ y ^ zoomStep;
	}

	public String toString()
	{
		return "{x: " + x + ", y: " + y + ", zoomStep: " + zoomStep + "}";
	}
}

/*
 * Immutable tile address of column, row and zoom step with value equality, used as the key of tile
 * caches and load tasks.
 */
package prirotor.webmap.internal;

import java.util.Comparator;

public final class TileCoord {
	/**
	 * Orders higher zoom steps first, then larger y, then larger x: (1, 2, 3) sorts before (5, 9,
	 * 2) since zoom step 3 exceeds 2, and (4, 7, 2) before (5, 6, 2) since 7 exceeds 6.
	 */
	public static final Comparator PRIORITY_ORDER = new Comparator() {
		public int compare( Object Ox, Object Oy ) {
			final TileCoord x = (TileCoord)Ox;
			final TileCoord y = (TileCoord)Oy;
			if( getZoomStep( x ) == getZoomStep( y ) ) {
				if( getY( x ) == getY( y ) )
					return getX( y ) - getX( x );
				else
					return getY( y ) - getY( x );
			}
			else
				return getZoomStep( y ) - getZoomStep( x );
		}
	};
	public final int x;
	public final int y;
	public final int zoomStep;
	public TileCoord( int x, int y, int zoomStep ) {
		this.x = x;
		this.y = y;
		this.zoomStep = zoomStep;
	}
	public boolean equals( final Object obj ) {
		if( !( obj instanceof TileCoord ) )
			return false;

		final TileCoord y = (TileCoord)obj;
		return this.x == y.x && this.y == y.y && this.zoomStep == y.zoomStep;
	}
	public int hashCode() {
		// XOR of the three fields, so equal tiles hash alike; (1, 2, 3) and (0, 0, 0) both hash to
		// 0.
		return this.x ^ this.y ^ this.zoomStep;
	}
	public String toString() {
		final StringBuffer buf = new StringBuffer();
		buf.append( "{x: " ).append( this.x ).append( ", y: " ).append( this.y )
			.append( ", zoomStep: " ).append( this.zoomStep )
			.append( "}" );
		return buf.toString();
	}
	private static int getX( final TileCoord obj ) { return obj.x; }
	private static int getY( final TileCoord obj ) { return obj.y; }
	private static int getZoomStep( final TileCoord obj ) { return obj.zoomStep; }
}

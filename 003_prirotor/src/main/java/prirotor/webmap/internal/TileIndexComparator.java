package prirotor.webmap.internal;

import java.util.Comparator;

final class TileIndexComparator implements Comparator
{
	/**
	 * Orders by descending zoom step, then descending y, then descending x.
	 */
	public int compare( final Object objX, final Object objY )
	{
		final TileIndex x = ( TileIndex ) objX;
		final TileIndex y = ( TileIndex ) objY;

		if ( x.zoomStep == y.zoomStep )
		{
			if ( x.y == y.y )
				return y.x - x.x;
			return y.y - x.y;
		}

		return y.zoomStep - x.zoomStep;
	}
}

/*
 * Orders tile indexes nearest first by distance from a prioritized area's centre; TileLoadTask2
 * sorts with it to choose which cached tiles to drop.
 */
package prirotor.webmap.internal;

import java.util.Comparator;

public final class DistanceComparator implements Comparator
{

	private final DoublePoint center;

	private final int zoomStep;

	public DistanceComparator( final PrioritizedArea prioritizedArea )
	{
		this.zoomStep = prioritizedArea.zoomStep;
		final IntPoint maxPoint = prioritizedArea.bounds.maxPoint;
		final IntPoint minPoint = prioritizedArea.bounds.minPoint;
		// The midpoint plus 0.5 lands on the middle of a tile cell: bounds from x 2 to 5 give 3.5
		// + 0.5 = 4.0.
		final double midX = ( minPoint.x + maxPoint.x ) / 2.0 + 0.5;
		final double midY = ( minPoint.y + maxPoint.y ) / 2.0 + 0.5;
		this.center = new DoublePoint( midX, midY );
	}

	public int compare( final Object objX, final Object objY )
	{
		final TileIndex x = ( TileIndex ) objX;
		final TileIndex y = ( TileIndex ) objY;

		// Truncating after scaling by 1000 treats distances closer than about 0.001 as equal.
		final int distanceX = ( int ) ( 1000 * distanceFromCenter( x ) );
		final int distanceY = ( int ) ( 1000 * distanceFromCenter( y ) );
		if ( distanceX == distanceY )
		{
			// tie-break on tile position so that distinct tiles at the same
			// distance do not compare as equal
			if ( x.x == y.x ) return x.y - y.y;
			return x.x - y.x;
		}
		return distanceX - distanceY;
	}

	private double distanceFromCenter( final TileIndex index )
	{
		final double zoomStepFactor = this.zoomStep - index.zoomStep;

		final double stepsFromCenter = Math.abs( zoomStepFactor );

		final DoublePoint scaledCenter = new DoublePoint( center.x
				* Math.pow( 2, zoomStepFactor ), center.y
				* Math.pow( 2, zoomStepFactor ) );

		final double dx = Math.abs( scaledCenter.x - index.x );
		final double dy = Math.abs( scaledCenter.y - index.y );

		// Each zoom step of difference adds 1 to the distance, and the centre is first rescaled by
		// 2 to the power of the step difference.
		return stepsFromCenter + Math.sqrt( dx * dx + dy * dy );
	}
}

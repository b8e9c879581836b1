/*
 * Immutable pair of tile bounds and zoom step, compared by value so TiledImageCache can tell
 * whether the prioritized area changed.
 */
package prirotor.webmap.internal;

public final class PrioritizedArea
{
	public final IntRect bounds;
	public final int zoomStep;

	public PrioritizedArea( final IntRect bounds, final int zoomStep )
	{
		if ( zoomStep < 0 ) throw new IllegalArgumentException(
				"zoomStep may not be negative" );
		this.bounds = bounds;
		this.zoomStep = zoomStep;
	}

	public int hashCode()
	{
		// Equal areas have equal bounds and zoom step, so they hash alike, which keeps hashCode
		// consistent with equals.
		return this.bounds.hashCode() ^ this.zoomStep;
	}

	public boolean equals( final Object obj )
	{
		if ( !( obj instanceof PrioritizedArea ) ) return false;
		final PrioritizedArea other = ( PrioritizedArea ) obj;
		return this.bounds.equals( other.bounds )
				&& this.zoomStep == other.zoomStep;
	}

	public String toString()
	{
		return "{bounds: " + this.bounds.toString() + ", zoomStep: "
				+ this.zoomStep + "}";
	}
}

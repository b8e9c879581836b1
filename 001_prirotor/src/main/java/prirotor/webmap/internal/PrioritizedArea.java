/*
 * Immutable pairing of an integer tile rectangle with a zoom step, compared by value so
 * TiledRasterImageCache can tell a changed area from a repeated one and PriorityComparator can
 * rank tiles against it.
 */
package prirotor.webmap.internal;

public final class PrioritizedArea {
	public final IntRect bounds;
	public final int zoomStep;
	public PrioritizedArea( IntRect bounds, int zoomStep ) {
		// Zero is allowed; only negative zoom steps are rejected.
		if( zoomStep < 0 ) {
			throw new IllegalArgumentException( "zoomStep may not be negative" );
		}
		this.bounds = bounds;
		this.zoomStep = zoomStep;
	}
	@Override
	public int hashCode() {
		return bounds.hashCode() ^ zoomStep;
	}
	public boolean equals( final Object obj ) {
		if( !( obj instanceof PrioritizedArea ) )
			return false;

		final PrioritizedArea y = (PrioritizedArea)obj;
		return this.bounds.equals( y.bounds ) && this.zoomStep == y.zoomStep;
	}
	public String toString() {
		final StringBuffer buf = new StringBuffer();
		buf.append( "{bounds: " ).append( bounds.toString() )
			.append( ", zoomStep: " ).append( zoomStep )
			.append( "}" );
		return buf.toString();
	}
}

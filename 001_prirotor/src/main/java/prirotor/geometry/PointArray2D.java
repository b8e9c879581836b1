/*
 * Holds a growable list of two-dimensional double points packed as x,y pairs in one array, so
 * point i sits at indices 2i and 2i+1. The logical size is separate from capacity: ensureCapacity
 * sets size and reallocates only when the array is too small, and setters and getters index the
 * packed array directly.
 */
package prirotor.geometry;

public final class PointArray2D {

	private static double[] EMPTY = new double[0];

	private double[] coords = PointArray2D.EMPTY;

	public int size;

	public PointArray2D() {
		size = 0;
	}

	public PointArray2D( final double coords[] ) {
		// An odd-length input drops its final value; e.g. 5 doubles give 2 points.
		this.size = coords.length / 2;
		this.coords = new double[size << 1];
		System.arraycopy( coords, 0, this.coords, 0, size << 1 );
	}

	// sets the number of points, growing the storage when needed
	public final void ensureCapacity( final int neededSize ) {
		if (( neededSize << 1 ) > coords.length ) {
			// Grows by about half again plus two points: needing 5 points with 8 doubles of room
			// allocates 2 + 15/2 = 9 points (18 doubles), copying the old points.
			final int newSize = 2 + ( neededSize * 3 ) / 2;
			if ( newSize >= size && ( newSize << 1 ) > coords.length ) {
				final double[] oldcoords = coords;
				coords = new double[( newSize << 1 )];
				System.arraycopy( oldcoords, 0, coords, 0, size << 1 );
			}
		}
		size = neededSize;
	}

	public final void setPoint(final int ptIndex, final double xVal, final double yVal ) {
		coords[( ptIndex << 1 )] = xVal;
		coords[( ptIndex << 1 ) + 1] = yVal;
	}

	public final void copyFrom( final PointArray2D source ) {
		final int sourceStartIndex = 0;		
		final int nodeCount = source.size;
		final int targetStartIndex = 0;
		
		// Source points overwrite this array from index 0; size only grows, so when this array
		// already held more points, the extra trailing points remain.
		if (size < targetStartIndex + nodeCount) {
			ensureCapacity( targetStartIndex + nodeCount );
		}
		System.arraycopy( source.coords, sourceStartIndex<<1, this.coords, targetStartIndex<<1, nodeCount<<1 );
	}

	public final double getX( final int ptIndex ) {
		return coords[2 * ptIndex];
	}

	public final double getY( final int ptIndex ) {
		return coords[2 * ptIndex + 1];
	}

}

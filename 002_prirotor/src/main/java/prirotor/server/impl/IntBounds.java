package prirotor.server.impl;

import prirotor.webmap.internal.IntPoint;

/**
 * Integer counterpart of DoubleBounds, with the same ordering checks but no intersection test.
 */
public final class IntBounds {
	/**A point holding the minimal X and Y coordinates of the Bounds.*/
	public final IntPoint minPoint;

	/**A point holding the maximal X and Y coordinates of the Bounds.*/
	public final IntPoint maxPoint;

	/**
	 * Constructs the rectangle with specified min and max points.
	 * @param minPoint A point holding the minimal X and Y coordinates
	 *                of the rectangle.
	 * @param maxPoint A point holding the maximal X and Y coordinates
	 *                of the rectangle.
	 * @pre minPoint != null
	 * @pre maxPoint != null
	 * @pre minPoint.getX() &lt;= maxPoint.getX()
	 * @pre minPoint.getY() &lt;= maxPoint.getY()
	 */
	private IntBounds(final IntPoint minPoint, final IntPoint maxPoint) {
		// No null check is needed: the only caller is the public constructor, which always builds
		// new points.
		if (minPoint.x > maxPoint.x) {
			throw new IllegalArgumentException(
					"minPoint.getX() must not be larger than maxPoint.getX()");
		}
		if (minPoint.y > maxPoint.y) {
			throw new IllegalArgumentException(
					"minPoint.getY() must not be larger than maxPoint.getY()");
		}

		this.minPoint = minPoint;
		this.maxPoint = maxPoint;
	}

	/**
	 * Constructs the rectangle with specified min and max points.
	 * @param minX A minimal X coordinate of the rectangle Bounds.
	 * @param minY A minimal Y coordinate of the rectangle Bounds.
	 * @param maxX A maximal X coordinate of the rectangle Bounds.
	 * @param maxY A maximal Y coordinate of the rectangle Bounds.
	 * @pre minX &lt;= maxX
	 * @pre minY &lt;= maxY
	 */
	public IntBounds(final int minX, final int minY,
			final int maxX, final int maxY) {
		// minX > maxX or minY > maxY throws IllegalArgumentException from the private constructor.
		this(new IntPoint(minX, minY), new IntPoint(maxX, maxY));
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("{minPoint: ").append(minPoint);
		sb.append(" maxPoint: ").append(maxPoint).append('}');
		return sb.toString();
	}

	@Override
	public boolean equals(final Object o) {
		if (!(o instanceof IntBounds)) {
			return false;
		}
		final IntBounds r = (IntBounds) o;
		if (minPoint.equals(r.minPoint) && maxPoint.equals(r.maxPoint)) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Equal bounds hash alike if IntPoint keeps hashCode consistent with equals.
		return minPoint.hashCode() ^ maxPoint.hashCode();
	}
}

package prirotor.server.impl;

/**
 * Rectangle is an entity holding information about the bounding rectangle.
 */
public final class DoubleBounds {
	/**A point holding the minimal X and Y coordinates of the Bounds.*/
	public final Point2 minPoint;

	/**A point holding the maximal X and Y coordinates of the Bounds.*/
	public final Point2 maxPoint;

	/**
	 * Constructs the rectangle with specified min and max points.
	 * @param minPoint A point holding the minimal X and Y coordinates
	 *                of the rectangle.
	 * @param maxPoint A point holding the maximal X and Y coordinates
	 *                of the rectangle.
	 */
	public DoubleBounds(final Point2 minPoint,
			final Point2 maxPoint) {
		// Equal min and max are allowed, giving a zero-area rectangle.
		if (minPoint == null) {
			throw new IllegalArgumentException("minPoint may not be null.");
		}
		if (maxPoint == null) {
			throw new IllegalArgumentException("maxPoint may not be null.");
		}
		if (minPoint.x > maxPoint.x) {
			throw new IllegalArgumentException("minPoint.getX() must not "
					+ "be larger than maxPoint.getX()");
		}
		if (minPoint.y > maxPoint.y) {
			throw new IllegalArgumentException("minPoint.getY() must not "
					+ "be larger than maxPoint.getY()");
		}

		// Points are stored as passed in, not copied.
		this.minPoint = minPoint;
		this.maxPoint = maxPoint;
	}

	/**
	 * Constructs the rectangle with specified min and max points.
	 * @param minX A minimal X coordinate of the rectangle Bounds.
	 * @param minY A minimal Y coordinate of the rectangle Bounds.
	 * @param maxX A maximal X coordinate of the rectangle Bounds.
	 * @param maxY A maximal Y coordinate of the rectangle Bounds.
	 */
	public DoubleBounds(final double minX, final double minY, final double maxX,
			final double maxY) {
		this(new Point2(minX, minY), new Point2(maxX, maxY));
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("{minPoint: ").append(minPoint);
		sb.append(" maxPoint: ").append(maxPoint).append('}');
		return sb.toString();
	}

	/**
	 * A null argument fails the instanceof test and returns false.
	 */
	@Override
	public boolean equals(final Object o) {
		if (!(o instanceof DoubleBounds)) {
			return false;
		}
		final DoubleBounds r = (DoubleBounds) o;
		if (minPoint.equals(r.minPoint) && maxPoint.equals(r.maxPoint)) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// XOR of the point hashes; equal bounds hash alike as long as Point2 keeps hashCode
		// consistent with equals.
		return minPoint.hashCode() ^ maxPoint.hashCode();
	}

	/**
	 * @param rectangle A rectangle to be checked for intersection.
	 * @return <code>true</code> iff this rectangle and the supplied one
	 * have at least one common point. <em>Attention</em>: If the rectangles
	 * have a common side, <code>true</code> is returned. If one rectangle
	 *  is contained in the other completely <code>true</code> is returned.
	 * @pre rectangle != null
	 */
	public boolean intersects(final DoubleBounds rectangle) {
		if (rectangle == null) {
			throw new IllegalArgumentException("rectangle may not be null.");
		}
		// Edges are closed: [0,1]x[0,1] and [1,2]x[1,2] share the point (1,1) and intersect.
		if (minPoint.x > rectangle.maxPoint.x
				|| maxPoint.x < rectangle.minPoint.x) {
			return false;
		}
		// Rectangles intersect only when both the x and the y ranges overlap.
		if (minPoint.y > rectangle.maxPoint.y
				|| maxPoint.y < rectangle.minPoint.y) {
			return false;
		}
		return true;
	}
}

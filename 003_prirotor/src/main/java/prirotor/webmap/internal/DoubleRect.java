/*
 * Immutable axis-aligned rectangle held as two DoublePoints. The constructor rejects a null corner
 * and any min coordinate above the max. Equality and hash combine both corners, and intersects
 * tests for overlap.
 */
package prirotor.webmap.internal;

public final class DoubleRect {
	public final DoublePoint minPoint;
	public final DoublePoint maxPoint;
	
	public DoubleRect(DoublePoint minPoint, DoublePoint maxPoint) {
		if (minPoint == null) {
			throw new IllegalArgumentException("minPoint may not be null.");
		}

		if (maxPoint == null) {
			throw new IllegalArgumentException("maxPoint may not be null.");
		}

		// Equal min and max are allowed, so a rectangle of zero width or height, or even a single
		// point, is valid.
		if (minPoint.x > maxPoint.x)
			throw new IllegalArgumentException("minPoint.getX() must not be larger than maxPoint.getX()");
		if (minPoint.y > maxPoint.y)
			throw new IllegalArgumentException("minPoint.getY() must not be larger than maxPoint.getY()");

		this.minPoint = minPoint ;
		this.maxPoint = maxPoint ;
	}
	
	public DoubleRect(double xMin, double yMin, double xMax, double yMax) {
		this(new DoublePoint(xMin, yMin), new DoublePoint(xMax, yMax));
	}

	public String toString() {
		return new StringBuffer("{minPoint: ")
			.append(this.minPoint)
			.append(" maxPoint: ")
			.append(this.maxPoint)
			.append("}").toString();

	}
	
	public boolean equals(Object o) {
		// A null argument fails the instanceof test and gives false.
		if (!(o instanceof DoubleRect)) {
			return false;
		}

		DoubleRect other = (DoubleRect)o;
		return minPoint.equals(other.minPoint) && maxPoint.equals(other.maxPoint);
	}

	public int hashCode() {
		return minPoint.hashCode() ^ maxPoint.hashCode();
	}

	public boolean intersects(DoubleRect rectangle)  {
		if (rectangle == null) {
			throw new IllegalArgumentException("rectangle may not be null.");
		}
		// Edges are inclusive: (0,0)-(1,1) and (1,1)-(2,2) intersect because they share the corner
		// (1,1).
		return
			!(this.minPoint.x > rectangle.maxPoint.x)
			&& !(this.maxPoint.x < rectangle.minPoint.x)
			&& !(this.minPoint.y > rectangle.maxPoint.y)
			&& !(this.maxPoint.y < rectangle.minPoint.y);
	}
}

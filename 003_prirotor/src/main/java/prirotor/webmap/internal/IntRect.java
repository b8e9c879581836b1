/*
 * Immutable integer rectangle built from corner coordinates. The private constructor rejects a min
 * corner above the max on either axis, and equality and hash combine both corners.
 */
package prirotor.webmap.internal;

public final class IntRect {
	public final IntPoint minPoint;
	public final IntPoint maxPoint;
	
	/**
	 * This constructor is reached only through the int constructor, which always builds non-null
	 * points, so it needs no null checks.
	 */
	private IntRect(IntPoint minPoint, IntPoint maxPoint) {
		if (minPoint.x > maxPoint.x)
			throw new IllegalArgumentException("minPoint.getX() must not be larger than maxPoint.getX()");
		if (minPoint.y > maxPoint.y)
			throw new IllegalArgumentException("minPoint.getY() must not be larger than maxPoint.getY()");

		this.minPoint = minPoint ;
		this.maxPoint = maxPoint ;
	}
	
	public IntRect(int xMin, int yMin, int xMax, int yMax) {
		this(new IntPoint(xMin, yMin), new IntPoint(xMax, yMax));
	}

	public String toString() {
		return new StringBuffer("{minPoint: ")
			.append(this.minPoint)
			.append(" maxPoint: ")
			.append(this.maxPoint)
			.append("}").toString();
	}
	
	public boolean equals(Object o)
	{
		if (!(o instanceof IntRect)) {
			return false;
		}

		IntRect other = (IntRect)o;
		return minPoint.equals(other.minPoint) && maxPoint.equals(other.maxPoint);
	}

	@Override
	public int hashCode()
	{
		return minPoint.hashCode() ^ maxPoint.hashCode();
	}
}

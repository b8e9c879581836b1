package prirotor.webmap.internal;

/**
 * Implements a data type that represents a rectangle whose sides are parallel
 * to the axes.
 *
 * Also provides an intersection test.
 */
public final class DoubleRect {

  /**
   * Corner of the rectangle with the smallest coordinates
   */
  public final DoublePoint minPoint;

  /**
   * Corner of the rectangle with the largest coordinates
   */
  public final DoublePoint maxPoint;

  /**
   * Constructor.
   * @param minPoint corner of the rectangle with the smallest coordinates
   * @param maxPoint corner of the rectangle with the largest coordinates
   */
  public DoubleRect(DoublePoint minPoint, DoublePoint maxPoint) {
    // Equal min and max coordinates pass, so a point or a line is a valid rectangle. A NaN
    // coordinate also passes, since comparisons with NaN are false.
    if (minPoint == null)
      throw new IllegalArgumentException("minPoint may not be null.");

    if (maxPoint == null)
      throw new IllegalArgumentException("maxPoint may not be null.");

    if (minPoint.x > maxPoint.x)
      throw new IllegalArgumentException("minPoint.getX() must not be larger than maxPoint.getX()");

    if (minPoint.y > maxPoint.y)
      throw new IllegalArgumentException("minPoint.getY() must not be larger than maxPoint.getY()");

    this.minPoint = minPoint;
    this.maxPoint = maxPoint;
  }

  /**
   * Constructor using the coordinates of the points rather than the points.
   */
  public DoubleRect(double minX, double minY, double maxX, double maxY) {
    this(new DoublePoint(minX, minY), new DoublePoint(maxX, maxY));
  }

  /**
   * Returns a string representation of this rectangle.
   */
  public String toString() {
    return "{minPoint: " + minPoint + " maxPoint: " + maxPoint + "}";
  }

  @Override
  public boolean equals(Object obj) {
    // instanceof rejects null, so no separate null check is needed.
    if (!(obj instanceof DoubleRect)) return false;

    DoubleRect that = (DoubleRect)obj;

    return minPoint.equals(that.minPoint) && maxPoint.equals(that.maxPoint);
  }

  @Override
  public int hashCode() {
    // Equal corners give equal hashes, which keeps this consistent with equals.
    return minPoint.hashCode() ^ maxPoint.hashCode();
  }

  /**
   * Calculates whether this rectangle instance intersects with the given rectangle instance.
   *
   * @param rectangle the rectangle to check.
   *
   * @return true if the given rectangle instance intersects with
   * this rectangle instance.
   */
  public boolean intersects(DoubleRect rectangle) {
    if (rectangle == null) throw new IllegalArgumentException("rectangle may not be null.");

    // Edges are inclusive: (0,0)-(1,1) and (1,1)-(2,2) share a corner and count as intersecting.
    return !(minPoint.x > rectangle.maxPoint.x || maxPoint.x < rectangle.minPoint.x
        || minPoint.y > rectangle.maxPoint.y || maxPoint.y < rectangle.minPoint.y);
  }

}

/*
 * Immutable axis-aligned rectangle on integer coordinates, stored as two corners. The private
 * constructor rejects a minimum corner above the maximum on either axis, while equal coordinates
 * are accepted. Equality and hashing combine both corners.
 */
package prirotor.webmap.internal;

public final class IntRect {
  public final IntPoint minPoint;
  public final IntPoint maxPoint;

  private IntRect(IntPoint minPoint, IntPoint maxPoint) {
    if (minPoint.x > maxPoint.x)
      throw new IllegalArgumentException("minPoint.getX() must not be larger than maxPoint.getX()");

    if (minPoint.y > maxPoint.y)
      throw new IllegalArgumentException("minPoint.getY() must not be larger than maxPoint.getY()");

    this.minPoint = minPoint;
    this.maxPoint = maxPoint;
  }

  public IntRect(int minX, int minY, int maxX, int maxY) {
    this(new IntPoint(minX, minY), new IntPoint(maxX, maxY));
  }

  public String toString() {
    return "{minPoint: " + minPoint + " maxPoint: " + maxPoint + "}";
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof IntRect)) return false;

    IntRect that = (IntRect)obj;

    return minPoint.equals(that.minPoint) && maxPoint.equals(that.maxPoint);
  }

  @Override
  public int hashCode() {
    // Mirrored corners collide: (1,2)-(3,4) and (2,1)-(4,3) both hash to 3^7 = 4.
    return minPoint.hashCode() ^ maxPoint.hashCode();
  }
}

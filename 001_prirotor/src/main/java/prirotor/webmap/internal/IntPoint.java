package prirotor.webmap.internal;

/**
 * An IntPoint represents a point in the xy plane using integer coordinates.
 * @see DoublePoint
 */
public final class IntPoint {
  /**
   * The x coordinate
   */
  public final int x;

  /**
   * The y coordinate.
   */
  public final int y;

  /**
   * Creates a new IntPoint at the given coordinates.
   */
  public IntPoint(int x, int y) {
    this.x = x;
    this.y = y;
  }

  /**
   * Returns a string representation for this IntPoint.
   */
  public String toString() {
    return "(" + x + ", " + y + ")";
  }

  public boolean equals(Object obj) {
    if (obj == null || !(obj instanceof IntPoint)) return false;
    IntPoint point = (IntPoint)obj;
    return (x == point.x) && (y == point.y);
  }

  public int hashCode() {
    // (a, b) and (b, a) collide, and every point with x == y hashes to 0.
    return x ^ y;
  }
}

package prirotor.webmap.internal;

/**
 * A DoublePoint represents a point in the xy plane using double
 * coordinates.
 * 
 * @see IntPoint
 */
public final class DoublePoint {

  /**
   * x coordinate.
   */
  public final double x;

  /**
   * y coordinate.
   */
  public final double y;

  /**
   * Constructor.
   */
  public DoublePoint(double x, double y) {
    this.x = x;
    this.y = y;
  }

  /**
   * Returns a string representation for this point.
   */
  public String toString() {
    return "(" + x + ", " + y + ")";
  }

  public boolean equals(Object obj) {
    if (obj == null || !(obj instanceof DoublePoint)) return false;
    DoublePoint point = (DoublePoint)obj;
    // Compared with ==, so a point with a NaN coordinate never equals itself.
    return (x == point.x) && (y == point.y);
  }

  public int hashCode() {
    long bitsx = Double.doubleToLongBits(x);
    long bitsy = Double.doubleToLongBits(y);
    // Folds each 64-bit pattern to 32 bits, then XORs x and y, so (a, b) and (b, a) collide.
    return (int)(bitsx ^ (bitsx >>> 32) ^ bitsy ^ (bitsy >>> 32));
  }
}

/*
 * Immutable pair of doubles whose equality compares both coordinates with exact ==. The hash folds
 * each coordinate's 64-bit pattern into an int and XORs the two results.
 */
package prirotor.webmap.internal;

public final class DoublePoint {
	public final double x;
	public final double y;
	
	public DoublePoint(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public String toString() {
		return new StringBuffer("(").append(this.x).append(", ").append(this.y).append(")").toString();
	}

	public boolean equals(Object o) {
		if (o == null || !(o instanceof DoublePoint)) {
			return false;
		}

		DoublePoint other = (DoublePoint)o;
		return (this.x == other.x && this.y == other.y);
	}

	public int hashCode() {
          long bits = Double.doubleToLongBits( this.x );
          int xCode = (int) (bits^(bits>>>32));
          bits = Double.doubleToLongBits( this.y );
          int yCode = (int) (bits^(bits>>>32));
          return xCode^yCode;
        }
}

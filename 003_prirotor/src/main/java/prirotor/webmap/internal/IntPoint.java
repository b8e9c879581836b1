/*
 * Immutable pair of ints with equality on both coordinates. The hash is x XOR y, so mirrored
 * points such as (2,5) and (5,2) share a hash.
 */
package prirotor.webmap.internal;

public final class IntPoint {
	public final int x;
	public final int y;
	
	public IntPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}
	
	@Override
	public String toString() {
		return new StringBuffer("(").append(this.x).append(", ").append(this.y).append(")").toString();
	}
	
	@Override
	public boolean equals(Object o) {
		if(o == null || !(o instanceof IntPoint)) return false;
		IntPoint other = (IntPoint)o;
		return (this.x == other.x && this.y == other.y);
	}

	@Override
	public int hashCode() {
		return this.x ^ this.y;
	}
}

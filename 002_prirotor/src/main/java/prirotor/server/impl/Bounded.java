/*
 * Gives a bounding box as min and max arrays, with x at index 0 and y at index 1.
 */
package prirotor.server.impl;

public interface Bounded {

	public abstract int[] getMin();
	public abstract int[] getMax();
}

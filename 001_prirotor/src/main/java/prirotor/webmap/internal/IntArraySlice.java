/*
 * Fixed window of length ints in a shared array, so get(i) reads data[offset + i].
 */
package prirotor.webmap.internal;

public final class IntArraySlice {
	final private int[] data;
	final private int offset;
	
	public final int length;

	public IntArraySlice(int[] data, int offset, int length) {
		this.length = length;
		this.data = data;
		this.offset = offset;
	}
	
	public final int get(int index) {
		return data[index + offset];
	}
}

/*
 * Read-only view of an int array shifted by offset, so get(0) reads values[offset]; get does not
 * check length.
 */
package prirotor.webmap.internal;

public final class OffsetIntArray {
	public final int length;
	private final int[] values;
	private final int offset;

	public OffsetIntArray(int[] values, int offset, int length) {
		this.length = length;
		this.values = values;
		this.offset = offset;
	}

	public final int get(int i) {
		return values[i + offset];
	}
}

/*
 * Growable list of primitive longs whose first size slots in the backing array hold the live
 * values. add grows capacity when the array is full, insertAt and removeAt shift the tail by one
 * slot, and pop and peek use the end as a stack top.
 */
package prirotor.server.impl;

/**
 * Stores longs in an array that is resized as needed.
 */
public final class LongList {
	private long[] values;
	private int size;

	public LongList() {
		this.values = new long[4];
		this.size = 0;
	}

	public final int getSize() {
		return this.size;
	}

	public final void setSize(final int n) {
		this.resize(n, false);
	}

	/**
	 * Reallocates only when newSize exceeds capacity, copying the live prefix; shrinking just
	 * lowers size and keeps the array.
	 */
	private void resize(final int newSize, final boolean flag) {

		// Create a new array.

		if (newSize > this.values.length) {
			final long[] values = new long[newSize];
			if (this.size > 0) {
				int count;
				if (newSize > this.size) {
					count = this.size;
				} else {
					count = newSize;
				}
				System.arraycopy(this.values, 0, values, 0, count);
			}
			this.values = values;
		}

		// Keep the new size.

		this.size = newSize;
	}

	public final long get(final int index) {
		return this.values[index];
	}

	public final void set(final int index, final long value) {
		this.values[index] = value;
	}

	public final void insertAt(final int index, final long value) {
		// Grows by one first, then shifts the elements from index onward right by one, last to
		// first, so no value is overwritten before it is moved.
		this.resize(this.size + 1, false);
		for (int i = this.size - 1; i > index; --i) {
			this.values[i] = this.values[i - 1];
		}
		this.values[index] = value;
	}

	public final void removeAt(final int start) {
		for (int i = start; i < this.size - 1; ++i) {
			this.values[i] = this.values[i + 1];
		}
		--this.size;
	}

	public final long pop() {
		return this.values[--this.size];
	}

	public final long peek() {
		return this.values[this.size - 1];
	}

	public final void add(final long value) {
		final int oldSize = this.size;
		if (this.size == this.values.length) {
			// Example: a full array of 4 grows to 4*3/2+4 = 10 slots, and a full 10 grows to 19.
			this.resize(this.size * 3 / 2 + 4, false);
		}
		this.values[oldSize] = value;
		this.size = oldSize + 1;
	}

}

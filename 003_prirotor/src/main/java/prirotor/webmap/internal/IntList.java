/*
 * Growable int array whose size callers may set directly.
 */
package prirotor.webmap.internal;

public final class IntList {
    public int size;
    public int[] values;

    public IntList() {
        super();
        this.values = new int[0];
        this.size = 0;
    }

    /**
     * Sets size to capacity, reallocating when growing or when copy asks to shrink; values up to
     * the smaller of size and capacity survive.
     */
    public final void ensureCapacity(final int capacity, final boolean copy) {
        if (capacity > this.values.length || (copy && capacity < this.values.length)) {
            int[] old = this.values;
            this.values = new int[capacity];
            if (this.size > 0) System.arraycopy(old, 0, this.values, 0, capacity > this.size ? this.size : capacity);
        }
        this.size = capacity;
    }

    public final boolean add(final int value) {
        final int pos = this.size;
        // Grows to size * 3 / 2 + 4 (0 to 4, 4 to 10); ensureCapacity overwrites size, so size is
        // reset to pos + 1 below.
        if (this.size == this.values.length) this.ensureCapacity((this.size * 3) / 2 + 4, false);
        this.values[pos] = value;
        this.size = pos + 1;
        return true;
    }
}

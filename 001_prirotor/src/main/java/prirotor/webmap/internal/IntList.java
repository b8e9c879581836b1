/*
 * Growable int array whose size counts used slots, while values may be longer.
 */
package prirotor.webmap.internal;

public final class IntList {
    public int[] values = new int[0];
    public int size = 0;

    /**
     * Reallocates only when growing past capacity or when exactSize asks for a smaller array,
     * copying the smaller of size and newSize; otherwise only size changes.
     */
    public final void setSize(int newSize, boolean exactSize) {
        if (newSize > this.values.length || exactSize && newSize < this.values.length) {
            int[] newValues = new int[newSize];
            if (this.size > 0) {
                System.arraycopy(this.values, 0, newValues, 0, this.size > newSize ? newSize : this.size);
            }

            this.values = newValues;
        }

        this.size = newSize;
    }

    /**
     * Capacity grows from 0 to 4, then 4 to 10, then 10 to 19.
     */
    public final boolean add(int e) {
        int idx = this.size;
        if (this.size == this.values.length) {
            this.setSize(this.size * 3 / 2 + 4, false);
        }

        this.values[idx] = e;
        this.size = idx + 1;
        return true;
    }
}

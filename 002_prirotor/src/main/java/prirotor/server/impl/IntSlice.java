/*
 * Window onto a shared int array: get(i) reads values[offset + i], with length stored but not
 * checked.
 */
package prirotor.server.impl;

public final class IntSlice {
    private final int[] values;
    private final int offset;

    public final int length;

    public IntSlice(int[] values, int offset, int length) {
        this.length = length;
        this.values = values;
        this.offset = offset;
    }

    public final int get(int index) {
        return this.values[index + this.offset];
    }
}

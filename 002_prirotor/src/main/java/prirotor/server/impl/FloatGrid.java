/*
 * Stores a width-by-height grid of floats in one flat row-major array, with fill, read and write
 * by cell.
 */
package prirotor.server.impl;

import java.util.Arrays;

public final class FloatGrid {
    final int width;
    final int height;
    private final float[] values;

    public FloatGrid(int width, int height) {
        super();

        this.width = width;
        this.height = height;
        this.values = new float[this.width * this.height];
    }

    public final void fill(float value) {
        Arrays.fill(this.values, value);
    }

    public final float getValue(int x, int y) {
        // The index is y * width + x; x is not checked against width.
        return this.values[ (y * this.width) + x];
    }

    public final void setValue(int x, int y, float value) {
        this.values[ (y * this.width) + x] = value;
    }
}

package prirotor.geometry;

/**
 * A special PointArray that assumes dimensions=2.
 */
public final class PointArray2D {
	/**
	 * Points are stored interleaved as x0, y0, x1, y1, so point i lives at slots 2i and 2i+1; the
	 * array length may exceed count*2 after growth.
	 */
	private double[] data = EMPTY;
	private int count;
	private final int dimensions = 2;
	private static double[] EMPTY = new double[0];

	public PointArray2D() {
		count = 0;
	}

	public PointArray2D(double[] data) {
		// An odd trailing value is dropped: a 5-element input gives count 2 and copies only 4
		// values.
		count = data.length / 2;
		this.data = new double[count << 1];
		System.arraycopy(data, 0, this.data, 0, count << 1);
	}

	public PointArray2D(double x, double y) {
		count = 1;
		this.data = new double[count << 1];
		set(0, x, y);
	}

	public PointArray2D(double x0, double y0, double x1, double y1) {
		count = 2;
		this.data = new double[count << 1];
		set(0, x0, y0);
		set(1, x1, y1);
	}

	/**
	 * Gets the number of points in this array.
	 * 
	 * @return The number of points in this array.
	 */
	public final int size() {
		return count;
	}

	/** Resize the points array. 
	*/
	public final void resize(final int size) {

		// Grows by half plus two so repeated add calls reallocate rarely, e.g. resize(10) on a
		// full 16-slot array reserves 17 points (34 slots). Shrinking never releases storage.
		if ((size << 1) > data.length) {
			reserve(size * 3 / 2 + 2);
		}
		this.count = size;
	}

	/**
	 * Reserve space in the internal data array.
	 * 
	 * @param size
	 */
	public final void reserve(final int size) {
		// A request below the current count is ignored so live points are never truncated.
		if (size < count) {
			return;
		}
		if ((size << 1) > data.length) {
			double[] narray = new double[size << 1];
			// Only the live count*2 values are carried over; slack beyond count is not preserved.
			System.arraycopy(data, 0, narray, 0, count << 1);
			data = narray;
		}
	}

	/**
	 * Gets the point located at the specified index.
	 * 
	 * @param index
	 *            The index of the point to get.
	 * @return A two-dimensional double-precision array containing the x,y
	 *         coordinates of the point at the specified index.
	 * 
	 */
	public final double[] get(final int index) {

		// Returns a fresh array each call, so writing to it does not change this array.
		final double[] value = new double[2];

		value[0] = data[index << 1];
		value[1] = data[(index << 1) + 1];

		return value;

	}

	/**
	 * Sets the value of the prescribed point.
	 * 
	 * @param index
	 *            The index of the point.
	 * @param x
	 *            The new x-coordinate for the point.
	 * @param y
	 *             The new y-coordinate for the point.
	 * 
	 */
	public final void set(final int index, final double x, final double y) {

		// No bounds check against count: an index below the capacity but at or above count writes
		// into slack space.
		data[index << 1] = x;
		data[(index << 1) + 1] = y;
	}

	/**
	 * Indicates whether the contents of this array is equal to the contents of
	 * the input array.
	 * 
	 * @param array
	 *            The array to compare.
	 * @return Returns true if the arrays are equal; otherwise, false.
	 * 
	 */
	public final boolean equals(final PointArray2D array) {
		// Compares only the first count*2 values, so differing capacity or stale slack does not
		// affect equality; NaN coordinates never compare equal.
		if (this.size() != array.size()) {
			return false;
		}

		for (int i = 0, len = this.size() << 1; i < len; i++) {
			if (data[i] != array.data[i]) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Copies points from the source PointArray into this array at the
	 * specified offset, growing this array if needed.
	 * 
	 * @param srcArray
	 *            The source PointArray.
	 * @param srcIndex
	 *            The point to start the copy at.
	 * @param count
	 *            The number of points to copy.
	 * @param destIndex
	 *            The index to place the copied points at.
	 */
	public final void copy(final PointArray2D srcArray, final int srcIndex,
			final int count, final int destIndex) {
		// Grows only when the target range ends past the current size; an existing larger size is
		// kept, not trimmed to the copied range.
		if (this.size() < destIndex + count) {
			this.resize(destIndex + count);
		}
		System.arraycopy(srcArray.data, 2 * srcIndex, data, 2 * destIndex,
				count << 1);
	}

	/**
	 * Copies the points of the entire PointArray starting at point 0.
	 * 
	 * @param srcArray
	 *            The source PointArray.
	 */
	public final void copy(final PointArray2D srcArray) {
		this.copy(srcArray, 0, srcArray.size(), 0);
	}

	/**
	 * Add another point.
	 * 
	 * @param x
	 * @param y
	 */
	public final void add(double x, double y) {
		// The point is appended at the new last index after resize, so size() must be read after
		// resizing.
		this.resize(this.size() + 1);
		setX(this.size() - 1, x);
		setY(this.size() - 1, y);
	}

	public final void remove(int index) {
		// Shifts every following x,y pair down by one point, keeping order; removing from an empty
		// array gives count -1.
		for (int i = index << 1; i < (size() - 1) << 1; i++) {
			data[i] = data[i+2];
		}
		this.resize(this.size() - 1);
	}

	/**
	 * Gets the x-coordiante of the point located at the specified index.
	 * 
	 * @param index
	 *            The index of the point.
	 * @return The x-coordinate of the point at the specifed index.
	 * 
	 */
	public final double getX(final int index) {
		return data[2 * index];
	}

	/**
	 * Set the x-coordinate of a point.
	 * 
	 * @param index
	 * @param value
	 */
	public final void setX(int index, double value) {
		data[2 * index] = value;
	}

	/**
	 * Gets the y-coordiante of the point located at the specified index.
	 * 
	 * @param index
	 *            The index of the point.
	 * @return The y-coordinate of the point at the specifed index.
	 * 
	 */
	public final double getY(final int index) {
		return data[2 * index + 1];
	}

	/**
	 * Set the y-coordinate of a point.
	 * 
	 * @param index
	 * @param value
	 */
	public final void setY(int index, double value) {
		data[2 * index + 1] = value;
	}

	/**
	 * Compute the bounds of the points in the array.
	 */
	public final void bounds(double min[], double max[]) {
		final int count = this.size();
		double t;

		// With no points, min and max are left untouched, so callers must not rely on them being
		// set.
		if (count == 0) {
			return; // No bounds.
		}

		//Initialise bounds.
		min[0] = max[0] = getX(0);
		min[1] = max[1] = getY(0);

		// Starts at 1 because point 0 already seeded both bounds.
		for (int n = 1; n < count; ++n) {
			min[0] = Math.min(min[0], t = getX(n));
			max[0] = Math.max(max[0], t);
			min[1] = Math.min(min[1], t = getY(n));
			max[1] = Math.max(max[1], t);
		}
	}

}

/*
 * Stores a growable list of integer points with a configurable number of coordinates in one flat
 * int array, with point i, coordinate d at data[i * dimension + d]. Capacity (data.length) and
 * logical size are kept apart: resize and reserveNext grow the array only when needed, and readers
 * use size to know how many points are valid. Geometry helpers then treat the points as polygon
 * vertices, using only the first two coordinates for containment and area.
 */
package prirotor;

public final class PointArray {

	private static int[] EMPTY = new int[0];

	public int dimension;

	public int[] data;

	public int size;

	/**
	 * Starts one-dimensional with no storage; the shared empty array is replaced on the first
	 * growth.
	 */
	public PointArray() {
		data = PointArray.EMPTY;
		dimension = 1;
		size = 0;
	}

	public PointArray(int dim, int size) {
		data = PointArray.EMPTY;
		dimension = dim;
		resize(size);
	}

	public final int size() {
		return size;
	}

	public final void resize(int size) {
		// Shrinking keeps the existing array and only lowers size, so later growth up to
		// data.length needs no copy.
		int needCapacity = size * dimension;
		if (needCapacity > data.length) {
			int[] oldData = data;
			data = new int[size * dimension];
			// Copies only the points that were valid, using the old size; e.g. growing from 3 to
			// 10 two-dimensional points copies 6 ints into a new 20-int array.
			System.arraycopy(oldData, 0, data, 0, this.size * dimension);
		}
		this.size = size;
	}

	public final int getDimension() {
		return dimension;
	}

	public final void setDimension(int dim) {
		if (dimension <= 0) {
			throw new IllegalArgumentException(
					"Invalid dimension in PointArray. Must be >0.");
		} else {
			// Changing the dimension discards all points, because the flat layout no longer
			// matches.
			size = 0;
			dimension = dim;
		}
	}

	public final int[] get(int index, int[] coords) {
		for (int coord = 0; coord < dimension; coord++)
			coords[coord] = data[index * dimension + coord];
		return coords;
	}

	public final void set(int index, int[] coords) {
		for (int coord = 0; coord < dimension; coord++)
			data[index * dimension + coord] = coords[coord];
	}

	public final int get(int dim, int index) {
		return data[index * dimension + dim];
	}

	public final void set(int index, int dim, int coord) {
		data[index * dimension + dim] = coord;
	}

	/**
	 * An overload taking a PointArray, so it is used only when the argument's static type is
	 * PointArray; points are compared coordinate by coordinate.
	 */
	public final boolean equals(PointArray other) {
		if (dimension == other.dimension && size() == other.size()) {
			for (int index = 0; index < size(); index++) {
				for (int dim = 0; dim < dimension; dim++) {
					if (get(dim, index) != other.get(dim, index)) {
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}

	// copies count points starting at fromIndex to the start of target; offset is not used
	public final void copyRangeTo(int fromIndex, int count, PointArray target, int offset) {
		target.setDimension(getDimension());
		target.resize(count);
		System.arraycopy(data, dimension*fromIndex, target.data, 0, dimension*count);
	}

	// appends one point slot, growing the storage when it is full
	public final void reserveNext() {
		int toIndex = size;
		// Checks room for one more point. When full, resize grows the array and sets size to the
		// larger value, which the next line overwrites with the true count; e.g. 6 two-dimensional
		// points in 12 ints grow to capacity 3 + 24/3 = 11 points (22 ints) and size becomes 7.
		int needCapacity = size * dimension + dimension;

		if (data.length < needCapacity) {
			resize(3 + (size << 2) / 3);
		}
		size = toIndex + 1;
	}

	public final void add(int[] coords) {
		reserveNext();
		set(size() - 1, coords);
	}

	public final void add(int x, int y) {
		reserveNext();
		setX(size() - 1, x);
		setY(size() - 1, y);
	}

	// for two-dimensional convenience
	public final int getX(int index) {
		return data[dimension * index];
	}

	public final void setX(int index, int x) {
		data[dimension * index] = x;
	}

	public final int getY(int index) {
		return data[dimension * index + 1];
	}

	public final void setY(int index, int y) {
		data[dimension * index + 1] = y;
	}

	public final int getZ(int index) {
		return data[dimension * index + 2];
	}

	public final void setZ(int index, int z) {
		data[dimension * index + 2] = z;
	}

	public final int[] getArray() {
		return data;
	}

	/**
	 * Even-odd ray test: a ray runs from the point towards larger x, and every edge it crosses
	 * flips the result; edges are walked from the last vertex back to the first.
	 */
	public final boolean isInside(int[] pt) {
		double testX = pt[0];
		double testY = pt[1];
		// toggled on every polygon edge crossed by the ray from the point
		boolean inside = false;

		double prevvX = getX(size() - 1);
		double prevvY = getY(size() - 1);
		double currX, currY;
		for (int i = 0, cnt = size(); i < cnt; i++) {
			// check for an intersection of the extended y=testY line
			currX = getX(i);
			currY = getY(i);
			// The half-open y test counts a vertex lying exactly on the ray for only one of its
			// two edges, and excludes horizontal edges, so the division never has a zero
			// denominator.
			if (((currY <= testY && testY < prevvY) || (prevvY <= testY && testY < currY)) && (testX < (prevvX - currX) * (testY - currY) / (prevvY - currY) + currX)) {
				inside = !inside;
			}
			prevvX = currX;
			prevvY = currY;
		}
		// true when the point lies inside the polygon
		return inside;
	}

	/**
	 * Callers supply min and max of at least dimension length; with no points both are left
	 * untouched.
	 */
	public final void getBounds(int[] min, int[] max) {
		int countVertices = 0;
		int index = 0;
		int dim = 0;
		int temp;

		if ((countVertices = size()) == 0)
			return;

		for (dim = 0; dim < dimension; dim++) {
			min[dim] = get(dim, 0);
			max[dim] = get(dim, 0);
		}

		for (index = 1; index < countVertices; index++) {

			for (dim = 0; dim < dimension; dim++) {

				temp = get(dim, index);

				if (temp < min[dim])
					min[dim] = temp;
				if (temp > max[dim])
					max[dim] = temp;
			}
		}
	}

	/**
	 * Shoelace sum of x_i * (y_(i+1) - y_(i-1)), wrapping at both ends, which gives twice the
	 * signed area: the square (0,0),(1,0),(1,1),(0,1) yields 2. Fewer than three points return 0.
	 */
	public final float signedAreaFloat() {
		if (size() < 3) {
			return 0;
		}
		// Casting to double makes each product double arithmetic, so it cannot overflow int.
		double area = (double) getX(0) * (getY(1) - getY(size() - 1));
		int i;
		for (i = 1; i < size() - 1; i++) {
			area += (double) getX(i) * (getY(i + 1) - getY(i - 1));
		}
		area += (double) getX(i) * (getY(0) - getY(i - 1));
		return (float) area;
	}

}

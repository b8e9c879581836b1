/*
 * Stores a growable list of integer points in one flat array, where the coordinates of point n sit
 * at indices n*dimension up to n*dimension+dimension-1. Points are appended with add, which calls
 * addSlot to make room and then writes the new last slot. They can also be read and written in
 * place by index through the get and set overloads. The same storage serves as a 2-D polygon for
 * containsPoint and area, which read only the X and Y of each point. The backing array is public
 * and getArray returns it as is, so callers share it with this object.
 */
package prirotor;

public final class PointArray {

    public int[] coordinates = EMPTY;
    private static int[] EMPTY = new int[0];
    public int dimension;
    public int count;

    public PointArray() {
        dimension = 1;
        count = 0;
    }

    public PointArray(int dimension, int count) {
        this.dimension = dimension;
        resize(count);
    }

    public final int size() {
        return count;
    }

    /**
     * Grows only when the new size needs more room; a smaller newCount keeps the old array and
     * just lowers count. Only the first count*dimension values are copied, so growing from 2 to 5
     * points in 3-D copies 6 ints into a new array of 15.
     */
    public final void resize(int newCount) {
        if (newCount * dimension > coordinates.length) {
            int[] newPoints = new int[newCount * dimension];

            System.arraycopy(coordinates, 0, newPoints, 0, count * dimension);
            coordinates = newPoints;
        }

        count = newCount;
    }

    public final int getDimension() {
        return dimension;
    }

    public final void setDimension(int newDimension) {
        if (dimension <= 0) {
            throw new IllegalArgumentException("Invalid dimension in PointArray. Must be >0.");
        }

        count = 0;
        this.dimension = newDimension;
    }

    public final int[] get(int number, int[] c) {
        for (int i = 0; i < dimension; i++) {
            c[i] = this.coordinates[number * dimension + i];
        }

        return c;
    }

    public final void set(int number, int[] c) {
        for (int i = 0; i < dimension; i++) {
            coordinates[number * dimension + i] = c[i];
        }
    }

    public final int get(int dim, int number) {
        return coordinates[number * dimension + dim];
    }

    /**
     * Compares only the live points, so two arrays that differ only in spare capacity are still
     * equal.
     */
    public final boolean equals(PointArray p) {
        if ((dimension != p.dimension) || (size() != p.size())) {
            return false;
        }

        for (int i = 0; i < size(); i++) {
            for (int j = 0; j < dimension; j++) {
                if (get(j, i) != p.get(j, i)) {
                    return false;
                }
            }
        }

        return true;
    }

    final void copyTo(int offset, int cnt, PointArray target, int tgtOffset) {
        // Setting the dimension first clears the target's count, so resize then sizes it for
        // exactly cnt points.
        target.setDimension(getDimension());
        target.resize(cnt);
        // The points are always written to the start of the target.
        System.arraycopy(coordinates, offset * dimension, target.coordinates, 0, cnt * dimension);
    }

    public final void addSlot() {
        int oldCount = count;

        // Grows when one more point would not fit. The new capacity is count*4/3+3 points: from 0
        // it becomes 3, from 3 it becomes 7, and from 7 it becomes 12.
        if (coordinates.length < count * dimension + dimension) {
            resize((count << 2) / 3 + 3);
        }

        // resize has set count to the new capacity, so count is reset here to one more than
        // before, which leaves the new point as the last slot.
        count = oldCount + 1;
    }

    public final void add(int[] c) {
        addSlot();
        set(size() - 1, c);
    }

    public final void add(int x, int y) {
        addSlot();
        setX(size() - 1, x);
        setY(size() - 1, y);
    }

    public final void set(int number, int dim, int value) {
        coordinates[dimension * number + dim] = value;
    }

    public final int getX(int number) {
        return coordinates[dimension * number];
    }

    public final void setX(int number, int value) {
        coordinates[dimension * number] = value;
    }

    public final int getY(int number) {
        return coordinates[dimension * number + 1];
    }

    public final void setY(int number, int value) {
        coordinates[dimension * number + 1] = value;
    }

    public final int getZ(int number) {
        return coordinates[dimension * number + 2];
    }

    public final void setZ(int number, int value) {
        coordinates[dimension * number + 2] = value;
    }

    public final int[] getArray() {
        return coordinates;
    }

    // Even-odd ray casting test of the point against the polygon edges.
    final boolean containsPoint(int[] coordinates) {
        double x = coordinates[0];
        double y = coordinates[1];
        boolean inside = false;

        double xj = getX(size() - 1);
        double yj = getY(size() - 1);

        for (int i = 0; i < size(); i++) {
            double xi = getX(i);
            double yi = getY(i);

            // Each edge runs from the previous vertex j to vertex i, starting with the closing
            // edge from the last vertex. The y-range test runs first, so the division happens only
            // when yi and yj differ. It gives the x where the edge crosses the horizontal line
            // through the point, and a crossing to the right of the point flips the result.
            if ((((yi <= y) && (y < yj)) || ((yj <= y) && (y < yi))) && (x < (xj - xi) * (y - yi) / (yj - yi) + xi)) {
                inside = !inside;
            }

            xj = xi;
            yj = yi;
        }

        return inside;
    }

    public final void getBounds(int[] mins, int[] maxs) {
        int s = size();

        if (s == 0) {
            return;
        }

        for (int j = 0; j < dimension; j++) {
            mins[j] = get(j, 0);
            maxs[j] = get(j, 0);
        }

        for (int i = 1; i < s; i++) {
            for (int j = 0; j < dimension; j++) {
                int point = get(j, i);

                if (point < mins[j]) {
                    mins[j] = point;
                }

                if (point > maxs[j]) {
                    maxs[j] = point;
                }
            }
        }
    }

    // Shoelace sum; the result is twice the signed area of the polygon.
    public final float area() {
        if (size() < 3) {
            return 0.0f;
        }

        // The first and last terms wrap around: vertex 0 takes the last vertex as its predecessor,
        // and the final vertex takes vertex 0 as its successor. Each product is taken in double,
        // so large coordinates do not overflow int.
        double area = (double) getX(0) * (getY(1) - getY(size() - 1));

        int i = 1;

        while (i < (size() - 1)) {
            area += (double) getX(i) * (getY(i + 1) - getY(i - 1));
            i++;
        }

        area += (double) getX(i) * (getY(0) - getY(i - 1));

        return (float) area;
    }
}

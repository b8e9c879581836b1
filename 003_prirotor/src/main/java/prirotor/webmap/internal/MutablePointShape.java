package prirotor.webmap.internal;

import prirotor.geometry.PointArray2D;

/**
 * Vector shape which is made by a series of points.
 */
public abstract class MutablePointShape extends AbstractMapFeature {
    public final PointArray2D points = new PointArray2D();

    /**
     * Creates empty point shape.
     */
    protected MutablePointShape() {
        super();
    }

    /**
     * Creates point shape with points.
     */
    protected MutablePointShape(PointArray2D pts) {
        // The given array's points are copied in, so later changes to pts do not move this shape.
        points.copyFrom(pts);
    }

    /**
     * Leaves mins and maxs untouched when there are no points, so callers must preset them;
     * otherwise the result is the axis-aligned box over all points, with index 0 for x and 1 for
     * y.
     */
    public final void getGeoBounds(double[] mins, double[] maxs) {
        if (points.count != 0) {
            mins[0] = points.getX(0);
            maxs[0] = points.getX(0);
            mins[1] = points.getY(0);
            maxs[1] = points.getY(0);
            for (int i = 1; i < points.count; i++) {
                mins[0] = Math.min(mins[0], points.getX(i));
                maxs[0] = Math.max(maxs[0], points.getX(i));
                mins[1] = Math.min(mins[1], points.getY(i));
                maxs[1] = Math.max(maxs[1], points.getY(i));
            }
        }
    }

    public final void setPoints(PointArray2D points) {
        // Passing the shape's own array would copy it onto itself, so that case is skipped.
        if (points != this.points) {
            this.points.copyFrom(points);
        }
    }

    /**
     * Moves all shape points with the given vector.
     *
     * @param dx move vector x
     * @param dy move vector y
     */
    public final void moveTo(double dx, double dy) {
        // Adds the vector to every point, so this is a relative shift rather than a move to an
        // absolute position.
        for (int i = 0; i < points.count; i++) {
            points.setPoint(i, points.getX(i) + dx, points.getY(i) + dy);
        }
    }

}

/*
 * Cursor that also accepts a record's coordinate range, indices, points, or points plus ring
 * offsets through abstract setters.
 */
package prirotor.webmap.internal;

import prirotor.PointArray;

public abstract class GeometryBuilder extends DataCursor {
    GeometryBuilder() {
    }

    public abstract void setRange(int[] lower, int[] upper);

    public abstract void setIndices(int[] indices);

    public abstract void setPoints(PointArray points);

    public abstract void setPointsAndRings(PointArray points, IntList rings);
}

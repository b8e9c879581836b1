/*
 * A DataObject that an iterator positions on one row, then writes that row's geometry as points,
 * ints or a bounding range.
 */
package prirotor.webmap.internal;

import prirotor.PointArray;

public abstract class GeometrySink extends DataObject{

    GeometrySink() {
		super();
    }

	public abstract void fillPoints(final PointArray points);

	public abstract void fillPointsWith(final PointArray points, final IntList offsets);

    public abstract void fillInts(final int[] ints);

    public abstract void fillRange(final int[] min, final int[] max);

}

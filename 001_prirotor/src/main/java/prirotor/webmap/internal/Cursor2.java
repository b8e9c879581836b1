/*
 * Abstract cursor that fills builders with one type's records from a GeoDataset, one record per
 * call, and can be rewound.
 */
package prirotor.webmap.internal;

import prirotor.RaveException;

public abstract class Cursor2 {
    Cursor2() {
    }

    public abstract GeoDataset getDataset();

    public abstract GeometryBuilder createBuilder();

    public abstract boolean fillBuilder(GeometryBuilder builder) throws RaveException;

    public abstract void reset();

    public abstract TypeDescriptor getClassInfo();

    /**
     * Needs a level at most minimum and data present; getIterator polls this.
     */
    public final boolean isReady(int minimum) {
        return getLevel() <= minimum && this.hasData();
    }

    public abstract int getLevel();

    public abstract boolean hasData();
}

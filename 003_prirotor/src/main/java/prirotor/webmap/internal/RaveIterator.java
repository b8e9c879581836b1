/*
 * Cursor over query results that positions a GeometrySink on each match.
 */
package prirotor.webmap.internal;

import prirotor.RaveException;

public abstract class RaveIterator {

	RaveIterator() {}

	public abstract GeoDataset getDataset();
	public abstract int getLevel();
	public abstract Schema getClassRef();
	public abstract void reset();
	public abstract boolean fill(final GeometrySink sink) throws RaveException;
	public abstract GeometrySink createOutput();
	/**
	 * True only when getLevel() is at most i and hasMore() is true.
	 */
	public final boolean isDone(final int i) {
		if(getLevel() > i || !hasMore()) return false;
		return true;
	}
	public abstract boolean hasMore();
}

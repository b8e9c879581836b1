/*
 * Buckets bounded objects into square cells of cellSize units, keyed by packed row and column. A
 * rectangle query scans the covered cells and tests each candidate's box for overlap.
 */
package prirotor.server.impl;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A grid that supports quick inserts and lookups. Lookups return the objects whose bounding boxes
 * overlap the query rectangle, or null if there are none.
 */
public final class SpatialGrid2 {
	
	final Multimap<Integer, Bounded> cells;
	int cellSize;

	public SpatialGrid2(final int size) {
		super();
		this.cells = ArrayListMultimap.create();
		this.cellSize = size;
		this.cells.clear();
	}

	public final void insert(final Bounded object) {
		final int minCol = object.getMin()[0] / this.cellSize;
		final int maxCol = object.getMax()[0] / this.cellSize;
		final int minRow = object.getMin()[1] / this.cellSize;
		final int maxRow = object.getMax()[1] / this.cellSize;
		for (int i = minRow; i <= maxRow; ++i) {
			for (int j = minCol; j <= maxCol; ++j) {
				// The row goes in the high 16 bits and the column in the low 16; with cellSize
				// 100, a box from (150,20) to (320,90) lands in row 0, columns 1 to 3.
				this.cells.put((i & 0xFFFF) << 16 | (j & 0xFFFF), object);
			}
		}
	}

	public final List<Bounded> query(final int x1, final int y1, final int x2, final int y2) {
		final int minCol = x1 / this.cellSize;
		final int maxCol = x2 / this.cellSize;
		final int minRow = y1 / this.cellSize;
		final int maxRow = y2 / this.cellSize;
		ArrayList<Bounded> list = null;
		Collection<Bounded> bucket;
		for (int i = minRow; i <= maxRow; ++i) {
			for (int j = minCol; j <= maxCol; ++j) {
				final int key = (i & 0xFFFF) << 16 | (j & 0xFFFF);
				if ((bucket = this.cells.get(key)) != null) {
					for (final Bounded obj2 : bucket) {
						final int[] min = obj2.getMin();
						final int[] max = obj2.getMax();
						// Inclusive overlap test on both axes, so touching edges count as
						// overlapping.
						if ((min[0] <= x2 && max[0] >= x1 && min[1] <= y2 && max[1] >= y1 ? 1 : 0) != 0) {
							if (list == null) {
								list = new ArrayList<Bounded>();
							}
							// An object that spans several cells sits in each of their buckets, so
							// it is added only once.
							if (!list.contains(obj2)) {
								list.add(obj2);
							}
						}
					}
				}
			}
		}
		// Null, not an empty list, when nothing overlaps.
		return list;
	}
}

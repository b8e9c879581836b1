/*
 * Gives indexed access to the tiles held by a ClusterIterator: each entry is a GridNode whose
 * bounds, packed address and library number are read by position. getTileIterator builds a new
 * ClusterIterator over a single tile, reusing the source's class, level and dataset.
 */
package prirotor;

import prirotor.misc.ObjectArray;
import prirotor.server.impl.ClusterIterator;
import prirotor.server.impl.GridNode;

/**
 * This object is constructed from a ClusterIterator and used to
 * access the geometry of the tiles.
 */
public final class TileArray {
    public TileArray(GeoIterator iteratorBase) throws RaveException {
	if (iteratorBase.isFilter()) {
	    throw new RaveException("A TileArray may not be constructed from prirotor.Filter");
	}
	// Any non-filter source is cast to ClusterIterator, so other iterator types fail here with a
	// ClassCastException.
	this.tileIterator = (ClusterIterator) iteratorBase;
	tiles = this.tileIterator.clusters;
    }

    private final ObjectArray tiles;
    private final ClusterIterator tileIterator;

    /**
     * @return The size of the array
     */
    public final int size() {
	return tiles.size();
    }

    public final int[] getTileMaxPoint(int i) {
	return ((GridNode) tiles.get(i)).getUpperBounds();
    }

    public final int[] getTileMinPoint(int i) {
	return ((GridNode) tiles.get(i)).getLowerBounds();
    }

    /**
     * @param i 
     * @return long
     */
    public final long getTileId(int i) {
	return ((GridNode) tiles.get(i)).getPackedAddress();
    }

    /**
     * @param i 
     * @return int
     */
    public final int getLibrary(int i) {
	GridNode n = (GridNode) tiles.get(i);
	// A tile without a parent reports library 1; otherwise the parent's header offset at the
	// tile's index is used.
	if (n.parent==null) {
	    return 1;
	} else {
	    return n.parent.getHeaderOffset(n.index);
	}
    }

    public final GeoIterator getTileIterator(int i) {
	ObjectArray tileArray = new ObjectArray();
	GridNode tile = (GridNode) tiles.get(i);
	tileArray.add(tile);
	return new ClusterIterator(
		tileArray,
		tileIterator.getClassObject().getId(),
		tileIterator.getLevel(),
		tileIterator.getDataset(),
		tile.getLowerBounds(),
		tile.getUpperBounds(),
		tileIterator.isLevelCompletelyLoaded(),
		false);
    }
}

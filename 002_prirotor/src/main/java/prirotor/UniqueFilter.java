package prirotor;

import prirotor.misc.ObjectArray;
import prirotor.server.impl.Cluster2;
import prirotor.server.impl.ClassTable2;
import prirotor.server.impl.GridNode;

/**
 * Filters the objects of the source by the number of times each object
 * occurs in the result set.
 */
public final class UniqueFilter extends Filter {
    private final short minCount;
    private final short maxCount;
    
    public UniqueFilter(GeoIterator source) throws RaveException
    {
        super(source);
        minCount = 1;
        maxCount = Short.MAX_VALUE;
        buildCounts();
    }
    
    public UniqueFilter(GeoIterator source, int minCount, int maxCount) throws RaveException
    {
        super(source);
        this.minCount = (short) minCount;
        // Values above Short.MAX_VALUE are clamped. minCount is cast without a check.
        this.maxCount = maxCount > Short.MAX_VALUE ? Short.MAX_VALUE : (short) maxCount;
        buildCounts();
    }

    /**
     * @see prirotor.GeoIterator#reinitialize()
     */
    @Override
	public final void reinitialize() throws RaveException {
	super.reinitialize();
	buildCounts();
    }
    
    /**
     * This method reads the complete set of objects from the source and
     * counts the occurrence of each object id.
     * @throws RaveException
     */
    private void buildCounts() throws RaveException {
        
        tiles = getObjectArray();
        if (tiles==null) {
            return;
        }
        
        tileIndex   = 0;
        objectIndex = 0;
        classId = getSource().getClassObject().getId();
        
        // Counters are bytes, so an object seen 128 or more times wraps to a negative count and
        // fails the minCount test.
        counts = new byte[tiles.size()][];
        for (int i=0; i<tiles.size(); i++) {
            ClassTable2 o = ((GridNode) tiles.get(i)).findTable(classId);
            if (o!=null) {
                // One counter per object in the tile's class table, indexed by object slot.
                counts[i] = new byte[o.offsets[0]];
            } else {
                counts[i] = null;
            }
        }
        
        // Count
        GeoObject object = getSource().createGeoObject();
        // A local index hides the field, so counting does not move the iteration state set above.
        int tileIndex = 0;
        while (getSource().next(object)) {
            tileIndex = findTileIndex(object, tileIndex);
            countObject(object, tileIndex);
        }
        // Positions the iteration on the first tile that holds data of this class.
        advanceToTile();
    }

    /**
     * This method finds the tileIndex of the current tile quickly,
     * checking the given index first. If this fails, the complete
     * array is searched.
     * 
     * @param object The current object
     * @param currentTile The currentIndex, nearest starting point for search
     * @return tileIndex of the current object
     */
    private final int findTileIndex(DataObject object, int currentTile) {
        GridNode tile = (GridNode)object.store;
        
        // Objects arrive grouped by tile, so checking the previous tile first usually avoids a
        // full scan.
        if ((GridNode) tiles.get(currentTile)==tile) {
            return currentTile;
        }
        for (int i=0; i<tiles.size(); i++) {
            if ((GridNode) tiles.get(i)==tile) {
                return i;
            }
        }
        throw new Error("Tile not found");
    }
    
    private void countObject(DataObject object, int tileIndex) {
        // The object index is one-based, so 1 is subtracted to get the counter slot.
        int i = Cluster2.unpackSize(object.getId())-1;
        counts[tileIndex][i] += 1;
    }
    
    private ObjectArray tiles;
    private int tileIndex;
    private int objectIndex;
    private ClassTable2 tileData = null;
    
    private GridNode currentTile;
    private ClassTable2 currentTileData;
    
    private short classId = 0;
    private byte[][] counts;
    
    private void advanceToTile() {
        // Tiles without a table for this class are skipped.
        while (tileIndex <  tiles.size()) {
            tileData = ((GridNode) tiles.get(tileIndex)).findTable(classId);
            if (tileData==null) {
                tileIndex += 1;
            } else {
                break;
            }
        }
        if (tileIndex <  tiles.size()) {
            currentTile = ((GridNode) tiles.get(tileIndex));
            currentTileData = tileData;
        }
    }
    
	@Override
	public final boolean next(GeoObject object) throws RaveException {
        while (tileIndex <  tiles.size()) {
            // Moving to the next tile restarts at object 0. Objects whose count lies within
            // [minCount, maxCount] are returned, and the rest are skipped.
            if (objectIndex >= tileData.offsets[0]) {
                tileIndex += 1;
                advanceToTile();
                objectIndex = 0;
                continue;
            } else if (counts[tileIndex][objectIndex] >= minCount &&
                    counts[tileIndex][objectIndex] <= maxCount) {
                object.assign(currentTileData, currentTile, (short) 0, objectIndex,
                        (short) 0, null);
                objectIndex += 1;
                return true;
            } else {
                objectIndex += 1;
            }
        }
        return false;
	}

	@Override
	public final void reset() {
	    tileIndex = 0;
	    objectIndex = 0;
	    advanceToTile();
	}	
}

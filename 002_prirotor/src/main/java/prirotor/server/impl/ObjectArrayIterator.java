/*
 * Walks a list of TileRef entries in order, giving each to the target as a row of its tile's table
 * for one class. position is the only state that changes, and reset sets it back to 0 so that the
 * same list can be walked again.
 */
package prirotor.server.impl;

import prirotor.ClassObject;
import prirotor.GeoDataset;
import prirotor.GeoIterator;
import prirotor.GeoObject;
import prirotor.RaveException;
import prirotor.misc.ObjectArray;

// Iterates over a list of tile references.
final class ObjectArrayIterator extends GeoIterator
{
    private final ObjectArray objects;
    private int position;
    private final short classId;
    private final int level;
    private final GeoDataset dataset;

    public ObjectArrayIterator(ObjectArray objects, short classId, int level, GeoDataset dataset)
    {
        this.position = 0;
        this.classId  = classId;
        this.level    = level;
        this.dataset  = dataset;
        this.objects  = objects;
    }

    @Override
    public final boolean next(GeoObject target) throws RaveException
    {
        if ( position >= objects.size() ) return false;
        TileRef currentRef = (TileRef)objects.get(position);
        // TileRef.index is 1-based, so index-1 is the 0-based row; an index of 1 selects row 0.
        target.assign(currentRef.tile.findTable(classId), currentRef.tile,(short)0, currentRef.index-1, (short)0, null);

        position++;
        return true;
    }

    @Override
    public final void reset()
    {
        position = 0;
    }

    @Override
    public final int getLevel()
    {
        return level;
    }

    @Override
    public final boolean isLevelCompletelyLoaded()
    {
        // Reported as always complete, whatever the list holds.
        return true;
    }

    @Override
    public final GeoDataset getDataset()
    {
        return this.dataset;
    }

    @Override
    public final ClassObject getClassObject() {
        return dataset.classObjectById(this.classId);
    }

    @Override
    public final GeoObject createGeoObject() {
        return this.dataset.createObject();
    }
}

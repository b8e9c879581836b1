/*
 * Walks the objects of one class across a list of tiles, optionally dropping those whose bounds
 * miss the query box. The constructor and reset both call loadNextCluster, which moves
 * clusterIndex past tiles with no table for the class and leaves currentTable on the first tile
 * that has one. next then steps entryIndex through that table's entries, and calls loadNextCluster
 * again when they run out. With bounds filtering on, each tile reached gets computeBounds before
 * its objects are read, and two scratch arrays receive each object's box.
 */
package prirotor.server.impl;

import prirotor.ClassObject;
import prirotor.GeoDataset;
import prirotor.GeoIterator;
import prirotor.GeoObject;
import prirotor.misc.ObjectArray;

/** Iterates over the objects of one class in a list of tiles, optionally
 *  skipping objects whose bounds do not overlap the query box.
 */
public final class ClusterIterator extends GeoIterator
{
    public final ObjectArray clusters;
    private int clusterIndex;
    private int entryIndex;
    private ClassTable2 currentTable;
    private final short classId;
    private final int level;
    private final GeoDataset dataset;

    public final int[] queryMin;
    public final int[] queryMax;
    private final boolean completelyLoaded;
    private final boolean boundsFilter;
    private final int[] objectMin;
    private final int[] objectMax;

    public ClusterIterator(ObjectArray clusters, short classId, int level, GeoDataset dataset, int[] queryMin, int[] queryMax, boolean completelyLoaded, boolean boundsFilter)
    {
        this.clusters = clusters;
        this.clusterIndex = 0;

        this.entryIndex = 0; // The lower bound index value of the offset array for the current cluster.
        this.classId = classId;
        this.level   = level;
        this.currentTable = null;
        this.dataset = dataset;

        this.queryMin = queryMin;
        this.queryMax = queryMax;
        this.completelyLoaded = completelyLoaded;

        this.boundsFilter = boundsFilter;

        // The scratch arrays are allocated only when filtering, sized to the query's dimension
        // count; with filtering off they stay null and are never read.
        if ( boundsFilter )
        {
            this.objectMin = new int[queryMin.length];
            this.objectMax = new int[queryMin.length];
        }
        else
        {
            this.objectMax = null;
            this.objectMin = null;
        }

        loadNextCluster();
    }

    @Override
    public final boolean next(GeoObject target)
    {
        while ( clusterIndex < clusters.size() )
        {
            // offsets[0] holds the table's entry count, so entryIndex runs 0-based; with 3
            // entries, indices 0, 1 and 2 are returned and at 3 the iterator moves on.
            // currentTable is non-null here because the loop condition means loadNextCluster
            // stopped on a tile that has a table.
            if ( entryIndex >= currentTable.offsets[0] )
            {
                clusterIndex++;
                loadNextCluster();
                // Reset after loading, because loadNextCluster leaves entryIndex alone.
                entryIndex = 0;
                continue;
            }
            else
            {
                target.assign(currentTable,(Tile)clusters.get(clusterIndex),(short)0, entryIndex, (short)0, null);
                entryIndex++;
                // An object that is filtered out still uses up its index, so the loop keeps
                // scanning until it finds an overlapping object or reaches the end of the list.
                if ( boundsFilter )
                {
                    target.getBounds(objectMin, objectMax);
                    if ( ServerUtils.boxesOverlap(queryMin, queryMax, objectMin, objectMax) ) return true;
                    continue;
                }
                else
                {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final GeoDataset getDataset()
    {
        return this.dataset;
    }

    @Override
    public final int getLevel()
    {
        return level;
    }

    @Override
    public final void reset()
    {
        clusterIndex = 0;
        entryIndex = 0;
        currentTable = null;
        loadNextCluster();
    }

    // Moves to the next tile that has a table for the class.
    private void loadNextCluster()
    {
        while ( clusterIndex < clusters.size() )
        {
            currentTable = ((Tile)clusters.get(clusterIndex)).findTable(classId);
            if ( currentTable != null ) break;
            clusterIndex++;
        }

        // Runs only when a tile was found; after the last tile clusterIndex equals size and
        // nothing is computed.
        if ( clusterIndex < clusters.size() && boundsFilter )
        {
            ((Tile)clusters.get(clusterIndex)).computeBounds();
        }
    }

    @Override
    public final ClassObject getClassObject() {
        return dataset.classObjectById(this.classId);
    }

    @Override
    public final boolean isLevelCompletelyLoaded()
    {
        return completelyLoaded;
    }

    @Override
    public final GeoObject createGeoObject() {
        return dataset.createObject();
    }
}

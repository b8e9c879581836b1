/*
 * Walks the tiles gathered by getIteratorWith and, in each, the rows of the table found under the
 * class code, putting the sink on one row per fill call. With trackIndices set, rows whose
 * fillRange box misses the query box are skipped.
 */
package prirotor.webmap.internal;

final class RingIterator extends RaveIterator {
    final ObjectList ringList;
    private int ringIndex;
    private int arcIndex;
    /**
     * Holds the class code, which picks each tile's table and the schema; getLevel reports depth
     * instead.
     */
    private final short level;
    private PrimitiveTable currentArc;
    private final int depth;
    private final GeoDataset dataset;
    final int[] fromCoords;
    final int[] toCoords;
    /**
     * Returned unchanged by hasMore.
     */
    private final boolean finalFlag;
    private final boolean trackIndices;
    private final int[] scratchA;
    private final int[] scratchB;

    public RingIterator(final ObjectList rings, final short level, final int depth, final GeoDataset dataset, final int[] fromCoords, final int[] toCoords, final boolean finalFlag, final boolean trackIndices) {
        super();
        this.ringList = rings;
        this.ringIndex = 0;
        this.arcIndex = 0;
        this.level = level;
        this.depth = depth;
        this.currentArc = null;
        this.dataset = dataset;
        this.fromCoords = fromCoords;
        this.toCoords = toCoords;
        this.finalFlag = finalFlag;
        this.trackIndices = trackIndices;
        if (trackIndices) {
            this.scratchA = new int[fromCoords.length];
            this.scratchB = new int[fromCoords.length];
        } else {
            this.scratchA = null;
            this.scratchB = null;
        }
        // Finds the first tile that has the table so fill can read currentArc; with an empty list
        // it stays null and fill never reads it.
        this.advanceRing();
    }

    /**
     * Returns true with the sink on the next row, false once every tile is used up; the scratch
     * arrays receive each row's range.
     */
    public final boolean fill(final GeometrySink sink) {
        while (this.ringIndex < this.ringList.size) {
            if (this.arcIndex < this.currentArc.counts[0]) {
                sink.assign(this.currentArc, (GridNode)this.ringList.items[this.ringIndex], (short)0, this.arcIndex, (short)0, null);
                ++this.arcIndex;
                if (!this.trackIndices) return true;
                sink.fillRange(this.scratchA, this.scratchB);
                if (WebMapUtils.boundsIntersect(this.fromCoords, this.toCoords, this.scratchA, this.scratchB)) return true;
            } else {
                ++this.ringIndex;
                this.advanceRing();
                this.arcIndex = 0;
            }
        }
        return false;
    }

    public final GeoDataset getDataset() {
        return this.dataset;
    }

    public final int getLevel() {
        return this.depth;
    }

    public final void reset() {
        this.ringIndex = 0;
        this.arcIndex = 0;
        this.currentArc = null;
        this.advanceRing();
    }

    /**
     * Skips tiles lacking the table; ringIndex ends at the list size when none remain.
     */
    private void advanceRing() {
        while (this.ringIndex < this.ringList.size) {
            this.currentArc = ((GridNode)this.ringList.items[this.ringIndex]).findEntry(this.level);
            if (this.currentArc != null) break;
            ++this.ringIndex;
        }
        if (this.ringIndex < this.ringList.size && this.trackIndices) {
            ((Tile)this.ringList.items[this.ringIndex]).hasStoredLevels();
        }
    }

    public final Schema getClassRef() {
        return dataset.getClassAt(this.level);
    }

    public final boolean hasMore() {
        return this.finalFlag;
    }

    /**
     * PointReader when the dataset has the spatial-index flag, PolygonBuilder otherwise.
     */
    public final GeometrySink createOutput() {
        if (dataset.hasSpatialIndex()) {
            return new PointReader();
        }
        return new PolygonBuilder();
    }
}

/*
 * Walks the record pages of one type across the tiles chosen by GeoDataset.getIteratorFrom and
 * binds one record into a builder per call. levelIndex picks the tile and tileIndex the record
 * inside that tile's page, and seek skips tiles that have no page for the type. When sampled is
 * set, each record's range is read back through setRange. Records whose range does not overlap the
 * query coordinates, which getIteratorFrom passes in as numerators and denominators, are skipped.
 */
package prirotor.webmap.internal;

final class TileCursor extends Cursor2 {
    final ObjectList tiles;
    private int levelIndex;
    private int tileIndex;
    private final short classKey;
    private InstanceData currentPage;
    private final int level;
    private final GeoDataset dataset;
    final int[] numerators;
    final int[] denominators;
    private final boolean ready;
    private final boolean sampled;
    private final int[] lowerBounds;
    private final int[] upperBounds;

    public TileCursor(ObjectList tiles, short typeCode, int actualLevel, GeoDataset dataset, int[] numerators, int[] denominators, boolean isComplete, boolean isLoading) {
        this.tiles = tiles;
        this.levelIndex = 0;
        this.tileIndex = 0;
        this.classKey = typeCode;
        this.level = actualLevel;
        this.currentPage = null;
        this.dataset = dataset;
        this.numerators = numerators;
        this.denominators = denominators;
        this.ready = isComplete;
        this.sampled = isLoading;
        // The range buffers exist only when sampling, since fillBuilder writes into them only in
        // that case.
        if (isLoading) {
            this.lowerBounds = new int[numerators.length];
            this.upperBounds = new int[numerators.length];
        } else {
            this.lowerBounds = null;
            this.upperBounds = null;
        }

        // Positions the cursor on the first tile with a page, so fillBuilder can read currentPage
        // directly.
        this.seek();
    }

    public final boolean fillBuilder(GeometryBuilder builder) {
        while (true) {
            while (this.levelIndex < this.tiles.size) {
                // While levelIndex is in range, seek has set currentPage to a non-null page.
                if (this.tileIndex >= this.currentPage.counts[0]) {
                    ++this.levelIndex;
                    this.seek();
                    this.tileIndex = 0;
                } else {
                    builder.bindAll(this.currentPage, (TileNode) this.tiles.elements[this.levelIndex], (short) 0, this.tileIndex, (short) 0, null);
                    ++this.tileIndex;
                    if (!this.sampled) {
                        return true;
                    }

                    builder.setRange(this.lowerBounds, this.upperBounds);
                    // Outside sampling the first bound record is returned; while sampling, records
                    // outside the query box are passed over.
                    if (WebMapUtils.boundsOverlap(this.numerators, this.denominators, this.lowerBounds, this.upperBounds)) {
                        return true;
                    }
                }
            }

            // Reached once every tile is used up; from then on the cursor returns false until
            // reset.
            return false;
        }
    }

    public final GeoDataset getDataset() {
        return this.dataset;
    }

    public final int getLevel() {
        return this.level;
    }

    public final void reset() {
        this.levelIndex = 0;
        this.tileIndex = 0;
        this.currentPage = null;
        this.seek();
    }

    private void seek() {
        while (this.levelIndex < this.tiles.size) {
            this.currentPage = ((TileNode) this.tiles.elements[this.levelIndex]).findRecordByType(this.classKey);
            if (this.currentPage != null) {
                break;
            }

            ++this.levelIndex;
        }

        if (this.levelIndex < this.tiles.size && this.sampled) {
            ((MapTile) this.tiles.elements[this.levelIndex]).hasLevels();
        }
    }

    public final TypeDescriptor getClassInfo() {
        return this.dataset.classAt(this.classKey);
    }

    /**
     * Reports the completeness computed by getIteratorFrom, which isReady needs before getIterator
     * stops polling.
     */
    public final boolean hasData() {
        return this.ready;
    }

    public final GeometryBuilder createBuilder() {
        // The builder type follows bit 25, the same flag load uses to choose the root's class.
        return this.dataset.hasBit25() ? new ShapeReader() : new RouteGeometry();
    }
}

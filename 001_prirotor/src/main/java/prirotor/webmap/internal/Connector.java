/*
 * Wraps an inner cursor and filters and annotates the rows it delivers, using a LabelLayout built
 * over the innermost tile cursor's tiles and bounds. init builds that layout and picks a mode from
 * the current type's position code, which Cluster assigns for MapTile datasets. fillBuilder then
 * passes rows through, or skips rows until traceRoute or resolveConflicts accepts them, and
 * attaches a TreeOperation or DualSourceOperation listener when more than one tile or key is
 * involved. close and reset clear the key buffers, and close also rebuilds the layout.
 */
package prirotor.webmap.internal;

import prirotor.RaveException;

public final class Connector extends DelegatingNode {
    final LabelLayout entries;
    private final MarkBuffer keys;
    final MarkBuffer values;
    private int mode;
    private boolean ready;
    
    public Connector(final Cursor2 inner) {
        super(inner);
        this.entries = new LabelLayout();
        this.keys = new MarkBuffer();
        this.values = new MarkBuffer();
        this.init();
    }
    
    public final void close() throws RaveException {
        super.close();
        this.init();
    }
    
    /**
     * Clears the layout lists and seeds its bounds from the tile cursor before extending them with
     * every tile; returns without setup when there is no innermost cursor.
     */
    private void init() {
        final TileCursor tileCursor = (TileCursor)this.innermost();
        if (tileCursor == null) {
            return;
        }
        this.keys.reset();
        this.values.reset();
        final ObjectList tiles = tileCursor.tiles;
        this.entries.items.resize(0, true);
        this.entries.links.resize(0, true);
        this.entries.candidates.resize(0, true);
        this.entries.zoomLevel = this.getClassInfo().typeCode;
        this.entries.minBounds[0] = tileCursor.numerators[0];
        this.entries.minBounds[1] = tileCursor.numerators[1];
        this.entries.maxBounds[0] = tileCursor.denominators[0];
        this.entries.maxBounds[1] = tileCursor.denominators[1];
        for (int i = 0; i < tiles.size; ++i) {
            this.entries.extendBounds((MapTile)tiles.elements[i]);
        }
        this.entries.layout();
        this.mode = this.getClassInfo().position;
        // Read only here, so a change in the inner cursor's data takes effect only after close.
        this.ready = this.inner.hasData();
    }
    
    @Override
    public final boolean fillBuilder(final GeometryBuilder builder) throws RaveException {
        if (!this.ready) {
            return this.inner.fillBuilder(builder);
        }
        // Modes 1 and 4 pass rows through unchanged; any mode outside 1 to 6, such as the codes 7
        // to 9 that Cluster gives TileNode types, ends in an Error.
        switch (this.mode) {
            case 1:
            case 4: {
                return this.inner.fillBuilder(builder);
            }
            case 2: {
                final ObjectList tiles = new ObjectList();
                // Pulls rows until traceRoute accepts the low 22 bits of the row's packed key (see
                // Cluster.keyIndex); returns false when the inner cursor runs out.
                do {
                    tiles.clear();
                    if (!this.inner.fillBuilder(builder)) {
                        return false;
                    }
                } while (!this.entries.traceRoute((MapTile)builder.strings, Cluster.keyIndex(builder.getLong()), tiles, this.keys));
                // A listener is set only when the route spans more than one tile.
                if (tiles.size > 1) {
                    builder.setListener(new TreeOperation(this, (MapTile)builder.strings, builder.getTable(), tiles));
                }
                return true;
            }
            case 3: {
                final ObjectList tiles = new ObjectList();
                final ObjectList keyVector = new ObjectList();
                do {
                    if (!this.inner.fillBuilder(builder)) {
                        return false;
                    }
                } while (!this.entries.resolveConflicts((MapTile)builder.strings, Cluster.keyIndex(builder.getLong()), tiles, keyVector, this.keys));
                // Here the listener depends on the number of keys, not on the number of tiles.
                if (keyVector.size > 1) {
                    builder.setListener(new TreeOperation(this, (MapTile)builder.strings, builder.getTable(), tiles));
                }
                return true;
            }
            case 5: {
                final ObjectList tiles = new ObjectList();
                while (this.inner.fillBuilder(builder)) {
                    // Mode 5 reads the key from field 0 of the row and skips rows whose key is 0
                    // or cannot be traced.
                    final int key = builder.shift(0).getInt();
                    tiles.clear();
                    if (key != 0 && this.entries.traceRoute((MapTile)builder.strings, key, tiles, this.keys)) {
                        if (tiles.size > 1) {
                            builder.setListener(new TreeOperation(this, (MapTile)builder.strings, builder.getTable(), tiles));
                        }
                        return true;
                    }
                }
                return false;
            }
            case 6: {
                final ObjectList tiles = new ObjectList();
                final ObjectList keyVector = new ObjectList();
                while (this.inner.fillBuilder(builder)) {
                    DataCursor keyCursor = builder.shift(0);
                    // Mode 6 uses the first element of the list in field 0, skipping empty lists
                    // and zero keys.
                    if (keyCursor.getLength() != 0) {
                        final int key2 = keyCursor.advance(0).getInt();
                        if (key2 == 0) {
                            continue;
                        }
                        tiles.clear();
                        keyVector.clear();
                        if (this.entries.resolveConflicts((MapTile)builder.strings, key2, tiles, keyVector, this.keys)) {
                            if (keyVector.size > 1) {
                                builder.setListener(new DualSourceOperation(this, (MapTile)builder.strings, builder.getTable(), tiles, keyVector));
                            }
                            return true;
                        }
                    }
                }
                return false;
            }
        }
        throw new Error("Unsupported baseType in Connector");
    }
    
    @Override
    public final void reset() {
        // The key buffers are cleared as well, so a rerun starts without earlier keys.
        super.reset();
        this.keys.reset();
        this.values.reset();
    }
}

/*
 * Serves tiles of one dataset by level: getTile looks up the level's DatasetOpener, creating and
 * caching it through createTileSet on first use, then opens the table named by the tile id in
 * decimal. Both methods lock the instance, so two callers of getTile asking for a new level cannot
 * create two openers for it.
 */
package prirotor.server.impl;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.RaveException;

/** Keeps one DatasetOpener per level for a dataset, created on first use. */
public final class GeoCache {

    final Map<Integer, DatasetOpener> openers = new HashMap<Integer, DatasetOpener>();
    private final String dataset, format;
    private final short tileSize, channel;

    public GeoCache(@NonNull String dataset, @NonNull String format, short tileSize, short channel) {
        this.dataset = dataset;
        this.format = format;
        this.tileSize = tileSize;
        this.channel = channel;
    }

    public final synchronized @NonNull IndexedTableIterator getTile(int tileId,
        int level) throws RaveException
    {
        DatasetOpener tileset = openers.get(level);
        if (tileset == null) {
            // If the DatasetOpener constructor throws, nothing is cached and the next call for
            // this level tries again.
            tileset = createTileSet(level);
        }
        String mapName = Integer.toString(tileId);
        return tileset.openTable(mapName);
    }

    private synchronized @NonNull DatasetOpener createTileSet(int level) throws RaveException {
        DatasetOpener tileset = new DatasetOpener(dataset, format, level, tileSize,
            new short[]{ channel });
        openers.put(level, tileset);
        return tileset;
    }
}

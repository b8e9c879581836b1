package prirotor.server.impl;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Hands out one latch per batch so concurrent requests for it wait on a single object.
 */
public final class TileLockTable {
    /**
     * Contains an entry for every tile that is in the process of being
     * written, to merge subsequent requests for the same tile.
     */
    private final Map<@NonNull TileCoordinate, @NonNull TileLatch> locks = new HashMap<>();

    /**
     * Allow for locks of this tile to be re-acquired.
     */
    public synchronized void release(final @NonNull TileCoordinate latch) {
        // Callers that already hold the latch keep using it; the next acquire makes a new one.
        locks.remove(latch);
    }

    /**
     * Returns the existing latch if the tile is in flight, so all callers synchronize on one
     * object.
     */
    public synchronized @NonNull TileLatch acquire(final @NonNull TileCoordinate leftmost) {
        final @Nullable TileLatch preexisting = locks.get(leftmost);
        if(preexisting != null)
            return preexisting;
        final @NonNull TileLatch result = new TileLatch(leftmost);
        locks.put(leftmost, result);
        return result;
    }
}

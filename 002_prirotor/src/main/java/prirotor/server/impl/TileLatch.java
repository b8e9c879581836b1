/*
 * Per-batch lock object keyed by the batch's lower-left tile, with a done flag marking the batch
 * as produced and stored.
 */
package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

final class TileLatch {
    /**
     * Set once the batch of this tile has been produced and stored.
     */
    public boolean done = false;
    public final @NonNull TileCoordinate tile;

    public TileLatch(final @NonNull TileCoordinate tile) {
        this.tile = tile;
    }

    /**
     * Equality and hash depend only on tile, so the mutable done flag never affects lookups.
     */
    @Override
    public final boolean equals(final @Nullable Object obj2) {
        if(! (obj2 instanceof TileLatch)) return false;
        final TileLatch obj = (TileLatch) obj2;
        return this.tile.equals(obj.tile);
    }

    @Override
    public final int hashCode() {
        return this.tile.hashCode();
    }
}

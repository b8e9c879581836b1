/*
 * Pairs a tile's encoded bytes with a timestamp, both set once at construction.
 */
package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;

public final class TileData {
    public final byte @NonNull [] data;
    public final long timestamp;

    public TileData(final byte @NonNull [] data, final long timestamp) {
        this.data = data;
        this.timestamp = timestamp;
    }
}

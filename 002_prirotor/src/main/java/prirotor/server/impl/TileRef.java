package prirotor.server.impl;

/**
 * A tile paired with an index.
 */
final class TileRef {
    /**
     * Pairs a Tile with an int index.
     */
    final Tile tile;
    final int index;

    TileRef(final Tile tile, final int index) {
        this.tile = tile;
        this.index = index;
    }
}

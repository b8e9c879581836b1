/*
 * Pairs a tile with a ring index; sameAs compares the tile by identity and the index by value.
 */
package prirotor.webmap.internal;

public final class RingKey {
    final Tile ring;
    final int index;

    public RingKey(final Tile tile, final int index) {
        super();
        this.ring = tile;
        this.index = index;
    }

    public final boolean sameAs(final RingKey other) {
        if (this.ring == other.ring && this.index == other.index) return true;
        return false;
    }
}

/*
 * Immutable reference to one strip in a tile, with a flag that swaps its start and end when
 * joined.
 */
package prirotor.webmap.internal;

public final class RingRef {
    public final Tile ring;
    public final int index;
    public final boolean reversed;

    public RingRef(final Tile tile, final int index, final boolean reverse) {
        super();
        this.ring = tile;
        this.index = index;
        this.reversed = reverse;
    }
}

package prirotor.server.impl;

import org.apache.commons.collections.list.AbstractLinkedList;

/**
 * Tiles in use order, most recently touched at the head. Each tile keeps its list node in
 * userData, and totalSize sums the estimated tile sizes.
 */
public final class LruList extends AbstractLinkedList {
    int maxSize = 10000000;
    private float loadFactor = 0.1F;
    int totalSize = 0;

    public LruList() {
        this.header = this.createHeaderNode();
    }

    final void touch(final RouteTile tile) {
        AbstractLinkedList.Node node;
        if((node = (AbstractLinkedList.Node)tile.userData) == null) {
            node = this.createNode(tile);
            tile.userData = node;
            // A tile's size is added only when it first enters the list.
            this.totalSize += tile.estimateSize();
        } else {
            this.removeNode(node);
        }

        // Index 0 is the head, so touched tiles move to the front.
        this.addNode(node, this.getNode(0, true));
    }

    // moves the tile to the tail, where eviction starts
    final void unlink(final RouteTile tile) {
        final AbstractLinkedList.Node node = (AbstractLinkedList.Node)tile.userData;
        this.removeNode(node);
        this.addNode(node, this.header);
    }

    // reports the accumulated size of the tiles, not the number of entries
    public final int size() {
        return this.totalSize;
    }
}

/*
 * Keeps cached clusters in one circular list in recency order, with a running byte total, and
 * trims from the front once the total exceeds the budget shifted left by ten bits. add inserts a
 * child directly before its parent's node, or at the tail when there is no parent entry, so
 * children reach the front and are evicted before their parents. All methods synchronize on the
 * cache.
 */
package prirotor.webmap.internal;

import java.util.NoSuchElementException;

final class ClusterCache {
    private final CircularList lru;
    private int sizeBytes;
    private int accessCount;
    private int budget;
    private int lastSize;
    /**
     * Lower limit on the list length during eviction, adapted to recent use by evict.
     */
    private int minKeep;
    
    public ClusterCache() {
        this.budget = 1000;
        this.lru = new CircularList();
        this.lastSize = 0;
        this.minKeep = 0;
        this.sizeBytes = 0;
        this.accessCount = 0;
    }
    
    final synchronized void setBudget(final int budget) {
        this.budget = budget;
    }
    
    final synchronized int getBudget() {
        return this.budget;
    }
    
    final synchronized int getAccessCount() {
        return this.accessCount;
    }
    
    final synchronized CircularList.ListIter add(final Cluster node, CircularList.ListIter head) {
        ++this.accessCount;
        this.sizeBytes += node.getByteSize();
        if (head == null) {
            this.lru.addLast(node);
            head = this.lru.listIterator(this.lru.size - 1);
        } else {
            this.lru.insertBefore(node, head.nextNode);
            head.lastNode = head.nextNode.prev;
            if (head.lastNode == this.lru.header) {
                throw new NoSuchElementException();
            }
            head = this.lru.new ListIter(head.lastNode, head.lastNode.prev);
        }
        return head;
    }
    
    /**
     * Moves the entry's cluster to the tail, the most recently used end, and returns its new
     * iterator; null is returned unchanged.
     */
    final synchronized CircularList.ListIter remove(CircularList.ListIter entry) {
        ++this.accessCount;
        if (entry != null) {
            final Object value = entry.next();
            entry.remove();
            this.lru.addLast(value);
            entry = this.lru.listIterator(this.lru.size - 1);
        }
        return entry;
    }
    
    final synchronized void evict(final int numUsed) {
        // Nothing is done if the total has not changed since the last trim.
        if (this.lastSize == this.sizeBytes) {
            return;
        }
        // minKeep jumps to numUsed + 2 when use reaches it and otherwise decays toward numUsed,
        // e.g. minKeep 20 and numUsed 10 give (180 + 10) / 10 = 19.
        if (numUsed >= this.minKeep) {
            this.minKeep = numUsed + 2;
        } else {
            this.minKeep = (9 * this.minKeep + numUsed) / 10;
        }
        this.lastSize = this.sizeBytes;
        final int limit = Version.identity(this.getBudget()) << 10;
        while (this.sizeBytes > limit && this.lru.size > this.minKeep) {
            if (this.lru.size == 0) {
                throw new NoSuchElementException();
            }
            // The front node is the least recently touched; it is unlinked from both the list and
            // its parent's children.
            final Cluster node = (Cluster) this.lru.header.next.value;
            this.sizeBytes -= node.getByteSize();
            node.clearLruEntry();
            node.parent.removeChild(node);
            this.lru.removeNode(this.lru.header.next);
        }
    }
    
    /**
     * Drops every cached cluster of the given dataset, whatever the budget.
     */
    final synchronized void evictDatabase(final GeoDataset database) {
        final CircularList.ListIter iter = this.lru.listIterator(0);
        while (iter.nextNode != this.lru.header) {
            final Cluster node = (Cluster) iter.next();
            if (node.database == database) {
                iter.remove();
                this.sizeBytes -= node.getByteSize();
                node.clearLruEntry();
                node.parent.removeChild(node);
            }
        }
    }
}

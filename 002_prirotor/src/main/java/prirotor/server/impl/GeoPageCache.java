package prirotor.server.impl;

import java.util.NoSuchElementException;

import prirotor.GeoDataset;
import prirotor.RaveException;
import prirotor.server.impl.DoublyLinkedList.ListIter;

/**
 * An LRU cache of clusters.
 */
public final class GeoPageCache
{
  private final DoublyLinkedList lruList;
  private int totalSize;
  private int callCount;
  private int capacity;
  private int sizeAtLastTrim;
  private int trimThreshold;

  public GeoPageCache()
  {
    lruList = new DoublyLinkedList();
    capacity = 1000;
    sizeAtLastTrim = 0;
    trimThreshold = 0;

    totalSize = 0;
    callCount = 0;
  }

  /**
   * Set the capacity of the cache.
   */
  public final synchronized void setCapacity(final int capacity)
  {
    this.capacity = capacity;
  }

  /**
   * Retrieve the capacity of the cache.
   */
  public final synchronized int getCapacity()
  {
    return capacity;
  }

  /** Retrieve the number of insert and remove operations. */
  public final synchronized int getCallCount()
  {
    return this.callCount;
  }

  /**
   * Insert a cluster before the provided iterator position, and return an
   * iterator pointing to the new cluster.
   * If the iterator is null then the cell is inserted at the back of the list.
   */
  final synchronized ListIter insert(
    final Cluster2 cell, final ListIter iter)
  {
    // The count covers both inserts and moves, so it measures cache activity rather than the
    // number of clusters held.
    this.callCount++;
    // The total size grows here and only shrinks in trim, clear and removeDataset, so it must
    // count each cluster exactly once.
    this.totalSize += cell.getDataSize();

    if (iter == null)
    {
      this.lruList.addLast(cell);
      return this.lruList.listIterator(this.lruList.size - 1);
    }
    else
    {
      // The cell goes before the iterator's next node, and the iterator is then moved so that it
      // sits just after the new cell.
      this.lruList.insertBefore(cell, iter.next);
      iter.previous = iter.next.prev;
      // If the previous node is the header, the insert did not land in front of iter.next, so
      // there is no cluster to point at.
      if (iter.previous == this.lruList.header)
      {
        throw new NoSuchElementException();
      }
      return this.lruList.new ListIter(iter.previous, iter.previous.prev);
    }
  }

  /**
   * Move the cluster at the iterator position to the back of the LRU list
   * and return an iterator pointing to the cluster.
   */
  final synchronized ListIter remove(final ListIter iter)
  {
    this.callCount++;
    if (iter == null)
    {
      return null;
    }
    else
    {
      // The cluster keeps its size in totalSize, because it is only moved to the back, which is
      // the most recently used end.
      final Object next = iter.next();
      iter.remove();
      this.lruList.addLast(next);
      return this.lruList.listIterator(this.lruList.size - 1);
    }
  }

  /**
   * Trim the cache based on the most recent delete operation.
   */
  public final synchronized void trim(final int deleteCount) throws RaveException
  {
    // If the total size has not changed since the previous trim, then there
    // is no need to continue deleting elements.
    if (this.sizeAtLastTrim == this.totalSize)
    {
      return;
    }

    // A delete count at or above the threshold raises the threshold to the count plus two. A
    // smaller count makes it decay as a running average, for example a threshold of 20 with a
    // count of 0 gives 18.
    if (deleteCount >= this.trimThreshold)
    {
      this.trimThreshold = deleteCount + 2;
    }
    else
    {
      this.trimThreshold = ((9 * this.trimThreshold) + deleteCount) / 10;
    }

    this.sizeAtLastTrim = this.totalSize;

    int maxSize = getCapacity();
    // The capacity goes through identity and is then scaled by 1024, so the size limit is in bytes
    // while capacity is a count of kilobyte units.
    maxSize = HttpMethod.identity(maxSize) << 10;

    // At least trimThreshold clusters are always kept, even when the size is still over the limit.
    while (this.totalSize > maxSize && this.lruList.size > this.trimThreshold)
    {
      final Cluster2 node = (Cluster2)this.lruList.getFirst();
      this.totalSize -= node.getDataSize();

      // The cluster is detached from its parent before it leaves the list, so that nothing still
      // reaches an unlinked cluster.
      node.clearAuxiliary();
      node.parent.removeChild(node);
      this.lruList.unlink(this.lruList.header.next);
    }
  }

  /**
   * Remove and clear all clusters.
   */
  public final synchronized void clear()
  {
    final ListIter iter = this.lruList.listIterator(0);
    while (iter.hasNext())
    {
      final Cluster2 node = (Cluster2)iter.next();
      node.clearAuxiliary();
      node.parent.removeChild(node);
    }

    // The list is emptied only after every cluster has been detached, because the iterator walks
    // the list while it is still intact.
    this.lruList.clear();
    this.totalSize = 0;
  }

  /**
   * Remove all clusters associated with the specified dataset.
   */
  public final synchronized void removeDataset(final GeoDataset dataset)
  {
    final ListIter iter = this.lruList.listIterator(0);
    while (iter.hasNext())
    {
      final Cluster2 node = (Cluster2)iter.next();
      if (node.dataset == dataset)
      {
        // The node is removed through the iterator, so that the walk can go on past it.
        iter.remove();
        this.totalSize -= node.getDataSize();

        node.clearAuxiliary();
        node.parent.removeChild(node);
      }
    }
  }
}

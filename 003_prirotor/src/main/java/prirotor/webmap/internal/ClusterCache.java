/*
 * Holds cached clusters in a linked NodeList ordered by use and keeps a running total of their
 * getDataSize. When that total passes a limit, trim evicts from the list's tail and unlinks each
 * evicted cluster from its parent; every method locks the cache.
 */
package prirotor.webmap.internal;

import java.util.NoSuchElementException;

final class ClusterCache
{
  private final NodeList nodes = new NodeList();
  private int totalSize;
  /**
   * Counts every insert and removeNode call.
   */
  private int useCount;
  private int maxSize;
  private int lastTrimSize = 0;
  /**
   * The number of most-recent nodes that trim always keeps, however large they are.
   */
  private int trimTarget = 0;

  public ClusterCache()
  {
    maxSize = 1000;
    totalSize = 0;
    useCount = 0;
  }

  final synchronized void setMaxSize( int size )
  {
    maxSize = size;
  }

  final synchronized int getMaxSize()
  {
    return maxSize;
  }

  final synchronized int getUseCount()
  {
    return useCount;
  }

  final synchronized NodeListIterator insert( Cluster value, NodeListIterator pos )
  {
    useCount++;
    totalSize += value.getDataSize();
    // Without a position the cluster is appended at the end; otherwise it goes before pos.next,
    // and the returned iterator points just past it.
    if ( pos == null )
    {
      nodes.add( value );
      return nodes.listIterator( nodes.size - 1 );
    }
    pos.list.insertBefore( value, pos.next );
    pos.last = pos.next.next;
    if ( pos.last == pos.list.head )
      throw new NoSuchElementException();
    return new NodeListIterator( pos.list, pos.last, pos.last.next );
  }

  /**
   * Moves the node at pos to the end of the list and returns an iterator to its new place.
   */
  final synchronized NodeListIterator removeNode( NodeListIterator pos )
  {
    useCount++;
    if ( pos != null )
    {
      Object o = pos.next();
      pos.remove();
      nodes.add( o );
      return nodes.listIterator( nodes.size - 1 );
    }
    return null;
  }

  final synchronized void trim( int iters )
  {
    // Trimming is skipped if the total has not changed since the last trim. trimTarget jumps to
    // iters+2 when iters reaches it and otherwise drifts toward iters, so 20 and 10 give 19.
    if ( lastTrimSize == totalSize )
      return;
    if ( iters >= trimTarget )
      trimTarget = iters + 2;
    else
      trimTarget = ( ( trimTarget * 9 ) + iters ) / 10;
    lastTrimSize = totalSize;
    // The size class of maxSize is multiplied by 1024 to give the byte limit.
    int maxBytes = AgentInfo.sizeClass( getMaxSize() ) << 10;
    while ( totalSize > maxBytes && nodes.size > trimTarget )
    {
      if ( nodes.size == 0 )
        throw new NoSuchElementException();
      // The tail node is evicted, and its cacheNode is cleared so the cluster no longer counts as
      // cached.
      Cluster c = (Cluster) nodes.head.prev.value;
      totalSize -= c.getDataSize();
      c.clearInfo();
      c.parent.removeChild( c );
      nodes.remove( nodes.head.prev );
    }
  }

  /**
   * Removes every cached cluster that belongs to the given dataset and subtracts its size from the
   * total.
   */
  final synchronized void evictFor( GeoDataset schema )
  {
    for ( NodeListIterator iter = nodes.listIterator( 0 ); iter.next != iter.list.head; )
    {
      Cluster node = (Cluster) iter.next();
      if ( node.schema == schema )
      {
        iter.remove();
        totalSize -= node.getDataSize();
        node.clearInfo();
        node.parent.removeChild( node );
      }
    }
  }
}

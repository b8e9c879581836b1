/*
 * Wraps a RingIterator and, at construction and on close, rebuilds a NetworkBuilder from the
 * iterator's rings and its from and to coordinates. It also records the role of the iterated
 * class. fill pulls records from the inner iterator and, for roles 2, 3, 5 and 6, takes a start
 * value from each record and asks the network for a path or route, skipping records until one is
 * found. A result with more than one element is added to the sink as a cursor. Roles 1 and 4, or
 * an inner iterator with nothing left at setup, pass records through unchanged, and any other role
 * throws.
 */
package prirotor.webmap.internal;

import prirotor.RaveException;

public final class Connector extends DataWrapper
{
  final NetworkBuilder state = new NetworkBuilder();
  /**
   * Both flag sets are cleared on setup and by reset; pending is passed to every path and route
   * search.
   */
  private final FlagSet pending = new FlagSet();
  final FlagSet output = new FlagSet();
  private int mode;
  private boolean simple;

  public Connector( RaveIterator _input )
  {
    super( _input );
    initState();
  }

  public final void close() throws RaveException
  {
    super.close();
    initState();
  }

  private void initState()
  {
    RingIterator ri = (RingIterator) unwrap();
    // When unwrap gives null, the previous network and mode are left as they are.
    if ( ri == null )
      return;
    pending.reset();
    output.reset();
    RingIterator iter = ri;
    ObjectList rings = iter.ringList;
    NetworkBuilder net;
    net = state;
    // The network is emptied before rebuilding so a close followed by a new setup does not pile up
    // old nodes and links.
    net.nodes.resize( 0, true );
    net.links.resize( 0, true );
    net.pending.resize( 0, true );
    net.level = getClassRef().code;
    int[] fc = iter.fromCoords;
    int[] tc = iter.toCoords;
    net.span[0] = fc[0];
    net.span[1] = fc[1];
    net.scratch[0] = tc[0];
    net.scratch[1] = tc[1];
    // Bounds are widened by every ring before build is called.
    for ( int i = 0; i < rings.size; i++ )
    {
      net.expandBounds( (Tile) rings.elements[i] );
    }
    net.build();
    mode = getClassRef().role;
    // Captured once at setup, so fill passes records straight through if the inner iterator was
    // empty then.
    simple = inner.hasMore();
  }

  public final boolean fill( GeometrySink output ) throws RaveException
  {
    if ( !simple )
      return inner.fill( output );
    switch ( mode )
    {
    default:
      throw new Error( "Unsupported baseType in Connector" );
    case 5:
    {
      ObjectList<Object[]> chain = new ObjectList();
      while ( true )
      {
        if ( !inner.fill( output ) )
          return false;
        // The start value is the int of the record's first object; a value of 0 skips the record,
        // and running out of records returns false.
        int from = output.getObject( 0 ).getInt();
        if ( from == 0 )
          continue;
        if ( state.findPath( (Tile) output.tile, from, chain, pending ) )
          break;
      }
      if ( chain.size > 1 )
      {
        output.addCursor( new LinkCursor( this, (Tile) output.tile, output.getBlockIndex(), chain ) );
      }
      return true;
    }
    case 6:
    {
      ObjectList<Object[]> start = new ObjectList();
      ObjectList<Object[]> chain = new ObjectList();
      while ( true )
      {
        if ( !inner.fill( output ) )
          return false;
        DataObject obj = output.getObject( 0 );
        if ( obj.getLength() == 0 )
          continue;
        // The start value is the first element of the first object's list; empty lists and 0 are
        // skipped, and both lists are cleared before each attempt.
        int from = obj.descend( 0 ).getInt();
        if ( from == 0 )
          continue;
        start.clear();
        chain.clear();
        if ( state.findRoute( (Tile) output.tile, from, start, chain, pending ) )
          break;
      }
      if ( chain.size > 1 )
      {
        output.addCursor( new LinkRefCursor( this, (Tile) output.tile, output.getBlockIndex(), start, chain ) );
      }
      return true;
    }
    case 3:
    {
      ObjectList<Object[]> parents = new ObjectList();
      ObjectList<Object[]> chain = new ObjectList();
      while ( true )
      {
        if ( !inner.fill( output ) )
          return false;
        // The start value is the node part, the low 22 bits, of the record's packed key.
        int from = Cluster.unpackIndex( output.getPackedKey() );
        if ( state.findRoute( (Tile) output.tile, from, parents, chain, pending ) )
          break;
      }
      if ( chain.size > 1 )
      {
        output.addCursor( new LinkCursor( this, (Tile) output.tile, output.getBlockIndex(), parents ) );
      }
      return true;
    }
    case 2:
    {
      ObjectList<Object[]> chain = new ObjectList();
      while ( true )
      {
        if ( !inner.fill( output ) )
          return false;
        int from = Cluster.unpackIndex( output.getPackedKey() );
        if ( state.findPath( (Tile) output.tile, from, chain, pending ) )
          break;
      }
      if ( chain.size > 1 )
      {
        output.addCursor( new LinkCursor( this, (Tile) output.tile, output.getBlockIndex(), chain ) );
      }
      return true;
    }
    case 1:
    case 4:
      return inner.fill( output );
    }
  }

  /**
   * Clears only the flag sets and keeps the built network, which is rebuilt only at construction
   * and on close.
   */
  public final void reset()
  {
    super.reset();
    pending.reset();
    output.reset();
  }
}

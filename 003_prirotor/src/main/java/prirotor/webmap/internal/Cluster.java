/*
 * Reads one cluster of typed tables from a StreamSource. A short prefix gives the size of a
 * class-index table, and each row of that table gives one entry's class code and the length of its
 * data, which is then read in order. When the dataset has no schemas yet, the class-definition
 * entry is turned into Schema objects on the owning dataset, roles are assigned, and the remaining
 * entries are resolved from them. A string-table entry becomes the list read by getString. An
 * optional trailing subcluster-info block sizes children, which getChild creates lazily and
 * ClusterCache tracks through cacheNode. Subclasses hook in through beginEntry, readEntry and
 * onLoaded.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import prirotor.RaveException;

public class Cluster
{
  private static final Logger log = Logger.get("prirotor.Cluster");
  public final GeoDataset schema;
  /**
   * One table per entry, in stream order; readChildren and addEntry replace the whole array rather
   * than changing it in place.
   */
  protected PrimitiveTable[] entries;
  /**
   * Sized from the subcluster-info block; slots stay null until attachChild fills them, and
   * removeChild sets them back to null.
   */
  public Cluster[] children;
  /**
   * Subcluster-info table: for child index i, row i+1 holds its start in column 0 and its end in
   * column 1.
   */
  private final PrimitiveTable header = new PrimitiveTable();

  final Cluster parent;
  /**
   * Slot of this cluster in parent.children, used by getOffsetInParent.
   */
  final short index;
  /**
   * baseOffset, depth and stride start at 0, 1 and 1, and createChild changes them only when the
   * child's start equals the parent's depth.
   */
  protected int baseOffset;
  protected int depth;
  protected int stride;
  /**
   * Position in the ClusterCache list; it is null when the cluster is not cached or after
   * clearInfo.
   */
  protected NodeListIterator cacheNode;
  private ObjectList strings;

  Cluster( GeoDataset _schema, Cluster _parent, short _index )
  {
    schema = _schema;
    baseOffset = 0;
    depth = 1;
    stride = 1;
    parent = _parent;
    index = _index;
    cacheNode = null;
    children = new Cluster[0];
    entries = new PrimitiveTable[0];
  }

  final void load( GeoDataset schema, StreamSource src ) throws RaveException
  {
    readChildren( schema, src );
  }

  /**
   * Gives entries offs to child-1 their schema from column 0 of the class-index rows, one row past
   * the entry index, and allocates their arrays; the entries must already exist.
   */
  private void resolveRefs( PrimitiveTable invoke, int offs, long child, GeoDataset schema )
  {
    for ( int i = offs; i < child; i++ )
    {
      Schema rs = schema.getClassAt( invoke.getShort( i + 1, (short) 0 ) );
      PrimitiveTable entry = entries[i];
      entry.info = rs;
      entries[i].allocateArrays();
    }
  }

  /**
   * Grows the array by one slot each call by copying, so 3 entries become 4, with the new table
   * for c at index 3 returned.
   */
  final PrimitiveTable addEntry( Schema c )
  {
    PrimitiveTable[] tag = new PrimitiveTable[entries.length + 1];
    for ( int c2 = 0; c2 < tag.length - 1; c2++ )
      tag[c2] = entries[c2];
    tag[tag.length - 1] = new PrimitiveTable();
    PrimitiveTable s = tag[tag.length - 1];
    s.info = c;
    tag[tag.length - 1].allocateArrays();
    entries = tag;
    return entries[entries.length - 1];
  }

  private void readChildren( GeoDataset schema, StreamSource src ) throws RaveException
  {
    BitReader2 r = new BitReader2();
    // The prefix holds three 16-bit fields, and only the second, the byte length of the
    // class-index table, is kept and used to load that table.
    src.readInto( r, 6 );
    r.readBits( 16 );
    int len = r.readBits( 16 );
    r.readBits( 16 );
    src.readInto( r, len );
    PrimitiveTable s = new PrimitiveTable();
    s.info = TypeRegistry.getClassIndexType();
    s.allocateArrays();
    s.readData( r );
    // A last row whose class code is the subcluster-info type describes the trailing block, not an
    // entry, so 5 rows ending in one give 4 entries.
    int len3 = s.counts[0];
    boolean subExtra = ( len3 > 0 && s.getShort( len3, (short) 0 ) == TypeRegistry
        .getSubclusterInfoType().code );
    if ( subExtra )
      len3--;
    entries = new PrimitiveTable[len3];
    for ( int i = 0; i < len3; i++ )
    {
      entries[i] = new PrimitiveTable();
    }
    // With schemas already known every entry is resolved up front; otherwise each entry takes its
    // class code straight from column 0 until the class-definition entry has been read.
    boolean hasLevels = schema.levels.size > 0;
    if ( hasLevels )
    {
      resolveRefs( s, 0, len3, schema );
    }
    for ( int b = 0; b < len3; b++ )
    {
      short arg0 = 0;
      if ( !hasLevels )
      {
        arg0 = ( (short[]) s.values[0] )[b];
        Schema info = schema.getClassAt( arg0 );
        if ( info == null )
          throw new RaveException( "Missing class info. Database does not match schema" );
        entries[b].info = info;
        entries[b].allocateArrays();
      }
      // Column 1 of row b+1 is the entry's data length; beginEntry runs after those bytes are
      // loaded but before the table parses them.
      int length = s.getInt( b + 1, (short) 1 );
      src.readInto( r, length );
      beginEntry( b );
      entries[b].readData( r );
      // The entry with class code -24 is the class-definition table, and it is only handled this
      // way while no schemas are known.
      if ( !hasLevels && arg0 == -24 )
      {
        // class definitions are registered in this cluster's own dataset
        GeoDataset owner = this.schema;
        ObjectList<Schema> keys = owner.levels;
        PrimitiveTable classTable = entries[b];
        int fullDifferStrs = 0;
        // Each row idx+1 defines one class: column 0 is its name, 2 its superclass code, 3 its
        // field records and 8 a list of extra names.
        for ( int idx = 0; idx < classTable.counts[fullDifferStrs]; idx++ )
        {
          DataObject geospatialInfo = DataObject.wrap( classTable, (short) 0, owner.clusters, idx + 1 );
          String classDef = geospatialInfo.getString();
          Schema sc = null;
          boolean collectLevel = false;
          // For a Tile dataset, indexes 0 to 47 may reuse a cached Schema of the same name, but at
          // the datasetInfo or dimensionTag index only if its field count still matches; a schema
          // built for these indexes is cached afterwards.
          if ( idx <= 47
              && owner.clusters instanceof Tile )
          {
            sc = (Schema) GeoDataset.cache.get( classDef );
            if ( sc != null
                && ( idx == owner.datasetInfo || idx == owner.dimensionTag ) )
            {
              DataObject records = DataObject.wrap( classTable, (short) 3, owner.clusters, idx + 1 );
              int newDifferStrs = records.getLength();
              if ( newDifferStrs != GeoDataset.countClasses( sc ) )
                sc = null;
            }
            if ( sc != null )
              keys.add( sc );
            collectLevel = true;
          }
          if ( sc == null )
          {
            Schema newDifferKey;
            sc = newDifferKey = new Schema( classDef, (short) idx );
            keys.add( sc );
            DataObject ft = DataObject.wrap( classTable, (short) 2, owner.clusters, idx + 1 );
            short packageCode = ft.getShort();
            // A nonzero superclass code copies the superclass's columns first, so inherited
            // columns come before the class's own ones.
            if ( packageCode != 0 )
            {
              Schema superBasesInner = owner.getClassAt( packageCode );
              for ( short mh = 0; mh < superBasesInner.getColumnCount(); mh++ )
                newDifferKey.addColumn( superBasesInner.columns[mh] );
              newDifferKey.reference = superBasesInner;
            }
            DataObject records = DataObject.wrap( classTable, (short) 3, owner.clusters, idx + 1 );
            int newDifferStrs = records.getLength();
            // Each field record gives a name in column 0, a type code in column 2 and a kind byte
            // in column 3; for version 5 the type code is XORed with 0x153 before lookup.
            for ( int i2 = 0; i2 < newDifferStrs; i2++ )
            {
              DataObject item = records.descend( i2 );
              byte kind = item.offsetBy( 3 ).getByte();
              String mn = item.offsetBy( 0 ).getString();
              short f = item.offsetBy( 2 ).getShort();
              Schema superBases = owner.getClassAt( owner.version == 5 ? (short) ( f ^ 0x153 )
                  : f );
              // Kind 1 becomes a column of type 11 that refers to the field's type, except when
              // that type has code -15; any other kind is added as a plain field.
              if ( kind == 1 )
              {
                if ( superBases.code == -15 )
                  newDifferKey.addField( mn, TypeRegistry.getTypeByCode( -25 ) );
                else
                  newDifferKey.addColumn( new Column( mn, (short) 11,
                      TypeRegistry.getType( 11 ), 1, superBases ) );
              }
              else
              {
                newDifferKey.addField( mn, superBases );
              }
            }
            DataObject keys2 = DataObject.wrap( classTable, (short) 8, owner.clusters, idx + 1 );
            int newDifferStrs2 = keys2.getLength();
            for ( int i2 = 0; i2 < newDifferStrs2; i2++ )
            {
              DataObject tag = keys2.descend( i2 );
              String _a = tag.getString();
              newDifferKey.names.add( _a );
            }
            if ( collectLevel )
              GeoDataset.cache.put( classDef, newDifferKey );
          }
        }
        // The raw definition values are no longer needed once the schemas are built.
        classTable.values = null;
        if ( owner.clusters instanceof Tile )
        {
          // Tile datasets give fixed roles 1 to 3 to classes 1, 3 and 6, then roles 4 to 6 from
          // index 7 on according to hasRole 7, 8 or 10.
          owner.getClassAt( (short) 1 ).role = 1;
          owner.getClassAt( (short) 3 ).role = 2;
          owner.getClassAt( (short) 6 ).role = 3;
          for ( int i2 = 7; i2 < owner.levels.size; i2++ )
            if ( ( (Schema) owner.levels.elements[i2] ).hasRole( (short) 7 ) )
              ( (Schema) owner.levels.elements[i2] ).role = 4;
            else if ( ( (Schema) owner.levels.elements[i2] ).hasRole( (short) 8 ) )
              ( (Schema) owner.levels.elements[i2] ).role = 5;
            else if ( ( (Schema) owner.levels.elements[i2] ).hasRole( (short) 10 ) )
              ( (Schema) owner.levels.elements[i2] ).role = 6;
        }
        else if ( owner.clusters instanceof GridNode )
        {
          // For a GridNode dataset, class codes are looked up by name and 0x7FFF marks a missing
          // class; datasetInfo falls back to datasetInfoItem, which is -1 when absent.
          owner.datasetInfoItem = (short) -1;
          if ( owner.findClass( "DatasetInfoItem" ) != null )
            owner.datasetInfoItem = owner.getClassId( "DatasetInfoItem" );
          Schema coordSys = owner.findClass( "CoordinateSystem" );
          owner.tagKey = ( coordSys == null ) ? (short) 0x7FFF : coordSys.code;
          Schema metaData = owner.findClass( "MetaData" );
          owner.dimensionTag = ( metaData == null ) ? (short) 0x7FFF : metaData.code;
          Schema datasetInfo = owner.findClass( "DatasetInfo" );
          owner.datasetInfo = ( datasetInfo == null ) ? owner.datasetInfoItem
              : datasetInfo.code;
          Schema sti = owner.findClass( "SubtileInfo" );
          if ( sti != null )
            owner.subtileInfo = sti.code;
          short offIndex = (short) 0x7FFF;
          short levelIndex = (short) 0x7FFF;
          short parentIndex = (short) 0x7FFF;
          for ( int i2 = 0, n2 = owner.levels.size; i2 < n2; i2++ )
          {
            Schema level = (Schema) owner.levels.elements[i2];
            if ( level.name.equals( "Coord2" ) )
              offIndex = level.code;
            else if ( level.name.equals( "Coord2Path" ) )
              levelIndex = level.code;
            else if ( level.name.equals( "Coord2Ring" ) )
              parentIndex = level.code;
          }
          // Every schema that is neither composite nor an array gets role 7, 8 or 9 and a link to
          // the index of its first field whose type is Coord2, Coord2Path or Coord2Ring; the field
          // walk ends when getNextIndex returns 0x7FFF.
          for ( int ii = 0; ii < owner.levels.size; ii++ )
          {
            Schema level = (Schema) owner.levels.elements[ii];
            if ( !level.isComposite() && !level.isArray() )
            {
              for ( short i = 0; i != (short) 0x7FFF; i = level.getNextIndex( i ) )
              {
                Schema f = level.getFieldAt( i );
                if ( f.code == offIndex )
                {
                  level.role = 7;
                  level.link = i;
                  break;
                }
                if ( f.code == levelIndex )
                {
                  level.role = 8;
                  level.link = i;
                  break;
                }
                if ( f.code == parentIndex )
                {
                  level.role = 9;
                  level.link = i;
                  break;
                }
              }
            }
          }
        }
        // Entries after the class table are resolved now that schemas exist, and setting hasLevels
        // keeps later iterations from looking up class codes again.
        resolveRefs( s, b + 1, len3, schema );
        hasLevels = true;
      }
      PrimitiveTable entry = entries[b];
      // Entry k spans chars from the previous end up to ends[k], so ends {3,3,7} over "abcdefg"
      // gives "abc", "" and "defg". An end that goes backward or past chars throws, and missing
      // chars give one empty string per end.
      if ( entry.info.code == -15 )
      {
        // string table: end offsets into one shared character array
        strings = new ObjectList();
        int[] ends = (int[]) entry.values[0];
        char[] chars = (char[]) entry.values[1];
        if ( ends != null )
        {
          if ( chars != null )
          {
            int start = 0;
            for ( int k = 0; k < ends.length; k++ )
            {
              int end = ends[k];
              if ( end < start || end > chars.length )
                throw new RaveException( "Invalid string table. Database does not match schema" );
              strings.add( new String( chars, start, end - start ) );
              start = end;
            }
          }
          else
          {
            for ( int k = 0; k < ends.length; k++ )
              strings.add( "" );
          }
        }
        entry.values = null;
      }
      else
      {
        // Every entry that is not a string table is passed to the subclass hook.
        readEntry( b );
      }
    }
    if ( subExtra )
    {
      // The trailing block's length comes from the row after the last entry, and its row count
      // sizes children, with every slot starting as null.
      int length = s.getInt( len3 + 1, (short) 1 );
      src.readInto( r, length );
      header.info = TypeRegistry.getSubclusterInfoType();
      header.allocateArrays();
      header.readData( r );
      children = new Cluster[header.counts[0]];
    }
    onLoaded();
  }

  void beginEntry( int index )
  {
  }

  void readEntry( int index ) throws RaveException
  {
  }

  void onLoaded()
  {
  }

  /**
   * Returns the existing child if there is one; otherwise it builds a new one and reads it when
   * src is given. Nothing here stores it in children; only attachChild fills a slot.
   */
  public final Cluster getChild( short i, StreamSource src, ClusterCache cache )
      throws RaveException
  {
    Cluster c = children[i];
    if ( c != null )
      return c;
    c = createChild( i );
    if ( src != null )
      c.readChildren( schema, src );
    return c;
  }

  final int getStart( int index )
  {
    return header.getInt( index + 1, (short) 0 );
  }

  final int getEnd( int index )
  {
    return header.getInt( index + 1, (short) 1 );
  }

  /**
   * Linear scan for the child whose start equals x and end equals y; if none matches it throws
   * IllegalArgumentException.
   */
  final short findChild( int x, int y )
  {
    for ( short i = 0; i < (short) children.length; i++ )
    {
      if ( getEnd( i ) == y && getStart( i ) == x )
        return i;
    }
    throw new IllegalArgumentException();
  }

  /**
   * A root reports 0 when its baseOffset is 0 and -1 otherwise; a child reports its parent's end
   * value for its slot.
   */
  final int getOffsetInParent()
  {
    if ( parent == null )
      return ( baseOffset == 0 ) ? 0 : -1;
    return parent.getEnd( index );
  }

  final int getLevel()
  {
    return depth;
  }

  /**
   * Sums, over all entries and columns, the size of the column's base type times its element
   * count, so 10 ints of size 4 and 4 shorts of size 2 give 48. ClusterCache adds this on insert
   * and subtracts it on eviction, so it must not change while the cluster is cached.
   */
  final int getDataSize()
  {
    int s = 0;
    for ( int j = 0; j < entries.length; j++ )
    {
      PrimitiveTable t = entries[j];
      int tableSize = 0;
      // element size of each column times its element count
      for ( short col = 0; col < t.getFieldCount(); col++ )
        tableSize += TypeRegistry.sizeOf( TypeRegistry.baseTypeOf( t.info.columns[col].type ) ) * t.counts[col];
      s += tableSize;
    }
    return s;
  }

  /**
   * Returns the first entry whose schema code equals tag, skipping entries with no schema, or null
   * if none matches.
   */
  public final PrimitiveTable findEntry( short tag )
  {
    for ( int i = 0; i < entries.length; i++ )
    {
      Schema b = entries[i].info;
      if ( b != null && b.code == tag )
        return entries[i];
    }
    return null;
  }

  /**
   * With stride 1, baseOffset 0, 3 children and index 1, start is 1*2+0 = 2 and end is 1*(3+1) =
   * 4.
   */
  final int[] computeRange( int index )
  {
    int end = stride * ( (short) children.length + 1 );
    int start = stride * ( index + 1 ) + baseOffset;
    return new int[]
    { start, end };
  }

  /**
   * The child's depth is its start value, and only a child at the same depth as this cluster gets
   * baseOffset and stride from computeRange.
   */
  Cluster createChild( short index )
  {
    Cluster c = new Cluster( schema, this, index );
    c.depth = getStart( index );
    if ( c.depth == depth )
    {
      int[] r = computeRange( index );
      c.baseOffset = r[0];
      c.stride = r[1];
    }
    return c;
  }

  final void clearInfo()
  {
    cacheNode = null;
  }

  /**
   * Refuses an out-of-range or filled slot, a child with no parent, or, when a cache is given, a
   * child whose non-root parent is not cached itself. On success the child is inserted after this
   * cluster's cache node, or appended if this cluster has none.
   */
  final boolean attachChild( Cluster c, int idx, ClusterCache cache )
  {
    if ( idx >= children.length || children[idx] != null || c.parent == null
        || ( c.parent.parent != null && c.parent.cacheNode == null && cache != null ) )
      return false;
    children[idx] = c;
    if ( cache != null )
      c.cacheNode = cache.insert( c, cacheNode );
    return true;
  }

  /**
   * Clears the first slot holding c by identity; an absent child only logs a warning.
   */
  public final void removeChild( Cluster c )
  {
    for ( int i = 0; i < (short) children.length; i++ )
    {
      if ( children[i] == c )
      {
        children[i] = null;
        return;
      }
    }
    log.warning( "removeChild: Cluster child not found" );
  }

  /**
   * baseOffset fills the high 32 bits, depth starts at bit 22 and node takes the low 22 bits, so
   * depth 2, baseOffset 5 and node 7 give (5<<32)|(2<<22)|7; unpackIndex gets node back only when
   * it is below 0x400000.
   */
  final long packKey( int node )
  {
    long level = depth;
    long y = baseOffset;
    return ( y << 32 ) | ( level << 22 ) | node;
  }

  static int unpackIndex( long index )
  {
    return (int) ( index & 0x3FFFFF );
  }

  /**
   * Index is 1-based, so x = 1 returns the first string of the loaded string table.
   */
  final String getString( int x )
  {
    return (String) strings.elements[x - 1];
  }
}

/*
 * Represents one node of a tile tree over a GeoDataset, built on Cluster. The root's readBlock
 * parses dataset-info or index records to fill the root's bounds, the sampling set-up and
 * per-class depths. init then finds the node's table of child rows. collectTiles, countTiles and
 * selectTiles walk the children whose boxes meet a query box, recursing into loaded children and
 * counting or listing unloaded ones. requestTiles and selectTiles hold the database lock and
 * cancel its pending loader jobs before walking.
 */
package prirotor.webmap.internal;

import prirotor.RaveException;

public
class TileNode extends Cluster {

  /**
   * One entry per dimension; getDimension reports its length, and the index branch of readBlock
   * reallocates it to the read dimension.
   */
  protected
  int[] minBounds;          // Lower bounds of this node.

  protected
  int[] maxBounds;          // Upper bounds of this node.

  /**
   * Table of child rows found by init; column 0 holds a one-based child slot, column 1 a row
   * reference and column 4 a per-child level, and row r-1 and row r give a child's minimum and
   * maximum corners in columns 2 and 3.
   */
  InstanceData block;

  /**
   * Deepest level reachable under this node; tile traversal stops once the requested level reaches
   * it.
   */
  int rootLevel;      // the root tile level


  /** Constructs the root node. */
  static
  TileNode create(GeoDataset ds)
  {
    // A null parent marks the root, whose bounds readBlock later fills through database.root.
    return new TileNode(ds, null, (short) 0);
  }


  TileNode(GeoDataset ds, TileNode p, short rec)
  {
    super(ds, p, rec);
    rootLevel = ds.mode;
    minBounds = new int[ds.rootCount];
    // Sized by rootCount, so readBlock's writes to indexes 0 and 1 of the root arrays need at
    // least two entries.
    maxBounds = new int[ds.rootCount];
  }


  void readBlock(int cnt)
      throws RaveException
  {
    TypeDescriptor record = records[cnt].classTable;
    final short idA = record.typeCode;
    // Dataset-info record: a flat int array holding the two-dimensional box and optional sampling.
    if ((idA == database.spareKey) && database.hasBit25()) {
      final int[] howWhens =
          (int[]) records[cnt].values[0];
      // Fewer than five items cannot supply the box, so the record is rejected with an exception.
      if (records[cnt].counts[0] >= 5) {
        GeoDataset d = this.database;
        TileNode p = (TileNode) d.root;
        // Items are ordered min east, max east, min north, max north, hence the interleaved
        // indexes.
        p.minBounds[0] = howWhens[0];
        p.minBounds[1] = howWhens[2];
        p.maxBounds[0] = howWhens[1];
        p.maxBounds[1] = howWhens[3];
        String s = Integer.toString(howWhens[4]);
      }
      else {
        throw new RaveException("Data format error, missing dataset info items.");
      }
      // Nine or more items add two rates and two depths; a tenth item, when present, is passed as
      // the last argument of setSampling, otherwise zero.
      if (records[cnt].counts[0] >= 9) {
        final int[] rates = new int[2];
        final int[] depths = new int[2];
        rates[0] = howWhens[5];
        rates[1] = howWhens[6];
        depths[0] = howWhens[7];
        depths[1] = howWhens[8];
        final int rndExp =
            (records[cnt].counts[0] > 9) ?
                howWhens[9] : 0;
        this.database.setSampling
            (2, 0, rates, depths, "", rndExp);
      }
      // Dropping the decoded values once they are copied into the dataset.
      records[cnt].values = null;
    }
    else if (idA == database.indexKey) {
      TypeDescriptor rr =
          database.classAt(database.indexKey);
      final InstanceData rowset = records[cnt];
      rootLevel = readAttribute(rowset, rr, "rootLevel").getShort();
      short dimension = readAttribute(rowset, rr, "dimension").getShort();
      // Only this node's arrays are resized; the bounds read below go into the root's arrays.
      minBounds = new int[dimension];
      maxBounds = new int[dimension];
      DataCursor n = readAttribute(rowset, rr, "resolutionNumerator");
      DataCursor d = readAttribute(rowset, rr, "resolutionDenominator");
      int[] rates = new int[dimension];
      int[] depths = new int[dimension];
      for (short x = 0; x < dimension; x++) {
        rates[x] = n.getIntAt(x);
        depths[x] = d.getIntAt(x);
      }
      DataCursor lname = readAttribute(rowset, rr, "longName");
      String tag = lname.getString();
      final short i8nLimit = rr.indexOfField("classMaxLevels");
      int version = 0;

      /* Read the global metadata and bounding information: */
      if (rr.getFieldCount() > (i8nLimit + 3)) {
        final short ps =
            rr.indexOfField("properties");
        final DataCursor globmeta =
            DataCursor.wrap(rowset, ps, this, 1);
        if (globmeta.isBound()) {
          int length = globmeta.getLength();
          for (int entry = 0; entry < length; entry++) {
            DataCursor prop = globmeta.advance(entry);
            TypeDescriptor propStruct = prop.getSchema();
            final String name =
                prop.getStringAt(propStruct.indexOfField("name"));
            if (name.equals("date")) {
              final String date =
                  prop.getStringAt(propStruct.indexOfField("value"));
            }
            else if (name.equals("_dsver_")) {
              final String s =
                  prop.getStringAt(propStruct.indexOfField("value"));
              // A non-numeric _dsver_ value makes parseInt throw NumberFormatException.
              version = Integer.parseInt(s);
            }
          }
        }
        // The bounds array stores all minima then all maxima, so with length 4 the minima sit at
        // offset+0 and offset+1 and the maxima at offset+2 and offset+3.
        if (rr.getFieldCount() > (ps + 5)) {
          DataCursor bndarr = readAttribute(rowset, rr, "bounds");
          int[] ips =
              (int[]) bndarr.getObject();
          int index = bndarr.getOffset();
          int limit = bndarr.getLength();
          TileNode r = (TileNode) this.database.root;
          r.minBounds[0] = ips[index + 0];
          r.minBounds[1] = ips[index + 1];
          r.maxBounds[0] = ips[index + (limit / 2) + 0];
          r.maxBounds[1] = ips[index + (limit / 2) + 1];
        }
      }

      /* Set up the sampling data and the default depth of each node type: */
      this.database.setSampling
          (dimension, rootLevel, rates, depths, tag, version);
      for (int i = 0; i < this.database.nodes.size; i += 1)
      {
        // Every node type starts at the dataset mode as its depth; the classMaxLevels loop then
        // overrides the listed classes.
        TypeDescriptor nodeType = (TypeDescriptor)
            this.database.nodes.elements[i];
        nodeType.depth =
            (short) this.database.mode;
      }

      /* Now store the levels for each class. */

      final DataCursor classMaxLevels =
          DataCursor.wrap(rowset, i8nLimit, this, 1);
      for (int i = 0; i < classMaxLevels.getLength(); i += 1)
      {
        DataCursor classInfo = classMaxLevels.advance(i);
        int id = classInfo.findByName("classId").getShort();
        TypeDescriptor rm = this.database.classAt((short) id);
        DataCursor icon = classInfo.findByName("maxLevel");
        // The per-class level is stored as a single byte and widened here.
        int depth = icon.getByte();
        rm.depth = (short) depth;
      }
      records[cnt].values = null;
    }
  }


  private
  DataCursor readAttribute(InstanceData rowset, TypeDescriptor rr, String name)
  {
    // Looks up the field's position by name, then wraps that field of the row as a cursor.
    final short ord = rr.indexOfField(name);
    return DataCursor.wrap(rowset, ord, this, 1);
  }


  void init()
  {
    // Without a record of this type, block stays null and hasLevels reports false.
    this.block =
        findRecordByType
            (this.database.recordKey);
    if (this.database.hasBit25()) {
      // When bit 25 is set and no root level was read, a node with children gets 99 so traversal
      // is not cut off early.
      if (rootLevel == 0) {
        if ((short) children.length > 0) {
          rootLevel = 99;
        }
        else {
          rootLevel = 0;
        }
      }
    }
  }


  protected final
  void getChildBounds(int ref, int[] minmax)
  {
    // Row ref+1 because row 0 of the table is skipped; the stored reference points at the child's
    // maximum corner row.
    int child =
        block.getInt(ref + 1, (short) 1);
    int minE =
        block.getInt(child, (short) 2);
    int minN =
        block.getInt(child, (short) 3);
    minmax[0] = minE;
    minmax[1] = minN;
  }


  protected final
  void getParentBounds(int ref, int[] minmax)
  {
    int child =
        block.getInt(ref + 1, (short) 1);
    // The row just before the maximum corner holds the minimum corner.
    int minE =
        block.getInt(child - 1, (short) 2);
    int minN =
        block.getInt(child - 1, (short) 3);
    minmax[0] = minE;
    minmax[1] = minN;
  }


  private final
  int readLevel(int ref)
  {
    return block.getByte(ref + 1, (short) 4);
  }


  public final
  int getLevel(int arg)
  {
    // Without a level column every child is treated as one level below this node.
    if (hasLevels()) {
      return block.getByte(arg + 1, (short) 4);
    }
    return this.rootLevel - 1;
  }


  private
  boolean hasLevels()
  {
    // A table with more than four columns (or other units reported by getSize) is taken to have
    // the level column 4.
    return (block != null) && (block.getSize() > 4);
  }


  public final
  int getDimension()
  {
    return minBounds.length;
  }


  private
  boolean collectTiles(
      int level,
      int[] min,
      int[] max,
      ObjectList arg)
  {
    boolean complete = true;

    // Nothing below this node can be finer than its root level, so the request is already
    // satisfied.
    if (rootLevel <= level) {
      return true;
    }
    final boolean allTiles = !this.hasLevels();
    for (short x = 0; x < (short) children.length; x++) {
      // Converts the table's one-based slot number into an index into children.
      short entry = (short)(block.getInt(x + 1, (short) 0) - 1);
      // Loaded children are handled in the second pass instead of being requested.
      if (children[entry] != null) {
        continue;
      }
      if (!allTiles &&
          (readLevel(x) < level)) {
        continue;
      }
      if (intersects(min, max, x)) {
        // Each unloaded intersecting child becomes a TileKey job, and its presence means the area
        // is not yet complete.
        arg.push(new TileKey
            (this, getHeaderFirst(x),
                getHeaderSecond(x), x));
        complete = false;
      }
    }

    // When no level column exists, children sit at rootLevel - 1, so descent needs that to exceed
    // the requested level.
    if ((allTiles ? rootLevel - 1
        : rootLevel) > level) {
      for (int x = 0; x < (short) children.length; x++) {
        short entry = (short)(block.getInt(x + 1, (short) 0) - 1);
        if (!allTiles && (readLevel(x) < level)) {
          continue;
        }
        if (children[entry] != null &&
            intersects(min, max, x)) {
          if (!((TileNode) children[entry])
              .collectTiles(level, min, max, arg)) {
            complete = false;
          }
        }
      }
    }

    return complete;
  }


  public final
  int[] getMaxBounds()
  {
    return maxBounds;
  }


  public final
  int[] getMinBounds()
  {
    return minBounds;
  }


  protected
  void selectTiles(
      ObjectList jobs,
      int level,
      int[] min,
      int[] max,
      int tag,
      ClusterCache ccache,
      int[] output)
  {
    // A level finer than this node's root level has no tiles here.
    if (level > rootLevel) {
      return;
    }

    synchronized (this.database) {
      this.database.tileLoader
          .cancelJobs(this.database);
      output[0] = 100;
      final int count =
          countTiles(jobs, level, min, max, ccache);
      // Share of jobs among jobs plus counted tiles, as a percentage; with 3 jobs and 9 tiles it
      // is 300 / 12 = 25.
      int overhead = (count == 0) ? 100 :
          100 * jobs.size / (count + jobs.size);
      output[0] = overhead;
    }
    if (jobs.size <= 1) {
      return;
    }

    int maxLevel = 0;
    int minLevel = 31;
    for (int i = 0; i < jobs.size; i += 1) {
      TileNode r = (TileNode)
          jobs.elements[i];
      int iLevel = r.rootLevel;
      // Root levels of 31 or more are left out of the maximum, so those jobs stay behind the
      // grouped ones.
      if (iLevel < 31 && iLevel > maxLevel) {
        maxLevel = iLevel;
      }
      if (iLevel < minLevel) {
        minLevel = iLevel;
      }
    }
    if (maxLevel <= minLevel) {
      return;
    }

    /* Group the jobs by ascending root level: */
    for (int current = 0, i = minLevel; i <= maxLevel; i += 1) {
      int s = i;
      int m = current;
      for (int k = current; k < jobs.size; k += 1) {
        int nextLevel = ((TileNode) jobs.elements[k]).rootLevel;
        if (nextLevel == s) {
          Object p = jobs.elements[m];
          Object r = jobs.elements[k];
          jobs.elements[m] = r;
          jobs.elements[k] = p;
          m += 1;
        }
      }
      current = m;
    }
  }


  private
  int countTiles(
      ObjectList jobs,
      int level,
      int[] min,
      int[] max,
      ClusterCache ccache)
  {
    int count = 0;
    int counts = this.rootLevel;

    boolean leaf = true;
    for (int k = 0; k < records.length; k += 1) {
      TypeDescriptor rm = records[k].classTable;
      short ln = rm.typeCode;
      // Any record whose type code lies past indexKey marks this node as carrying content, so it
      // is queued as a job.
      if (ln >= (short) (database.indexKey + 1)) {
        leaf = false;
        break;
      }
    }

    if (!leaf) {
      jobs.push(this);
    }
    if (counts > level) {
      short childLimit = (short) children.length;
      for (short k = 0; k < childLimit; k += 1) {
        int entry = block.getInt(k + 1, (short) 0) - 1;
        int depth = getLevel(k);
        TileNode r = (TileNode) children[(short) entry];
        if (depth >= level &&
            intersects(min, max, k)) {
          if (r != null) {
            count += r.countTiles(jobs, level, min, max, ccache);
          }
          else {
            // Each unloaded child stands for 2^(rootLevel-1-level) tiles; with root level 5 and
            // requested level 2 that adds 4.
            count += (1 << counts - 1 - level);
          }
        }
      }
    }
    // Removes this node's entry from the cluster cache and keeps what remove returns in lruEntry.
    this.lruEntry = ccache.remove(this.lruEntry);
    return count;
  }


  final
  boolean requestTiles(
      int level, int[] min, int[] max, TileBounds box)
  {
    boolean complete;
    ObjectList toc =
        new ObjectList();
    synchronized (this.database) {
      this.database.tileLoader
          .cancelJobs(this.database);
      complete =
          collectTiles(level, min, max, toc);
      this.database.tileLoader.requestTiles
          (toc, level, min, max, box);
    }
    return complete;
  }


  Cluster createChild(short idx)
  {
    TileNode n = new
        TileNode(this.database, this, idx);
    n.level = getHeaderFirst(idx);
    // Children at the parent's level take their position from computeOffsets.
    if (n.level == this.level) {
      int pos[] = computeOffsets(idx);
      n.baseOffset = pos[0];
      n.stride = pos[1];
    }
    if (hasLevels()) {
      // A child's own root level comes from the level column when present, otherwise it inherits
      // the parent's.
      n.rootLevel = readLevel(idx);
    }
    else {
      n.rootLevel = this.rootLevel;
    }
    getParentBounds(idx, n.minBounds);
    getChildBounds(idx, n.maxBounds);
    return n;
  }


  protected final
  boolean intersects(int[] min, int[] max, int index)
  {
    int ref = block.getInt(index + 1, (short) 1);
    int minE = block.getInt(ref - 1, (short) 2);
    int minN = block.getInt(ref - 1, (short) 3);
    int maxE = block.getInt(ref, (short) 2);
    int maxN = block.getInt(ref, (short) 3);
    // The minimum edges are inclusive and the maximum edges exclusive on the node side.
    if (minE <= max[0] &&
        maxE > min[0] &&
        minN <= max[1] &&
        maxN > min[1]) {
      return true;
    }
    return false;
  }
}

/*
 * Builds and walks a spatial tile tree in which each node holds per-dimension lower and upper
 * bounds and a level, both read from the parent's subtile index table. When dataset header records
 * finish loading, it reads their values to configure the dataset and to set the root node's
 * bounds. Lookups walk down the children. Some block until a missing child has loaded, while
 * others queue the load and return null. requestLoad and loadLevels collect overlapping tiles
 * while holding the dataset object's lock. onLoad must bind the index table before any method that
 * reads coordinates, levels or overlaps runs.
 */
package prirotor.server.impl;

import prirotor.ClassObject;
import prirotor.DataObject;
import prirotor.GeoDataset;
import prirotor.LoadJob;
import prirotor.RaveException;
import prirotor.misc.ObjectArray;

/**
 * A tree node whose children are created lazily by the Cluster2 base when loaded tiles arrive;
 * createChild fills each child's bounds and level from this node's index.
 */
public class GridNode extends Cluster2 {
  // include area information, etc.
  protected int[] lowerBounds;
  protected int[] upperBounds;
  /**
   * Subtile info table bound in onLoad; child slot s uses row s+1, where column 0 holds slot+1,
   * column 1 a coordinate row, columns 2 and 3 x and y, and column 4 the level.
   */
  ClassTable2 index2;
  /**
   * Starts at the dataset's maxLevel and is later replaced from the header, from onLoad or from
   * the parent's index.
   */
  public int level2;
  private boolean pending = false;

  /**
   * Bound arrays are sized from the dataset dimension known at construction; onRecordEnd may
   * reallocate them.
   */
  GridNode(GeoDataset dataset, GridNode parent, short parentSlot) {
    super(dataset, parent, parentSlot);
    level2 = dataset.maxLevel;
    lowerBounds = new int[dataset.getDimension()];
    upperBounds = new int[dataset.getDimension()];
  }

  /**
   * The root has no parent and uses slot 0.
   */
  public static GridNode create2(GeoDataset dataset) {
    return new GridNode(dataset, null, (short) 0);
  }

  @Override
  void onRecordEnd(int i) throws RaveException {
    ClassTable2 t = records[i];
    short cid = t.classObject.getId();
    if (cid == getDataset().datasetInfoItemId && getDataset().isSimpleDataset()) {
      ClassTable2 t0 = records[i];
      int[] attr = (int[]) t0.values[0];
      // offsets[0] is treated as the number of stored values; at least five are needed for the
      // four bounds.
      if (t0.offsets[0] < 5) {
        throw new RaveException("Data format error, missing dataset info items.");
      }
      GeoDataset ds = getDataset();
      GridNode root = (GridNode) ds.root;
      // Value layout: attr[0] is lower x, attr[1] upper x, attr[2] lower y, attr[3] upper y.
      root.lowerBounds[0] = attr[0];
      root.lowerBounds[1] = attr[2];
      root.upperBounds[0] = attr[1];
      root.upperBounds[1] = attr[3];
      Integer.toString(attr[4]);
      // Nine or more values add resolution (5, 6) and unit (7, 8); a tenth value is the dataset
      // version, and the dataset is configured as two-dimensional with level 0.
      if (t0.offsets[0] >= 9) {
        int[] res = new int[2];
        int[] unit = new int[2];
        res[0] = attr[5];
        res[1] = attr[6];
        unit[0] = attr[7];
        unit[1] = attr[8];
        int dsVersion = 0;
        if (t0.offsets[0] > 9) {
          dsVersion = attr[9];
        }
        getDataset().configure(2, 0, res, unit, "", dsVersion);
      }
      // The parsed values are dropped so that the record does not keep them.
      t0.values = null;
      return;
    }
    if (cid == getDataset().datasetInfoId) {
      ClassTable2 t0 = records[i];
      ClassObject cls = getDataset().classObjectById(getDataset().datasetInfoId);

      level2 = readAttribute(t0, cls, "rootLevel").getShort();
      DataObject dimattr = readAttribute(t0, cls, "dimension");
      short dimension = dimattr.getShort();
      // This node's bounds are resized to the dimension declared in the header.
      lowerBounds = new int[dimension];
      upperBounds = new int[dimension];

      DataObject resNumr = readAttribute(t0, cls, "resolutionNumerator");
      DataObject resDeno = readAttribute(t0, cls, "resolutionDenominator");
      int[] res = new int[dimension];
      int[] unit = new int[dimension];
      // Each dimension's resolution is stored as numerator in res and denominator in unit.
      for (short d = 0; d < dimension; d++) {
        res[d] = resNumr.getInt(d);
        unit[d] = resDeno.getInt(d);
      }
      String projection = readAttribute(t0, cls, "longName").getString();

      short cmlAttr = cls.getAttributeId("classMaxLevels");
      int dsVersion = 0;
      // Class layouts with no more than three attributes after classMaxLevels skip reading
      // properties and bounds; only the attribute counts decide this.
      if (cls.getAttributeCount() > cmlAttr + 3) {
        short propertiesAttr = cls.getAttributeId("properties");
        DataObject attr = DataObject.create(t0, propertiesAttr, this, 1);
        if (attr.hasBlock()) {
          int sz = attr.getArraySize();
          for (int i0 = 0; i0 < sz; i0++) {
            DataObject j = attr.getArrayValue(i0);
            String name = j.getString(j.getClassObject().getAttributeId("name"));
            if (name.equals("date")) {
              String v = j.getString(j.getClassObject().getAttributeId("value"));
            }
            else if (name.equals("_dsver_")) {
              String v = j.getString(j.getClassObject().getAttributeId("value"));
              // Integer.parseInt throws NumberFormatException if the version text is not a number.
              dsVersion = Integer.parseInt(v);
            }
          }
        }
        int propLength = 2;
        if (cls.getAttributeCount() > propertiesAttr + propLength + 3) {
          DataObject attr1 = readAttribute(t0, cls, "bounds");
          int[] bounds = (int[]) attr1.getArrayData();
          int boundsStart = attr1.getArrayStart();
          int len = attr1.getArraySize();
          GeoDataset ds = getDataset();
          GridNode root = (GridNode) ds.root;
          root.lowerBounds[0] = bounds[boundsStart + 0];
          root.lowerBounds[1] = bounds[boundsStart + 1];
          // The bounds array lists all lower values, then all upper values; with start s and
          // length 4, lower is s and s+1 and upper is s+2 and s+3; only two dimensions are copied.
          root.upperBounds[0] = bounds[boundsStart + len / 2];
          root.upperBounds[1] = bounds[boundsStart + len / 2 + 1];
        }
      }
      // Must run before the loop below, which reads getMaxLevel from the configured dataset.
      getDataset().configure(dimension, level2, res, unit, projection, dsVersion);

      // Each class first gets the dataset's max level; the classMaxLevels entries then override it
      // per class id.
      for (int i0 = 0; i0 < getDataset().classes.size(); i0++) {
        ClassObject cls1 = (ClassObject) getDataset().classes.get(i0);
        cls1.maxLevel = (short) getDataset().getMaxLevel();
      }
      DataObject attr = DataObject.create(t0, cmlAttr, this, 1);
      for (int i0 = 0; i0 < attr.getArraySize(); i0++) {
        DataObject j = attr.getArrayValue(i0);
        short clid = j.getSubobject("classId").getShort();
        ClassObject cls1 = getDataset().classObjectById(clid);
        cls1.maxLevel = (short) j.getSubobject("maxLevel").getByte();
      }

      t0.values = null;
    }
  }

  /**
   * Resolves the attribute id by name and wraps that attribute of record t0 as a DataObject owned
   * by this node.
   */
  private DataObject readAttribute(ClassTable2 t0, ClassObject cls,
                                   String name) {
    short attrId = cls.getAttributeId(name);
    return DataObject.create(t0, attrId, this, 1);
  }

  @Override
  void onLoad() throws RaveException {
    index2 = findTable(getDataset().subtileInfoId);
    if (getDataset().isSimpleDataset() && level2 == 0) {
      if (getChildCount() > 0) {
        level2 = 99;
      }
      else {
        level2 = 0;
      }
    }
  }

  /**
   * Reads the child's upper corner through the coordinate row stored in column 1; only two
   * coordinates are written.
   */
  protected final void readCoords(int i, int[] coord) {
    int pos = index2.getInt(i + 1, (short) 1);
    int x = index2.getInt(pos, (short) 2);
    int y = index2.getInt(pos, (short) 3);
    coord[0] = x;
    coord[1] = y;
  }

  /**
   * Reads the row just before the child's coordinate row, which createChild uses as the lower
   * corner.
   */
  protected final void readParentCoords(int i, int[] coord) {
    int pos = index2.getInt(i + 1, (short) 1);
    int x = index2.getInt(pos - 1, (short) 2);
    int y = index2.getInt(pos - 1, (short) 3);
    coord[0] = x;
    coord[1] = y;
  }

  private final int levelOf(int i) {
    return index2.getByte(i + 1, (short) 4);
  }

  public final int getChildLevel(int slot) {
    // Without an index, each child is assumed to sit one level below this node.
    if (hasIndex()) {
      return index2.getByte(slot + 1, (short) 4);
    }
    else {
      return level2 - 1;
    }
  }

  private boolean hasIndex() {
    // A table with four or fewer rows counts as no index.
    return index2 != null && index2.getSize() > 4;
  }

  protected final int getDimension2() {
    return lowerBounds.length;
  }

  protected final int getLevel2() {
    return level2;
  }

  protected final void setLevel(int len0) {
    level2 = len0;
  }

  /**
   * Compares against the inherited level field, not level2. It first checks the direct children,
   * then recurses into children at this node's own level while levelLimit is above 0. getChild
   * blocks until each child has loaded.
   */
  public final GridNode findDescendant(int level, int levelLimit) {
    if (level == this.level) {
      return this;
    }
    if (levelLimit == 0) {
      return null;
    }
    final short chCount = getChildCount();
    for (short i = 0; i < chCount; i++) {
      int lvl = getHeaderOffset(i);
      if (lvl == level) {
        return getChild(i);
      }
    }

    int l0 = getLevel();
    for (short i = 0; i < chCount; i++) {
      int lvl = getHeaderOffset(i);
      if (lvl == l0) {
        GridNode r = getChild(i).findDescendant(level, levelLimit - 1);
        if (r != null) {
          return r;
        }
      }
    }
    return null;
  }

  /**
   * Non-blocking version of findDescendant: an unloaded match yields null after queuing its load.
   * A null coords skips the spatial filter; otherwise coords is passed as both corners, so only
   * children whose box contains the point are followed.
   */
  public final GridNode findWithin(int level, int levelLimit, int[] coords) {
    final short chCount = getChildCount();
    if (level == this.level) {
      return this;
    }
    for (short i = 0; i < chCount; i++) {
      int lvl = getHeaderOffset(i);
      if (lvl == level) {
        return tryGetChild(i);
      }
    }
    if (levelLimit == 0) {
      return null;
    }

    int l0 = getLevel();
    for (short i = 0; i < chCount; i++) {
      int lvl = getHeaderOffset(i);
      if (lvl == l0 && (coords == null || overlaps(coords, coords, i))) {
        GridNode c = tryGetChild(i);
        if (c != null) {
          GridNode r = c.findWithin(level, levelLimit - 1, coords);
          if (r != null) {
            return r;
          }
        }
      }
    }
    return null;
  }

  /**
   * Queues overlapping unloaded tiles into v and returns true only if nothing was queued in this
   * subtree.
   */
  private boolean collectOverlapping(int levelLimit, int[] l, int[] u,
                                     ObjectArray v) {
    boolean status = true;
    // Nodes at or below the level limit contribute nothing.
    if (level2 <= levelLimit) {
      return true; // no coverage
    }
    boolean hasIndex = hasIndex();
    // first, get all the children
    for (short rep = 0; rep < getChildCount(); rep++) {
      // First pass: unloaded children that overlap and are deep enough become cache entries.
      if (getChildAt(rep) == null && (!hasIndex || levelOf(rep) >= levelLimit)) {
        if (overlaps(l, u, rep)) {
          v.add(new CacheEntry(this, getHeaderOffset(rep), getHeaderCount(rep), rep));
          status = false;
        }
      }
    }
    int l0 = !hasIndex ? level2 - 1 : level2;
    if (levelLimit < l0) {
      for (int rep = 0; rep < getChildCount(); rep++) {
        // Column 0 gives the actual child slot, so the loaded child is looked up at chPos while
        // overlap is tested with rep.
        short chPos = (short) (index2.getInt(rep + 1, (short) 0) - 1);
        if (!hasIndex || levelOf(rep) >= levelLimit) {
          if (getChildAt(chPos) != null) {
            if (overlaps(l, u, rep)) {
              boolean stat1 = ((GridNode) getChildAt(chPos)).collectOverlapping(
                  levelLimit, l, u, v);
              status = status && stat1;
            }
          }
        }
      }
    }
    return status;
  }

  public final int[] getUpperBounds() {
    return upperBounds;
  }

  public final int[] getLowerBounds() {
    return lowerBounds;
  }

  /**
   * Requests the child's load, then polls every 50 ms, calling cancelDataset under the dataset
   * lock on each pass; it returns only once the child exists, and exceptions from sleep are
   * swallowed.
   */
  private GridNode getChild(short pos) {
    if (getChildAt(pos) == null) {
      loadNodes(new short[] {pos}, hasIndex() ? levelOf(pos) : level2 - 1, null);
    }
    while (getChildAt(pos) == null) {
      try {
        Thread.sleep(50);
      }
      catch (Exception e) {
      }
      synchronized (getDataset()) {
        getDataset().loader.cancelDataset(getDataset());
      }
    }
    return (GridNode) getChildAt(pos);
  }

  private GridNode tryGetChild(short pos) {
    GridNode ch = (GridNode) getChildAt(pos);
    if (ch == null) {
      synchronized (getDataset()) {
        getDataset().loader.cancelDataset(getDataset());
      }
      ch = (GridNode) getChildAt(pos);
      if (ch == null) {
        int levelLimit = hasIndex() ? levelOf(pos) : level2 - 1;
        // The requested level is kept below level2; for example, with no index and level2 5 it
        // requests level 4, and an index level of 5 with level2 5 also becomes 4.
        levelLimit = level2 == levelLimit ? levelLimit - 1 : levelLimit;
        loadNodes(new short[] {pos}, levelLimit, null);
        return null;
      }
    }
    return ch;
  }

  protected final ClassTable2 getIndexTable() {
    return index2;
  }

  /**
   * majorId encodes a path in mixed radix, least significant digit first. At each node the base is
   * childCount+1 and digit d selects slot d-1, so digit 0 is rejected. Example: a root with 3
   * children, whose slot 1 has 2 children: 6 gives 6%4=2, so slot 1, then 6/4=1; next 1%3=1, so
   * slot 0, then 0 ends the walk.
   */
  public final GridNode getNodeByMajorId(int majorId) throws RaveException {
    // push-down to children and step-by-step retrieve the nodes
    GridNode curNode = this;
    while (majorId != 0) {
      short el = (short) (majorId % (curNode.getChildCount() + 1) - 1);
      if (majorId < 0 || el < 0) {
        throw new RaveException("Invalid major id.");
      }
      GridNode nxNode = curNode.getChild(el);
      majorId /= (curNode.getChildCount() + 1);
      curNode = nxNode;
    }
    return curNode;
  }

  /**
   * Same decoding as getNodeByMajorId, but it returns null at the first unloaded step, whose load
   * tryGetChild queues.
   */
  public final GridNode getLoadedNode(int majorId) throws RaveException {
    // push-down to children and step-by-step retrieve the nodes
    GridNode curNode = this;
    while (majorId != 0) {
      short el = (short) (majorId % (curNode.getChildCount() + 1) - 1);
      if (majorId < 0 || el < 0) {
        throw new RaveException("Invalid major id.");
      }
      GridNode nxNode = curNode.tryGetChild(el);
      if (nxNode == null) {
        return null;
      }
      majorId /= (curNode.getChildCount() + 1);
      curNode = nxNode;
    }
    return curNode;
  }

  /**
   * Gathers nodes with data that overlap the query into res and reports progress in progr[0] as
   * the percentage of collected nodes among collected plus estimated missing tiles; 3 collected
   * and 1 missing give 75.
   */
  public void loadLevels(ObjectArray res, int maxLevel, int[] l0, int[] l1,
                         int causedBySlot, GeoPageCache geoPageCache,
                         int[] progr) {
    // A node whose level is below the requested maxLevel has nothing to load.
    if (maxLevel > level2) {
      return;
    }
    int childrenLoaded = 0;
    synchronized (getDataset()) {
      getDataset().loader.cancelDataset(getDataset());
      progr[0] = 100;
      childrenLoaded = countTiles(res, maxLevel, l0, l1, geoPageCache);
      progr[0] = childrenLoaded == 0 ? 100 : 100 * res.size() / (childrenLoaded + res.size());
    }

    // sort by level
    if (res.size() > 1) {
      int biggestLevel = 0;
      int lowestLevel = 31;
      int sz = res.size();
      for (int i = 0; i < sz; i++) {
        GridNode nd = (GridNode) res.get(i);
        // Levels of 31 or more, such as the 99 set in onLoad, are excluded from biggestLevel, so
        // those nodes are not moved by the pass below.
        if (nd.level2 < 31 && nd.level2 > biggestLevel) {
          biggestLevel = nd.level2;
        }
        if (nd.level2 < lowestLevel) {
          lowestLevel = nd.level2;
        }
      }
      if (biggestLevel > lowestLevel) {
        // Stable bucket pass per level: nodes of level l are swapped to the front after the
        // watermark, so res ends up grouped from lowest to highest level.
        int watermark = 0;
        for (int l = lowestLevel; l <= biggestLevel; l++) {
          int last = watermark;
          for (int i = watermark; i < res.size(); i++) {
            GridNode nd = (GridNode) res.get(i);
            if (nd.level2 == l) {
              Object swap = res.get(last);
              res.set(last, res.get(i));
              res.set(i, swap);
              last++;
            }
          }
          watermark = last;
        }
      }
    }

  }

  /**
   * True when a record's class id is above datasetInfoId.
   */
  private boolean hasChildEntries() {
    for (int i = 0; i < records.length; i++) {
      ClassTable2 t = records[i];
      if (t.classObject.getId() >= (short) (getDataset().datasetInfoId + 1)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Adds this node to res when it holds records with class ids above datasetInfoId, recurses into
   * loaded overlapping children and returns an estimate of tiles not yet loaded.
   */
  private int countTiles(ObjectArray res, int maxLevel, int[] l0, int[] l1,
                         GeoPageCache geoPageCache) {
    int count = 0;
    int level = level2;
    if (hasChildEntries()) {
      res.add(this);
    }
    if (level2 > maxLevel) {
      final short chCount = getChildCount();
      for (int i = 0; i < chCount; i++) {
        int childPos = index2.getInt(i + 1, (short) 0) - 1;
        int childLevel = getChildLevel(i);
        GridNode chNode = (GridNode) getChildAt((short) childPos);
        if (childLevel >= maxLevel && overlaps(l0, l1, i)) {
          if (chNode != null) {
            count += chNode.countTiles(res, maxLevel, l0, l1, geoPageCache);
          }
          else {
            // An unloaded child counts as 2^(level-1-maxLevel) tiles; level 5 and maxLevel 2 give
            // 1<<2 = 4. The shift is never negative, because level2 > maxLevel here.
            count += 1 << (level - 1 - maxLevel);
          }
        }
      }
    }
    // Every visited node swaps its auxiliary value for the value geoPageCache.remove returns.
    auxiliary = geoPageCache.remove(auxiliary);
    return count;
  }

  /**
   * requestTiles is called even when nothing was collected; the result is true when the area is
   * already loaded.
   */
  public final boolean requestLoad(int maxLevel, int[] l0, int[] l1,
                                   final LoadJob causedByJob) {
    ObjectArray pending = new ObjectArray();
    boolean loaded;
    synchronized (getDataset()) {
      getDataset().loader.cancelDataset(getDataset());
      loaded = collectOverlapping(maxLevel, l0, l1,
                                  pending);
      getDataset().loader.requestTiles(pending, maxLevel, l0, l1, causedByJob);
    }
    return loaded;
  }

  private void loadNodes(final short[] children, int level,
                         LoadJob causedByJob) {
    ObjectArray pending = new ObjectArray();
    synchronized (getDataset()) {
      getDataset().loader.cancelDataset(getDataset());
      collectMissing(children, pending);
      if (pending.size() > 0) {
        // Single children are requested with an all-zero query point, since the bounds here do not
        // filter.
        int[] l = new int[] {0,
            0};
        getDataset().loader.requestTiles(pending, level, l, l, null);
      }
    }
  }

  private void collectMissing(final short[] children, ObjectArray pending) {
    for (int i = 0; i < children.length; i++) {
      if (getChildAt(children[i]) == null) {
        pending.add(new CacheEntry(this, getHeaderOffset(children[i]),
                                   getHeaderCount(children[i]), children[i]));
      }
    }
  }

  @Override
  Cluster2 createChild(short rep) {
    GridNode ch = new GridNode(getDataset(), this, rep);
    ch.level = getHeaderOffset(rep);
    if (ch.level == level) {
      int[] range = computeRange(rep);
      ch.baseOffset = range[0];
      ch.stride = range[1];
    }
    if (hasIndex()) {
      ch.level2 = levelOf(rep);
    }
    else {
      ch.level2 = level2;
    }

    readParentCoords(rep, ch.lowerBounds);
    readCoords(rep, ch.upperBounds);
    return ch;
  }

  /**
   * Tests the child's box, half-open as [x1,x2) by [y1,y2), against the closed query box [loc1,
   * loc2]. With a box x of 0..10, a query x of 10..20 misses because x2 <= loc1[0], while a query
   * x of -5..0 touches it.
   */
  protected final boolean overlaps(int[] loc1, int[] loc2, int rep) {
    int pos = index2.getInt(rep + 1, (short) 1);
    int x1 = index2.getInt(pos - 1, (short) 2);
    int y1 = index2.getInt(pos - 1, (short) 3);
    int x2 = index2.getInt(pos, (short) 2);
    int y2 = index2.getInt(pos, (short) 3);
    return !(x1 > loc2[0] || x2 <= loc1[0] || y1 > loc2[1] || y2 <= loc1[1]);
  }

}

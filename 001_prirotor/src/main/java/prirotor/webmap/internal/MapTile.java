/*
 * Builds each map tile's records from its parent tile's records and then caches derived geometry
 * for later queries. When a child tile is initialised or a block is loaded, parent rows named by
 * per-type index lists are copied in runs of consecutive rows. Ids are renumbered through `slots`,
 * where each IntList maps a parent row number to the row number in this tile. Fine lines are
 * refined from parent points plus per-chunk deltas in interpolateRows, and repeated or split rows
 * are chained into circular lists in fineLinks and fillLinks, which copyRows follows. Later,
 * hasLevels caches per-line boxes and per-fill edge flags, buildEdgePoints collects sorted points
 * where neighbouring tiles meet, and selectTiles picks the tile level whose loaded coverage
 * reaches a requested percentage.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.misc.PointFunctions;

/**
 * A tree node whose children are created lazily by createChild; rootLevel drops by one per step
 * down the tree, so smaller values mean deeper tiles.
 */
public final class MapTile extends TileNode
{

  private static final Logger log = Logger.get("prirotor.Tile");
  // Centre of this tile, per dimension
  int[] childCounts;
  /**
   * Set in init to this tile's records of type 1, 3 and 6, or null when the tile has no such
   * record.
   */
  public InstanceData coarseData;
  public InstanceData fineData;
  public InstanceData fillData;
  // Circular link lists between fine lines (negative entries mean reversed)
  private int[] fineLinks;
  // Circular link lists between fills
  private int[] fillLinks;
  /**
   * One IntList per parent record, at the same index as parent.records. Entry n-1 holds this
   * tile's 1-based row for parent row n, and 0 means the row is not held here. getSlotFor needs
   * this array to exist, so loadBlock or init must run before any copy.
   */
  private IntList[] slots;
  public final IntList workList = new IntList();
  // Per fine line: min coordinates followed by max coordinates
  private int[] boundsData;
  /**
   * One byte per fill row, filled by hasLevels; each of the four low bits tells getCornerBounds to
   * widen a box out to one corner of this tile.
   */
  private byte[] cornerFlags;

  /**
   * childCounts gets one entry per root dimension and is used as this tile's centre.
   */
  private MapTile(GeoDataset database, MapTile parent, short index)
  {
    super(database, parent, index);
    childCounts = new int[database.rootCount];
  }

  /**
   * The root has no parent, so every parent-dependent builder below returns early for it.
   */
  static MapTile newRoot(GeoDataset database)
  {
    return new MapTile(database, null, (short) 0);
  }

  /**
   * Finds the parent record with this type code and returns the slot at the same position; the
   * result is null when no parent record has that type. It reads parent, so it is only valid for
   * non-root tiles.
   */
  private IntList getSlotFor(short typeCode)
  {
    for (int i = 0; i < slots.length; i++)
      if (parent.records[i].classTable.typeCode == typeCode)
        return slots[i];
    return null;
  }

  /**
   * Returns the 1-based parent row numbers this tile keeps for a type, taken from a type 26
   * record. When hasBit16 is set, the record lives in the parent and rows are keyed by this tile's
   * index; otherwise it is in this tile, keyed by 0. The result is an empty slice for the root or
   * when no row matches.
   */
  private IntArraySlice loadIndexList(short typeCode)
  {
    if (parent == null)
      return new IntArraySlice(null, 0, 0);

    int index;
    InstanceData listsOffsets;
    if (database.hasBit16())
    {
      listsOffsets = parent.findRecordByType((short) 26);
      index = this.index;
    }
    else
    {
      listsOffsets = findRecordByType((short) 26);
      index = 0;
    }
    // Data rows of the record start at 1, so row i+1 is read. Field 0 must equal the type code and
    // field 1 the tile index before the int array of field 2 is returned.
    if (listsOffsets != null)
      for (int i = 0; i < listsOffsets.counts[0]; i++)
      {
        DataCursor listsOffsetCursor = DataCursor.create(listsOffsets,this,i + 1);
        if (listsOffsetCursor.getShortAt((short)0) == typeCode &&
          listsOffsetCursor.getShortAt((short)1) == index)
        {
          int length = listsOffsetCursor.getLengthAt(2);
          int start = listsOffsetCursor.getOffsetAt(2);
          int[] array = (int[]) listsOffsetCursor.getObjectAt((short)2);
          return new IntArraySlice(array, start, length);
        }
      }

    return new IntArraySlice(null, 0, 0);
  }

  /**
   * Copies the parent's rows of one type into this tile in runs of consecutive parent rows. For
   * example, the index list [3,4,5,9] gives one copy of three rows from row 2 and one copy of a
   * single row from row 8. For types with a pending list (record 20 or 23), a run stops at the row
   * named by the next pending entry, and that row's leading data is then taken from the entry.
   */
  private void buildLevel(short typeCode)
  {
    // Find the data in our parent
    if (parent == null)
      return;

    InstanceData levelData, parentData = parent.findRecordByType(typeCode);
    if (parentData == null || parentData.counts[0] == 0)
      return;

    if ((levelData = findRecordByType(typeCode)) == null)
      levelData = addRecord(parentData.classTable);

    TypeDescriptor classTable = database.classAt(typeCode);

    // Entries are 1-based parent row numbers, which is why every use below subtracts one.
    IntArraySlice origIndexList = loadIndexList(typeCode);
    int i, k;

    // Get a list of the nodes we're waiting for
    int length = origIndexList.length;
    int start;
    int offset[] = new int[1];
    int offsetLinks = 0;
    int search = 32767;
    int last = 0;
    int chunkCount;
    DataCursor notPlaced = null;

    // Subtypes of 10 take their pending entries as offset lists, which the nonzero offsetLinks
    // selects later. Subtypes of 8 take a single int and flag. In both cases last holds the entry
    // count, and search selects field 0 of each entry.
    if (levelData.classTable.isSubtypeOf((short) 10))
    {
      notPlaced = findRecord((short) 20, typeCode, offset);
      last = offsetLinks = offset[0];
      search = 0;
    }
    else if (levelData.classTable.isSubtypeOf((short) 8))
    {
      notPlaced = findRecord((short) 23, typeCode, offset);
      last = offset[0];
      search = 0;
    }

    // A nonzero count means some rows must be patched from pending entries after copying.
    if (last != 0)
    {
      // Process with a notPlaced list
      int staticIndex = 0;
      for (i = 0; i < length;)
      {
        start = origIndexList.get(i) - 1;
        // notStart is the parent row number of the next unused pending entry. When the entries run
        // out it is Integer.MAX_VALUE, so no row can match it.
        int notStart = staticIndex < last ? notPlaced.advance(staticIndex).getIntAt((short) search) : Integer.MAX_VALUE;
        boolean addNext = false;
        chunkCount = 1;

        if (origIndexList.get(i) == notStart)
          addNext = true;
        else
        {
          // Grows the run while parent rows stay consecutive and stop short of the pending row. If
          // the very next consecutive row is the pending one, it is taken into this run and marked
          // for patching. For example, list [4,5,6] with pending row 6 gives one run of 3 with
          // addNext set.
          for (; i + chunkCount < length &&
            origIndexList.get(i + chunkCount) - 1 == start + chunkCount &&
            origIndexList.get(i + chunkCount) != notStart;
            chunkCount++)
          {
          }
          if (i + chunkCount < length && origIndexList.get(i + chunkCount) - 1 == start + chunkCount && origIndexList.get(i + chunkCount) == notStart)
          {
            addNext = true;
            chunkCount++;
          }
        }

        // Add the next chunks of data
        for (k = 0; k < parentData.getSize(); k++)
          k = copyRows(parentData, k, start, chunkCount, classTable, levelData);
        // The loop above visits every field group of the row. copyRows returns the last slot it
        // consumed, so k++ moves on to the next group.
        i += chunkCount;

        // The row just copied matches the pending entry, so its field 0 is overwritten from the
        // entry's data, which is found one field past the entry's key.
        if (addNext)
        {
          if (offsetLinks != 0)
          {
            DataCursor noMoreCursor = notPlaced.advance(staticIndex).shift(1);
            int offsets[] = new int[1];
            int noMoreOffsets[] = noMoreCursor.loadOffsets((short) 0, offsets);
            int noMoreStart = offsets[0];
            int noMoreCount = noMoreCursor.getLength();

            // The cursor is placed on the newest row (counts[0]). Its offset list is grown by the
            // entry's length before the entry's values are copied into the new space.
            DataCursor wtCursor = DataCursor.wrap(levelData, (short) 0,
              this, levelData.counts[0]);
            wtCursor.adjustOffsets(noMoreCount);
            int arrays[] = new int[1];
            int noMoreArrays[] = wtCursor.loadOffsets((short) 0, arrays);
            for (int r = 0; r < noMoreCount; r++)
              noMoreArrays[r + arrays[0]] = noMoreOffsets[r + noMoreStart];
          }
          else
          {
            // A single direct value and its flag
            DataCursor noMoreCursor = notPlaced.advance(staticIndex).shift(1);
            DataCursor wtCursor = DataCursor.wrap(levelData, (short) 0,
              this, levelData.counts[0]);
            // The single-value form copies one int and its flag straight into fields 0 and 1 of
            // the newest row.
            wtCursor.shift(0).setInt(noMoreCursor.getIntAt((short) 0));
            wtCursor.shift(1).setBoolean(noMoreCursor.getBooleanAt((short) 1));
          }
          // The pending index moves only after an entry has been used, so each entry patches at
          // most one row.
          staticIndex++;
        }
      }
    }

    else
    {
      // No more nodes to worry about, just propagate them with chunks
      for (i = 0; i < length;)
      {
        // Without pending entries, the only split points are gaps in the parent row numbers.
        start = origIndexList.get(i) - 1;
        for (chunkCount = 1; i + chunkCount < length &&
          origIndexList.get(i + chunkCount) - 1 == start + chunkCount;
          chunkCount++)
        {
        }
        for (k = 0; k < parentData.getSize(); k++)
          k = copyRows(parentData, k, start, chunkCount, classTable, levelData);
        i += chunkCount;
      }
    }
  }

  /**
   * Fills this tile's coarse record (type 1) and its slot from the parent's coarse record. Each
   * nonzero index-list entry n at position i records wanted[n-1] = i+1, and the target row count
   * grows by one. Coordinates and the field-0 flags are then copied from the listed parent rows.
   */
  private void remapIndexes()
  {
    MapTile pt;
    if ((pt = (MapTile) parent) == null)
      return;

    IntList wanted;
    if ((wanted = getSlotFor((short) 1)) == null)
      return;
    InstanceData parentData;
    if ((parentData = pt.coarseData) == null)
      return;

    InstanceData newData;
    if ((newData = findRecordByType((short) 1)) == null)
      newData = addRecord(database.classAt((short) 1));

    InstanceData pts = parentData;
    // The slot is sized to the parent's coarse row count so it can be indexed by any parent row
    // number minus one.
    wanted.setSize(pts.counts[0], false);
    int max = newData.counts[0];
    IntArraySlice intArraySlice = loadIndexList((short)1);
    for (int i = 0; i < intArraySlice.length; i++)
    {
      if (intArraySlice.get(i) != 0)
      {
        wanted.values[intArraySlice.get(i) - 1] = i + 1;
        max++;
      }
    }

    // Every field is resized to the new row count. For a variable-length group (type 13), new
    // offset entries repeat the last existing end, so the added rows start with empty ranges, and
    // k skips the group's sub fields.
    if ((max != 0) || newData.values[0] != null)
    {
      for (short k = 0; k < newData.getSize(); k++)
      {
        int oldSize = newData.counts[k];
        newData.setCount(k, max);
        if (newData.classTable.fields[k].typeCode == 13)
        {
          // Fill us with the last value
          int maxShort = 0;
          if (oldSize != 0)
          {
            int[] indexArr = (int[]) newData.values[k];
            maxShort = indexArr[oldSize - 1];
          }
          int[] parentIndex = (int[]) newData.values[k];
          for (int i = oldSize; i < max; i++)
            parentIndex[i] = maxShort;
          k += newData.classTable.fields[k + 1].type.getFieldCount();
        }
      }
    }

    // We replace the coordinate data 
    for (int j = 0; j < getDimension(); j++)
    {
      // Coordinate fields are 1 to dimension for both records, and field 0 holds booleans.
      int orig[] = ((int[]) parentData.values[j + 1]);
      int array[] = ((int[]) newData.values[j + 1]);
      for (int i = 0; i < max; i++)
        array[i] = orig[intArraySlice.get(i) - 1];
    }
    boolean orig[] = ((boolean[]) parentData.values[0]);
    boolean array[] = ((boolean[]) newData.values[0]);
    for (int i = 0; i < max; i++)
      array[i] = orig[intArraySlice.get(i) - 1];
  }

  // Appends one fine line to $out, refining the parent's points
  // (count is signed: negative means walk the parent points backwards)
  // with the chunk deltas from $in2.
  private void interpolateRows(int start, int count,
    InstanceData in1, int start2, int end2,
    int first, int length,
    InstanceData in2, InstanceData out,
    int shift[])
  {
    // The output record uses fields 0 and 1 for start and end nodes, field 2 for point-end
    // offsets, and fields 3 and up for one coordinate array per dimension. Every dimension gains
    // |count| + length points after the previous end (old).
    int newLen = Math.abs(count) + length;

    // We stretch all arrays in $out
    out.accumulateOffsets();
    // old is the point count before this line is added; each dimension writes its new points from
    // there.
    int old = out.counts[3];
    DataCursor.wrap(out, (short) 2, this,
      out.counts[0]).adjustOffsets(newLen);

    ((int[]) out.values[0])[out.counts[0] - 1] = start2;
    ((int[]) out.values[1])[out.counts[1] - 1] = end2;

    // There are three cases per dimension. With no deltas, parent points are copied at half scale.
    // With no parent points, the deltas are copied as they are. Otherwise the parent points are
    // split repeatedly with the deltas.
    for (int i = 0;
      i < getDimension();
      i++)
    {
      int[] in = (int[]) in1.values[i + 3];
      int s1 = start;
      int e1 = start + count;
      int[] deltas = (int[]) in2.values[i + 1];
      int s2 = first;
      int e2 = first + length;
      int outArr[] = (int[]) out.values[i + 3];
      int writeTo = old;
      int sh = shift[i];

      // Parent values are moved by sh into this tile's frame and then halved; a negative count
      // walks the parent points backwards.
      if (e2 - s2 == 0)
      {
        // Reverse loop through the array if we must, copying
        // it to the new location
        if (e1 < s1)
        {
          for (int j = s1; j > e1; j--)
            outArr[writeTo++] = (in[j] + sh) / 2;
        }
        else
        {
          for (int j = s1; j < e1; j++)
            outArr[writeTo++] = (in[j] + sh) / 2;
        }
      }

      // If it's a straight copy we can just arraycopy
      else if (e1 - s1 == 0)
        System.arraycopy(deltas, s2, outArr, writeTo, e2 - s2);

      else // We're doing some level of interpolation
      {

        // extra is the number of parent points being refined and max is the final point count.
        int extra = Math.abs(e1 - s1);
        int max = extra + e2 - s2;

        // First we calculate the number of halving steps
        long num = extra;
        long mult = e2 - s2;

        // steps is the smallest value of at least 1 for which extra doubled that many times
        // reaches extra plus the delta count. For example, 3 points and 5 deltas give limit 8;
        // 3<<1=6 is short and 3<<2=12 is enough, so there are 2 steps.
        int steps;
        if (num == 0L)
          steps = 0;
        else
        {
          int step = 1;
          long limit = mult + num;
          for (; num << step < limit; step++)
          {
          }
          steps = step;
        }

        // myShift keeps the first step's number so later steps can be told apart from it for the
        // doubling below.
        int myShift = steps;
        int from = s1;
        int to = e1;
        int readFrom = s2;

        while (steps > 0)
        {
          // size is the point count expected after this step: max halved (rounding up) once for
          // each step still to come. added = size - extra is how many deltas this step consumes.
          int size = max;
          for (int h = 0; h < steps - 1; h++)
            size = (size + 1) / 2;
          int added = size - extra;
          int readTo = readFrom + added;
          // Each step writes so that its output ends at the end of this line's block, leaving room
          // in front for the larger later steps.
          int writeAt = writeTo + max - extra - added;

          // Both branches split one value per delta; they differ only in whether the source index
          // walks down or up.
          if (to < from)
          {
            int v2 = from;
            int dst = writeAt;
            for (int v1 = readFrom; v1 != readTo; v1++)
            {
              int val = in[v2] + sh;
              // Each value becomes two values whose sum is val and whose difference is twice the
              // delta plus val's parity bit. For example, val=7 and delta=1 give offset 3 and
              // outputs 2 and 5. Adding the parity bit keeps both halves exact.
              int offset = (deltas[v1] << 1) + Math.abs(val % 2);
              outArr[dst++] = (val - offset) / 2;
              outArr[dst++] = (val + offset) / 2;
              v2--;
            }

            // Copy the corner if we need to
            if (v2 != to)
              outArr[dst] = (in[v2] + sh) / 2;
          }
          else
          {
            int v2 = from;
            int dst = writeAt;
            for (int v1 = readFrom; v1 != readTo; v1++)
            {
              int val = in[v2] + sh;
              int offset = (deltas[v1] << 1) + Math.abs(val % 2);
              outArr[dst++] = (val - offset) / 2;
              outArr[dst++] = (val + offset) / 2;
              v2++;
            }

            // Copy the corner if we need to
            if (v2 != to)
              outArr[dst] = (in[v2] + sh) / 2;
          }

          // Every step after the first doubles the values it just wrote, in place.
          if (steps != myShift)
            for (int doubler = writeAt; doubler < writeTo + max; doubler++)
              outArr[doubler] <<= 1;

          // The next step reads what this one wrote
          if (--steps > 0)
          {
            // The next step reads this step's output as its input. That output already includes
            // the shift, so sh is reset to 0.
            from = writeAt;
            to = writeAt + extra + added;
            in = outArr;
            readFrom += added;
            extra += added;
            sh = 0;
          }
        }
      }
    }
  }

  // Copies a run of rows of one field (group) from the parent's record
  // into this tile's record; returns the last slot handled.
  private int copyRows(
    InstanceData sourceData, int typeCodeSlot,
    int rowStart, int rowCount, TypeDescriptor classTable,
    InstanceData targetData)
  {
    // Field type 5 uses three slots: row end offsets, ids, and per-id reversed flags. Each id is
    // renumbered through the referenced type's slot, and ids missing from this tile are dropped.
    // For example, source ends [2,5] for two rows keeping 1 and 3 ids give target ends of base+1
    // and base+4. The method returns the last slot used.
    if (classTable.fields[typeCodeSlot].type.typeCode == 5)
    {
      // Linked id list with direction flags
      IntList links = getSlotFor(classTable.fields[typeCodeSlot + 1].valueType.typeCode);
      int[] ends = (int[]) sourceData.values[typeCodeSlot];
      int base = targetData.counts[typeCodeSlot];
      targetData.setCount(typeCodeSlot, base + rowCount);
      int idSlot = typeCodeSlot + 1;
      int dirSlot = typeCodeSlot + 2;
      int[] ids = (int[]) sourceData.values[idSlot];
      boolean[] reversed = (boolean[]) sourceData.values[dirSlot];
      for (int r = 0; r < rowCount; r++)
      {
        // Row r's ids lie between the previous row's end and its own end, and the first row starts
        // at 0.
        int from = r + rowStart == 0 ? 0 : ends[r + rowStart - 1];
        int to = ends[r + rowStart];
        int added = 0;
        // Without a filled slot no id is kept, so the row is written with no elements.
        if (links != null && links.size != 0)
        {
          for (int p = from; p < to; p++)
          {
            if (ids[p] != 0 && links.values[ids[p] - 1] != 0)
            {
              int link = links.values[ids[p] - 1];
              // When this tile split the referenced row into pieces, the link is redirected
              // through fineLinks. A negative value means the piece runs the other way, which
              // flips the copied direction flag.
              if (fineLinks != null && fineLinks.length != 0 && fineLinks[link - 1] != 0)
                link = fineLinks[link - 1];
              boolean flip = link < 0;
              int id = Math.abs(link);
              int firstRow = targetData.counts[idSlot];
              targetData.extend(idSlot);
              targetData.setLast(idSlot, id);
              targetData.extend(dirSlot);
              if (flip)
                targetData.setLast(dirSlot, !reversed[p]);
              else
                targetData.setLast(dirSlot, reversed[p]);
              added++;
              // Every other piece in the circular list is appended in turn until the walk comes
              // back to the first id.
              if (fineLinks != null && fineLinks.length != 0 && fineLinks[id - 1] != 0)
              {
                // Walk the circular list of split pieces
                int next = fineLinks[id - 1];
                while (Math.abs(next) != id)
                {
                  boolean nextFlip = next < 0;
                  int nextId = Math.abs(next);
                  targetData.extend(idSlot);
                  targetData.setLast(idSlot, nextId);
                  targetData.extend(dirSlot);
                  if (nextFlip)
                    targetData.setLast(dirSlot, !reversed[p]);
                  else
                    targetData.setLast(dirSlot, reversed[p]);
                  next = fineLinks[nextId - 1];
                  added++;
                }
                // A reversed reference needs its pieces in the opposite order, so the ids and
                // flags appended for it are reversed in place.
                if (reversed[p])
                {
                  int lastRow = targetData.counts[idSlot];
                  int[] idArray = (int[]) targetData.values[idSlot];
                  for (int a = firstRow, b = lastRow - 1; a < b; a++, b--)
                  {
                    int tmp = idArray[a];
                    idArray[a] = idArray[b];
                    idArray[b] = tmp;
                  }
                  boolean[] dirArray = (boolean[]) targetData.values[dirSlot];
                  for (int a = firstRow, b = lastRow - 1; a < b; a++, b--)
                  {
                    boolean tmp = dirArray[a];
                    dirArray[a] = dirArray[b];
                    dirArray[b] = tmp;
                  }
                }
              }
            }
          }
        }
        int[] targetEnds = (int[]) targetData.values[typeCodeSlot];
        // Ends are cumulative: each row's end is the previous target end plus the ids added for
        // this row.
        targetEnds[base + r] = base + r == 0 ? added : targetEnds[base + r - 1] + added;
      }
      return typeCodeSlot + 2;
    }

    // Type 4 uses one id slot and one flag slot. A nonzero id is renumbered through the slot, and
    // 0 is kept as 0.
    if (classTable.fields[typeCodeSlot].type.typeCode == 4)
    {
      // Single id with direction flag
      IntList links = getSlotFor(classTable.fields[typeCodeSlot].valueType.typeCode);
      int base = targetData.counts[typeCodeSlot];
      targetData.setCount(typeCodeSlot, base + rowCount);
      boolean[] sourceFlags = (boolean[]) sourceData.values[typeCodeSlot + 1];
      targetData.setCount(typeCodeSlot + 1, base + rowCount);
      boolean[] targetFlags = (boolean[]) targetData.values[typeCodeSlot + 1];
      int[] targetIds = (int[]) targetData.values[typeCodeSlot];
      for (int r = 0; r < rowCount; r++)
      {
        int id;
        if ((id = ((int[]) sourceData.values[typeCodeSlot])[r + rowStart]) != 0)
          id = links.values[id - 1];
        targetIds[base + r] = id;
        targetFlags[base + r] = sourceFlags[r + rowStart];
      }
      return typeCodeSlot + 1;
    }

    // A one-slot variable group whose element is an id keeps only the ids this tile holds. Each
    // row's offset is then the running count of kept ids.
    if (classTable.fields[typeCodeSlot].typeCode == 13 && classTable.getFieldOffset((short) typeCodeSlot) == 1
      && classTable.fields[typeCodeSlot + 1].hasValueType())
    {
      // Variable length id list: keep only ids present here
      IntList links = getSlotFor(classTable.fields[typeCodeSlot + 1].valueType.typeCode);
      int[] ids = (int[]) sourceData.values[typeCodeSlot + 1];
      int idSlot = typeCodeSlot + 1;
      int from = rowStart == 0 ? 0 : ((int[]) sourceData.values[typeCodeSlot])[rowStart - 1];
      for (int r = rowStart; r < rowStart + rowCount; r++)
      {
        int to = ((int[]) sourceData.values[typeCodeSlot])[r];
        for (int p = from; p < to; p++)
        {
          int id;
          if ((id = ids[p]) != 0 && links != null && links.size != 0 && links.values[id - 1] != 0)
          {
            targetData.extend(idSlot);
            targetData.setLast(idSlot, links.values[id - 1]);
          }
        }
        targetData.extend(typeCodeSlot);
        targetData.setLast(typeCodeSlot, targetData.counts[idSlot]);
        from = to;
      }
      return typeCodeSlot + 1;
    }

    // For a general variable group, the element range of the whole run [from, to) is first copied
    // through every sub field, each sub field handled by a recursive call.
    if (classTable.fields[typeCodeSlot].typeCode == 13)
    {
      // Variable length group: copy the sub fields, then the offsets
      int groupSize = classTable.getFieldOffset((short) typeCodeSlot);
      int from = rowStart == 0 ? 0 : ((int[]) sourceData.values[typeCodeSlot])[rowStart - 1];
      int to = ((int[]) sourceData.values[typeCodeSlot])[rowStart + rowCount - 1];
      int next;
      for (next = typeCodeSlot; next + 1 <= typeCodeSlot + groupSize && to - from >= 0;
        next = copyRows(sourceData, next + 1, from, to - from, classTable, targetData))
      {
      }
      // The new offsets carry on from the target's last end, using each source row's length. For
      // example, source ends [2,5,9] with rowStart 1 and rowCount 2, onto a target ending at 4,
      // give ends 7 and 11.
      int prevEnd = rowStart == 0 ? 0 : ((int[]) sourceData.values[typeCodeSlot])[rowStart - 1];
      int total = targetData.counts[typeCodeSlot] == 0 ? 0
        : ((int[]) targetData.values[typeCodeSlot])[targetData.counts[typeCodeSlot] - 1];
      for (int r = rowStart; r < rowStart + rowCount; r++)
      {
        targetData.extend(typeCodeSlot);
        int end = ((int[]) sourceData.values[typeCodeSlot])[r];
        int value = total + (end - prevEnd);
        targetData.setLast(typeCodeSlot, value);
        prevEnd = end;
        total = value;
      }
      return next;
    }

    // A plain id field is renumbered through the referenced type's slot, and 0 stays 0.
    if (classTable.fields[typeCodeSlot].hasValueType())
    {
      // Plain id, remapped to this tile's numbering
      IntList links = getSlotFor(classTable.fields[typeCodeSlot].valueType.typeCode);
      int base = targetData.counts[typeCodeSlot];
      targetData.setCount(typeCodeSlot, base + rowCount);
      for (int r = 0; r < rowCount; r++)
      {
        int id;
        if ((id = ((int[]) sourceData.values[typeCodeSlot])[r + rowStart]) != 0)
          id = links.values[id - 1];
        ((int[]) targetData.values[typeCodeSlot])[base + r] = id;
      }
      return typeCodeSlot;
    }

    // Any other field is copied raw; a copy failure is logged and the target keeps its new size.
    int base = targetData.counts[typeCodeSlot];
    targetData.setCount(typeCodeSlot, base + rowCount);
    try
    {
      if (rowCount > 0)
        System.arraycopy(sourceData.values[typeCodeSlot], rowStart, targetData.values[typeCodeSlot], base, rowCount);
    }
    catch (Exception e)
    {
      log.error(e.toString());
    }
    return typeCodeSlot;
  }

  /**
   * Copies the parent's fill rows (type 6) into this tile. It does so like buildLevel, except that
   * a row matching the next entry of link record 17 is not copied from the parent; it gets its
   * offsets and flags from that entry instead.
   */
  private void buildIslandEdges()
  {
    // Find the data in our parent
    if (parent == null)
      return;

    InstanceData levelData, parentData;
    if ((parentData = ((MapTile) parent).fillData) == null || parentData.counts[0] == 0)
      return;

    if ((levelData = findRecordByType((short) 6)) == null)
      levelData = addRecord(parentData.classTable);

    TypeDescriptor classTable = database.classAt((short) 6);

    int i, k;
    int[] offsets = new int[1];
    // links is the number of link entries for this tile.
    DataCursor linkCursor = findRecord((short) 17,(short) 0,offsets);
    int links = offsets[0];

    IntArraySlice indices = this.loadIndexList((short)6);
    int length = indices.length;
    int start;
    int count;
    int last;
    int linkIndex = 0;

    // Build the reverse-index
    IntList indexList;
    if ((indexList = getSlotFor((short)6)) == null)
    {
      System.out.println("That strange favourite island bug again..");
      indexList = new IntList();
    }
    // The slot is sized to the parent's fill count and then gets each parent row's child row, so
    // repeated parent rows end up pointing at their last copy.
    indexList.setSize(parentData.counts[0], false);
    int index;

    // Build reverse indices and alternate ordering indices
    for (i = 0; i < length; i++)
    {
      // When a parent row appears more than once, its copies are chained into a circular list in
      // fillLinks. For example, indices [4,7,4] give fillLinks [3,2,1]: rows 1 and 3 link to each
      // other and row 2 links to itself.
      if (links != 0)
      {
        int preIndex = indexList.values[indices.get(i) - 1];

        if (fillLinks == null || fillLinks.length == 0)
        {
          IntArraySlice intArraySlice = loadIndexList((short)6);
          fillLinks = new int[intArraySlice.length];
        }
        if (preIndex != 0 && fillLinks[preIndex - 1] != 0)
        {
          // ALTERNATE
          index = fillLinks[preIndex - 1];
          fillLinks[preIndex - 1] = i + 1;
          fillLinks[i] = index;
        }
        else
          fillLinks[i] = i + 1;
      }
      indexList.values[indices.get(i) - 1] = i + 1;
    }
    for (i = 0; i < length;)
    {
      start = indices.get(i) - 1;
      // last is the parent row of the next link entry, or Integer.MAX_VALUE when none are left. A
      // run is cut at that row in the same way as in buildLevel.
      last = linkIndex < links ? linkCursor.advance(linkIndex).getIntAt((short) 0) : Integer.MAX_VALUE;

      boolean addLink = false;
      count = 1;

      if (indices.get(i) == last)
        addLink = true;
      else
      {
        for (; i + count < length &&
          indices.get(i + count) - 1 == start + count &&
          indices.get(i + count) != last;
          count++)
        {
        }
        if (i + count < length && indices.get(i + count) - 1 == start + count && indices.get(i + count) == last)
        {
          addLink = true;
          count++;
        }
      }

      // The linked row itself is not copied
      if (addLink)
        count--;

      // The run is empty when it held only the linked row.
      if (count > 0)
      {
        for (k = 0; k < parentData.getSize(); k++)
          k = copyRows(parentData, k, start, count, classTable, levelData);
        i += count;
      }

      // The row for the link entry is written through a cursor on the record's last row. Its
      // offset and flag lists grow by the entry's length and are filled from the entry, and then i
      // steps past that row.
      if (addLink)
      {
        DataCursor noLinkCursor = linkCursor.advance(linkIndex).shift(1);
        int noLinkValues[] = new int[1];
        int noLinkOffsets[] = noLinkCursor.loadOffsets((short) 0, noLinkValues);
        int noLinkStart = noLinkValues[0];
        int noLinkBooleanValues[] = new int[1];
        boolean noLinkBooleans[] = noLinkCursor.loadBooleans((short) 1, noLinkBooleanValues);
        int noLinkBooleanStart = noLinkBooleanValues[0];
        int noLinkCount = noLinkCursor.getLength();

        // Offsets are made cumulative before the cursor reads and grows them.
        levelData.accumulateOffsets();
        DataCursor wtCursor = DataCursor.wrap(levelData, (short) 0,
          this, levelData.counts[0]);
        wtCursor.adjustOffsets(noLinkCount);
        int arrays[] = new int[1];
        int noMoreArrays[] = wtCursor.loadOffsets((short) 0, arrays);
        int arrayStart = arrays[0];
        int booleanValues[] = new int[1];
        boolean noMoreBooleans[] = wtCursor.loadBooleans((short) 1, booleanValues);
        int booleanStart = booleanValues[0];
        for (int r = 0; r < noLinkCount; r++)
        {
          noMoreArrays[r + arrayStart] = noLinkOffsets[r + noLinkStart];
          noMoreBooleans[r + booleanStart] = noLinkBooleans[r + noLinkBooleanStart];
        }

        linkIndex++;
        i++;
      }
    }
  }

  /**
   * For each field that refers to another type not yet present here, that type's record is built
   * first. Fills go through buildIslandEdges and every other type through buildLevel.
   */
  private void processBlocks(TypeDescriptor myClass)
  {
    for (int j = 0; j < myClass.countFields(); j++)
    {
      TypeDescriptor valueType;
      FieldDescriptor field = myClass.fields[j];
      if (field.hasValueType())
        if (findRecordByType((valueType = field.valueType).typeCode) == null)
        {
          if (valueType.typeCode == 6)
            buildIslandEdges();
          else
            buildLevel(valueType.typeCode);
        }
    }
  }

  /**
   * Looks up the row of a record whose short field 0 equals the tile key (this tile's index in the
   * parent under hasBit16, otherwise 0). When searchValue is nonzero, short field 5 must also
   * equal it. The result is a cursor on field 1 of that row, and its length is written to
   * sizes[0], which is 0 when nothing matches.
   */
  private DataCursor findRecord(short code, short searchValue, int[] sizes)
  {
    if (parent == null)
      return null;
    int index;
    InstanceData type;

    if (database.hasBit16())
    {
      type = parent.findRecordByType(code);
      index = this.index;
    }
    else
    {
      type = findRecordByType(code);
      index = 0;
    }
    DataCursor store = null;
    if (type != null)
      for (int i = 0; i < type.counts[0]; i++)
        if (type.getShort(i + 1, (short) 0) == index &&
          (searchValue == 0 ||
            (searchValue != 0 && searchValue == type.getShort(i + 1, (short) 5))))
        {
          // Record rows are 1-based, so loop position i is row i+1.
          store = DataCursor.wrap(type, (short) 1, this, i + 1);
          break;
        }
    sizes[0] = store != null ? store.getLength() : 0;
    return store;
  }

  /**
   * A child at the same level as this tile also gets an offset and stride from computeOffsets.
   */
  final TileNode createChild(short index)
  {
    MapTile child = new MapTile(database, this, index);
    child.level = getHeaderFirst(index);
    if (child.level == level)
    {
      int[] range = computeOffsets(index);
      child.baseOffset = range[0];
      child.stride = range[1];
    }
    // Each step down the tree lowers rootLevel by one, which interpolateRows and hasLevels use as
    // the point scale.
    child.rootLevel = rootLevel - 1;
    int[] min = child.getMinBounds();
    int[] max = child.getMaxBounds();
    int[] centre = child.childCounts;
    getParentBounds(index, min);
    getChildBounds(index, max);
    // The centre is the integer midpoint per dimension. For example, min 0 and max 100 give 50,
    // and min -5 and max 0 give -2 because division truncates toward zero.
    for (int i = 0; i < min.length; i++)
      centre[i] = (max[i] + min[i]) / 2;
    return child;
  }

  /**
   * True for any type code greater than database.indexKey; init and loadBlock copy only those
   * types from the parent.
   */
  private boolean isAboveMaxLevel(short typeCode)
  {
    // Simply look at the typeCode value..
    if (typeCode >= (short) (database.indexKey + 1))
      return true;
    return false;
  }

  /**
   * On the first call the slots are created empty. Under hasBit16 the coarse slot is filled at
   * once, because the index lists are read from the parent; otherwise readBlock fills it when
   * record 26 arrives.
   */
  final void loadBlock(int runNumber)
  {

    if (slots == null && parent != null)
    {
      slots = new IntList[parent.records.length];
      for (int i = 0; i < parent.records.length; i++)
      {
        slots[i] = new IntList();
      }

      if (database.hasBit16())
        remapIndexes();
    }

    InstanceData cobj = records[runNumber];
    TypeDescriptor classTable = cobj.classTable;
    short typeCode = classTable.typeCode;
    // Types 1 and 3 are built elsewhere: by remapIndexes and by readBlock's type 14 branch.
    switch (typeCode)
    {
      case 1:
      case 3:
        break;
      case 6:
        buildIslandEdges();
        break;

      default:
        // Referenced types are built before the type itself, so their records exist when this one
        // is copied.
        if (isAboveMaxLevel(typeCode))
        {
          processBlocks(classTable);
          buildLevel(typeCode);
        }
    }
  }

  /**
   * After the base read, acts on the type just read. The root takes its bounds from coarse data.
   * Type 14 builds this tile's fine lines. The index-key type resets the centre. Type 26 fills the
   * coarse slot when the index lists are local.
   */
  final void readBlock(int runNumber) throws RaveException
  {
    super.readBlock(runNumber);

    InstanceData cobj = records[runNumber];
    TypeDescriptor classTable = cobj.classTable;
    short typeCode = classTable.typeCode;

    if (typeCode == 1)
    {
      // At the root, the last two coarse rows give the min and max corners, and the centre is
      // their midpoint.
      if (parent == null)
      {
        int[] min = getMinBounds();
        int[] max = getMaxBounds();

        int[] cc = childCounts;
        InstanceData dataStore =
          findRecordByType((short) 1);
        int rel = dataStore.counts[0];
        for (int i = 0; i < min.length; i++)
        {
          // The root's bounds are the last two coarse points
          min[i] = dataStore.getInt(rel - 1, (short) (i + 1));
          max[i] = dataStore.getInt(rel, (short) (i + 1));
          cc[i] = (max[i] + min[i]) / 2;
        }
      }
    }
    else if (typeCode == 14)
    {
      // Builds the fine-line record (type 3) from the parent's fine lines, using the chunk record
      // (type 14). That record's field 0 holds the cumulative delta end of each wanted line.
      if (findRecordByType((short) 14) != null)
      {
        MapTile $this = this;
        if ($this.findRecordByType((short) 3) == null)
          $this.addRecord(this.database.classAt((short) 3));

        InstanceData wantedChunksStore = $this.findRecordByType((short) 14);
        InstanceData newVerticesStore = $this.findRecordByType((short) 3);
        MapTile parentTile = (MapTile) $this.parent;
        InstanceData parentFineLines = parentTile.fineData;
        // We should know where the new coordinate pieces will start and stop

        int start = newVerticesStore.counts[0] + wantedChunksStore.counts[0];
        // Row capacity for every field is raised to the current rows plus one per wanted line,
        // skipping sub fields inside variable groups.
        if (newVerticesStore.counts[0] < start)
        {
          for (short k = 0; k < newVerticesStore.getSize(); k++)
          {
            newVerticesStore.ensureCapacity(k, start);
            if (newVerticesStore.classTable.fields[k].typeCode == 13)
            {
              k += newVerticesStore.classTable.fields[k + 1].
                type.getFieldCount();
            }
          }
        }

        // newCount is the point capacity. With a single child in the parent it allows the parent's
        // points plus line count; otherwise it allows three per entry of the chunk record's second
        // field.
        int newCount = newVerticesStore.counts[3];

        if ((short) parent.children.length == 1)
          newCount += parentFineLines.counts[3] +
            parentFineLines.counts[1];
        else
          newCount += wantedChunksStore.counts[1] * 3;

        for (int i = 0; i < getDimension(); i++)
          newVerticesStore.ensureCapacity(i + 3, newCount);

        int[] typeOffsets = new int[1];
        // Record 13 lists parent lines that are split into pieces, one entry per piece and in the
        // order they occur.
        DataCursor typeCursor = this.findRecord((short) 13, (short) 0, typeOffsets);
        int typeLen = typeOffsets[0];

        IntList indexList = this.getSlotFor((short) 1);
        IntArraySlice intArraySlice = this.loadIndexList((short) 3);

        IntList fineSlot;
        fineSlot = getSlotFor((short) 3);
        // The fine slot maps each parent fine line to the last child line made from it.
        fineSlot.setSize(parentFineLines.counts[0], false);

        int typeIndex = 0;

        int lineNumber = wantedChunksStore.counts[0];
        int[] pointEnds = (int[]) parentFineLines.values[2];
        int[] startNodes = (int[]) parentFineLines.values[0];
        int[] endNodes = (int[]) parentFineLines.values[1];
        int[] wantedChunkExtraData = (int[]) wantedChunksStore.values[0];
        // The shift is the parent centre minus this centre, multiplied by 2 to the power of
        // (rootLevel+1); interpolateRows adds it to parent values before halving.
        int[] cc = PointFunctions.sub(((MapTile) $this.parent).childCounts, $this.childCounts);
        cc = PointFunctions.mult(cc, 1 << $this.rootLevel + 1);

        // We iterate through both local and parent buffers,
        // and copy each chunk into the new vertex store
        int index, startRow, matchIndex, pathCode, pointCode;
        int wholeStart, wholeEnd, sliceNode, endNode;

        // index is the 1-based child line number, and sliceNode is the parent line it comes from.
        for (index = 1; index <= lineNumber;)
        {
          sliceNode = intArraySlice.get(index - 1);
          endNode = typeIndex < typeLen ? typeCursor.advance(typeIndex).getIntAt((short) 0) : Integer.MAX_VALUE;
          // When the parent line matches the next split entry, only part of it is copied. The
          // entry supplies the skip into the parent's points, the signed point count and the two
          // end nodes.
          if (sliceNode == endNode)
          {
            // A line split into pieces: the pieces are linked together
            DataCursor typeRow = typeCursor.advance(typeIndex);
            int chunkCount = typeRow.getIntAt((short) 1);
            pathCode = (sliceNode == 1 ? 0 : pointEnds[sliceNode - 2]) + chunkCount;
            pointCode = typeRow.getIntAt((short) 2);
            int startI = typeRow.getIntAt((short) 3);
            int endI = typeRow.getIntAt((short) 4);

            // End nodes are given in parent numbering here, so they are renumbered through the
            // coarse slot.
            if (this.database.hasBit16())
            {
              startI = indexList.values[startI - 1];
              endI = indexList.values[endI - 1];
            }
            startRow = index == 1 ? 0 : wantedChunkExtraData[index - 2];
            interpolateRows(pathCode, pointCode, parentFineLines, startI, endI,
              startRow, wantedChunkExtraData[index - 1] - startRow, wantedChunksStore, newVerticesStore,
              cc);
            matchIndex = fineSlot.values[sliceNode - 1];
            // The piece is stored negated when it runs backwards or is an empty single chunk;
            // copyRows reads that sign as a direction flip.
            int pointIndex = pointCode >= 0 && (pointCode != 0 || chunkCount != 1) ? index : -index;
            if (this.fineLinks == null || this.fineLinks.length == 0)
            {
              IntArraySlice intArraySlice1 = $this.loadIndexList((short) 3);
              this.fineLinks = new int[intArraySlice1.length];
            }
            // Pieces of the same parent line form a circular list, and the new piece is inserted
            // after the previous one. For example, pieces 2 and 5 of one line give fineLinks[1]=5
            // and fineLinks[4]=2.
            if (matchIndex != 0)
            {
              int first = $this.fineLinks[matchIndex - 1];
              $this.fineLinks[matchIndex - 1] = pointIndex;
              $this.fineLinks[index - 1] = first;
            }
            else
              this.fineLinks[index - 1] = pointIndex;
            fineSlot.values[sliceNode - 1] = index;
            index++;
            typeIndex++;
            continue;
          }

          // Copy whole lines until the next split one
          for (; index <= lineNumber && (sliceNode = intArraySlice.get(index - 1)) != endNode; index++)
          {
            // Whole lines copy all of the parent line's points, with both end nodes renumbered
            // through the coarse slot.
            pathCode = sliceNode == 1 ? 0 : pointEnds[sliceNode - 2];
            pointCode = pointEnds[sliceNode - 1] - pathCode;

            wholeStart = index == 1 ? 0 : wantedChunkExtraData[index - 2];
            wholeEnd = wantedChunkExtraData[index - 1] - wholeStart;

            this.interpolateRows(
              pathCode, pointCode,
              parentFineLines,
              indexList.values[startNodes[sliceNode - 1] - 1],
              indexList.values[endNodes[sliceNode - 1] - 1],
              wholeStart, wholeEnd,
              wantedChunksStore, newVerticesStore, cc);
            fineSlot.values[sliceNode - 1] = index;
          }
        }
        // The chunk values are dropped once every line has been built.
        wantedChunksStore.values = null;
      }
    }
    else if (typeCode == this.database.indexKey)
    {
      // A fresh centre array, sized to the root count, replaces the old one.
      this.childCounts = new int[this.database.rootCount];
    }
    else if (typeCode == 26)
    {
      // Without hasBit16 the index lists are in this tile's own type 26 record, so the coarse slot
      // can be filled only now.
      if (!this.database.hasBit16())
        remapIndexes();
    }
  }

  /**
   * Builds any missing parent types above indexKey, caches the coarse, fine and fill records, and
   * clears both link lists.
   */
  final void init()
  {
    super.init();

    if (this.parent != null)
    {
      // The slots array is made here when loadBlock has not made it yet.
      if (slots == null || slots.length == 0)
        slots = new IntList[parent.records.length];

      for (int i = 0;
        i < parent.records.length;
        i++)
      {
        InstanceData cobj = parent.records[i];
        TypeDescriptor classTable = cobj.classTable;
        short typeCode = classTable.typeCode;

        if (isAboveMaxLevel(typeCode) && findRecordByType(typeCode) == null)
        {
          processBlocks(cobj.classTable);
          buildLevel(typeCode);
        }
      }
    }

    coarseData = findRecordByType((short) 1);
    fineData = findRecordByType((short) 3);
    fillData = findRecordByType((short) 6);
    // The link lists are cleared, so copyRows sees none until readBlock or buildIslandEdges fills
    // them again.
    fineLinks = null;
    fillLinks = null;
    // Without hasBit16, the values of records 15, 21 and 18 are dropped after init.
    if (!database.hasBit16())
      // When we init a node, we should drop the extra data..
      for (int i = 0; i < records.length; i++)
        if (records[i] != null)
        {
          short typeCode = records[i].classTable.typeCode;
          if (typeCode == 15 || typeCode == 21 || typeCode == 18)
            records[i].values = null;
        }
  }

  /**
   * Reads coordinate fields 1 to dimension of one coarse row.
   */
  public final void readLevelValues(int index, int[] coords)
  {
    DataCursor cursor = DataCursor.create(coarseData, this, index);
    readValues(cursor, coords);
  }


  public final void readValues(DataCursor cursor, int[] coords)
  {
    for (short i = 0; i < this.getDimension(); i++)
      coords[i] = cursor.getIntAt((short) (i + 1));
  }

  /**
   * pointKeys and points are created by buildEdgePoints and kept in the same order by addPoint:
   * key i belongs to point i.
   */
  int pointKeys[];
  PointArray points;

  /**
   * Computes boundsData and cornerFlags once. The null check is repeated inside the lock, so the
   * work runs only once, and boundsData is assigned only after every box is filled. It needs
   * fineData and coarseData.
   */
  final void hasLevels()
  {
    if (fineData == null || boundsData != null)
      return;
    synchronized (this)
    {
      if (boundsData != null)
        return;

      int dim = getDimension();
      // Each fine line takes dim*2 ints: its min coordinates, then its max coordinates.
      int sh = dim << 1;
      int[] bounds = new int[fineData.counts[0] * sh];
      int[] starts = (int[]) fineData.values[0];
      int[] ends = (int[]) fineData.values[1];
      int[] eventCode = (int[]) fineData.values[2];

      int[][] trialPoints = new int[getDimension()][];
      int[][] wantedPoints = new int[getDimension()][];
      for (int i = 0; i < dim; i++)
      {
        trialPoints[i] = (int[]) fineData.values[i + 3];
        wantedPoints[i] = (int[]) coarseData.values[i + 1];
      }

      // Bounds of each fine line: its two end nodes plus
      // its own points, scaled down and moved to this tile's centre
      int shift = rootLevel;
      int maxPosition;
      int byteIndex;
      int pointIndex, endIndex, value, pointIndex1, pointIndex2;
      // Each box starts from the line's two end nodes, whose coarse ids are 1-based.
      for (int i = 0; i < fineData.counts[0]; i++)
      {
        byteIndex = i * sh;
        maxPosition = byteIndex + dim;
        pointIndex1 = starts[i];
        pointIndex2 = ends[i];
        for (int j = 0; j < dim; j++)
        {
          bounds[byteIndex + j] = Math.
            min(wantedPoints[j][pointIndex1 - 1], wantedPoints[j][pointIndex2 - 1]);
          bounds[maxPosition + j] = Math.
            max(wantedPoints[j][pointIndex1 - 1], wantedPoints[j][pointIndex2 - 1]);
        }

        pointIndex = i == 0 ? 0 : eventCode[i - 1];
        endIndex = eventCode[i];
        for (int j = pointIndex; j < endIndex; j++)
          for (int k = 0; k < dim; k++)
          {
            // Points are scaled down by rootLevel and moved to the tile centre. For example, point
            // 40 with rootLevel 2 and centre 100 gives 110.
            value = (trialPoints[k][j] >> shift) + childCounts[k];
            if (value < bounds[byteIndex + k])
              bounds[byteIndex + k] = value;
            if (value > bounds[maxPosition + k])
              bounds[maxPosition + k] = value;
          }
      }
      // Fill bits are computed only once, even when hasLevels runs again.
      if (fillData != null && cornerFlags == null)
      {
        cornerFlags = new byte[fillData.counts[0]];

        int[] fillEnds = (int[]) fillData.values[0];
        int[] lineIds = (int[]) fillData.values[1];
        boolean[] directions = (boolean[]) fillData.values[2];

        for (int i = 0; i < fillData.counts[0]; i++)
        {
          pointIndex = i == 0 ? 0 : fillEnds[i - 1];
          endIndex = fillEnds[i];

          // A fill with no lines gets all four corner bits.
          if (endIndex - pointIndex == 0)
            // A built surround..
            cornerFlags[i] = (byte) 0xF;
          else
          {
            cornerFlags[i] = (byte) 0;
            byte returnFlags = cornerFlags[i];

            // os is the end node of the previous line, 0 before the first; first is the start node
            // of the fill's first line.
            int os = 0;
            int first = 0;

            // Where consecutive lines don't meet, the fill runs along the tile edge
            for (int j = pointIndex; j < endIndex; j++)
            {
              int line = lineIds[j];
              int l = starts[line - 1];
              int k = ends[line - 1];
              int d1, d2;
              if (directions[j])
              {
                d1 = k;
                d2 = l;
              }
              else
              {
                d1 = l;
                d2 = k;
              }
              // When a line does not start where the previous one ended, the gap runs along the
              // tile edge, and the edge mask for that gap is added to the flags.
              if (d1 != os && os != 0)
                returnFlags |= WebMapUtils.getEdgeMask(this, os, d1);
              os = d2;
              if (j == pointIndex)
                first = d1;
            }
            // The step from the last line back to the first closes the ring and is checked the
            // same way.
            if (first != os)
              returnFlags |= WebMapUtils.getEdgeMask(this, os, first);
            cornerFlags[i] = returnFlags;
          }
        }
      }
      boundsData = bounds;
    }
  }

  /**
   * index is the 1-based fine line number, and hasLevels must have filled boundsData first.
   */
  final void getBounds(int index, int[] min, int[] max)
  {
    int dim = getDimension();
    int startPos = (index - 1) * (dim << 1);
    int maxPos = startPos + dim;

    for (int i = 0; i < dim; i++)
    {
      min[i] = boundsData[startPos + i];
      max[i] = boundsData[maxPos + i];
    }
  }

  /**
   * Widens the given box to cover one fine line's cached box, leaving parts already larger
   * unchanged.
   */
  final void expandBounds(int index, int[] min, int[] max)
  {
    int dim = getDimension();
    int startPos = (index - 1) * (dim << 1);
    int maxPos = startPos + dim;

    for (int i = 0; i < dim; i++)
    {
      if (boundsData[startPos + i] < min[i])
        min[i] = boundsData[startPos + i];
      if (boundsData[maxPos + i] > max[i])
        max[i] = boundsData[maxPos + i];
    }
  }

  /**
   * Each set bit pushes one x and one y out to one corner of the tile: 0x1 to max x and min y, 0x2
   * to max x and max y, 0x4 to min x and max y, and 0x8 to min x and min y. Only the first two
   * dimensions are changed.
   */
  final void getCornerBounds(int index, int[] min, int[] max)
  {
    byte edges;
    // index is the 1-based fill row.
    if ((edges = cornerFlags[index - 1]) == 0)
      return;
    if ((edges & 0x1) != 0)
    {
      max[0] = getMaxBounds()[0];
      min[1] = getMinBounds()[1];
    }
    if ((edges & 0x2) != 0)
    {
      max[0] = getMaxBounds()[0];
      max[1] = getMaxBounds()[1];
    }
    if ((edges & 0x4) != 0)
    {
      min[0] = getMinBounds()[0];
      max[1] = getMaxBounds()[1];
    }
    if ((edges & 0x8) != 0)
    {
      min[0] = getMinBounds()[0];
      min[1] = getMinBounds()[1];
    }
  }

  // Inserts an edge point, keeping the points sorted by edge key
  private final void addPoint(int x, int y)
  {
    // Keys order points along the tile border; a point whose key is already present is ignored.
    int key = WebMapUtils.edgeOffset(
      x, y, minBounds, maxBounds);
    int insertAt = pointKeys.length;
    for (int i = 0; i < pointKeys.length; i++)
    {
      if (key == pointKeys[i])
        return;
      else if (key < pointKeys[i])
      {
        insertAt = i;
        break;
      }
    }

    // Points after the insert position move up one slot, and the keys are rebuilt one longer with
    // the new key at insertAt.
    points.reserveNext();
    int[] newPts = new int[pointKeys.length + 1];
    if (insertAt != 0)
      System.arraycopy(pointKeys, 0, newPts, 0, insertAt);
    if (insertAt != pointKeys.length)
    {
      System.arraycopy(points.data, points.dimension * insertAt,
        points.data,  points.dimension * (insertAt + 1),
        (pointKeys.length - insertAt) * points.dimension);
      System.arraycopy(
        pointKeys, insertAt, newPts, insertAt + 1,
        pointKeys.length - insertAt);
    }
    points.setX(insertAt, x);
    points.setY(insertAt, y);
    pointKeys = newPts;
    pointKeys[insertAt] = key;
  }

  // Adds the corners where tiles of the given level meet along a shared edge,
  // to those tiles and to $target
  private void addEdgePoints(int level, int from, int to, int edge,
    boolean horizontal, boolean maxSide, MapTile target)
  {
    // At the neighbour's size, the two tiles swap the ends of their shared side. The neighbour
    // gets this side's ends that fall strictly inside its side, and the target gets the
    // neighbour's ends that fall strictly inside its own.
    if (rootLevel == level)
    {
      if (horizontal)
      {
        if (minBounds[0] < from && maxBounds[0] > from)
          addPoint(from, edge);
        if (minBounds[0] < to && maxBounds[0] > to)
          addPoint(to, edge);
      }
      else
      {
        if (minBounds[1] < from && maxBounds[1] > from)
          addPoint(edge, from);
        if (minBounds[1] < to && maxBounds[1] > to)
          addPoint(edge, to);
      }
      if (horizontal)
      {
        int low = minBounds[0];
        int high = maxBounds[0];
        if (target.minBounds[0] < low && target.maxBounds[0] > low)
          target.addPoint(low, edge);
        if (target.minBounds[0] < high && target.maxBounds[0] > high)
          target.addPoint(high, edge);
        return;
      }
      int low = minBounds[1];
      int high = maxBounds[1];
      if (target.minBounds[1] < low && target.maxBounds[1] > low)
        target.addPoint(edge, low);
      if (target.minBounds[1] < high && target.maxBounds[1] > high)
        target.addPoint(edge, high);
      return;
    }
    // Otherwise the search goes down into children that overlap the span and touch the edge from
    // the far side: their min equals edge when maxSide is set, and their max equals edge
    // otherwise.
    for (short s = 0; s < (short) children.length; s++)
    {
      if (children[s] != null)
      {
        MapTile child = (MapTile) children[s];
        if (horizontal)
        {
          if (child.minBounds[0] < to && child.maxBounds[0] > from
            && (maxSide && child.minBounds[1] == edge || !maxSide && child.maxBounds[1] == edge))
            child.addEdgePoints(level, from, to, edge, horizontal, maxSide, target);
        }
        else if (child.minBounds[1] < to && child.maxBounds[1] > from
          && (maxSide && child.minBounds[0] == edge || !maxSide && child.maxBounds[0] == edge))
          child.addEdgePoints(level, from, to, edge, horizontal, maxSide, target);
      }
    }
  }

  /**
   * Starts with the four corners and then adds points where neighbouring tiles meet this tile's
   * sides. The neighbour's own points must already be built, because addPoint changes them; a
   * later call on that neighbour starts its list afresh.
   */
  public final void buildEdgePoints()
  {
    // The corner keys increase in the order the corners are set, so keys added later by addPoint
    // can be inserted in order among them.
    points = new PointArray(2, 4);
    pointKeys = new int[4];
    points.setX(0, minBounds[0]);
    points.setY(0, minBounds[1]);
    pointKeys[0] = 0;
    points.setX(1, maxBounds[0]);
    points.setY(1, minBounds[1]);
    pointKeys[1] = 536870912;
    points.setX(2, maxBounds[0]);
    points.setY(2, maxBounds[1]);
    pointKeys[2] = 1073741824;
    points.setX(3, minBounds[0]);
    points.setY(3, maxBounds[1]);
    pointKeys[3] = 1610612736;

    // For each side, find the nearest ancestor not sharing that side
    MapTile left;
    // The search climbs to the first ancestor whose left side differs from this tile's. That
    // ancestor also holds the tiles across that side, and the other three sides are found the same
    // way.
    for (left = (MapTile) parent; left != null && left.minBounds[0] == minBounds[0]; left = (MapTile) left.parent)
    {
    }
    if (left != null)
      left.addEdgePoints(rootLevel, minBounds[1], maxBounds[1], minBounds[0], false, false, this);
    MapTile right;
    for (right = (MapTile) parent; right != null && right.maxBounds[0] == maxBounds[0]; right = (MapTile) right.parent)
    {
    }
    if (right != null)
      right.addEdgePoints(rootLevel, minBounds[1], maxBounds[1], maxBounds[0], false, true, this);
    MapTile low;
    for (low = (MapTile) parent; low != null && low.minBounds[1] == minBounds[1]; low = (MapTile) low.parent)
    {
    }
    if (low != null)
      low.addEdgePoints(rootLevel, minBounds[0], maxBounds[0], minBounds[1], true, false, this);
    MapTile high;
    for (high = (MapTile) parent; high != null && high.maxBounds[1] == maxBounds[1]; high = (MapTile) high.parent)
    {
    }
    if (high != null)
      high.addEdgePoints(rootLevel, minBounds[0], maxBounds[0], maxBounds[1], true, true, this);
  }

  /**
   * Returns the border key of coarse row index, the same key addPoint sorts by.
   */
  public final int readLevel(int index)
  {
    int xCoord = coarseData.getInt(index, (short) 1);
    int yCoord = coarseData.getInt(index, (short) 2);
    return WebMapUtils.edgeOffset(xCoord, yCoord, minBounds, maxBounds);
  }

  /**
   * Fills tiles with loaded tiles covering the box. It starts at the requested level and moves to
   * larger level numbers, nearer the root, until the loaded share reaches percentage. It returns
   * early for a level greater than this tile's rootLevel.
   */
  protected final void selectTiles(ObjectList tiles, int level,
    int[] min, int[] max, int percentage, ClusterCache loader,
    int returnPercentage[])
  {

    if (level > rootLevel)
      return;

    // Work is serialised per database, and pending loader jobs are cancelled first.
    synchronized (database)
    {
      // Cancel outstanding jobs that haven't already happened
      database.tileLoader.cancelJobs(database);

      // Try each level down until the coverage is good enough,
      // else fall back to the level with the best coverage
      int bestLevel = level;
      // If no level beats 0 percent, the fallback recount uses the requested level.
      int lastPercentage = 0;
      while (level <= rootLevel)
      {
        int missing = countTiles(tiles, level, min, max, loader);
        // The share is loaded tiles over loaded plus missing. For example, 3 loaded and 1 missing
        // give 75.
        returnPercentage[0] = missing == 0 ? 100 : (100 * tiles.size / (missing + tiles.size));
        // On success the tiles found at this level are left in the list.
        if (returnPercentage[0] >= percentage)
          return;
        tiles.clear();
        if (returnPercentage[0] > lastPercentage)
        {
          lastPercentage = returnPercentage[0];
          bestLevel = level;
        }
        // Only the first count is given the cache, so the fallback count runs without it.
        loader = null;
        level++;
      }

      log.debug("Returning best level " + bestLevel);
      // The result for the best level is recomputed, because the list was cleared after each try.
      int missing = countTiles(tiles, bestLevel, min, max, loader);
      returnPercentage[0] = missing == 0 ? 100 : (100 * tiles.size / (missing + tiles.size));
    }
  }


  /**
   * Adds the loaded tiles at wantedLevel inside the box to tiles and returns how many tiles at
   * that level are missing. A tile already at wantedLevel is added and its children are not
   * visited.
   */
  private int countTiles(ObjectList tiles, int wantedLevel,
    int[] min, int[] max, ClusterCache loader)
  {

    int current = 0;

    if (rootLevel == wantedLevel)
      tiles.push(this);

    if (rootLevel > wantedLevel)
    {
      // Test each one in turn and recurse down
      for (int i = 0; i < children.length; i++)
      {
        // The block record's row i+1 holds the 1-based child number for slot i.
        short childNumber = (short) (block.getInt(i + 1, (short) 0) - 1);
        MapTile child = (MapTile) children[childNumber];

        if (intersects(min, max, i))
        {
          if (child != null)
            current += child.countTiles(tiles, wantedLevel, min, max, loader);
          else
          {
            // Count the missing tiles at the wanted level
            int raiseLevel = rootLevel - 1;
            // An absent child counts as 2 to the power of (child rootLevel minus wantedLevel). For
            // example, with rootLevel 5 and wantedLevel 2 it counts 4.
            int uncounted = 1 << (raiseLevel - wantedLevel);
            current += uncounted;
          }
        }
      }
    }

    // The cache entry is replaced with what loader.remove returns, once for each tile visited.
    if (loader != null)
      lruEntry = loader.remove(lruEntry);
    return current;
  }
}

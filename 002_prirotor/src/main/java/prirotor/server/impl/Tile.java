/*
 * Builds and queries one node of a tile tree over integer coordinates. As load events arrive, a
 * child tile derives its tables from its parent's: getChild lists the parent rows kept, walkNode
 * copies them in contiguous runs and renumbers references through per-class parent-to-child row
 * maps, stored edits patch or add rows, and interpolate refines edge points from parent points
 * plus deltas. The links and remap cycles live only during loading; onLoad drops them and caches
 * the class 1, 3 and 6 tables. Afterwards the tile serves per-edge boxes, island corner flags and
 * neighbour boundary points, and picks a level of loaded tiles for a query.
 */
package prirotor.server.impl;

import com.mivalor.debug.Logger;

import prirotor.ClassObject;
import prirotor.DataObject;
import prirotor.GeoDataset;
import prirotor.IntArray;
import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.misc.ObjectArray;
import prirotor.misc.PointFunctions;

public final class Tile extends GridNode {
    private static final Logger log = Logger.get("prirotor.Tile");
    /**
     * Per-dimension integer midpoint of this tile's lower and upper bounds, set in createChild or,
     * for a root, when its class 1 record ends; reset to zeros when the datasetInfoId class ends.
     * computeBounds decodes stored edge points relative to it.
     */
    int[] center;
    /**
     * The class 1 table cached by onLoad; rows are 1-based, column 0 holds a boolean and columns
     * 1..dimension hold coordinates, as copyFromParent and readInts use them.
     */
    public ClassTable2 data;
    /**
     * The class 3 table cached by onLoad: columns 0 and 1 hold 1-based start and end rows of data,
     * column 2 cumulative point ends per edge, and columns 3 onward the point coordinates, one
     * column per dimension.
     */
    public ClassTable2 edgeData;
    /**
     * The class 6 table cached by onLoad: column 0 holds cumulative edge-reference ends per
     * island, column 1 1-based class 3 rows, column 2 a reversed flag per reference.
     */
    ClassTable2 islands;
    /**
     * Per child class 3 row, a signed successor row: rows cut from the same parent edge form a
     * cycle, a negative entry meaning the successor runs reversed, and 0 marking a row copied
     * whole. Filled in onRecordEnd, read by walkNode, cleared by onLoad.
     */
    private int[] links;
    /**
     * Per child class 6 row, an unsigned successor row joining child rows mapped from one parent
     * row into a cycle, built like links; filled in rebuildIslands and cleared by onLoad.
     */
    private int[] remap;
    /**
     * One map per parent record table, in the order of the parent's records: entry parentRow - 1
     * holds the 1-based child row that parent row became, 0 if this tile dropped it. tryGetChild
     * picks one by class id.
     */
    private IntArray[] arrayLists;
    final IntArray scratch = new IntArray();
    /**
     * For each class 3 edge, 2 * dimension ints: the minimum corner followed by the maximum
     * corner. Built lazily by computeBounds and addressed by 1-based edge in getBounds and
     * expandBounds.
     */
    private int[] bounds;
    /**
     * One byte of corner bits per island, 15 for an island without edges; built alongside bounds
     * and read by getEdgeBounds.
     */
    private byte[] flags;
    /**
     * Boundary points of this tile in two dimensions, kept index for index with sortedKeys by
     * addPoint.
     */
    PointArray points;
    /**
     * Ascending edgeDistance keys of points; addPoint never stores a key twice.
     */
    int[] sortedKeys;

    /**
     * Only dataset, parent and index go to the superclass; bounds are filled later by createChild
     * or, for a root, when its class 1 record ends.
     */
    private Tile(GeoDataset dataset, Tile parent, short index) {
        super(dataset, parent, index);
        this.center = new int[dataset.getDimension()];
    }

    /**
     * A root has no parent, so every step that derives tables from the parent returns early for
     * it.
     */
    public static Tile create3(GeoDataset dataset) {
        return new Tile(dataset, null, (short)0);
    }

    /**
     * Matches by position: arrayLists[i] belongs to the parent's records[i], so this needs a
     * parent and built arrayLists; null means the parent has no table of that class.
     */
    private IntArray tryGetChild(short index) {
        for (int i = 0; i < this.arrayLists.length; i++) {
            if (this.getParent().records[i].classObject.getId() == index) {
                return this.arrayLists[i];
            }
        }
        return null;
    }

    /**
     * Returns the int array in column 2 of the class 26 row whose short column 0 equals index and
     * column 1 equals the owner. Paged datasets keep that table on the parent, with this tile's
     * index as owner; otherwise it is this tile's own table with owner 0. The entries are 1-based
     * parent row numbers; an empty slice is returned when there is no parent, no table or no
     * matching row.
     */
    final IntSlice getChild(short index) {
        if (this.getParent() == null) {
            return new IntSlice(null, 0, 0);
        }
        ClassTable2 table;
        short ownerId;
        if (this.getDataset().isPaged()) {
            table = this.getParent().findTable((short)26);
            ownerId = this.getIndex();
        } else {
            table = this.findTable((short)26);
            ownerId = 0;
        }
        if (table != null) {
            short rowIndex = 0;
            // offsets[0] bounds the row scan and rows are addressed 1-based, hence rowIndex + 1
            // below.
            while (rowIndex < table.offsets[0]) {
                DataObject row;
                if ((row = DataObject.createRoot(table, this, rowIndex + 1)).getShort((short)0) == index && row.getShort((short)1) == ownerId) {
                    int size = row.getArraySizeAt(2);
                    int start = row.getArrayStartAt(2);
                    int[] arrayData = (int[]) row.getArrayData((short)2);
                    IntSlice slice;
                    return slice = new IntSlice(arrayData, start, size);
                }
                rowIndex++;
            }
        }
        return new IntSlice(null, 0, 0);
    }

    /**
     * Fills this tile's table for class index from the parent's table of that class. The parent
     * rows listed by getChild are grouped into runs of consecutive row numbers, and each run is
     * copied attribute by attribute through walkNode, whose result is the last attribute it
     * consumed. When edits exist for the class, a run also ends at the row equal to the next edit
     * key, and that copied row is then overwritten from the edit.
     */
    private void buildLevel(short index) throws RaveException {
        if (this.getParent() == null) {
            return;
        }
        ClassTable2 table;
        // Nothing is built when the parent lacks the table or it has no rows; an existing table in
        // this tile is appended to.
        if ((table = this.getParent().findTable(index)) != null && table.offsets[0] != 0) {
            ClassTable2 target;
            if ((target = this.findTable(index)) == null) {
                target = this.addRecord(table.classObject);
            }
            ClassObject classObj = this.getDataset().classObjectById(index);
            IntSlice slice2 = this.getChild(index);
            int length = slice2.length;
            int[] counts = new int[1];
            DataObject sourceData;
            int column;
            int sourceCount;
            int sourceTotal;
            // Kind 10 takes edits from class 20 and copies whole int arrays; kind 8 takes them
            // from class 23 and sets only an int and a boolean. Any other kind has no edits.
            if (target.classObject.isA((short)10)) {
                sourceData = this.findData((short)20, index, counts);
                sourceTotal = (sourceCount = counts[0]);
                column = 0;
            } else if (target.classObject.isA((short)8)) {
                sourceData = this.findData((short)23, index, counts);
                sourceCount = 0;
                sourceTotal = counts[0];
                column = 0;
            } else {
                sourceData = null;
                sourceTotal = 0;
                sourceCount = 0;
                column = 32767;
            }
            int row;
            // Edits are consumed in order through sourceIndex and only the next one is compared,
            // so they have to appear in the same order as the listed rows.
            if (sourceTotal != 0) {
                int sourceIndex = 0;
                // Example: rows [3,4,5,9] with next edit key 5: 4 and 5 continue the run from 3
                // and 5 matches, so run is 3, parent rows 2..4 (0-based) are copied and the last
                // copied row takes the edit; 9 then starts a new run against the following key.
                for (row = 0; row < length; ) {
                    int firstRow = slice2.get(row) - 1;
                    // Once the edits are used up the key is Integer.MAX_VALUE, which no row number
                    // matches.
                    int sourceValue = sourceIndex < sourceTotal ? sourceData.getArrayValue(sourceIndex).getInt((short)column) : Integer.MAX_VALUE;
                    int run = 1;
                    boolean matched = false;
                    if (slice2.get(row) == sourceValue) {
                        matched = true;
                    } else {
                        while (row + run < length && slice2.get(row + run) - 1 == firstRow + run && slice2.get(row + run) != sourceValue) {
                            run++;
                        }
                        if (row + run < length && slice2.get(row + run) - 1 == firstRow + run && slice2.get(row + run) == sourceValue) {
                            matched = true;
                            run++;
                        }
                    }
                    int attribute = 0;
                    // Every attribute of the parent table is walked over the same run so all
                    // columns of the new rows stay aligned.
                    while (attribute < table.getSize()) {
                        attribute = this.walkNode(table, attribute, firstRow, run, classObj, target) + 1;
                    }
                    row += run;
                    if (matched) {
                        if (sourceCount != 0) {
                            DataObject subobject = sourceData.getArrayValue(sourceIndex).getSubobject(1);
                            int[] srcStart = new int[1];
                            int[] srcOffsets = subobject.getArrayInfo((short)0, srcStart);
                            int offset = srcStart[0];
                            int arraySize = subobject.getArraySize();
                            // After the copy, target.offsets[0] is the 1-based number of the last
                            // row, which is the row that matched the edit.
                            DataObject destination = DataObject.create(target, (short)0, this, target.offsets[0]);
                            destination.arrayResize(arraySize);
                            int[] destStart = new int[1];
                            int[] destOffsets = destination.getArrayInfo((short)0, destStart);
                            int destOffset = destStart[0];
                            // Both arrays are addressed from the start offsets getArrayInfo
                            // reports, after the destination was resized to the edit's size.
                            for (int k = 0; k < arraySize; k++) {
                                destOffsets[k + destOffset] = srcOffsets[k + offset];
                            }
                        } else {
                            DataObject subobject = sourceData.getArrayValue(sourceIndex).getSubobject(1);
                            DataObject destination = DataObject.create(target, (short)0, this, target.offsets[0]);
                            destination.getSubobject(0).setInt(subobject.getInt((short)0));
                            destination.getSubobject(1).setBoolean(subobject.getBoolean((short)1));
                        }
                        sourceIndex++;
                    }
                }
                return;
            }
            // Without edits a run is just a maximal stretch of consecutive parent rows: [3,4,5,9]
            // copies rows 2..4, then row 8 (0-based), in two passes over the attributes.
            row = 0;
            while (row < length) {
                int firstRow = slice2.get(row) - 1;
                int step = 1;
                while (row + step < length && slice2.get(row + step) - 1 == firstRow + step) {
                    step++;
                }
                int attribute = 0;
                while (attribute < table.getSize()) {
                    attribute = this.walkNode(table, attribute, firstRow, step, classObj, target) + 1;
                }
                row += step;
            }
        }
    }

    /**
     * Copies the class 1 rows this tile keeps from the parent's data table: first it records in
     * the class 1 map which child row each listed parent row became, then it copies the boolean
     * column 0 and the coordinate columns 1..dimension. It returns early for a root, when the
     * parent's records have no class 1 table, or when the parent's data is null.
     */
    private void copyFromParent() throws RaveException {
        Tile parent;
        if ((parent = (Tile)this.getParent()) == null) {
            return;
        }
        IntArray array;
        if ((array = this.tryGetChild((short)1)) == null) {
            return;
        }
        ClassTable2 parentTable = parent.data;
        if (parentTable == null) {
            return;
        }
        ClassTable2 table;
        if ((table = this.findTable((short)1)) == null) {
            table = this.addRecord(this.getDataset().classObjectById((short)1));
        }
        // Sized to the parent's row count so any parent row number can index it; rows this tile
        // drops stay 0.
        array.resize(parentTable.offsets[0]);
        int count = table.offsets[0];
        IntSlice slice2 = this.getChild((short)1);
        int row = 0;
        while (row < slice2.length) {
            // A 0 entry lists no parent row and is skipped; otherwise parent row entry - 1 maps to
            // child row row + 1.
            if (slice2.get(row) != 0) {
                array.set(slice2.get(row) - 1, row + 1);
                count++;
            }
            row++;
        }
        table.setCountAll(count);
        for (int dim = 0; dim < this.getDimension2(); dim++) {
            int[] src = (int[])parentTable.values[dim + 1];
            int[] dst = (int[])table.values[dim + 1];
            // Child row k takes parent row slice2.get(k) - 1, so the order of the list fixes the
            // order of the child rows.
            for (int k = 0; k < count; k++) {
                dst[k] = src[slice2.get(k) - 1];
            }
        }
        boolean[] srcFlags = (boolean[])parentTable.values[0];
        boolean[] dstFlags = (boolean[])table.values[0];
        for (int k = 0; k < count; k++) {
            dstFlags[k] = srcFlags[slice2.get(k) - 1];
        }
    }

    // Rebuilds the point coordinates of one edge from the parent's coordinates and the stored per-level deltas.
    private void interpolate(int start, int delta, ClassTable2 src, int node1, int node2, int offset, int count, ClassTable2 other, ClassTable2 target, int[] anchors) {
        // The new row holds |delta| parent points plus count deltas. start indexes the parent's
        // point columns (src, from column 3) and the sign of delta gives the walking direction;
        // offset and count select this row's deltas in columns 1..dimension of other; anchors
        // holds per-dimension values added to parent coordinates.
        int newLength = Math.abs(delta) + count;
        target.advanceAll();
        // Taken before the row's point array is resized, so it marks where this row's points begin
        // in the coordinate columns.
        int baseOffset = target.offsets[3];
        DataObject leaf = DataObject.create(target, (short)2, this, target.offsets[0]);
        leaf.arrayResize(newLength);
        int[] firstNodes = (int[])target.values[0];
        // The end nodes go into columns 0 and 1 of the new last row.
        firstNodes[target.offsets[0] - 1] = node1;
        int[] lastNodes = (int[])target.values[1];
        lastNodes[target.offsets[1] - 1] = node2;
        for (int dim = 0; dim < this.getDimension2(); dim++) {
            int[] source = (int[])src.values[dim + 3];
            int from = start;
            int to = start + delta;
            int[] deltas = (int[])other.values[dim + 1];
            int deltaFrom = offset;
            int deltaTo = offset + count;
            int[] dst = (int[])target.values[dim + 3];
            int pos = baseOffset;
            int anchor = anchors[dim];
            // No deltas: each parent point is brought into this tile's frame by adding the anchor
            // and halving, walking backward when to < from; the point at to itself is not emitted,
            // so from 5 to 2 emits points 5, 4 and 3.
            if (deltaTo - deltaFrom == 0) {
                if (to < from) {
                    for (int k = from; k > to; k--) {
                        dst[pos++] = (source[k] + anchor) / 2;
                    }
                } else {
                    for (int k = from; k < to; k++) {
                        dst[pos++] = (source[k] + anchor) / 2;
                    }
                }
            } else if (to - from == 0) {
                System.arraycopy(deltas, deltaFrom, dst, pos, deltaTo - deltaFrom);
            } else {
                int span;
                // Both present: the points are refined over several levels, each splitting some
                // points in two.
                int total = (span = Math.abs(to - from)) + deltaTo - deltaFrom;
                long spanLong = span;
                long deltaCount = deltaTo - deltaFrom;
                int levels;
                if (spanLong == 0L) {
                    levels = 0;
                } else {
                    // levels is the smallest shift of at least 1 with span << shift >= span +
                    // deltaCount: span 3 with 3 deltas gives 1 (6 >= 6), span 3 with 5 deltas
                    // gives 2 (6 < 8, 12 >= 8).
                    int shift = 1;
                    long sum = deltaCount + spanLong;
                    for (; spanLong << shift < sum; shift++) {
                    }
                    levels = shift;
                }
                int topLevel = levels;
                int remaining = levels;
                int curFrom = from;
                int curTo = to;
                int deltaPos = deltaFrom;
                while (remaining > 0) {
                    int depth = remaining - 1;
                    // levelSize is total halved, rounding up, once per deeper level still to come:
                    // total 8 at depth 1 gives 4. added is how many points this level splits and
                    // so how many deltas it uses.
                    int levelSize = total;
                    for (int k = 0; k < depth; k++) {
                        levelSize = (levelSize + 1) / 2;
                    }
                    int added = levelSize - span;
                    int deltaEnd = deltaPos + added;
                    // Each level writes levelSize values into the tail of the region ending at pos
                    // + total, where the next level reads them back.
                    int outStart = pos + total - span - added;
                    if (curTo < curFrom) {
                        int srcPos = curFrom;
                        int out = outStart;
                        for (int d = deltaPos; d != deltaEnd; d++) {
                            // A split keeps the pair's sum and sets its difference to twice the
                            // delta plus the sum's parity (Math.abs keeps it 0 or 1 for negative
                            // sums): sum 7 with delta 1 gives diff 3 and points 2 and 5; sum 6
                            // with delta 1 gives diff 2 and points 2 and 4.
                            int sum = source[srcPos] + anchor;
                            int diff = (deltas[d] << 1) + Math.abs(sum % 2);
                            dst[out++] = (sum - diff) / 2;
                            dst[out++] = (sum + diff) / 2;
                            srcPos--;
                        }
                        // If a source point remains after the splits, one more point is written
                        // from it, halved but not split.
                        if (srcPos != curTo) {
                            dst[out] = (source[srcPos] + anchor) / 2;
                        }
                    } else {
                        int srcPos = curFrom;
                        int out = outStart;
                        for (int d = deltaPos; d != deltaEnd; d++) {
                            int sum = source[srcPos] + anchor;
                            int diff = (deltas[d] << 1) + Math.abs(sum % 2);
                            dst[out++] = (sum - diff) / 2;
                            dst[out++] = (sum + diff) / 2;
                            srcPos++;
                        }
                        if (srcPos != curTo) {
                            dst[out] = (source[srcPos] + anchor) / 2;
                        }
                    }
                    if (remaining != topLevel) {
                        for (int k = outStart; k < pos + total; k++) {
                            dst[k] <<= 1;
                        }
                    }
                    // For the next level the tail just written becomes the source, its span grows
                    // by the points added, the delta cursor moves past the used deltas, and the
                    // anchor drops to 0 because it was already added at the first level.
                    if (--remaining > 0) {
                        curFrom = outStart;
                        curTo = outStart + span + added;
                        source = dst;
                        deltaPos += added;
                        span += added;
                        anchor = 0;
                    }
                }
            }
        }
    }

    /**
     * Copies gap rows starting at row depth of attribute index from the parent table node into
     * table, after table's existing rows, and returns the last attribute index it consumed so
     * callers continue at result + 1. The attribute's kind picks the layout: cumulative ends with
     * references and flags, a reference with a flag, a cumulative list of references, a nested
     * group, a single reference, or plain values. References are 1-based rows renumbered through
     * their class's parent-to-child map, 0 staying 0.
     */
    private int walkNode(ClassTable2 node, int index, int depth, int gap, ClassObject type, ClassTable2 table) {
        // Kind 5 spans three columns: cumulative element ends at index, references at index + 1
        // and booleans at index + 2.
        if (type.attributes[(short)index].actualType.getId() == 5) {
            IntArray array = this.tryGetChild(type.attributes[(short)(index + 1)].declaredType.getId());
            int[] counts = (int[])node.values[index];
            int baseCount = table.offsets[index];
            table.setCount(index, baseCount + gap);
            int refColumn = index + 1;
            int flagColumn = index + 2;
            int[] refIds = (int[])node.values[refColumn];
            boolean[] childFlags = (boolean[])node.values[flagColumn];
            for (int row = 0; row < gap; row++) {
                // Elements of a row run from the previous row's end to its own end, the very first
                // row starting at 0.
                int first = (row + depth == 0) ? 0 : counts[row + depth - 1];
                int last = counts[row + depth];
                int added = 0;
                if (array != null && array.size() != 0) {
                    for (int k = first; k < last; k++) {
                        // References to rows this tile dropped map to 0 and are left out, so an
                        // output list can be shorter than the parent's.
                        if (refIds[k] != 0 && array.get(refIds[k] - 1) != 0) {
                            int link = array.get(refIds[k] - 1);
                            // For a parent edge cut into several child rows the map holds the last
                            // such row and links points from it to the first, so the walk starts
                            // at the first piece.
                            if (this.links != null && this.links.length != 0 && this.links[link - 1] != 0) {
                                link = this.links[link - 1];
                            }
                            // A negative link marks a child row running opposite to its parent
                            // edge, so its copied flag is inverted.
                            int negated = (link < 0) ? 1 : 0;
                            int abs = Math.abs(link);
                            int runStart = table.offsets[refColumn];
                            table.advance(refColumn);
                            table.setLastValue(refColumn, abs);
                            table.advance(flagColumn);
                            if (negated != 0) {
                                table.setLastFlag(flagColumn, !childFlags[k]);
                            } else {
                                table.setLastFlag(flagColumn, childFlags[k]);
                            }
                            added++;
                            // Example: an edge cut into child rows 1, 2 and 3 leaves the map at 3
                            // and links 1 to 2, 2 to 3 and 3 to 1; the lookup turns 3 into 1, the
                            // walk then appends 2 and 3 and stops on coming back to 1, giving 1,
                            // 2, 3.
                            if (this.links != null && this.links.length != 0 && this.links[abs - 1] != 0) {
                                int next = this.links[abs - 1];
                                while (Math.abs(next) != abs) {
                                    int nextNegated = (next < 0) ? 1 : 0;
                                    int nextAbs = Math.abs(next);
                                    table.advance(refColumn);
                                    table.setLastValue(refColumn, nextAbs);
                                    table.advance(flagColumn);
                                    if (nextNegated != 0) {
                                        table.setLastFlag(flagColumn, !childFlags[k]);
                                    } else {
                                        table.setLastFlag(flagColumn, childFlags[k]);
                                    }
                                    next = this.links[nextAbs - 1];
                                    added++;
                                }
                                // When the parent's flag is set, the pieces just appended are
                                // reversed in both columns, giving 3, 2, 1 in the example above.
                                if (childFlags[k]) {
                                    int runEnd = table.offsets[refColumn];
                                    int[] indices = (int[])table.values[refColumn];
                                    int low = runStart;
                                    int high = runEnd - 1;
                                    while (low < high) {
                                        int temp = indices[low];
                                        indices[low] = indices[high];
                                        indices[high] = temp;
                                        low++;
                                        high--;
                                    }
                                    boolean[] indices2 = (boolean[])table.values[flagColumn];
                                    int low2 = runStart;
                                    int high2 = runEnd - 1;
                                    while (low2 < high2) {
                                        boolean temp2 = indices2[low2];
                                        indices2[low2] = indices2[high2];
                                        indices2[high2] = temp2;
                                        low2++;
                                        high2--;
                                    }
                                }
                            }
                        }
                    }
                }
                int[] set = (int[])table.values[index];
                // The row's cumulative end is the previous output end plus the references added,
                // counted from 0 for the first output row.
                set[baseCount + row] = (baseCount + row == 0) ? added : set[baseCount + row - 1] + added;
            }
            return index + 2;
        }
        // Kind 4: a reference at index and a boolean at index + 1, copied row for row with the
        // reference renumbered.
        if (type.attributes[(short)index].actualType.getId() == 4) {
            int start;
            IntArray array2 = this.tryGetChild(type.attributes[(short)index].declaredType.getId());
            table.setCount(index, (start = table.offsets[index]) + gap);
            boolean[] sourceFlags = (boolean[])node.values[index + 1];
            table.setCount(index + 1, start + gap);
            boolean[] target = (boolean[])table.values[index + 1];
            int[] targetRef = (int[])table.values[index];
            for (int row = 0; row < gap; row++) {
                int ref;
                targetRef[start + row] = (ref = ((int[])node.values[index])[row + depth]) == 0 ? ref : array2.get(ref - 1);
                target[start + row] = sourceFlags[row + depth];
            }
            return index + 1;
        }
        // An array of one member that has a declared type: cumulative ends at index and references
        // at index + 1. Only references whose row survives in this tile are kept, and each row's
        // new end is the target column's running count.
        if (type.attributes[(short)index].typeCode == 13 && type.getArraySize((short)index) == 1 && type.attributes[(short)(index + 1)].hasDeclaredType()) {
            IntArray array4 = this.tryGetChild(type.attributes[(short)(index + 1)].declaredType.getId());
            int[] sourceValues = (int[])node.values[index + 1];
            int targetIndex = index + 1;
            // Elements of row depth start at the previous row's end, 0 for row 0.
            int start = (depth == 0) ? 0 : ((int[])node.values[index])[depth - 1];
            int pos = start;
            for (int row = depth; row < depth + gap; row++) {
                int end = ((int[])node.values[index])[row];
                for (int srcIndex = pos; srcIndex < end; srcIndex++) {
                    int ref;
                    if ((ref = sourceValues[srcIndex]) != 0 && array4 != null && array4.size() != 0 && array4.get(ref - 1) != 0) {
                        table.advance(targetIndex);
                        table.setLastValue(targetIndex, array4.get(ref - 1));
                    }
                }
                table.advance(index);
                table.setLastValue(index, table.offsets[targetIndex]);
                pos = end;
            }
            return index + 1;
        }
        // Any other array groups memberCount following attributes sharing the cumulative ends at
        // index. The element range covering the rows is found first: ends [2,5,9] with depth 1 and
        // gap 2 give elements 2..8, which each member copies through a recursive call.
        if (type.attributes[(short)index].typeCode == 13) {
            int memberCount = type.getArraySize((short)index);
            int first = (depth == 0) ? 0 : ((int[])node.values[index])[depth - 1];
            int last = ((int[])node.values[index])[depth + gap - 1];
            int member = index;
            // Each recursive call returns the last attribute it used, so member + 1 is the next
            // member even when one member spans several columns.
            while (member + 1 <= index + memberCount && last - first >= 0) {
                member = this.walkNode(node, member + 1, first, last - first, type, table);
            }
            // Ends are rebased onto the target's current total: with ends [2,5,9], depth 1, gap 2
            // and an existing total of 10, the appended ends are 13 and 17.
            int previous = (depth == 0) ? 0 : ((int[])node.values[index])[depth - 1];
            int total = (table.offsets[index] == 0) ? 0 : ((int[])table.values[index])[table.offsets[index] - 1];
            for (int row = depth; row < depth + gap; row++) {
                table.advance(index);
                int end = ((int[])node.values[index])[row];
                total += end - previous;
                table.setLastValue(index, total);
                previous = end;
            }
            return member;
        }
        // A single reference column: each non-zero value is replaced by the child row its class
        // map holds.
        if (type.attributes[(short)index].hasDeclaredType()) {
            IntArray array7 = this.tryGetChild(type.attributes[(short)index].declaredType.getId());
            int start = table.offsets[index];
            table.setCount(index, start + gap);
            for (int row = 0; row < gap; row++) {
                int ref = ((int[])node.values[index])[row + depth];
                ref = ((ref != 0) ? array7.get(ref - 1) : ref);
                ((int[])table.values[index])[start + row] = ref;
            }
            return index;
        }
        // Plain values are copied unchanged; an exception from the copy is logged instead of
        // thrown.
        int start = table.offsets[index];
        table.setCount(index, start + gap);
        try {
            if (gap > 0) {
                System.arraycopy(node.values[index], depth, table.values[index], start, gap);
            }
        } catch (Exception e) {
            log.error(e.toString());
        }
        return index;
    }

    /**
     * Fills this tile's class 6 table from the parent's islands in the manner of buildLevel, but
     * with edits from class 17 that become newly appended rows instead of patching copied ones. A
     * first pass updates the class 6 map and, when edits exist, the remap cycles; a second pass
     * copies runs of consecutive parent rows through walkNode, stopping short of the row equal to
     * the next edit key.
     */
    private void rebuildIslands() throws RaveException {
        Tile parent;
        if (this.getParent() == null) {
            return;
        }
        ClassTable2 table = (parent = (Tile)this.getParent()).islands;
        if (table == null || table.offsets[0] == 0) {
            return;
        }
        ClassTable2 table2;
        if ((table2 = this.findTable((short)6)) == null) {
            table2 = this.addRecord(table.classObject);
        }
        ClassObject classObj = this.getDataset().classObjectById((short)6);
        int[] counts = new int[1];
        DataObject sourceData = this.findData((short)17, (short)0, counts);
        int sourceTotal = counts[0];
        IntSlice slice2 = this.getChild((short)6);
        int length = slice2.length;
        int sourceIndex = 0;
        IntArray indexes;
        if ((indexes = this.tryGetChild((short)6)) == null) {
            System.out.println("That strange favourite island bug again..");
            indexes = new IntArray();
        }
        // Sized to the parent's island count so any listed parent row can index it.
        indexes.resize(table.offsets[0]);
        for (int row = 0; row < length; row++) {
            if (sourceTotal != 0) {
                // islandId is the child row this parent row was mapped to before, 0 if none.
                int islandId = indexes.get(slice2.get(row) - 1);
                int newId = row + 1;
                final Tile tile = this;
                if (tile.remap == null || tile.remap.length == 0) {
                    IntSlice slice3 = tile.getChild((short)6);
                    tile.remap = new int[slice3.length];
                }
                // newId is inserted after islandId in that cycle: islandId now points to newId and
                // newId takes islandId's old successor; a row without an earlier mapping points to
                // itself.
                if (islandId != 0 && tile.remap[islandId - 1] != 0) {
                    int swap = tile.remap[islandId - 1];
                    tile.remap[islandId - 1] = newId;
                    tile.remap[newId - 1] = swap;
                } else {
                    tile.remap[newId - 1] = newId;
                }
            }
            indexes.set(slice2.get(row) - 1, row + 1);
        }
        int row = 0;
        while (row < length) {
            int firstRow = slice2.get(row) - 1;
            // Integer.MAX_VALUE once the edits are used up, so no row matches it.
            int sourceValue = (sourceIndex < sourceTotal) ? sourceData.getArrayValue(sourceIndex).getInt((short)0) : Integer.MAX_VALUE;
            int nextStart = 1;
            boolean matchesSource = false;
            if (slice2.get(row) == sourceValue) {
                matchesSource = true;
            } else {
                while (row + nextStart < length && slice2.get(row + nextStart) - 1 == firstRow + nextStart && slice2.get(row + nextStart) != sourceValue) {
                    nextStart++;
                }
                if (row + nextStart < length && slice2.get(row + nextStart) - 1 == firstRow + nextStart && slice2.get(row + nextStart) == sourceValue) {
                    matchesSource = true;
                    nextStart++;
                }
            }
            // The matching row is taken off the run so walkNode copies only the rows before it:
            // rows [3,4,5] with key 5 copy 3 and 4, and the edit supplies the row for 5; when the
            // first row already matches, nothing is copied.
            if (matchesSource) {
                nextStart--;
            }
            if (nextStart > 0) {
                int attribute = 0;
                while (attribute < table.getSize()) {
                    attribute = this.walkNode(table, attribute, firstRow, nextStart, classObj, table2) + 1;
                }
                row += nextStart;
            }
            if (matchesSource) {
                DataObject subobject = sourceData.getArrayValue(sourceIndex).getSubobject(1);
                int[] srcLongStart = new int[1];
                int[] srcLongitudes = subobject.getArrayInfo((short)0, srcLongStart);
                int srcLongOffset = srcLongStart[0];
                int[] srcInvStart = new int[1];
                boolean[] srcInverts = subobject.getBooleanArrayInfo((short)1, srcInvStart);
                int srcInvOffset = srcInvStart[0];
                int arraySize = subobject.getArraySize();
                // The edit row is appended after the copied rows and filled from the edit's int
                // and boolean arrays, which share one size.
                table2.advanceAll();
                DataObject destination = DataObject.create(table2, (short)0, this, table2.offsets[0]);
                destination.arrayResize(arraySize);
                int[] destLongStart = new int[1];
                int[] destLongitudes = destination.getArrayInfo((short)0, destLongStart);
                int destLongOffset = destLongStart[0];
                int[] destInvStart = new int[1];
                boolean[] destInverts = destination.getBooleanArrayInfo((short)1, destInvStart);
                int destInvOffset = destInvStart[0];
                for (int nodeIndex = 0; nodeIndex < arraySize; nodeIndex++) {
                    destLongitudes[destLongOffset + nodeIndex] = srcLongitudes[srcLongOffset + nodeIndex];
                    destInverts[destInvOffset + nodeIndex] = srcInverts[srcInvOffset + nodeIndex];
                }
                // Advancing row here skips the matched parent row, since the edit stands in for
                // it.
                sourceIndex++;
                row++;
            }
        }
    }

    /**
     * Before classObj itself is built, builds the table of each class its attributes declare that
     * this tile still lacks; class 6 goes through rebuildIslands and any other class through
     * buildLevel.
     */
    private void buildLevels(ClassObject classObj) throws RaveException {
        for (int i = 0; i < classObj.getAttributeCount(); i++) {
            AttributeInfo attr;
            if ((attr = classObj.attributes[(short)i]).hasDeclaredType()) {
                short id;
                if (this.findTable(id = attr.declaredType.getId()) == null) {
                    if (id == 6) {
                        this.rebuildIslands();
                    } else {
                        this.buildLevel(id);
                    }
                }
            }
        }
    }

    /**
     * Finds the edit row of class root for this tile and, when level is not 0, for that level.
     * Paged datasets keep the table on the parent with this tile's index as owner; otherwise it is
     * this tile's own table with owner 0.
     */
    private DataObject findData(short root, short level, int[] sizeOut) {
        if (this.getParent() == null) {
            return null;
        }
        ClassTable2 table;
        short ownerId;
        if (this.getDataset().isPaged()) {
            table = this.getParent().findTable(root);
            ownerId = this.getIndex();
        } else {
            table = this.findTable(root);
            ownerId = 0;
        }
        DataObject found = this.findRow(table, ownerId, level);
        // sizeOut is left untouched when there is no parent, so callers pass a zeroed array.
        sizeOut[0] = ((found != null) ? found.getArraySize() : 0);
        return found;
    }

    /**
     * Returns attribute 1 of the first 1-based row whose column 0 equals ownerIndex and, unless
     * level is 0, whose column 5 equals level; level 0 accepts any row.
     */
    private DataObject findRow(ClassTable2 table, int ownerIndex, short level) {
        if (table != null) {
            for (int i = 0; i < table.offsets[0]; i++) {
                if (table.getShort(i + 1, (short)0) == ownerIndex && (level == 0 || (level != 0 && level == table.getShort(i + 1, (short)5)))) {
                    return DataObject.create(table, (short)1, this, i + 1);
                }
            }
        }
        return null;
    }

    /**
     * Creates the child at index: its level from getChildLevel, its baseOffset and stride from
     * computeRange when it stays on this level, and a level2 one below this tile's. Lower bounds
     * come from readParentCoords and upper bounds from readCoords; the center is their integer
     * midpoint, so 10 and 21 give 15.
     */
    @Override
    final Cluster2 createChild(short index) {
        Tile child;
        (child = new Tile(this.getDataset(), this, index)).level = this.getChildLevel((int)index);
        if (child.level == this.level) {
            int[] range = this.computeRange((int)index);
            child.baseOffset = range[0];
            child.stride = range[1];
        }
        child.setLevel(this.getLevel2() - 1);
        int[] lower = child.getLowerBounds();
        int[] upper = child.getUpperBounds();
        int[] center2 = child.center;
        this.readParentCoords(index, lower);
        this.readCoords(index, upper);
        for (int i = 0; i < lower.length; i++) {
            center2[i] = (upper[i] + lower[i]) / 2;
        }
        return child;
    }

    /**
     * True for class ids above datasetInfoId, e.g. 13 and up when it is 12; onRecordStart and
     * onLoad rebuild only those classes from the parent.
     */
    private boolean isBeyondDepth(short index) {
        GeoDataset dataset;
        if (index >= (short)((dataset = this.getDataset()).datasetInfoId + 1)) {
            return true;
        }
        return false;
    }

    /**
     * Runs as table tableIndex starts loading. On the first call of a child tile it makes one
     * empty map per parent table and, in paged datasets, copies the class 1 rows at once, since
     * getChild reads the child lists from the parent there. Then class 6 is rebuilt, classes above
     * datasetInfoId are built together with the classes they declare, and classes 1 and 3 are left
     * to copyFromParent and the class 14 handler in onRecordEnd.
     */
    @Override
    final void onRecordStart(int tableIndex) throws RaveException {
        if (this.arrayLists == null && this.getParent() != null) {
            this.arrayLists = new IntArray[this.getParent().records.length];
            for (int i = 0; i < this.getParent().records.length; i++) {
                this.arrayLists[i] = new IntArray();
            }
            if (this.getDataset().isPaged()) {
                this.copyFromParent();
            }
        }
        ClassTable2 table = this.records[tableIndex];
        ClassObject classObj;
        switch ((classObj = table.classObject).getId()) {
            case 1:
            case 3:
                return;
            case 6:
                this.rebuildIslands();
                return;
            default:
                if (this.isBeyondDepth(classObj.getId())) {
                    this.buildLevels(classObj);
                    this.buildLevel(classObj.getId());
                }
                return;
        }
    }

    /**
     * Runs after the superclass as table index ends. A root's class 1 end sets its bounds from the
     * table's last two rows; class 14 rebuilds the class 3 edges; the datasetInfoId class resets
     * the center to zeros; outside paged datasets the end of class 26 triggers copyFromParent,
     * because getChild reads that table from this tile there.
     */
    @Override
    final void onRecordEnd(int index) throws RaveException {
        super.onRecordEnd(index);
        ClassTable2 table = this.records[index];
        short id;
        if ((id = table.classObject.getId()) == 1) {
            if (this.getParent() == null) {
                final Tile tile = this;
                int[] lower = tile.getLowerBounds();
                int[] upper = tile.getUpperBounds();
                final int[] n = tile.center;
                ClassTable2 table2 = tile.findTable((short)1);
                int rows = table2.offsets[0];
                for (int dim = 0; dim < lower.length; dim++) {
                    // Lower bounds come from row rows - 1 and upper bounds from row rows, the last
                    // two rows of the 1-based table.
                    lower[dim] = table2.getInt(rows - 1, (short)(dim + 1));
                    upper[dim] = table2.getInt(rows, (short)(dim + 1));
                    n[dim] = (upper[dim] + lower[dim]) / 2;
                }
                return;
            }
        } else {
            if (id == 14) {
                final Tile tile = this;
                if (tile.findTable((short)14) != null) {
                    if (tile.findTable((short)3) == null) {
                        tile.addRecord(tile.getDataset().classObjectById((short)3));
                    }
                    ClassTable2 table5 = tile.findTable((short)14);
                    ClassTable2 table3 = tile.findTable((short)3);
                    Tile parent2;
                    ClassTable2 p = (parent2 = (Tile)tile.getParent()).edgeData;
                    // Reserves rows for every class 14 row and point room per coordinate column:
                    // when the parent has one child, the parent's offsets[3] plus offsets[1];
                    // otherwise three times table5's offsets[1].
                    int rowCount = table3.offsets[0];
                    table3.reserveAll(rowCount + table5.offsets[0]);
                    int l = table3.offsets[3];
                    if (tile.getParent().getChildCount() == 1) {
                        l += p.offsets[3] + p.offsets[1];
                    } else {
                        l += table5.offsets[1] * 3;
                    }
                    for (int dim = 0; dim < tile.getDimension2(); dim++) {
                        table3.ensureCapacity(3 + dim, l);
                    }
                    int[] is = new int[1];
                    // Class 13 edits are matched in order against the parent edge number each
                    // child row lists.
                    DataObject edits = tile.findData((short)13, (short)0, is);
                    int editCount = is[0];
                    IntArray array = tile.tryGetChild((short)1);
                    IntSlice slice = tile.getChild((short)3);
                    IntArray array3;
                    IntArray array2 = array3 = tile.tryGetChild((short)3);
                    array2.resize(p.offsets[0]);
                    int editIndex = 0;
                    int row = 1;
                    int rows = table5.offsets[0];
                    // p is the parent's class 3 table: its node columns and cumulative point ends
                    // give parent edge e's points starting at pointEnds[e - 2], or 0 for e = 1.
                    int[] pointEnds = (int[])p.values[2];
                    int[] startNodes = (int[])p.values[0];
                    int[] endNodes = (int[])p.values[1];
                    int[] deltaEnds = (int[])table5.values[0];
                    final int[] n2 = (parent2 = (Tile)tile.getParent()).center;
                    // Anchor per dimension: parent center minus this center, times 1 << (level2 +
                    // 1) because + binds before <<; level2 3 with centers 100 and 96 gives 64.
                    final int[] n3 = PointFunctions.mult(PointFunctions.sub(n2, tile.center), 1 << tile.getLevel2() + 1);
                    while (row <= rows) {
                        int get = slice.get(row - 1);
                        int editId = (editIndex < editCount) ? edits.getArrayValue(editIndex).getInt((short)0) : Integer.MAX_VALUE;
                        // A row whose parent edge matches the next edit takes only part of that
                        // edge: it starts firstOffset points in, walks x2 points (backward when
                        // negative) and uses the edit's own end nodes, renumbered through the
                        // class 1 map in paged datasets.
                        if (get == editId) {
                            DataObject arrayValue;
                            int firstOffset = (arrayValue = edits.getArrayValue(editIndex)).getInt((short)1);
                            int x1 = ((get == 1) ? 0 : pointEnds[get - 2]) + firstOffset;
                            int x2 = arrayValue.getInt((short)2);
                            int node1 = arrayValue.getInt((short)3);
                            int node2 = arrayValue.getInt((short)4);
                            if (tile.getDataset().isPaged()) {
                                node1 = array.get(node1 - 1);
                                node2 = array.get(node2 - 1);
                            }
                            // y1 and y2 pick this row's deltas out of the cumulative ends in
                            // table5 column 0.
                            int y1 = (row == 1) ? 0 : deltaEnds[row - 2];
                            int y2 = deltaEnds[row - 1] - y1;
                            tile.interpolate(x1, x2, p, node1, node2, y1, y2, table5, table3, n3);
                            int get2 = array3.get(get - 1);
                            // A piece counts as reversed when x2 is negative, or when it is 0 and
                            // firstOffset is 1.
                            boolean reversed = !(x2 >= 0 && (x2 != 0 || firstOffset != 1));
                            final int newId3 = get2;
                            Tile tile3 = tile;
                            // links is sized lazily to the number of child edge rows.
                            if (tile3.links == null || tile3.links.length == 0) {
                                IntSlice slice2 = tile3.getChild((short)3);
                                tile3.links = new int[slice2.length];
                            }
                            // newId3 is the previous child row cut from the same parent edge; the
                            // new row is inserted after it in that edge's cycle with its own sign,
                            // or else forms a cycle by itself.
                            if (newId3 != 0) {
                                int x3 = tile3.links[newId3 - 1];
                                tile3.links[newId3 - 1] = (reversed ? (-row) : row);
                                tile3.links[row - 1] = x3;
                            } else {
                                tile3.links[row - 1] = (reversed ? (-row) : row);
                            }
                            // The class 3 map now holds the latest child row for this parent edge,
                            // which walkNode follows into the cycle.
                            array3.set(get - 1, row);
                            row++;
                            editIndex++;
                        } else {
                            int get3;
                            // Rows up to the next edit match copy their whole parent edge, with
                            // both end nodes renumbered through the class 1 map.
                            for (; row <= rows && (get3 = slice.get(row - 1)) != editId; row++) {
                                int firstPoint = (get3 == 1) ? 0 : pointEnds[get3 - 2];
                                int pointCount = pointEnds[get3 - 1] - firstPoint;
                                int y3 = (row == 1) ? 0 : deltaEnds[row - 2];
                                int y4 = deltaEnds[row - 1] - y3;
                                tile.interpolate(firstPoint, pointCount, p, array.get(startNodes[get3 - 1] - 1), array.get(endNodes[get3 - 1] - 1), y3, y4, table5, table3, n3);
                                array3.set(get3 - 1, row);
                            }
                        }
                    }
                    // The class 14 columns are released once all edges are rebuilt from them.
                    table5.values = null;
                }
                return;
            }
            if (id == this.getDataset().datasetInfoId) {
                this.center = new int[this.getDataset().getDimension()];
                return;
            }
            if (id == 26 && !this.getDataset().isPaged()) {
                this.copyFromParent();
            }
        }
    }

    /**
     * Builds every class above datasetInfoId that the parent has and this tile still lacks, caches
     * the class 1, 3 and 6 tables, drops the links and remap cycles, and outside paged datasets
     * drops the values of classes 15, 18 and 21.
     */
    @Override
    final void onLoad() throws RaveException {
        super.onLoad();
        if (this.getParent() != null) {
            // Maps are made here as well when no record event created them.
            if (this.arrayLists == null || this.arrayLists.length == 0) {
                this.arrayLists = new IntArray[this.getParent().records.length];
                for (int i = 0; i < this.arrayLists.length; i++) {
                    this.arrayLists[i] = new IntArray();
                }
            }
            for (int i = 0; i < this.getParent().records.length; i++) {
                ClassTable2 table;
                short id;
                if (this.isBeyondDepth(id = (table = this.getParent().records[i]).classObject.getId()) && this.findTable(id) == null) {
                    this.buildLevels(table.classObject);
                    this.buildLevel(id);
                }
            }
        }
        this.data = this.findTable((short)1);
        this.edgeData = this.findTable((short)3);
        this.islands = this.findTable((short)6);
        this.links = null;
        this.remap = null;
        if (!this.getDataset().isPaged()) {
            for (int i = 0; i < this.records.length; i++) {
                ClassTable2 table2;
                short id2;
                if (this.records[i] != null && ((id2 = (table2 = this.records[i]).classObject.getId()) == 15 || id2 == 21 || id2 == 18)) {
                    table2.values = null;
                }
            }
        }
    }

    /**
     * Copies coordinate columns 1..dimension of the given data row into out.
     */
    final void readBounds(int row, int[] out) {
        this.readInts(DataObject.createRoot(this.data, this, row), out);
    }

    /**
     * Column dim + 1 goes to out[dim], so out needs at least getDimension2 entries.
     */
    final void readInts(DataObject object, int[] out) {
        for (short dim = 0; dim < this.getDimension2(); ++dim) {
            out[dim] = object.getInt((short)(dim + 1));
        }
    }

    /**
     * Builds bounds and flags once; the null check is repeated under the lock so a caller that
     * waited does not rebuild. Nothing happens for a tile without a class 3 table.
     */
    final void computeBounds() {
        if (this.edgeData != null && this.bounds == null) {
            synchronized (this) {
                if (this.bounds != null) {
                    return;
                }
                int dim = this.getDimension2();
                int stride = dim << 1;
                int[] result = new int[this.edgeData.offsets[0] * stride];
                int[] startNodes = (int[])this.edgeData.values[0];
                int[] endNodes = (int[])this.edgeData.values[1];
                int[] pointEnds = (int[])this.edgeData.values[2];
                int[][] edgeCoords = new int[this.getDimension2()][];
                int[][] nodeCoords = new int[this.getDimension2()][];
                for (int d = 0; d < dim; d++) {
                    edgeCoords[d] = (int[])this.edgeData.values[d + 3];
                    nodeCoords[d] = (int[])this.data.values[d + 1];
                }
                int shift = this.getLevel2();
                // Each edge box starts from its two end nodes' coordinates in data and then grows
                // to cover its stored points.
                for (int edge = 0; edge < this.edgeData.offsets[0]; edge++) {
                    int minPos = edge * stride;
                    int maxPos = minPos + dim;
                    int startNode = startNodes[edge];
                    int endNode = endNodes[edge];
                    for (int d = 0; d < dim; d++) {
                        result[minPos + d] = Math.min(nodeCoords[d][startNode - 1], nodeCoords[d][endNode - 1]);
                        result[maxPos + d] = Math.max(nodeCoords[d][startNode - 1], nodeCoords[d][endNode - 1]);
                    }
                    int firstPoint = edge == 0 ? 0 : pointEnds[edge - 1];
                    int lastPoint = pointEnds[edge];
                    for (int point = firstPoint; point < lastPoint; point++) {
                        for (int d = 0; d < dim; d++) {
                            // Stored points are scaled by 2^level2 around center: arithmetic
                            // shift, then offset, so 40 at level2 3 with center 1000 gives 1005;
                            // negative values round down, -3 >> 1 being -2.
                            int value = (edgeCoords[d][point] >> shift) + this.center[d];
                            if (value < result[minPos + d]) {
                                result[minPos + d] = value;
                            }
                            if (value > result[maxPos + d]) {
                                result[maxPos + d] = value;
                            }
                        }
                    }
                }
                // Island flags: an island with no edges gets 15, all four bits; otherwise each
                // place where one edge's end node differs from the next edge's start, plus the
                // closing gap from the last end back to the first start, adds the bits
                // connectionMask gives for that pair of nodes.
                if (this.islands != null && this.flags == null) {
                    this.flags = new byte[this.islands.offsets[0]];
                    int[] edgeEnds = (int[])this.islands.values[0];
                    int[] edgeRefs = (int[])this.islands.values[1];
                    boolean[] reversed = (boolean[])this.islands.values[2];
                    for (int island = 0; island < this.islands.offsets[0]; island++) {
                        int firstEdge = island == 0 ? 0 : edgeEnds[island - 1];
                        int lastEdge = edgeEnds[island];
                        if (lastEdge - firstEdge == 0) {
                            this.flags[island] = 15;
                        } else {
                            this.flags[island] = 0;
                            int previousEnd = 0;
                            int firstStart = 0;
                            for (int k = firstEdge; k < lastEdge; k++) {
                                int edge = edgeRefs[k];
                                int from = startNodes[edge - 1];
                                int to = endNodes[edge - 1];
                                int edgeStart = from;
                                int edgeEnd = to;
                                // A reversed reference walks its edge from end node to start node.
                                if (reversed[k]) {
                                    edgeStart = to;
                                    edgeEnd = from;
                                }
                                // previousEnd 0 marks the first edge, which has nothing before it.
                                if (edgeStart != previousEnd && previousEnd != 0) {
                                    this.flags[island] |= ServerUtils.connectionMask(this, previousEnd, edgeStart);
                                }
                                previousEnd = edgeEnd;
                                if (k == firstEdge) {
                                    firstStart = edgeStart;
                                }
                            }
                            if (firstStart != previousEnd) {
                                this.flags[island] |= ServerUtils.connectionMask(this, previousEnd, firstStart);
                            }
                        }
                    }
                }
                // Assigned last, so a non-null bounds means the island flags, when there are
                // islands, are built too.
                this.bounds = result;
            }
        }
    }

    /**
     * Edge is 1-based and computeBounds must have run: with dimension 2, edge 3 reads the minimum
     * at 8 and the maximum at 10.
     */
    final void getBounds(int edge, int[] min, int[] max) {
        int dim;
        int minPos;
        int maxPos = (minPos = (edge - 1) * ((dim = this.getDimension2()) << 1)) + dim;
        for (int d = 0; d < dim; d++) {
            min[d] = this.bounds[minPos + d];
            max[d] = this.bounds[maxPos + d];
        }
    }

    /**
     * Widens min and max in place to include the edge's box, with the same 1-based layout as
     * getBounds.
     */
    final void expandBounds(int edge, int[] min, int[] max) {
        int dim;
        int minPos = (dim = this.getDimension2()) * 2 * (edge - 1);
        int maxPos = minPos + dim;

        for (int d = 0; d < dim; ++d) {
            if (this.bounds[minPos + d] < min[d]) {
                min[d] = this.bounds[minPos + d];
            }

            if (this.bounds[maxPos + d] > max[d]) {
                max[d] = this.bounds[maxPos + d];
            }
        }

    }

    /**
     * For a 1-based island each set bit pushes one x and one y limit out to this tile's bounds:
     * bit 1 max x and min y, bit 2 max x and max y, bit 4 min x and max y, bit 8 min x and min y.
     * Flags 15 thus give the whole tile; 0 leaves min and max as passed.
     */
    final void getEdgeBounds(int island, int[] min, int[] max) {
        byte corners;
        if ((corners = this.flags[island - 1]) != 0) {
            if ((corners & 1) != 0) {
                max[0] = this.getUpperBounds()[0];
                min[1] = this.getLowerBounds()[1];
            }

            if ((corners & 2) != 0) {
                max[0] = this.getUpperBounds()[0];
                max[1] = this.getUpperBounds()[1];
            }

            if ((corners & 4) != 0) {
                min[0] = this.getLowerBounds()[0];
                max[1] = this.getUpperBounds()[1];
            }

            if ((corners & 8) != 0) {
                min[0] = this.getLowerBounds()[0];
                min[1] = this.getLowerBounds()[1];
            }
        }

    }

    /**
     * Inserts (x, y) where its edgeDistance key falls in the ascending sortedKeys, shifting later
     * coordinates one point up; a key already present is ignored. Keys 0, 100, 200 with key 150
     * give insertAt 2 and keys 0, 100, 150, 200.
     */
    private final void addPoint(int x, int y) {
        int key = ServerUtils.edgeDistance(x, y, this.lowerBounds, this.upperBounds);
        int length = this.sortedKeys.length;
        int insertAt = length;

        for (int k = 0; k < length; ++k) {
            if (key == this.sortedKeys[k]) {
                return;
            }

            if (key < this.sortedKeys[k]) {
                insertAt = k;
                break;
            }
        }

        // The slot is added before the coordinates are shifted one point up into it.
        this.points.addSlot();
        int[] keys = new int[length + 1];
        if (insertAt != 0) {
            System.arraycopy(this.sortedKeys, 0, keys, 0, insertAt);
        }

        if (insertAt != length) {
            System.arraycopy(this.points.coordinates, insertAt * this.points.dimension, this.points.coordinates, (insertAt + 1) * this.points.dimension, (length - insertAt) * this.points.dimension);
            System.arraycopy(this.sortedKeys, insertAt, keys, insertAt + 1, length - insertAt);
        }

        this.points.setX(insertAt, x);
        this.points.setY(insertAt, y);
        this.sortedKeys = keys;
        this.sortedKeys[insertAt] = key;
    }

    /**
     * Descends from an ancestor of origin to the tiles at targetLevel whose side lies on line and
     * overlaps from..to, the neighbours of origin across that side. horizontal means line is a y
     * and from..to runs along x; upperSide selects neighbours on the greater-coordinate side of
     * line. Each neighbour takes origin's side ends as points when they fall strictly inside its
     * own side, and origin takes the neighbour's side ends the same way, so both boundaries list
     * the shared corners.
     */
    private void propagateEdge(int targetLevel, int from, int to, int line, boolean horizontal, boolean upperSide, Tile origin) {
        if (this.getLevel2() == targetLevel) {
            if (horizontal) {
                if (this.lowerBounds[0] < from && this.upperBounds[0] > from) {
                    this.addPoint(from, line);
                }

                if (this.lowerBounds[0] < to && this.upperBounds[0] > to) {
                    this.addPoint(to, line);
                }
            } else {
                if (this.lowerBounds[1] < from && this.upperBounds[1] > from) {
                    this.addPoint(line, from);
                }

                if (this.lowerBounds[1] < to && this.upperBounds[1] > to) {
                    this.addPoint(line, to);
                }
            }

            if (horizontal) {
                int low = this.lowerBounds[0];
                int high = this.upperBounds[0];
                if (origin.lowerBounds[0] < low && origin.upperBounds[0] > low) {
                    origin.addPoint(low, line);
                }

                if (origin.lowerBounds[0] < high && origin.upperBounds[0] > high) {
                    origin.addPoint(high, line);
                }
                return;
            }
            int low = this.lowerBounds[1];
            int high = this.upperBounds[1];
            if (origin.lowerBounds[1] < low && origin.upperBounds[1] > low) {
                origin.addPoint(line, low);
            }

            if (origin.lowerBounds[1] < high && origin.upperBounds[1] > high) {
                origin.addPoint(line, high);
            }
            return;
        }
        // Unloaded children are skipped; a child is entered only when its range overlaps from..to
        // strictly and its matching side lies on line.
        for (short childIndex = 0; childIndex < this.getChildCount(); ++childIndex) {
            if (this.getChildAt(childIndex) != null) {
                Tile child = (Tile)this.getChildAt(childIndex);
                if (horizontal) {
                    if (child.lowerBounds[0] < to && child.upperBounds[0] > from && (upperSide && child.lowerBounds[1] == line || !upperSide && child.upperBounds[1] == line)) {
                        child.propagateEdge(targetLevel, from, to, line, horizontal, upperSide, origin);
                    }
                } else if (child.lowerBounds[1] < to && child.upperBounds[1] > from && (upperSide && child.lowerBounds[0] == line || !upperSide && child.upperBounds[0] == line)) {
                    child.propagateEdge(targetLevel, from, to, line, horizontal, upperSide, origin);
                }
            }
        }

    }

    /**
     * Seeds points with the corners (min x, min y), (max x, min y), (max x, max y) and (min x, max
     * y) under four ascending keys, then adds the corner points shared with neighbouring tiles on
     * each of the four sides.
     */
    public final void hasChildEntries() {
        this.points = new PointArray(2, 4);
        this.sortedKeys = new int[4];
        this.points.setX(0, this.lowerBounds[0]);
        this.points.setY(0, this.lowerBounds[1]);
        this.sortedKeys[0] = 0;
        this.points.setX(1, this.upperBounds[0]);
        this.points.setY(1, this.lowerBounds[1]);
        this.sortedKeys[1] = 536870912;
        this.points.setX(2, this.upperBounds[0]);
        this.points.setY(2, this.upperBounds[1]);
        this.sortedKeys[2] = 1073741824;
        this.points.setX(3, this.lowerBounds[0]);
        this.points.setY(3, this.upperBounds[1]);
        this.sortedKeys[3] = 1610612736;

        // Walk up to the first ancestor that does not share each side and add this tile's corners along it.
        Tile left;
        // Example: if the parent and grandparent share this tile's min x but the great-grandparent
        // does not, the descent starts from the great-grandparent; reaching null means no tile
        // lies beyond that side.
        for (left = (Tile)this.getParent(); left != null && left.lowerBounds[0] == this.lowerBounds[0]; left = (Tile)left.getParent()) {
        }

        if (left != null) {
            // line is this tile's min x; upperSide false selects tiles whose max x equals it.
            left.propagateEdge(this.getLevel2(), this.lowerBounds[1], this.upperBounds[1], this.lowerBounds[0], false, false, this);
        }

        Tile right;
        for (right = (Tile)this.getParent(); right != null && right.upperBounds[0] == this.upperBounds[0]; right = (Tile)right.getParent()) {
        }

        if (right != null) {
            right.propagateEdge(this.getLevel2(), this.lowerBounds[1], this.upperBounds[1], this.upperBounds[0], false, true, this);
        }

        Tile bottom;
        for (bottom = (Tile)this.getParent(); bottom != null && bottom.lowerBounds[1] == this.lowerBounds[1]; bottom = (Tile)bottom.getParent()) {
        }

        if (bottom != null) {
            bottom.propagateEdge(this.getLevel2(), this.lowerBounds[0], this.upperBounds[0], this.lowerBounds[1], true, false, this);
        }

        Tile top;
        for (top = (Tile)this.getParent(); top != null && top.upperBounds[1] == this.upperBounds[1]; top = (Tile)top.getParent()) {
        }

        if (top != null) {
            top.propagateEdge(this.getLevel2(), this.lowerBounds[0], this.upperBounds[0], this.upperBounds[1], true, true, this);
        }

    }

    /**
     * Returns the edgeDistance key of a data row's first two coordinates within this tile's
     * bounds, the same key addPoint sorts on.
     */
    final int levelOf(int row) {
        return ServerUtils.edgeDistance(this.data.getInt(row, (short)1), this.data.getInt(row, (short)2), this.lowerBounds, this.upperBounds);
    }

    /**
     * Chooses the level of tiles collected into cache for the region given by the two bound
     * arrays, trying levels from access up to this tile's level2 under the dataset lock, after
     * calling loader.cancelDataset. It stops at the first level whose share of loaded tiles
     * reaches minLoad; ratio[0] gets the share in percent. It returns at once when access exceeds
     * level2.
     */
    @Override
    public final void loadLevels(ObjectArray cache, int access, int[] offsets, int[] levels, int minLoad, GeoPageCache pageCache, int[] ratio) {
        if (access > getLevel2()) {
            return;
        }
        synchronized (getDataset()) {
            final GeoDataset dataset;
            (dataset = getDataset()).loader.cancelDataset(getDataset());
            int bestLevel = access;
            int bestIncrement = 0;
            for (int n = access; n <= getLevel2(); n++) {
                int missing;
                // Share with integer division: 6 loaded and 2 missing give 100 * 6 / 8 = 75; no
                // missing tiles give 100.
                ratio[0] = ((missing = countTiles(cache, n, offsets, levels, pageCache)) == 0) ? 100 : (100 * cache.size() / (missing + cache.size()));
                if (ratio[0] >= minLoad) {
                    return;
                }
                cache.clear();
                // A strictly greater share replaces the best, so ties keep the lower level and
                // all-zero shares keep access.
                if (ratio[0] > bestIncrement) {
                    bestIncrement = ratio[0];
                    bestLevel = n;
                }
                // pageCache goes only to the first count.
                pageCache = null;
            }
            log.debug(new StringBuilder().append("Returning best level ").append(bestLevel).toString());
            // No level qualified, so the best level is collected again and its share recomputed.
            int size = countTiles(cache, bestLevel, offsets, levels, pageCache);
            ratio[0] = ((size == 0) ? 100 : (100 * cache.size() / (size + cache.size())));
        }
    }

    /**
     * Adds this tile to list when its level2 equals max and, above max, recurses into children
     * whose entries overlap the bounds, in the order of the index table's column 0 (1-based child
     * indexes). An absent child counts as 1 << (ownLevel - 1 - max) missing tiles, e.g. 4 at level
     * 5 with max 2. Tiles below max add nothing.
     */
    private int countTiles(ObjectArray list, int max, int[] lower, int[] upper, GeoPageCache pageCache) {
        int ownLevel = this.getLevel2();
        int missing = 0;
        if (ownLevel == max) {
            list.add(this);
        }
        if (ownLevel > max) {
            short childCount = this.getChildCount();
            for (int k = 0; k < childCount; k++) {
                Tile child = (Tile)this.getChildAt((short)(this.getIndexTable().getInt(k + 1, (short)0) - 1));
                if (this.overlaps(lower, upper, k)) {
                    if (child != null) {
                        missing += child.countTiles(list, max, lower, upper, pageCache);
                    } else {
                        missing += 1 << ownLevel - 1 - max;
                    }
                }
            }
        }
        // With a pageCache, auxiliary is replaced by whatever pageCache.remove returns for it.
        if (pageCache != null) {
            this.auxiliary = pageCache.remove(this.auxiliary);
        }

        return missing;
    }
}

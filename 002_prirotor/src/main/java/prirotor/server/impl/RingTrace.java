package prirotor.server.impl;

import prirotor.DataObject;
import prirotor.PointArray;
import prirotor.misc.ObjectArray;

/**
 * Traces the rings (closed boundaries) of tile faces from their links.
 */
public final class RingTrace {

    /**
     * One piece of a tile boundary, recorded for link index with ring type level. forward and
     * reversed are true when pointsA or pointsB is a tile corner from endpointPair, and false when
     * it is a point read with readBounds; addSegmentCandidates treats a true flag as an end that
     * may be overlapped.
     */
    static final class Segment {
        final Tile face;
        final int[] pointsA;
        final int[] pointsB;
        final boolean forward;
        final boolean reversed;
        final int index;
        final short level;

        Segment(int[] pointsA, boolean forward, int[] pointsB, boolean reversed, Tile face,
                int index, short level) {
            this.face = face;
            this.pointsA = pointsA;
            this.forward = forward;
            this.pointsB = pointsB;
            this.reversed = reversed;
            this.index = index;
            this.level = level;
        }
    }

    /**
     * One border point shared by up to two tiles. Slots and prev links are 1-based, with 0 meaning
     * unset. ring0Left and ring0Right are used when the tile is leftFace, and ring1Left and
     * ring1Right when it is rightFace. parentIndex chains the copies made by resolveRingEntry.
     */
    static final class RingEntry implements Cloneable {

        Tile leftFace = null;
        Tile rightFace = null;
        int leftSlot = 0;
        int rightSlot = 0;
        int leftPrev = 0;
        int rightPrev = 0;
        int ring0Left = 0;
        int ring0Right = 0;
        int ring1Left = 0;
        int ring1Right = 0;
        short leftType = 0;
        short rightType = 0;
        int parentIndex = -1;
        boolean flipped = false;

        @Override
        protected final Object clone() throws CloneNotSupportedException {
            // All fields are copied and the face references are shared. This never throws, so
            // callers can rely on getting an entry back.
            RingEntry entry = new RingEntry();
            entry.leftFace = this.leftFace;
            entry.rightFace = this.rightFace;
            entry.leftSlot = this.leftSlot;
            entry.rightSlot = this.rightSlot;
            entry.leftPrev = this.leftPrev;
            entry.rightPrev = this.rightPrev;
            entry.ring0Left = this.ring0Left;
            entry.ring0Right = this.ring0Right;
            entry.ring1Left = this.ring1Left;
            entry.ring1Right = this.ring1Right;
            entry.leftType = this.leftType;
            entry.rightType = this.rightType;
            entry.parentIndex = this.parentIndex;
            entry.flipped = this.flipped;
            return entry;
        }
    }

    /**
     * flags is indexed by entry number and reset leaves it empty, so it must be at least
     * entries.size() long before traceRing reads it. The getters return the raw bit, 0 or 1 and 0
     * or 2, rather than a boolean.
     */
    public static final class VisitFlags {

        byte[] flags = new byte[0];
        final ObjectArray entries = new ObjectArray(0);

        public final void reset() {
            this.flags = new byte[0];
            this.entries.clear();
        }

        final int isFlagOne(final int id) {
            return this.flags[id] & 1;
        }

        final void setFlagOne(final int id) {
            this.flags[id] |= 1;
        }

        final int isFlagTwo(final int id) {
            return this.flags[id] & 2;
        }

        final void setFlagTwo(final int id) {
            this.flags[id] |= 2;
        }
    }

    /**
     * start and end are entry indexes of the points where the walk leaves and enters a border.
     * lastIndex is the 1-based vertex number. traceRing overwrites depth with the index of the
     * next vertex.
     */
    static final class PathCursor implements Cloneable {

        int start;
        int end;
        final Tile face;
        final int slot;
        int depth;
        int lastIndex;
        boolean closed;

        PathCursor(Tile face, int slot, int depth) {
            this.face = face;
            this.slot = slot;
            this.depth = depth;
        }

        @Override
        protected final Object clone() {
            PathCursor out = new PathCursor(this.face, this.slot, this.depth);
            out.start = this.start;
            out.end = this.end;
            out.lastIndex = this.lastIndex;
            out.closed = this.closed;
            return out;
        }
    }

    static final boolean isInCyclicRange(int value, int min, int max) {
        // When max > min the range is the open interval (min, max); otherwise it wraps, and the
        // result is true outside the closed interval [max, min]. Example: min 3, max 1 accepts 0
        // and 4 but rejects 1, 2 and 3.
        return max > min ? (value > min && value < max) : !(value >= max && value <= min);
    }

    /**
     * Returns true only at a tile corner, where the first coordinate lies on an x bound and the
     * second on a y bound. index is passed as a 1-based row number.
     */
    static final boolean matchesEndpoints(int index, Tile tile) {
        DataObject obj = DataObject.create(
                tile.data,
                (short) 1,
                tile,
                index);
        int pointA = obj.getSubobject(0).getInt();
        int pointB = obj.getSubobject(1).getInt();
        if (pointA != tile.getLowerBounds()[0] && pointA != tile.getUpperBounds()[0] ||
                pointB != tile.getLowerBounds()[1] && pointB != tile.getUpperBounds()[1]) {
            return false;
        }
        return true;
    }

    private static final int resolveRingEntry(ObjectArray entries, int index) {
        // parentIndex is -1 on a fresh entry, so only a value greater than index means a later
        // copy already exists; that copy receives this entry's faces, slots and prev links and is
        // reused.
        int foremost = ((RingEntry) entries.get(index)).parentIndex;
        if (foremost > index) {
            ((RingEntry) entries.get(foremost)).leftFace = ((RingEntry) entries.get(index)).leftFace;
            ((RingEntry) entries.get(foremost)).rightFace = ((RingEntry) entries.get(index)).rightFace;
            ((RingEntry) entries.get(foremost)).leftSlot = ((RingEntry) entries.get(index)).leftSlot;
            ((RingEntry) entries.get(foremost)).rightSlot = ((RingEntry) entries.get(index)).rightSlot;
            ((RingEntry) entries.get(foremost)).leftPrev = ((RingEntry) entries.get(index)).leftPrev;
            ((RingEntry) entries.get(foremost)).rightPrev = ((RingEntry) entries.get(index)).rightPrev;
            return foremost;
        }
        // Otherwise a copy of the entry is appended with its ring and type fields cleared, so a
        // different ring type can take this connection without overwriting the original's
        // assignments.
        RingEntry copy = (RingEntry) entries.get(index);
        RingEntry temp = null;
        try {
            temp = (RingEntry) copy.clone();
        } catch (CloneNotSupportedException e) {
            ;
        }
        // The copy keeps the faces, slots and prev links, but starts with no ring and no type.
        // That is why the loops in assignRingSide always stop on a fresh copy.
        temp.ring0Left = 0;
        temp.ring0Right = 0;
        temp.ring1Left = 0;
        temp.ring1Right = 0;
        temp.leftType = 0;
        temp.rightType = 0;
        // The copy points back to the original's previous parent and the original points forward
        // to the copy, so following parentIndex upward reaches every copy in order of creation.
        temp.parentIndex = foremost;
        entries.add(temp);
        ((RingEntry) entries.get(index)).parentIndex = entries.size() - 1;
        return entries.size() - 1;
    }

    // Corner 0..3 of the tile bounds.
    private static final int[] endpointPair(int value, Tile tile) {
        // Only the first two coordinates are set, and any further ones stay 0. Example: bounds
        // (0,0)-(10,5) with corner 2 give (10,5).
        int[] result = new int[tile.getDimension2()];
        // Corners run 0 = (low x, low y), 1 = (high x, low y), 2 = (high x, high y), 3 = (low x,
        // high y), so stepping k to (k + 1) % 4 walks the bounds in one fixed direction.
        result[0] = value == 0 || value == 3 ? tile.getLowerBounds()[0] : tile.getUpperBounds()[0];
        result[1] = value > 1 ? tile.getUpperBounds()[1] : tile.getLowerBounds()[1];
        return result;
    }

    /**
     * Builds one RingEntry per flagged border point of the tile, pairing it with the entry already
     * made by a neighbouring tile at the same coordinates, and records in tile.scratch the entry
     * index for each point (-1 for points not on the border).
     */
    static void buildRingEntries(ObjectArray entries, Tile tile) {
        int[] pointA = new int[tile.getDimension2()];
        // With no point table there are no border points and scratch is left as it was.
        if (tile.data == null) return;
        // tile.data is read as columns. values[0] holds the border flags, values[d + 1] holds
        // coordinate d, and offsets[0] is the row count.
        int count = tile.data.offsets[0];
        boolean[] flags = (boolean[]) tile.data.values[0];
        // scratch is sized to the point count and filled with -1 before any entry index is
        // written.
        tile.scratch.resize(count, true);
        tile.scratch.assign(-1);
        for (int i = 0; i < count; i++) {
            if (!flags[i]) continue;
            for (int d = 0; d < pointA.length; d++) {
                pointA[d] = ((int[]) tile.data.values[d + 1])[i];
            }
            boolean[] isSrc = new boolean[1];
            boolean border = false;
            // isSrc becomes true when the first matching bound along the axis order is a lower
            // bound, false when it is an upper bound; that choice later picks the right or the
            // left side of the entry.
            for (int d = 0; d < pointA.length; d++) {
                if (pointA[d] == tile.getLowerBounds()[d]) {
                    isSrc[0] = true;
                    border = true;
                    break;
                }
                if (pointA[d] != tile.getUpperBounds()[d]) continue;
                isSrc[0] = false;
                border = true;
                break;
            }
            if (!border) continue;
            boolean onN = isSrc[0];
            boolean onBound = pointA[0] == tile.getLowerBounds()[0] || pointA[0] == tile.getUpperBounds()[0];
            // match is 1 only at a tile corner, where both coordinates lie on a bound; corners
            // pair by coordinates alone, without regard to side.
            int match = onBound &&
                    (pointA[1] == tile.getLowerBounds()[1] || pointA[1] == tile.getUpperBounds()[1]) ?
                    1 : 0;
            int ringIndex = -1;
            if (match != 0) {
                // Corner point: look for an entry with exactly one face from another tile at the same point.
                for (int j = 0; j < entries.size(); j++) {
                    RingEntry entry = (RingEntry) entries.get(j);
                    boolean oneNull =
                            entry.leftFace == null && entry.rightFace != null || entry.leftFace != null && entry.rightFace == null;
                    if (!oneNull) continue;
                    Tile face = entry.leftFace != null ? entry.leftFace : entry.rightFace;
                    int slot = entry.leftFace == null ? entry.rightSlot : entry.leftSlot;
                    // Entries started by this same tile are skipped, so a point never pairs with
                    // itself.
                    if (face == tile) continue;
                    boolean same = true;
                    for (int d = 0; d < pointA.length; d++) {
                        // Slots are stored 1-based, so slot - 1 indexes the coordinate arrays.
                        if (pointA[d] == ((int[]) face.data.values[d + 1])[slot - 1]) continue;
                        same = false;
                        break;
                    }
                    if (!same) continue;
                    ringIndex = j;
                    break;
                }
            } else {
                // A point on a lower bound fills the right side (onN) and one on an upper bound
                // fills the left. A matching entry must have that side empty and the other side
                // filled at the same coordinates.
                for (int j = 0; j < entries.size(); j++) {
                    int slot;
                    RingEntry entry = (RingEntry) entries.get(j);
                    Tile face = onN ? entry.rightFace : entry.leftFace;
                    Tile refFace = onN ? entry.leftFace : entry.rightFace;
                    int flipped = 0;
                    if (face != null) {
                        // A flipped entry whose expected side is already taken can still match,
                        // when the opposite side is empty, by swapping sides; an entry that is not
                        // flipped is skipped.
                        if (!entry.flipped || refFace != null) continue;
                        refFace = face;
                        slot = onN ? entry.rightSlot : entry.leftSlot;
                        flipped = 1;
                    } else {
                        slot = onN ? entry.leftSlot : entry.rightSlot;
                    }
                    if (refFace == null) continue;
                    boolean same = true;
                    for (int d = 0; d < pointA.length; d++) {
                        if (pointA[d] == ((int[]) refFace.data.values[d + 1])[slot - 1]) continue;
                        same = false;
                        break;
                    }
                    if (!same) continue;
                    // The swap moves the existing face to the side this tile does not use, so the
                    // assignment below does not overwrite it.
                    if (flipped != 0) {
                        Tile swapface = entry.leftFace;
                        entry.leftFace = entry.rightFace;
                        entry.rightFace = swapface;
                        int swapslot = entry.leftSlot;
                        entry.leftSlot = entry.rightSlot;
                        entry.rightSlot = swapslot;
                        int swapprev = entry.leftPrev;
                        entry.leftPrev = entry.rightPrev;
                        entry.rightPrev = swapprev;
                    }
                    ringIndex = j;
                    break;
                }
            }
            // Nothing matched, so this point begins a new entry which a neighbouring tile can
            // complete later.
            if (ringIndex < 0) {
                entries.add(new RingEntry());
                ringIndex = entries.size() - 1;
            }
            RingEntry entry = (RingEntry) entries.get(ringIndex);
            if (match != 0) {
                // A corner point takes the left side only when the right is already filled, and
                // otherwise the right.
                if (entry.rightFace != null) {
                    entry.leftFace = tile;
                    // Slots are stored as i + 1 so that 0 can mean unset.
                    entry.leftSlot = i + 1;
                } else {
                    entry.rightFace = tile;
                    entry.rightSlot = i + 1;
                }
                // flipped marks entries set from a corner point, whose side is not fixed yet and
                // may be swapped by a later edge point.
                entry.flipped = true;
            } else {
                if (onN) {
                    entry.rightFace = tile;
                    entry.rightSlot = i + 1;
                } else {
                    entry.leftFace = tile;
                    entry.leftSlot = i + 1;
                }
                entry.flipped = false;
            }
            // scratch is 0-based by point row and holds the entry index, or stays -1.
            tile.scratch.set(i, ringIndex);
        }
        // Each link gives its 1-based number as the prev slot of both of its endpoints.
        if (tile.edgeData == null) return;
        // values[0] and values[1] of the link table hold 1-based start and end point numbers.
        int count2 = tile.edgeData.offsets[0];
        int[] linkData0 = (int[]) tile.edgeData.values[0];
        int[] linkData1 = (int[]) tile.edgeData.values[1];
        for (int i = 0; i < count2; i++) {
            RingTrace.setRingFromLink(entries, i + 1, tile, linkData0[i]);
            RingTrace.setRingFromLink(entries, i + 1, tile, linkData1[i]);
        }
    }

    /**
     * Records slot as the prev link of the entry at point index on this tile's side; if that side
     * already has a prev link, the point's scratch value becomes -1, so later lookups through this
     * point are skipped.
     */
    private static void setRingFromLink(ObjectArray entries, int slot, Tile tile, int index) {
        // index is a 1-based point number and scratch is 0-based. Clearing scratch here means a
        // point reached by two links of the same tile is left out of ring tracing.
        if (tile.scratch.get(index - 1) < 0) {
            return;
        }
        RingEntry entry = (RingEntry) entries.get(tile.scratch.get(index - 1));
        if (entry.leftFace == tile) {
            if (entry.leftPrev != 0) {
                tile.scratch.set(index - 1, -1);
            } else {
                entry.leftPrev = slot;
            }
        } else if (entry.rightPrev == 0) {
            entry.rightPrev = slot;
        } else {
            tile.scratch.set(index - 1, -1);
        }
    }

    /**
     * Stores ring0 on the side of the entry that this tile and flipped select, with type as its
     * ring type. When that side already has a different type, the entry is split through
     * resolveRingEntry until a copy is free or has the same type.
     */
    static final void assignRingSide(ObjectArray entries, int ring0, Tile tile, int index, boolean flipped,
            short type) {
        // Points that are not on the border or were cleared by setRingFromLink have no entry and
        // are ignored.
        if (tile.scratch.get(index - 1) < 0) {
            return;
        }
        int prev = tile.scratch.get(index - 1);
        RingEntry entry = (RingEntry) entries.get(prev);
        // As leftFace, flipped writes ring0Right and rightType, and otherwise ring0Left and
        // leftType. As rightFace, flipped writes ring1Right and leftType, and otherwise ring1Left
        // and rightType. When the tile is neither face, nothing is stored.
        if (entry.leftFace == tile) {
            if (flipped) {
                // Each step either moves to a later copy or appends a copy whose types are 0, so
                // the loop ends at the latest on a newly appended copy.
                while (entry.rightType != 0 && entry.rightType != type) {
                    prev = RingTrace.resolveRingEntry(entries, prev);
                    entry = (RingEntry) entries.get(prev);
                }
                // A different ring on the same side is reported but still overwritten; the later
                // call wins.
                if (entry.ring0Right != 0 && entry.ring0Right != ring0) {
                    System.out.println("Error: Multiple rings at same connection (ring0right)");
                }
                entry.ring0Right = ring0;
                entry.rightType = type;
            } else {
                while (entry.leftType != 0 && entry.leftType != type) {
                    prev = RingTrace.resolveRingEntry(entries, prev);
                    entry = (RingEntry) entries.get(prev);
                }
                if (entry.ring0Left != 0 && entry.ring0Left != ring0) {
                    System.out.println("Error: Multiple rings at same connection (ring0left)");
                }
                entry.ring0Left = ring0;
                entry.leftType = type;
            }
        } else if (entry.rightFace == tile) {
            if (flipped) {
                while (entry.leftType != 0 && entry.leftType != type) {
                    prev = RingTrace.resolveRingEntry(entries, prev);
                    entry = (RingEntry) entries.get(prev);
                }
                if (entry.ring1Right != 0 && entry.ring1Right != ring0) {
                    System.out.println("Error: Multiple rings at same connection (ring1right)");
                }
                entry.ring1Right = ring0;
                entry.leftType = type;
            } else {
                while (entry.rightType != 0 && entry.rightType != type) {
                    prev = RingTrace.resolveRingEntry(entries, prev);
                    entry = (RingEntry) entries.get(prev);
                }
                if (entry.ring1Left != 0 && entry.ring1Left != ring0) {
                    System.out.println("Error: Multiple rings at same connection (ring1left)");
                }
                entry.ring1Left = ring0;
                entry.rightType = type;
            }
        }
    }

    static final int oppositeEndpointValue(ObjectArray entries, int index, Tile tile) {
        Tile face;
        int slot;
        RingEntry entry = (RingEntry) entries.get(index);
        if (entry.leftFace == null) {
            face = entry.rightFace;
            slot = entry.rightSlot;
        } else {
            face = entry.leftFace;
            slot = entry.leftSlot;
        }
        // DataObject rows are numbered from 1, as findMatchingObject's i + 1 shows, so the stored
        // 1-based slot is passed unchanged.
        DataObject obj = DataObject.create(
                face.data,
                (short) 1,
                face,
                slot);
        // Uses the first coordinate pair of the point on whichever face is set, preferring the
        // left face.
        return ServerUtils.edgeDistance(obj.getSubobject(0).getInt(), obj.getSubobject(1).getInt(), tile.getLowerBounds(), tile.getUpperBounds());
    }

    static final int[] ringEdgePoints(RingEntry ptr) {
        // Expects at least one face set; with both null, face.getDimension2() throws.
        Tile face = ptr.leftFace != null ? ptr.leftFace : ptr.rightFace;
        int[] output = new int[face.getDimension2()];
        if (ptr.leftFace != null) {
            ptr.leftFace.readBounds(ptr.leftSlot, output);
        } else if (ptr.rightFace != null) {
            ptr.rightFace.readInts(DataObject.createRoot(ptr.rightFace.data, ptr.rightFace, ptr.rightSlot), output);
        }
        return output;
    }

    static int ringIndexAtLink(Tile tile, int linkIndex) {
        // The result is -1 when the link's start point has no border entry or was cleared by
        // setRingFromLink.
        int conn = RingTrace.linkValue((short) 0, tile, linkIndex);
        return tile.scratch.get(conn - 1);
    }

    static int ringIndexAtOtherLink(Tile tile, int linkIndex) {
        int conn = RingTrace.linkValue((short) 1, tile, linkIndex);
        return tile.scratch.get(conn - 1);
    }

    private static int[] pointsAtStartLink(Tile tile, int linkIndex) {
        int conn = RingTrace.linkValue((short) 0, tile, linkIndex);
        return RingTrace.linkPoints(tile, conn);
    }

    private static int[] pointsAtEndLink(Tile tile, int linkIndex) {
        int conn = RingTrace.linkValue((short) 1, tile, linkIndex);
        return RingTrace.linkPoints(tile, conn);
    }

    private static int[] linkPoints(Tile tile, int connection) {
        int[] output = new int[tile.getDimension2()];
        tile.readBounds(connection, output);
        return output;
    }

    /**
     * property 0 reads a link's start point, property 1 its end point.
     */
    private static int linkValue(short property, Tile tile, int connection) {
        // Links are required here; with no link table this throws an Error rather than returning a
        // value.
        if (tile.edgeData == null) {
            throw new Error("Fatal, can not get link table.");
        }
        return DataObject.createRoot(tile.edgeData, tile, connection).getSubobject(property).getInt();
    }

    /**
     * Appends vertices from positions start up to limit; when limit <= start it runs from start to
     * the end and then from 0 to limit. Example: count 5, start 3, limit 2 gives 3, 4, 0, 1. With
     * limit == start the whole array is added, beginning at start.
     */
    static void collectSegments(ObjectArray output, Tile tile, int link, int start, int limit) {
        if (tile.islands == null) return;
        DataObject record = DataObject.createRoot(tile.islands, tile, link);
        DataObject array = record.getSubobject(0);
        int count = array.getArraySize();
        int[] indices = (int[]) array.getArrayData((short) 0);
        boolean[] forward = (boolean[]) array.getArrayData((short) 1);
        int base = array.getArrayStart();
        // When limit <= start the range wraps around the end of the array.
        int end = limit <= start ? count : Math.min(count, limit);
        for (int i = start; i < end; i++) {
            output.add(new GeometryHelpers.RingVertex(tile, indices[base + i], forward[base + i]));
        }
        if (limit <= start) {
            for (int i = 0; i < limit; i++) {
                output.add(new GeometryHelpers.RingVertex(tile, indices[base + i], forward[base + i]));
            }
        }
    }

    /**
     * Walks the ring of the given tile link. It records each visited (tile, link) in stackB,
     * pushes a PathCursor per crossed border point onto stackA, and recurses into the neighbouring
     * rings collected in stackC. Returns false when the tile or link is missing, the link was
     * already visited, or the ring closed on itself without new neighbours.
     */
    static boolean traceRing(ObjectArray output, ObjectArray entries, ObjectArray info, int depth, Tile tile,
            int link, ObjectArray stackA,
            ObjectArray stackB, VisitFlags flags) {
        if (tile == null) return false;
        if (link == 0) return false;
        // A single vertex in the output only records this link as visited and stops here.
        if (output.size() == 1) {
            stackB.add(new GeometryHelpers.EdgeKey(tile, link));
            return true;
        }
        GeometryHelpers.EdgeKey current = new GeometryHelpers.EdgeKey(tile, link);
        // Revisiting a link already on stackB ends this branch, so the recursion cannot loop
        // between tiles.
        for (int i = 0; i < stackB.size(); i++) {
            if (!current.sameAs((GeometryHelpers.EdgeKey) stackB.get(i))) continue;
            return false;
        }
        if (tile.islands == null) return false;
        ClassTable2 links = tile.edgeData;
        stackB.add(new GeometryHelpers.EdgeKey(tile, link));
        DataObject record = DataObject.createRoot(tile.islands, tile, link);
        DataObject array = record.getSubobject(0);
        int count = array.getArraySize();
        ObjectArray stackC = new ObjectArray();
        // looped stays true only when every border crossing was already flagged and no neighbour
        // was found. That is the case in which the call returns false after recursing.
        boolean looped = true;
        // A link without island vertices is handled once per VisitFlags; flags.entries keeps it
        // from being handled again.
        if (count == 0) {
            GeometryHelpers.EdgeKey key = new GeometryHelpers.EdgeKey(tile, link);
            boolean pend = false;
            for (int i = 0; i < flags.entries.size(); i++) {
                if (!key.sameAs((GeometryHelpers.EdgeKey) flags.entries.get(i))) continue;
                pend = true;
                break;
            }
            if (pend) {
                return false;
            }
            short type = 0;
            for (int i = 0; i < info.size(); i++) {
                Segment seg = (Segment) info.get(i);
                if (seg.face != tile || seg.index != link) continue;
                type = seg.level;
                break;
            }
            // Beyond the first vertex, a boundary-only ring joins only when a segment of some type
            // has already been recorded for this link.
            if (output.size() > 1 && type == 0) {
                return false;
            }
            // No island data: the whole tile boundary is the ring.
            RingTrace.addSegmentCandidates(info, RingTrace.endpointPair(0, tile), true, RingTrace.endpointPair(1, tile), true, tile, link, type, stackC);
            RingTrace.addSegmentCandidates(info, RingTrace.endpointPair(1, tile), true, RingTrace.endpointPair(2, tile), true, tile, link, type, stackC);
            RingTrace.addSegmentCandidates(info, RingTrace.endpointPair(2, tile), true, RingTrace.endpointPair(3, tile), true, tile, link, type, stackC);
            RingTrace.addSegmentCandidates(info, RingTrace.endpointPair(3, tile), true, RingTrace.endpointPair(0, tile), true, tile, link, type, stackC);
            flags.entries.add(new GeometryHelpers.EdgeKey(tile, link));
            looped = false;
        } else {
            int[] indices = (int[]) array.getArrayData((short) 0);
            boolean[] forward = (boolean[]) array.getArrayData((short) 1);
            int base = array.getArrayStart();
            PathCursor cursor = new PathCursor(tile, link, 0);
            int i = 0;
            // top is the stackA size before this ring. It shows whether this ring pushed any
            // cursor and which cursor was its first.
            int top = stackA.size();
            while (i < count) {
                int from = 0;
                int to = 0;
                // from is the start point of vertex i in its direction of travel, and to is the
                // end point of vertex j. A reversed vertex uses the other property of its link.
                if (forward[base + i]) {
                    from = DataObject.create(
                            links,
                            (short) 0,
                            tile,
                            indices[base + i]).getInt();
                } else {
                    from = DataObject.create(
                            links,
                            (short) 1,
                            tile,
                            indices[base + i]).getInt();
                }
                // j wraps to 0, so the last vertex pairs with the first and the ring closes.
                int j = (i + 1) % count;
                if (forward[base + j]) {
                    to = DataObject.create(
                            links,
                            (short) 1,
                            tile,
                            indices[base + j]).getInt();
                } else {
                    to = DataObject.create(
                            links,
                            (short) 0,
                            tile,
                            indices[base + j]).getInt();
                }
                // Consecutive vertices that meet at the same point add no border crossing.
                if (from == to) {
                    i++;
                    continue;
                }
                // Link point numbers are 1-based, so scratch is read at number - 1.
                int prev = tile.scratch.get(to - 1);
                int cur = tile.scratch.get(from - 1);
                // If either endpoint is not a border point with an entry, the step is skipped.
                if (prev < 0 || cur < 0) {
                    int[] bounds = new int[tile.dataset.getDimension()];
                    tile.readInts(DataObject.createRoot(
                            tile.data,
                            tile,
                            from - 1), bounds);
                    i++;
                    continue;
                }
                cursor.lastIndex = i + 1;
                cursor.end = tile.scratch.get(from - 1);
                boolean defer = false;
                RingEntry ptr = (RingEntry) entries.get(cursor.end);
                short levelValue = 0;
                // As leftFace, arriving uses ring0Left and flag bit 1, and leaving uses ring0Right
                // and bit 2. As rightFace, arriving uses ring1Left and bit 2, and leaving uses
                // ring1Right and bit 1. The flag bit makes each entry side push its neighbour at
                // most once per VisitFlags.
                if (tile == ptr.leftFace) {
                    // The chain of copies is followed upward until one carries this link as its
                    // ring; the loop stops when no later copy exists.
                    while (ptr.ring0Left != link && ptr.parentIndex > cursor.end) {
                        cursor.end = ptr.parentIndex;
                        ptr = (RingEntry) entries.get(cursor.end);
                    }
                    if (ptr.ring0Left != link) {
                        defer = true;
                        looped = false;
                    } else if (flags.isFlagOne(cursor.end) == 0) {
                        looped = false;
                        flags.setFlagOne(cursor.end);
                        if (ptr.rightFace != null) {
                            stackC.add(new TileRef(ptr.rightFace, ptr.ring1Right));
                        }
                    }
                    levelValue = ptr.leftType;
                } else {
                    while (ptr.ring1Left != link && ptr.parentIndex > cursor.end) {
                        cursor.end = ptr.parentIndex;
                        ptr = (RingEntry) entries.get(cursor.end);
                    }
                    if (ptr.ring1Left != link) {
                        defer = true;
                        looped = false;
                    } else if (flags.isFlagTwo(cursor.end) == 0) {
                        looped = false;
                        flags.setFlagTwo(cursor.end);
                        if (ptr.leftFace != null) {
                            stackC.add(new TileRef(ptr.leftFace, ptr.ring0Right));
                        }
                    }
                    levelValue = ptr.rightType;
                }
                int histCount = stackC.size();
                segments:
                if (output.size() >= 2) {
                    int endi = 0;
                    int starti = 0;
                    if (from == 0 && to == 0) {
                        starti = 0;
                        endi = 0;
                        RingTrace.addSegmentCandidates(info, RingTrace.endpointPair(0, tile), true, RingTrace.endpointPair(1, tile), true, tile, link, levelValue, stackC);
                    } else {
                        if (to == from) {
                            break segments;
                        }
                        int xa = tile.levelOf(from);
                        int xb = tile.levelOf(to);
                        if (xa == Integer.MAX_VALUE || xb == Integer.MAX_VALUE) {
                            break segments;
                        }
                        // The top bits of the level value give the boundary side (0..3).
                        starti = xa >> 29;
                        endi = xb >> 29;
                        // Example: starti 3 and endi 1 with xb < xa give gap 4 + 1 - 3 = 2. A gap
                        // of 0 or less happens only with xb >= xa on one side, so Math.abs(xa -
                        // xb) is then the distance along that side.
                        int gap = xb >= xa ? endi - starti : 4 + endi - starti;
                        // A gap of 0 or less means both points lie on one side, so a single
                        // segment is offered if they are farther apart than depth.
                        if (gap <= 0) {
                            int[] first = new int[tile.dataset.getDimension()];
                            int[] second = new int[tile.dataset.getDimension()];
                            tile.readBounds(from, first);
                            tile.readBounds(to, second);
                            if (Math.abs(xa - xb) > depth) {
                                RingTrace.addSegmentCandidates(info, first, false, second, false, tile, link, levelValue, stackC);
                            }
                            break segments;
                        }
                    }
                    int[] first = new int[tile.dataset.getDimension()];
                    int[] second = RingTrace.endpointPair((starti + 1) % 4, tile);
                    if (from != 0) {
                        tile.readBounds(from, first);
                        if (RingTrace.manhattanDistance(first, second) > depth) {
                            RingTrace.addSegmentCandidates(info, first, false, second, true, tile, link, levelValue, stackC);
                        }
                    }
                    for (int k = (starti + 1) % 4; k != endi; k = (k + 1) % 4) {
                        first = second;
                        second = RingTrace.endpointPair((k + 1) % 4, tile);
                        RingTrace.addSegmentCandidates(info, first, true, second, true, tile, link, levelValue, stackC);
                    }
                    if (to != 0) {
                        tile.readBounds(to, first);
                        if (RingTrace.manhattanDistance(first, second) > depth) {
                            RingTrace.addSegmentCandidates(info, first, false, second, true, tile, link, levelValue, stackC);
                        }
                    }
                }
                // A deferred step that found no new neighbour is dropped without pushing a cursor.
                if (defer && stackC.size() <= histCount) {
                    i++;
                    continue;
                }
                stackA.add(cursor);
                // The pushed cursor stays as it is; the walk goes on with a copy that starts at
                // the next vertex.
                cursor = (PathCursor) cursor.clone();
                // From here depth holds the index of the next vertex, not the depth threshold.
                cursor.depth = j;
                // The next cursor leaves from the entry at the to point, followed up the copy
                // chain to the copy that carries this link.
                cursor.start = tile.scratch.get(to - 1);
                ptr = (RingEntry) entries.get(cursor.start);
                if (tile == ptr.leftFace) {
                    while (ptr.ring0Right != link && ptr.parentIndex > cursor.start) {
                        cursor.start = ptr.parentIndex;
                        ptr = (RingEntry) entries.get(cursor.start);
                    }
                    if (ptr.ring0Right != link) {
                        looped = false;
                    } else if (flags.isFlagTwo(cursor.start) == 0) {
                        looped = false;
                        flags.setFlagTwo(cursor.start);
                        if (ptr.rightFace != null) {
                            stackC.add(new TileRef(ptr.rightFace, ptr.ring1Left));
                        }
                    }
                } else {
                    while (ptr.ring1Right != link && ptr.parentIndex > cursor.start) {
                        cursor.start = ptr.parentIndex;
                        ptr = (RingEntry) entries.get(cursor.start);
                    }
                    if (ptr.ring1Right != link) {
                        looped = false;
                    } else if (flags.isFlagOne(cursor.start) == 0) {
                        looped = false;
                        flags.setFlagOne(cursor.start);
                        if (ptr.leftFace != null) {
                            stackC.add(new TileRef(ptr.leftFace, ptr.ring0Left));
                        }
                    }
                }
                i++;
            }
            // No cursor was pushed: the ring did not cross any border.
            if (stackA.size() == top) {
                looped = false;
                // This ring has no crossings and no neighbours, so it returns true without
                // recursing.
                if (stackC.size() == 0) {
                    return true;
                }
            } else {
                ((PathCursor) stackA.get(top)).depth = cursor.depth;
                ((PathCursor) stackA.get(top)).start = cursor.start;
            }
        }
        // Recursion shares stackA, stackB and flags, so the visits of neighbouring rings also
        // count as visits of this one.
        for (int i = 0; i < stackC.size(); i++) {
            TileRef ref = (TileRef) stackC.get(i);
            // An index of 0 means the neighbour's ring field was never assigned.
            if (ref.tile == null || ref.index == 0) continue;
            RingTrace.traceRing(output, entries, info, depth, ref.tile, ref.index, stackA, stackB, flags);
        }
        if (!looped) {
            return true;
        }
        return false;
    }

    /**
     * Adds to out each recorded segment from another tile with the same type that overlaps the
     * axis-aligned span pointA..pointB. The flip flags let a segment pass an end only where that
     * end is flagged open. Segments whose matching objects on both tiles differ are left out.
     * Always returns false.
     */
    private static boolean addSegmentCandidates(ObjectArray segments, int[] pointA, boolean flipA,
            int[] pointB, boolean flipB, Tile tile, int index,
            short type, ObjectArray out) {
        int edgeMin;
        int edgeMax;
        // Only axis-aligned spans are handled; equal x means vertical, anything else is treated as
        // horizontal.
        boolean vertical = pointA[0] == pointB[0];
        int spanA = 0;
        int spanB = 0;
        boolean spanAltA = flipA;
        boolean spanAltB = flipB;
        if (vertical) {
            spanA = Math.min(pointA[1], pointB[1]);
            spanB = Math.max(pointA[1], pointB[1]);
            // The flags are swapped whenever the spans are sorted, so each stays with its
            // endpoint.
            if (spanA == pointB[1]) {
                spanAltA = flipB;
                spanAltB = flipA;
            }
        } else {
            spanA = Math.min(pointA[0], pointB[0]);
            spanB = Math.max(pointA[0], pointB[0]);
            if (spanA == pointB[0]) {
                spanAltA = flipB;
                spanAltB = flipA;
            }
        }
        for (int i = 0; i < segments.size(); i++) {
            boolean forwardA;
            boolean groupB;
            Segment seg = (Segment) segments.get(i);
            if (seg.face == tile) continue;
            if (seg.level != type) continue;
            forwardA = seg.forward;
            groupB = seg.reversed;
            if (vertical) {
                // Only segments on the same vertical line are considered, with both ends at
                // pointA's x.
                if (seg.pointsA[0] != pointA[0] || seg.pointsB[0] != pointA[0]) continue;
                int segMin = Math.min(seg.pointsA[1], seg.pointsB[1]);
                int segMax = Math.max(seg.pointsA[1], seg.pointsB[1]);
                if (segMin == seg.pointsB[1]) {
                    forwardA = seg.reversed;
                    groupB = seg.forward;
                }
                edgeMin = segMin;
                edgeMax = segMax;
            } else {
                if (seg.pointsA[1] != pointA[1] || seg.pointsB[1] != pointA[1]) continue;
                int segMin = Math.min(seg.pointsA[0], seg.pointsB[0]);
                int segMax = Math.max(seg.pointsA[0], seg.pointsB[0]);
                if (segMin == seg.pointsB[0]) {
                    forwardA = seg.reversed;
                    groupB = seg.forward;
                }
                edgeMin = segMin;
                edgeMax = segMax;
            }
            // Touching only at an end does not count as overlap.
            if (edgeMax <= spanA) continue;
            if (edgeMin >= spanB) continue;
            // An end of the segment that lies strictly inside the span must be flagged open, and a
            // span end inside the segment likewise. Example: span 0..10 and segment 5..15 need
            // forwardA and spanAltB.
            if (edgeMax < spanB && !groupB) continue;
            if (edgeMin > spanA && !forwardA) continue;
            if (spanB < edgeMax && !spanAltB) continue;
            if (spanA > edgeMin && !spanAltA) continue;
            TileRef ref = new TileRef(seg.face, seg.index);
            for (int j = 0; j < out.size(); j++) {
                ref.equals((TileRef) out.get(j));
            }
            DataObject objA = new DataObject();
            DataObject objB = new DataObject();
            // The segment is excluded only when both tiles have a matching object and those
            // objects differ. When either lookup fails, the segment is kept.
            if (RingTrace.findMatchingObject(seg.face, seg.index, type, objA) &&
                    RingTrace.findMatchingObject(tile, index, type, objB) &&
                    !objA.matches(objB, tile.dataset.classObjectById((short) 10).getId())) continue;
            out.add(new TileRef(seg.face, seg.index));
        }
        return false;
    }

    private static boolean findMatchingObject(Tile tile, int index, short type, DataObject output) {
        ClassTable2 table = tile.findTable(type);
        if (table == null) {
            return false;
        }
        // Rows are 1-based. Rows with an empty array are skipped, and the first row whose array
        // begins with index wins.
        for (int i = 0; i < table.offsets[0]; i++) {
            DataObject obj = DataObject.create(
                    table,
                    (short) 0,
                    tile,
                    i + 1);
            if (obj.getArraySize() <= 0 || obj.getArrayValue(0).getInt() != index) continue;
            output.copyFrom(DataObject.createRoot(table, tile, i + 1));
            return true;
        }
        return false;
    }

    /**
     * Records in info the segments of the tile bounds that a link crosses between points from and
     * to. The walk goes corner to corner in the order of endpointPair, leaving out partial pieces
     * no longer than depth. Does nothing while output holds fewer than two vertices.
     */
    static void addLinkSegments(ObjectArray output, ObjectArray info, int depth, int from, int to, Tile tile,
            int index, short value) {
        int left;
        int startPos;
        if (output.size() < 2) return;
        // from and to both 0 record only the edge between corners 0 and 1.
        if (from == 0 && to == 0) {
            left = 0;
            startPos = 0;
            info.add(new Segment(RingTrace.endpointPair(0, tile), true, RingTrace.endpointPair(1, tile), true, tile, index, value));
        } else {
            if (to == from) return;
            // from is read into valueB and left, and to is read into valueA and startPos. A point
            // that levelOf returns as Integer.MAX_VALUE ends the call without recording anything.
            int valueB = tile.levelOf(from);
            int valueA = tile.levelOf(to);
            if (valueB == Integer.MAX_VALUE) return;
            if (valueA == Integer.MAX_VALUE) return;
            left = valueB >> 29;
            startPos = valueA >> 29;
            int gap = valueA >= valueB ? startPos - left : 4 + startPos - left;
            if (gap <= 0) {
                int[] first = new int[tile.getDimension2()];
                int[] second = new int[tile.getDimension2()];
                tile.readBounds(from, first);
                tile.readBounds(to, second);
                if (Math.abs(valueB - valueA) > depth) {
                    info.add(new Segment(first, false, second, false, tile, index, value));
                }
                return;
            }
        }
        int[] first = new int[tile.getDimension2()];
        // Pieces run from the from point to the corner after its side, then side by side up to
        // corner startPos, then from that corner to the to point. Example: left 0 and startPos 2
        // give from-corner1, corner1-corner2, and to-corner2.
        int[] second = RingTrace.endpointPair((left + 1) % 4, tile);
        // A from or to of 0 means there is no point, so the partial piece at that end is skipped.
        if (from != 0) {
            tile.readBounds(from, first);
            if (RingTrace.manhattanDistance(first, second) > depth) {
                info.add(new Segment(first, false, second, true, tile, index, value));
            }
        }
        for (int k = (left + 1) % 4; k != startPos; k = (k + 1) % 4) {
            first = second;
            second = RingTrace.endpointPair((k + 1) % 4, tile);
            info.add(new Segment(first, true, second, true, tile, index, value));
        }
        if (to != 0) {
            // A new array is needed because first is the same array as second after the loop;
            // reading into it would overwrite the corner.
            first = new int[tile.getDimension2()];
            tile.readBounds(to, first);
            if (RingTrace.manhattanDistance(first, second) > depth) {
                info.add(new Segment(first, false, second, true, tile, index, value));
            }
        }
    }

    /**
     * Looks backwards along path for the vertex that starts the ring closing at entry prev,
     * stopping at any vertex whose border entry has only one face. If the enclosed polygon has
     * area 0 or less, the vertices from that point are removed and true is returned. A positive
     * area sets outdegen[0] and returns false.
     */
    static boolean closeRingPath(ObjectArray entries, int dimension, int prev, ObjectArray path, boolean[] outdegen) {
        RingEntry ptr;
        int startpos = -1;
        outdegen[0] = false;
        // Only entries with faces on both sides can close a ring.
        if ((ptr = (RingEntry) entries.get(prev)).leftFace != null && ptr.rightFace != null) {
            // The search starts at path.size() - 2, so the vertex that just arrived is never taken
            // as the start.
            for (int i = path.size() - 2; i >= 0; --i) {
                GeometryHelpers.RingVertex elem = (GeometryHelpers.RingVertex) path.get(i);
                Tile face = elem.ring;
                int at = elem.index;
                if (face == ptr.leftFace && at == ptr.leftPrev || face == ptr.rightFace && at == ptr.rightPrev) {
                    startpos = i;
                    break;
                }
                RingEntry side;
                int fromSide = RingTrace.ringIndexAtLink(face, at);
                // A vertex touching an entry with only one face ends the search, so rings are not
                // closed across an open border.
                if (fromSide >= 0 && ((side = (RingEntry) entries.get(fromSide)).leftFace == null || side.rightFace == null)) break;
                int otherSide = RingTrace.ringIndexAtOtherLink(face, at);
                if (otherSide >= 0 && ((side = (RingEntry) entries.get(otherSide)).leftFace == null || side.rightFace == null)) break;
            }
        }
        if (startpos >= 0) {
            PointArray result = new PointArray(dimension, 0);
            // Each vertex contributes its start and end points in its direction of travel.
            for (int i = startpos; i < path.size(); i++) {
                GeometryHelpers.RingVertex elem = (GeometryHelpers.RingVertex) path.get(i);
                result.add(elem.reversed ?
                        RingTrace.pointsAtEndLink(elem.ring, elem.index) :
                        RingTrace.pointsAtStartLink(elem.ring, elem.index));
                result.add(elem.reversed ?
                        RingTrace.pointsAtStartLink(elem.ring, elem.index) :
                        RingTrace.pointsAtEndLink(elem.ring, elem.index));
            }
            if (result.area() > 0.0F) {
                outdegen[0] = true;
                return false;
            }
            // Removes path.size() - startpos vertices from the end, taking the path back to before
            // startpos.
            for (int i = path.size() - 1; i >= startpos; --i) {
                GeometryHelpers.RingVertex elem = (GeometryHelpers.RingVertex) path.getLast();
                RingTrace.ringIndexAtLink(elem.ring, elem.index);
                RingTrace.ringIndexAtOtherLink(elem.ring, elem.index);
                path.removeLast();
            }
            return true;
        }
        return false;
    }

    private static final int manhattanDistance(int[] _ix0, int[] _ix1) {
        // Only the first two coordinates count. Example: (1,2) and (4,0) give 3 + 2 = 5.
        return Math.abs(_ix1[0] - _ix0[0]) + Math.abs(_ix1[1] - _ix0[1]);
    }
}

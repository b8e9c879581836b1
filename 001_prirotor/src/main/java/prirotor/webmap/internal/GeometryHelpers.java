/*
 * Builds polygon outlines from ring parts that lie along tile edges. addRingPoints appends each
 * RingPart's curve vertices. Where one part's end corner differs from the next part's start
 * corner, it joins them along the tile box. To do so, addClipped snaps both corner points onto the
 * box with clipEdge, finds each point's side with WebMapUtils.edgeOffset, and emits the box
 * corners between them. fillPolygon builds an outer ring, then one extra ring for each id listed
 * in each referenced ring record, and records in pushSeq the point count at which each ring ends.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import prirotor.PointArray;

final class GeometryHelpers {
    private static final Logger log = Logger.get("prirotor.GeometryHelpers");

    /**
     * Truncating linear interpolation at x = pos on the line through (ax, ay) and (bx, by). For
     * example, (0, 0) to (10, 20) at 5 gives 10. Equal ax and bx throw ArithmeticException.
     */
    private static int interpolate(int ax, int ay, int bx, int by, int pos) {
        return (by - ay) * (pos - ax) / (bx - ax) + ay;
    }

    /** Moves the point held in pPoint[0] (x) and pOut[0] (y) onto the outer box when it lies outside the inner one. */
    static final void clipEdge(int[] pPoint, int[] pOut, int[] bl, int[] br, int[] tl, int[] tr) {
        // Each branch changes one coordinate and returns, so at most one of x and y moves per
        // call. In a corner region the interpolated lines between the two boxes decide whether y
        // or x is snapped.
        boolean overMax = false;
        boolean underMin = false;
        boolean outXMin = false;
        boolean outXMax = false;
        if (pPoint[0] < tl[0]) {
            outXMin = true;
        } else if (pPoint[0] > tr[0]) {
            outXMax = true;
        }

        if (pOut[0] < tl[1]) {
            underMin = true;
        } else if (pOut[0] > tr[1]) {
            overMax = true;
        }

        if (underMin && (!outXMin || pOut[0] <= interpolate(bl[0], bl[1], tl[0], tl[1], pPoint[0])) && (!outXMax || pOut[0] <= interpolate(br[0], bl[1], tr[0], tl[1], pPoint[0]))) {
            pOut[0] = bl[1];
            return;
        }
        if (overMax && (!outXMin || pOut[0] >= interpolate(tl[0], tr[1], bl[0], br[1], pPoint[0])) && (!outXMax || pOut[0] >= interpolate(tr[0], tr[1], br[0], br[1], pPoint[0]))) {
            pOut[0] = br[1];
            return;
        }
        if (outXMin && (!underMin || pOut[0] > interpolate(bl[0], bl[1], tl[0], tl[1], pPoint[0])) && (!overMax || pOut[0] < interpolate(tl[0], tr[1], bl[0], br[1], pPoint[0]))) {
            pPoint[0] = bl[0];
            return;
        }
        if (outXMax && (!underMin || pOut[0] > interpolate(br[0], bl[1], tr[0], tl[1], pPoint[0])) && (!overMax || pOut[0] < interpolate(tr[0], tr[1], br[0], br[1], pPoint[0]))) {
            pPoint[0] = br[0];
            return;
        }
    }

    /**
     * Clears target, then appends the ring built from the builder's listener source parts.
     */
    static void fillGeometry(GeometryBuilder builder, PointArray target) {
        ObjectList ranges = builder.listener.source;
        target.resize(0);
        addRingPoints(ranges, builder.listener, target);
    }

    /**
     * Corner 0 is (br x, tl y), 1 is (br x, br y), 2 is (tl x, br y) and 3 is (tl x, tl y), so
     * counting upward walks round the box.
     */
    private static final void addPoint(int cornerIndex, int[] tl, int[] br, PointArray pts) {
        pts.reserveNext();
        if (cornerIndex < 2) {
            pts.setX(pts.size() - 1, br[0]);
        } else {
            pts.setX(pts.size() - 1, tl[0]);
        }

        if (cornerIndex > 0 && cornerIndex < 3) {
            pts.setY(pts.size() - 1, br[1]);
        } else {
            pts.setY(pts.size() - 1, tl[1]);
        }

    }

    /**
     * With no parts, the four box corners form the whole ring.
     */
    private static void addRingPoints(ObjectList ranges, TreeOperation op, PointArray pts) {
        Connector c = op.owner;
        LabelLayout lk = c.entries;
        int count = ranges.size;
        if (count == 0) {
            addPoint(0, lk.minBounds, lk.maxBounds, pts);
            addPoint(1, lk.minBounds, lk.maxBounds, pts);
            addPoint(2, lk.minBounds, lk.maxBounds, pts);
            addPoint(3, lk.minBounds, lk.maxBounds, pts);
        } else {
            int prevCorner = 0;
            int firstCorner = 0;
            RingPart first = (RingPart) ranges.elements[0];
            RingPart pp = null;
            int i;
            for (i = 0; i < count; ++i) {
                RingPart part = (RingPart) ranges.elements[i];
                if (i - 1 >= 0) {
                    pp = (RingPart) ranges.elements[i - 1];
                }

                DataCursor c1 = DataCursor.wrapRoot(part.ring, part.index);
                // Fields 0 and 1 of the part's record hold its start and end corners; they are
                // swapped when the part runs reversed.
                int c1Corner = c1.getIntAt((short) 0);
                int c2Corner = c1.getIntAt((short) 1);
                if (part.reversed) {
                    int tmp = c1Corner;
                    c1Corner = c2Corner;
                    c2Corner = tmp;
                }

                boolean skipMoveTo = true;
                // pp is null while i is 0, so the ring comparison is skipped for the first part.
                if (c1Corner != prevCorner || pp == null || pp.ring != part.ring) {
                    skipMoveTo = false;
                    // A previous corner of 0 adds no join; since prevCorner starts at 0, the first
                    // part never gets one.
                    if (prevCorner != 0) {
                        int[] begin = new int[2];
                        int[] end = new int[2];
                        getCorner(prevCorner, pp.ring, begin);
                        getCorner(c1Corner, part.ring, end);
                        addClipped(pts, lk.minBounds, lk.maxBounds, lk.scale, lk.offset, begin, end);
                    }
                }

                // skipMoveTo stays true only when this part starts where the previous part ended,
                // on the same tile.
                RouteGeometry.addCurveVertices(pts, part.ring, c1, part.reversed, skipMoveTo);
                prevCorner = c2Corner;
                if (i == 0) {
                    firstCorner = c1Corner;
                }
            }

            RingPart part = (RingPart) ranges.elements[i - 1];
            // Closes the ring from the last part's end corner back to the first part's start
            // corner, unless the corners and tiles both match.
            if (firstCorner != prevCorner || part.ring != first.ring) {
                int[] begin = new int[2];
                int[] end = new int[2];
                getCorner(prevCorner, part.ring, begin);
                getCorner(firstCorner, first.ring, end);
                addClipped(pts, lk.minBounds, lk.maxBounds, lk.scale, lk.offset, begin, end);
            }

        }
    }

    /**
     * Fields 1 and 2 of the corner's row in coarseData hold x and y.
     */
    private static final void getCorner(int corner, MapTile cluster, int[] pOut) {
        int x = cluster.coarseData.getInt(corner, (short) 1);
        int y = cluster.coarseData.getInt(corner, (short) 2);
        pOut[0] = x;
        pOut[1] = y;
    }

    /**
     * Identical endpoints, or either endpoint with no side (Integer.MAX_VALUE), add nothing. Only
     * box corners are appended, never a or b themselves.
     */
    private static void addClipped(PointArray pts, int[] tl, int[] br, int[] p0, int[] p1, int[] a, int[] b) {
        if (a[0] != b[0] || a[1] != b[1]) {
            int[] tmp = new int[1];
            int[] out = new int[1];
            tmp[0] = a[0];
            out[0] = a[1];
            clipEdge(tmp, out, tl, br, p0, p1);
            a[0] = tmp[0];
            a[1] = out[0];
            tmp[0] = b[0];
            out[0] = b[1];
            clipEdge(tmp, out, tl, br, p0, p1);
            b[0] = tmp[0];
            b[1] = out[0];
            int o1 = WebMapUtils.edgeOffset(a[0], a[1], tl, br);
            int o2 = WebMapUtils.edgeOffset(b[0], b[1], tl, br);
            if (o1 != Integer.MAX_VALUE && o2 != Integer.MAX_VALUE) {
                // the top bits of the offset give the box side
                int c = o1 >> 29;
                int c2 = o2 >> 29;
                int i;
                // When both points lie on one side with b before a, the walk goes all the way
                // round the box; otherwise it goes forward modulo 4.
                if (c != c2 || o1 <= o2) {
                    // Example: side 1 to side 3 adds corners 1 and 2; side 3 to side 1 adds
                    // corners 3 and 0; the same side with o1 <= o2 adds nothing.
                    for (i = c; i != c2; i = (i + 1) % 4) {
                        addPoint(i, tl, br, pts);
                    }
                } else {
                    // Same side with b before a adds all four corners, starting at c.
                    for (i = c; i < c + 4; ++i) {
                        addPoint(i % 4, tl, br, pts);
                    }
                }

            }
        }
    }

    /**
     * Appends every part's vertices in list order with no box joins, reading from fineData with
     * the builder's strings, and passes skipMoveTo false for each part.
     */
    static void fillRings(GeometryBuilder builder, PointArray target) {
        ObjectList ranges = builder.listener.source;
        target.resize(0);

        for (int i = 0; i < ranges.size; ++i) {
            RingPart part = (RingPart) ranges.elements[i];
            InstanceData fileInfo = part.ring.fineData;
            DataCursor c = DataCursor.create(fileInfo, builder.strings, part.index);
            RouteGeometry.addCurveVertices(target, part.ring, c, part.reversed, false);
        }

    }

    public static void fillPolygon(RouteGeometry builder, TreeOperation op, PointArray push, IntList pushSeq) {
        // Each value added to pushSeq is the point count at which one ring ends; the first is the
        // outer ring built by fillGeometry.
        pushSeq.setSize(0, false);
        fillGeometry(builder, push);
        pushSeq.add(push.size());
        Connector c = ((DualSourceOperation) op).owner;
        ObjectList polyRings = ((DualSourceOperation) op).secondarySource;
        ObjectList conflicts = new ObjectList();

        for (int i = 0; i < polyRings.size; ++i) {
            RingRef rr = (RingRef) polyRings.elements[i];
            MapTile cluster = rr.ring;
            int index = rr.index;
            short typeCode = builder.getTable().classTable.typeCode;
            InstanceData idx = cluster.findRecordByType(typeCode);
            DataCursor match = null;
            int recordCount;
            if (idx != null) {
                // Records are numbered from 1. The match is the first record whose leading int
                // equals the ring index.
                for (recordCount = 0; recordCount < idx.counts[0]; ++recordCount) {
                    DataCursor cursor = DataCursor.wrap(idx, (short) 0, cluster, recordCount + 1);
                    if (cursor.getLength() != 0 && ((int[]) cursor.getObject())[cursor.getOffset()] == index) {
                        match = DataCursor.create(idx, cluster, recordCount + 1);
                        break;
                    }
                }
            }

            if (match == null) {
                match = new DataCursor();
            }

            // A missing record is logged and skipped, and the remaining references are still
            // processed.
            if (!match.isBound()) {
                log.error("Polygon that references ring not found");
            } else {
                DataCursor shifted = match.shift(0);

                // Entries from position 1 onward are ids. Each id that resolveConflicts accepts
                // adds one ring built from the parts it returns.
                for (recordCount = 1; recordCount < shifted.getLength(); ++recordCount) {
                    int id = shifted.advance(recordCount).getInt();
                    conflicts.resize(0, false);
                    ObjectList unused = new ObjectList();
                    if (c.entries.resolveConflicts(rr.ring, id, conflicts, unused, c.values)) {
                        addRingPoints(conflicts, op, push);
                        pushSeq.add(push.size());
                    }
                }
            }
        }

    }

    /**
     * One piece of a ring: its tile, its record index, and whether it runs backwards.
     */
    public static final class RingPart {
        public final MapTile ring;
        public final int index;
        public final boolean reversed;

        public RingPart(MapTile ring, int index, boolean reversed) {
            this.ring = ring;
            this.index = index;
            this.reversed = reversed;
        }
    }

    public static final class RingRef {
        final MapTile ring;
        final int index;

        public RingRef(MapTile ring, int index) {
            this.ring = ring;
            this.index = index;
        }

        /**
         * Equal only for the same tile object and the same index.
         */
        public final boolean sameAs(RingRef ref) {
            return this.ring == ref.ring && this.index == ref.index;
        }
    }
}

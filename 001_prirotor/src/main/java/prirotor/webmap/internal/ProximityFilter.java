/*
 * Filters the geometries of an inner cursor by their distance to a fixed origin. fillBuilder reads
 * the inner cursor's class position to pick a test: origin inside the points for positions 3 and
 * 9, segment proximity for 2, 5 and 8, inside the outer ring but outside every hole for 6, and an
 * index distance for 1, 4 and 7. A match is read into a scratch builder, then copied into the
 * caller's builder. The static helpers proximityDistance2, isNearSegment and segmentDistance2 do
 * the segment test, with each cheaper check gating the next.
 */
package prirotor.webmap.internal;

import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.misc.PointFunctions;

public final class ProximityFilter extends DelegatingNode {

    // reference point
    private final int[] origin;

    // distance tolerance, multiplied by the level factor when scaled is set
    private final int tolerance;

    /**
     * scaled multiplies tolerance by two to the power of the inner level; collectAll keeps
     * scanning for the closest match instead of returning the first.
     */
    private final boolean scaled, collectAll; 


    /**
     * Delegates through the other constructors, giving a filter with scaled unset.
     */
    public ProximityFilter(Cursor2 inner, int[] origin, int tolerance) {
        this(inner, origin, tolerance, false);
    }
    
    private ProximityFilter(Cursor2 inner, int[] origin, int tolerance, boolean collectAll) {
        this(inner, origin, tolerance, false, false);
    }

    private ProximityFilter(Cursor2 inner, int[] origin, int tolerance, boolean scaled, boolean collectAll) {
        super(inner);
        // A private copy, so later writes to the caller's array do not move the reference point.
        this.origin = new int[origin.length];
        System.arraycopy(origin, 0, this.origin, 0, origin.length);
        this.tolerance = tolerance;
        this.scaled = scaled;
        this.collectAll = false;
    }

    @Override
    public final boolean fillBuilder(GeometryBuilder geom) throws RaveException {
        // Example: tolerance 4 at level 3 with scaled set gives 4 * 8 = 32; unscaled it stays 4.
        final int originToler = scaled ? tolerance * (1 << inner.getLevel()) : tolerance;
        // One scratch builder is reused for every inner geometry; only a match is copied out to
        // geom.
        final GeometryBuilder tempGeom = inner.createBuilder();
        int bestDistance=Integer.MAX_VALUE;
        // Each pass reads the inner cursor until one geometry matches; a pass that finds none
        // leaves spatialDistance at Integer.MAX_VALUE and ends the loop.
        while (true) {
            int spatialDistance=Integer.MAX_VALUE;
            final TypeDescriptor geomType = inner.getClassInfo();
            switch (geomType.position) {
                // The break below leaves only the while loop, so the case ends with
                // spatialDistance 0 after a hit.
                case 3, 9 -> {
                    PointArray points = new PointArray();
                    while (inner.fillBuilder(tempGeom)) {
                        tempGeom.setPoints(points);
                        if ((points.size() > 0) && (points.size() > 0)) {
                            if (points.isInside(origin)) {
                                spatialDistance=0;
                                break;
                            }
                        }
                    }
                }
                case 2, 5, 8 -> {
                    PointArray points = new PointArray();
                    while (inner.fillBuilder(tempGeom)) {
                        tempGeom.setPoints(points);
                        if (points.size() > 0) {
                            // This distance is squared, while positions 1, 4 and 7 produce an
                            // unsquared sum, so bestDistance compares different units across
                            // classes.
                            final int d = proximityDistance2(points, origin, originToler);
                            if (d < Integer.MAX_VALUE) {
                                spatialDistance=d;
                                break;
                            }
                        }
                    }
                }
                // rings.values holds ring end offsets: for values {5, 9} the outer ring is points
                // 0 to 4 and the single hole is points 5 to 8.
                case 6 -> {
                    PointArray poly = new PointArray();
                    IntList rings = new IntList();
                    nextGeom : while (inner.fillBuilder(tempGeom)) {
                        tempGeom.setPointsAndRings(poly, rings);
                        if (rings.size > 0) {
                            PointArray outerRing = new PointArray();
                            poly.copyRangeTo(0, rings.values[0], outerRing, 0);
                            if (outerRing.isInside(origin)) {
                                for (int i=1; i<rings.size; i++) {
                                    poly.copyRangeTo(rings.values[i-1], rings.values[i] - rings.values[i-1], outerRing, 0);
                                    // inside a hole means outside the polygon
                                    if (outerRing.isInside(origin)) {
                                        continue nextGeom;
                                    }
                                }
                                spatialDistance = 0;
                                break;
                            }
                        }
                    }
                }
                case 1, 4, 7 -> {
                    // The vector is sized by rootCount, and each entry that origin covers is
                    // shifted by origin.
                    final int[] indices = new int[inner.getDataset().rootCount];
                    nextGeom: while (inner.fillBuilder(tempGeom)) {
                        tempGeom.setIndices(indices);
                        int absDist=0;
                        // This is a Manhattan distance over the entries origin covers, accepted up
                        // to 1.5 times the tolerance. Tolerance 10 accepts sums up to 15, and 3/2
                        // truncates an odd product.
                        for (int i = 0; i < Math.min(indices.length, origin.length); i++) {
                            indices[i] -= origin[i];
                            absDist += Math.abs(indices[i]);
                        }
                        if (absDist <= ((3*originToler)/2)) {
                            spatialDistance=absDist;
                            break nextGeom;
                        }
                    }
                }
                // Unhandled positions end the scan without reading any inner geometry.
                default -> {
                    spatialDistance=Integer.MAX_VALUE;
                }
            }
            if (spatialDistance==Integer.MAX_VALUE) {
                // inner cursor exhausted without a further match
                break;
            }
            // Without collectAll the first match is returned at once, so bestDistance matters only
            // when collectAll is set.
            if (!collectAll) {
                // stop at first match
                geom.copyFrom(tempGeom);
                return true;
            } else if (spatialDistance<bestDistance) {
                // keep the match if it is closer to origin
                geom.copyFrom(tempGeom);
                bestDistance=spatialDistance;
            }
        }
        // With collectAll this is true once any pass kept a match, and geom holds the closest;
        // without it, reaching here means no match.
        return collectAll&&bestDistance<Integer.MAX_VALUE;
    }

    // squared distance from the point to the polyline, or Integer.MAX_VALUE when it is farther than toler
    private static int proximityDistance2(PointArray points, int[] point, int toler) {
        if (points.size() != 0) {
            int[] min = new int[point.length];
            int[] max = new int[point.length];
            // A box test on the whole polyline, grown by toler, rejects far points before any
            // per-segment work.
            points.getBounds(min, max);
            boolean inBounds = true;
            for (int i = 0; i < point.length; i++) {
                if (point[i] < min[i] - toler || point[i] > max[i] + toler) {
                    inBounds = false;
                    break;
                }
            }
            if (inBounds) {
                int[] segStart = new int[point.length];
                int[] segEnd = new int[point.length];
                // Returns the first segment within toler, not the nearest of all; a single-point
                // array has no segment and yields Integer.MAX_VALUE.
                for (int i = 1; i < points.size(); i++) {
                    points.get(i - 1, segStart);
                    points.get(i, segEnd);
                    if (isNearSegment(point, segStart, segEnd, toler)) {
                        final int dist2 = segmentDistance2(point, segStart, segEnd);
                        // Compared squared: toler 5 accepts dist2 up to 25.
                        if (dist2 <= toler * toler) {
                            return dist2;
                        }
                    }
                }
            }
        }
        return Integer.MAX_VALUE;
    }

    // true when the point lies within the segment's bounding box grown by toler
    private static boolean isNearSegment(int[] point, int[] segStart, int[] segEnd, int toler) {
        for (int i = 0; i < point.length; i++) {
            if (point[i] < Math.min(segStart[i], segEnd[i]) - toler
                    || point[i] > Math.max(segStart[i], segEnd[i]) + toler) {
                return false;
            }
        }
        return true;
    }

    // squared distance from the point to the segment
    private static int segmentDistance2(int[] point, int[] segStart, int[] segEnd) {
        final int[] dir = PointFunctions.sub(segEnd, segStart);
        int dot = PointFunctions.dot(PointFunctions.sub(point, segStart), dir);
        int length2 = PointFunctions.length2(dir);
        // dot <= 0 puts the nearest point of the segment at segStart, dot >= length2 puts it at
        // segEnd, and otherwise it lies between them.
        if (dot <= 0) {
            return PointFunctions.length2(PointFunctions.sub(point, segStart));
        }
        if (dot >= length2) {
            return PointFunctions.length2(PointFunctions.sub(point, segEnd));
        }
        // scale down so the projection product stays within int range
        while (Math.abs(dot) > 36863) {
            dot /= 2;
            if (Math.abs(length2) > 2) {
                length2 /= 2;
            }
        }
        // The interior point is segStart + dir * dot / length2, computed with integer division.
        return PointFunctions.length2(PointFunctions.sub(point,
                PointFunctions.add(segStart, PointFunctions.div(PointFunctions.mult(dir, dot), length2))));
    }

}

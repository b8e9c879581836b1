/*
 * Pulls objects from the wrapped iterator and forwards the first one whose geometry lies near or
 * inside the query point. The test is chosen by the inner class's type code: point types use a
 * Manhattan distance, line types a squared distance to the nearest segment, and area types
 * containment, where a polygon also checks its hole rings. Each fill call consumes and drops
 * objects until one matches, then forwards the buffer holding it. When firstOnly is set, the loop
 * instead keeps forwarding ever closer matches until the input runs out.
 */
package prirotor.webmap.internal;

import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.misc.PointFunctions;

/**
 * Passes on only the objects of the wrapped iterator that lie within
 * a tolerance of a given point.
 */
public final class ProximityFilter extends DataWrapper
{
    /**
     * Own copy of the query point, so later changes to the caller's array do not affect filtering.
     */
    private final int[] point;
    /**
     * Used unsquared for the Manhattan bound and the bounding-box padding, and squared against
     * segment distances.
     */
    private final int tolerance;
    private final boolean scaled;
    private final boolean firstOnly;
    
    public ProximityFilter(RaveIterator in, int[] point, int squared)
    {
        this(in, point, squared, false);
    }
    
    private ProximityFilter(RaveIterator in, int[] point, int squared, boolean squareRoot)
    {
        this(in, point, squared, false, false);
    }
    
    private ProximityFilter(RaveIterator in, int[] point, int squared, boolean squareRoot, boolean firstOnly)
    {
        super(in);
        this.point = new int[point.length];
        System.arraycopy(point, 0, this.point, 0, point.length);
        this.tolerance = squared;
        this.scaled = squareRoot;
        this.firstOnly = false;
    }
    
    @Override
    public final boolean fill(GeometrySink output) throws RaveException
    {
        // When scaled, the tolerance grows with the inner level: tolerance 5 at level 3 gives 5 *
        // 8 = 40.
        int max_tolerance_sqr = scaled ? tolerance * (1 << inner.getLevel()) : tolerance;
        GeometrySink buffer = inner.createOutput();
        
        // Read only when firstOnly is set; holds the best distance forwarded so far.
        int min_distance_sqr = Integer.MAX_VALUE;
        while (true)
        {
            int distance_sqr = Integer.MAX_VALUE;
            switch (inner.getClassRef().typeCode)
            {
                case 1:
                case 4:
                case 7:
                {
                    // Sized to the dataset dimension; each coordinate the query point has is offset by
                    // the query point.
                    int[] pt = new int[inner.getDataset().dimension];
                    while (inner.fill(buffer))
                    {
                        buffer.fillInts(pt);
                        for (int i = 0; i < pt.length && i < point.length; ++i) pt[i] -= point[i];
                        
                        int distance = 0;
                        // Sums absolute offsets over every offset dimension, so a point at offset (3, -4)
                        // has distance 7.
                        for (int i = 0; i < pt.length && i < point.length; ++i) distance += Math.abs(pt[i]); // Manhattan distance
                        // The accepted range is 1.5 times the tolerance with integer division:
                        // tolerance 10 allows distances up to 15, tolerance 3 up to 4.
                        if (distance <= (3 * max_tolerance_sqr / 2))
                        {
                            distance_sqr = distance;
                            break;
                        }
                    }
                    break;
                }
                case 2:
                case 5:
                case 8:
                {
                    PointArray pnts = new PointArray();
                    while (inner.fill(buffer))
                    {
                        buffer.fillPoints(pnts);
                        if (pnts.size() > 0)
                        {
                            int[] coord = point;
                            int k = max_tolerance_sqr;
                            {
                                int distance = Integer.MAX_VALUE;
                                if (pnts.size() != 0)
                                {
                                    // Check if within tolerance of padded bounds:
                                    int[] min = new int[coord.length];
                                    int[] max = new int[coord.length];
                                    // Quick rejection: if the point lies outside the geometry's
                                    // bounding box widened by k on every side, no segment is
                                    // tested.
                                    pnts.getBounds(min, max);
                                    boolean within_bounds = true;
                                    for (int n = 0; n < coord.length; ++n)
                                    {
                                        if (coord[n] < min[n] - k || coord[n] > max[n] + k)
                                        {
                                            within_bounds = false; 
                                            break;
                                        }
                                    }
                                    
                                    // Check all vertices:
                                    if (within_bounds)
                                    {
                                        int[] v0 = new int[coord.length], v1 = new int[coord.length];
                                        // Pairs consecutive vertices into segments, so a geometry
                                        // with a single vertex never matches and keeps distance at
                                        // Integer.MAX_VALUE.
                                        for (int n = 1; n < pnts.size(); ++n)
                                        {
                                            pnts.get(n - 1, v0);
                                            pnts.get(n, v1);
                                            
                                            // Check if within tolerance of padded bounds:
                                            boolean in_range = true;
                                            for (int i = 0; i < coord.length; ++i)
                                            {
                                                if (coord[i] < Math.min(v0[i], v1[i]) - k || coord[i] > Math.max(v0[i], v1[i]) + k)
                                                {
                                                    in_range = false;
                                                    break;
                                                }
                                            }
                                            if (in_range)
                                            {
                                                // Check if even closer than tolerance to line segment:
                                                int[] seg = PointFunctions.sub(v1, v0);
                                                // kn/kd is where the point projects onto the
                                                // segment, as a fraction of its length: at or below
                                                // 0 the nearest spot is v0, at or above 1 it is v1,
                                                // otherwise an inner point.
                                                int kn = PointFunctions.dot(PointFunctions.sub(coord, v0), seg);
                                                int kd = PointFunctions.length2(seg);
                                                int segment_distance;
                                                if (kn <= 0) segment_distance = PointFunctions.length2(PointFunctions.sub(coord, v0));
                                                else if (kn >= kd) segment_distance = PointFunctions.length2(PointFunctions.sub(coord, v1));
                                                else
                                                {
                                                    // Scale down to keep the products within int range
                                                    while (Math.abs(kn) > 36863)
                                                    {
                                                        // Halving both keeps the ratio roughly unchanged: kn
                                                        // 100000 with kd 200000 becomes 25000 and 50000,
                                                        // still 0.5. Here kd exceeds kn, so it stays at
                                                        // least 1.
                                                        kn /= 2;
                                                        if (Math.abs(kd) > 2) { kd /= 2; }
                                                    }
                                                    // Squared distance from the point to v0 + seg * kn /
                                                    // kd, the projected point, with integer rounding in
                                                    // the division.
                                                    int temp = PointFunctions.length2(PointFunctions.sub(coord, PointFunctions.add(v0, PointFunctions.div(PointFunctions.mult(seg, kn), kd))));
                                                    segment_distance = temp;
                                                }
                                                // segment_distance is squared, so it is compared
                                                // with k squared; the first segment within range
                                                // ends the vertex loop.
                                                if (segment_distance <= k * k)
                                                {
                                                    distance = segment_distance;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                distance_sqr = distance;
                            }
                            if (distance_sqr < Integer.MAX_VALUE) break;
                        }
                    }
                    break;
                }
                // Area types match when the point is inside the geometry, giving distance 0.
                case 3:
                case 9:
                {
                    PointArray pnts = new PointArray();
                    while (inner.fill(buffer))
                    {
                        buffer.fillPoints(pnts);
                        if (pnts.size() > 0 && pnts.size() > 0)
                        {
                            if (pnts.contains(point)) { distance_sqr = 0; break; }
                        }
                    }
                    break;
                }
                case 6:
                {
                    PointArray ring = new PointArray();
                    IntList sizes = new IntList();
                    while (inner.fill(buffer))
                    {
                        // sizes holds cumulative end offsets of the rings: ring 0 is points 0 to
                        // values[0], and ring i runs from values[i-1] to values[i].
                        buffer.fillPointsWith(ring, sizes);
                        if (sizes.size > 0)
                        {
                            // First ring (outer rim) must contain point:
                            PointArray outer = new PointArray();
                            ring.copyTo(0, sizes.values[0], outer, 0);
                            if (outer.contains(point))
                            {
                                // No inner ring (hole rim) may contain point:
                                boolean in_range = false;
                                // Example: offsets 10 and 14 make points 10 to 13 a hole; a point
                                // inside it rejects the polygon even though the outer ring
                                // contains it.
                                for (int i = 1; i < sizes.size; ++i)
                                {
                                    ring.copyTo(sizes.values[i - 1], sizes.values[i] - sizes.values[i - 1], outer, 0);
                                    if (outer.contains(point))
                                    {
                                        in_range = true;
                                        break;
                                    }
                                }
                                if (!in_range) { distance_sqr = 0; break; }
                            }
                        }
                    }
                    break;
                }
                // Any other class type code leaves the distance at Integer.MAX_VALUE, so fill
                // returns false without a match.
                default:
                    break;
            }
            // Integer.MAX_VALUE here means the inner iterator ran out without a match, which ends
            // the outer loop.
            if (distance_sqr == Integer.MAX_VALUE) break;
            
            if (!firstOnly)
            {
                // Hands the matching object in buffer on to the caller's sink; the next call
                // resumes reading from the inner iterator.
                output.forward(buffer);
                return true;
            }
            else if (distance_sqr < min_distance_sqr)
            {
                // Each strictly closer match is forwarded and becomes the new bound; equal or
                // farther matches are dropped and the scan goes on.
                output.forward(buffer);
                min_distance_sqr = distance_sqr;
                continue; // Iterate through more parts to find closest
            }
        }
        // With firstOnly, true means at least one match was forwarded during the scan.
        if (firstOnly && min_distance_sqr < Integer.MAX_VALUE) return true;
        return false;
    }
}

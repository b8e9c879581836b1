package prirotor.misc;

import prirotor.PointArray;

public final class PointFunctions {

	private PointFunctions() { 
	}
	
	/**
	 * Projects the point onto the segment in any dimension; closest receives the nearest point and
	 * the squared distance is returned. Vectors are int arrays of the same length.
	 */
	public static int pointDistance2ToSegment(int[] point, int segstart[], int segend[],
			int closest[]) {
		int[] v2 = sub(segend, segstart);
		int[] v1 = sub(point, segstart);
		int dot1 = dot(v1, v2);
		int dot2 = length2(v2);
		// dot1 <= 0 means the projection falls before segstart, so the start vertex is nearest; a
		// zero-length segment gives dot1 == 0 and also ends here.
		if (dot1 <= 0) {
			copy(segstart, closest);
		} else if (dot1 >= dot2) {
			copy(segend, closest);
		} else {

			// scale down to avoid overflow in the multiplication below
			while (Math.abs(dot1) > 36863) {
				// Halving dot1 and dot2 together keeps their ratio, the projection parameter,
				// roughly unchanged while bounding the product with v2 below. dot2 stops shrinking
				// at 2 or less so it never becomes zero.
				dot1 /= 2;
				if (Math.abs(dot2) > 2)
					dot2 /= 2;
			}
			// Integer division truncates toward zero, so the nearest point may sit up to one unit
			// short of the exact projection.
			copy(add(segstart, div(mult(v2, dot1), dot2)), closest);
		}
		return length2(sub(point, closest));
	}
	
	/**
	 * Returns the int square of the distance between the nearest point on the
	 * segment and the point.
	 * 
	 * @param ptx
	 *            Point x coordinate
	 * @param pty
	 *            Point y coordinate
	 * @param segx1
	 *            Line start x coordinate
	 * @param segy1
	 *            Line start y coordinate
	 * @param segx2
	 *            Line end x coordinate
	 * @param segy2
	 *            Line end y coordinate
	 * @return the square of the distance to the nearest point
	 */
	public static int pointDistance2ToSegment(int ptx, int pty, int segx1,
			int segy1, int segx2, int segy2) {
		int vx = segx2 - segx1;
		int vy = segy2 - segy1;

		// dot1 is the projection of (pt - seg1) onto the segment direction; dot2 is the squared
		// segment length. Both are int products and can overflow for large coordinates.
		int dot1 = (ptx - segx1) * vx + (pty - segy1) * vy;
		int dot2 = vx * vx + vy * vy;

		int cpx;
		int cpy;
		// Clamp to the start vertex when the projection lies before it, including the zero-length
		// segment where dot1 and dot2 are both 0.
		if (dot1 <= 0) {
			cpx = segx1;
			cpy = segy1;
		} else if (dot1 >= dot2) {
			cpx = segx2;
			cpy = segy2;
		} else {
			// Here 0 < dot1 < dot2, so dot2 is positive and the division below is well defined.
			// For example, dot1 = 100000 and dot2 = 200000 become 50000/100000 and then
			// 25000/50000, so the ratio stays 0.5.
			while (Math.abs(dot1) > 36863) {
				dot1 /= 2;
				if (Math.abs(dot2) > 2)
					dot2 /= 2;
			}
			cpx = segx1 + (dot1 * vx) / dot2;
			cpy = segy1 + (dot1 * vy) / dot2;
		}
		int dx = ptx - cpx;
		int dy = pty - cpy;
		return dx * dx + dy * dy;
	}
	

	/**
	 * Returns the int square of the distance between the nearest point on the
	 * line and the point.
	 * 
	 * @param ptx
	 *            Point x coordinate
	 * @param pty
	 *            Point y coordinate
	 * @param segx1
	 *            Line start x coordinate
	 * @param segy1
	 *            Line start y coordinate
	 * @param segx2
	 *            Line end x coordinate
	 * @param segy2
	 *            Line end y coordinate
	 * @return the square of the distance to the nearest point
	 */
	public static int pointDistance2ToLine(int ptx, int pty, int segx1,
			int segy1, int segx2, int segy2) {
		int vx = segx2 - segx1;
		int vy = segy2 - segy1;

		int dot1 = (ptx - segx1) * vx + (pty - segy1) * vy;
		int dot2 = vx * vx + vy * vy;

		int cpx;
		int cpy;
		// Unlike the segment version there is no clamping: the projection may fall outside
		// seg1..seg2 on the infinite line. Only a degenerate line with both ends equal falls back
		// to seg1.
		if (dot2 == 0) {
			cpx = segx1;
			cpy = segy1;
		} else {
			// dot1 may be negative here, so the loop tests its absolute value; dot2 is positive
			// because it is a nonzero sum of squares.
			while (Math.abs(dot1) > 36863) {
				dot1 /= 2;
				if (Math.abs(dot2) > 2)
					dot2 /= 2;
			}
			cpx = segx1 + (dot1 * vx) / dot2;
			cpy = segy1 + (dot1 * vy) / dot2;
		}
		int dx = ptx - cpx;
		int dy = pty - cpy;
		return dx * dx + dy * dy;
	}

	/**
	 * Determines whether the two line segments have an overlapping, i.e. if
	 * they are closer than the given tolerances
	 * 
	 * @param line1x1
	 *            x coordinate of the first line's start point
	 * @param line1y1
	 *            y coordinate of the first line's start point
	 * @param line1x2
	 *            x coordinate of the first line's end point
	 * @param line1y2
	 *            y coordinate of the first line's end point
	 * @param tol1
	 *            tolerance for the first line
	 * @param steps1
	 *            number of steps to check for the first line
	 * @param line2x1
	 *            x coordinate of the second line's start point
	 * @param line2y1
	 *            y coordinate of the second line's start point
	 * @param line2x2
	 *            x coordinate of the second line's end point
	 * @param line2y2
	 *            y coordinate of the second line's end point
	 * @param tol2
	 *            tolerance for the second line
	 * @param steps2
	 *            number of steps to check for the second line
	 * @return whether the line segments has an overlapping
	 */
	public static boolean extendedSegmentsOverlap(int line1x1, int line1y1,
			int line1x2, int line1y2, int tol1, int steps1, int line2x1,
			int line2y1, int line2x2, int line2y2, int tol2, int steps2) {
		// For efficiency: check bounding boxes
		if (!overlap(Math.min(line1x1, line1x2) - tol1,
				Math.min(line1y1, line1y2) - tol1, Math.max(line1x1, line1x2)
						+ tol1, Math.max(line1y1, line1y2) + tol1, Math.min(
						line2x1, line2x2) - tol2,
				Math.min(line2y1, line2y2) - tol2, Math.max(line2x1, line2x2)
						+ tol2, Math.max(line2y1, line2y2) + tol2)) {
			// Bounding boxes grown by their tolerances do not touch, so no sub-box can touch
			// either.
			return false;
		}

		int dx1 = line1x2 - line1x1;
		int dy1 = line1y2 - line1y1;
		int dx2 = line2x2 - line2x1;
		int dy2 = line2y2 - line2y1;
		for (int i = 0; i < steps1; i++) {
			// Each line is cut into steps pieces and each piece's tolerance-grown box is tested
			// against every piece of the other line. steps1 and steps2 must be positive, or the
			// divisions throw. With steps 0 the loops never run.
			int l1x = line1x1 + (dx1 * i) / steps1;
			int l1y = line1y1 + (dy1 * i) / steps1;
			// The piece length dx1/steps1 is truncated, so the last piece can end short of
			// line1x2. For example, dx1 = 10 and steps1 = 3 give pieces of 3 starting at 0, 3 and
			// 6, so the last ends at 9.
			int l1x2 = l1x + dx1 / steps1;
			int l1y2 = l1y + dy1 / steps1;
			for (int j = 0; j < steps2; j++) {
				int l2x = line2x1 + (dx2 * j) / steps2;
				int l2y = line2y1 + (dy2 * j) / steps2;
				int l2x2 = l2x + dx2 / steps2;
				int l2y2 = l2y + dy2 / steps2;
				if (overlap(Math.min(l1x, l1x2) - tol1,
						Math.min(l1y, l1y2) - tol1,
						Math.max(l1x, l1x2) + tol1,
						Math.max(l1y, l1y2) + tol1,
						Math.min(l2x, l2x2) - tol2,
						Math.min(l2y, l2y2) - tol2,
						Math.max(l2x, l2x2) + tol2,
						Math.max(l2y, l2y2) + tol2)) {
					return true;
				}
			}

		}
		return false;
	}

	public static int nSubrectangles(int line1x1, int line1y1, int line1x2,
			int line1y2, int tol1, int tol2) {
		int dx = line1x2 - line1x1;
		int dy = line1y2 - line1y1;
		// From here on tol2 holds the squared tolerance.
		tol2 = tol2 * tol2;
		for (int i = 1;; i++) {
			int subdx = dx / i;
			int subdy = dy / i;
			// Returns the first number of pieces i for which (subdx^2 * subdy^2) / (subdx^2 +
			// subdy^2) is at most tol2 squared. If both sub-deltas are 0 that distance is taken as
			// zero. For example, dx = dy = 10 with tol2 = 3 gives 10000/200
			// = 50 > 9 at i = 1, then 25*25/50 = 12 > 9 at i = 2, then 9*9/18 = 4 <= 9 at i = 3,
			// so it returns 3.
			if (subdx * subdx + subdy * subdy == 0
					|| subdx * subdx * subdy * subdy / (subdx * subdx + subdy * subdy) <= tol2) {
				return i;
			}
		}
	}

	public static boolean overlap(int minx1, int miny1, int maxx1, int maxy1,
			int minx2, int miny2, int maxx2, int maxy2) {
		// Closed interval test, so boxes that only share an edge or a corner count as overlapping.
		return (minx1 <= maxx2 && maxx1 >= minx2 && miny1 <= maxy2 && maxy1 >= miny2);
	}

	public static double length(PointArray pa, int i1, int i2) {
		int dx = pa.getX(i2) - pa.getX(i1);
		int dy = pa.getY(i2) - pa.getY(i1);
		// dx * dx is computed in int before the widening to double.
		return Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Retrieves the closest point on a line and its position relative to the
	 * line length
	 * 
	 * @param pa
	 *            the line
	 * @param pt
	 *            the point to test
	 * @param tol
	 *            tolerance used for the rough segment check
	 * @param cp
	 *            filled in with x,y of the closest point
	 * @param relDist
	 *            filled in with the distance along the line, relative to the
	 *            line length (in 1/10000)
	 * @param onLeft
	 *            filled in with whether the point lies left of the closest
	 *            segment
	 * @return the squared distance to the closest point, or -1 if none found
	 */
	public static int closestPointOnLine(PointArray pa, int[] pt, int tol,
			int[] cp, int[] relDist, boolean[] onLeft) {
		// At least two vertices are needed to form a segment.
		if (pa.size() <= 1)
			return -1;

		int seg2min = Integer.MAX_VALUE;
		int bestx = 0;
		int besty = 0;
		int bp = 0;

		int[] p1 = new int[pt.length];
		int[] p2 = new int[pt.length];
		int[] buf = new int[pt.length];

		for (int p = 1; p < pa.size(); p++) {

			pa.get(p - 1, p1);
			pa.get(p, p2);

			boolean inside = true;
			for (int idim = 0; idim < pt.length; idim++) {
				// Rough per-dimension box test widened by tol; segments farther than tol on any
				// axis are skipped and cannot be chosen as closest.
				if (pt[idim] < Math.min(p1[idim], p2[idim]) - tol
						|| pt[idim] > Math.max(p1[idim], p2[idim]) + tol) {
					inside = false;
					break;
				}
			}
			if (!inside)
				continue;

			int seg2 = pointDistance2ToSegment(pt, p1, p2, buf);

			// A strict less-than keeps the earliest segment when distances tie.
			if (seg2 < seg2min) {
				seg2min = seg2;
				bp = p - 1;
				bestx = buf[0];
				besty = buf[1];
				onLeft[0] = pointLeftOfLine(p1, p2, pt);
			}
		}

		// cp is written before the -1 check, so on failure it receives 0,0.
		cp[0] = bestx;
		cp[1] = besty;

		if (seg2min == Integer.MAX_VALUE)
			return -1;

		int totlen = 0;
		for (int i = 0; i < pa.size() - 1; i++) {
			// Adding a double to the int accumulator truncates each segment length after adding,
			// so totlen is an approximation.
			totlen += length(pa, i, i + 1);
		}
		// A line whose vertices all coincide would give zero length; 1 keeps the division below
		// defined.
		if (totlen == 0)
			totlen = 1;

		int bplen = 0;
		for (int i = 0; i < bp; i++) {
			bplen += length(pa, i, i + 1);
		}
		int dx = bestx - pa.getX(bp);
		int dy = besty - pa.getY(bp);
		bplen += Math.sqrt(dx * dx + dy * dy);
		// Position along the line in 1/10000 of its length. For example, bplen = 30 with totlen =
		// 120 gives 2500. bplen * 10000 overflows int once bplen passes about 214748.
		relDist[0] = bplen * 10000 / totlen;

		return seg2min;
	}

	public static boolean pointLeftOfLine(int[] p, int[] l1, int[] l2) {
		// This is the 2D cross product of (l1 - p) and (l2 - p). A zero result, meaning collinear,
		// counts as left. Only indices 0 and 1 are read.
		int left = ((l1[0] - p[0]) * (l2[1] - p[1]) + (l2[0] - p[0])
				* (p[1] - l1[1]));
		return left >= 0;
	}

	public static void clipLineRelative(PointArray pa, int dRel, boolean useDf,
			boolean endPortion, PointArray keepPoly) {
		if (pa.size() <= 1)
			return;

		double dTot = 0.0;
		for (int i = 1; i < pa.size(); i++) {
			dTot += length(pa, i - 1, i);
		}
		// dRel is a fraction of the total length in 1/10000. For example, 2500 on a 200-unit line
		// puts the clip point 50 units from the start.
		double dAbs = dTot * (double) dRel / 10000.0;

		int dReachedi = 0;

		int dfx = 0;
		int dfy = 0;
		for (int i = 1; i < pa.size(); i++) {
			double len = length(pa, i - 1, i);
			// If dAbs exceeds the whole length, no segment matches, so dReachedi stays 0 and the
			// clip point stays at 0,0.
			if (dAbs <= len) {
				dReachedi = i - 1;
				// A zero-length segment places the clip point on its start vertex and avoids
				// dividing by zero.
				double relPartJ = (len == 0 ? 0 : dAbs / len);
				dfx = (int) (pa.getX(i - 1) + relPartJ
						* (pa.getX(i) - pa.getX(i - 1)));
				dfy = (int) (pa.getY(i - 1) + relPartJ
						* (pa.getY(i) - pa.getY(i - 1)));
				break;
			}
			dAbs -= len;
		}

		boolean doAddFirst = endPortion;
		if (useDf)
			doAddFirst = !endPortion;
		int startI = 0;
		int endI = pa.size() - 1;

		// whether the clip point goes before the copied vertices
		boolean addPointFirst;
		if (doAddFirst) {
			endI = dReachedi;
			addPointFirst = !endPortion;
		} else {
			startI = dReachedi + 1;
			addPointFirst = endPortion;
		}

		// Swapping the bounds makes the copy run backwards, so the kept part is emitted in reverse
		// vertex order.
		if (!endPortion) {
			int t = startI;
			startI = endI;
			endI = t;
		}
		int len = Math.abs(endI - startI) + 1;
		int dir = endI >= startI ? 1 : -1;

		// Only x and y of the clip point are set. Other dimensions keep whatever the previous get
		// left in p, or 0 on the first add.
		int[] p = new int[pa.getDimension()];
		if (addPointFirst) {
			p[0] = dfx;
			p[1] = dfy;
			// p is reused for every add, so keepPoly.add must take its own copy of the values.
			keepPoly.add(p);
		}
		for (int i = 0; i < len; i++) {
			pa.get(startI + i * dir, p);
			keepPoly.add(p);
		}
		if (!addPointFirst) {
			p[0] = dfx;
			p[1] = dfy;
			keepPoly.add(p);
		}
	}

	public static final boolean equals(int[] p1, int[] p2) {
		if (p1.length != p2.length)
			return false;

		for (int i = 0; i < p1.length; i++)
			if (p1[i] != p2[i])
				return false;

		return true;
	}

	public static final void copy(int[] p1, int[] p2) {
		// Copies only p2.length elements, so p1 must be at least that long.
		for (int i = 0; i < p2.length; i++)
			p2[i] = p1[i];
	}

	public static final int[] sub(int[] p1, int[] p2) {
		int[] ret = new int[p1.length];
		for (int i = 0; i < p1.length; i++)
			ret[i] = p1[i] - p2[i];
		return ret;
	}

	public static final int[] add(int[] p1, int[] p2) {
		int[] ret = new int[p1.length];
		for (int i = 0; i < p1.length; i++)
			ret[i] = p1[i] + p2[i];
		return ret;
	}

	public static final int[] mult(int[] p, int a) {
		int[] ret = new int[p.length];
		for (int i = 0; i < p.length; i++)
			ret[i] = p[i] * a;
		return ret;
	}

	public static final int[] div(int[] p, int a) {
		int[] ret = new int[p.length];
		for (int i = 0; i < p.length; i++)
			ret[i] = p[i] / a;
		return ret;
	}

	public static final int length2(int[] p) {
		int ret = 0;
		for (int i = 0; i < p.length; i++)
			ret += p[i] * p[i];
		return ret;
	}

	public static final int length(int[] p) {
		return (int) Math.sqrt(length2(p));
	}

	public static final int dot(int[] p1, int[] p2) {
		int ret = 0;
		for (int i = 0; i < p1.length; i++) {
			ret += p1[i] * p2[i];
		}
		return ret;
	}

	/**
	 * Finds the closest point on a line to a given point.
	 * 
	 * @param x
	 *            x-coordinate of the point to find line segment closest to.
	 * 
	 * @param y
	 *            y-coordinate of the point to find line segment closest to.
	 * 
	 * @param xs
	 *            x-coordinates of line
	 * @param ys
	 *            y-coordinates of line
	 * @param start
	 *            start-index of line
	 * @param end
	 *            end-index of line (exclusive)
	 * @param tol
	 *            tolerance used for the rough segment check
	 * @param out
	 *            out[0] is filled in with the position of the closest point
	 *            along the line, relative to its length (in 1/10000)
	 * 
	 * @return the squared distance to the closest point, or -1 if the line
	 *         has only 1 vertex or no segment is near enough
	 */
	public static int closestPointOnLine(int x, int y, int[] xs, int[] ys,
			int start, int end, int tol, int[] out) {
		// if only one vertex - error
		if (end - start <= 1)
			return -1;

		// init
		int segminsqdist = Integer.MAX_VALUE;
		int closestSegIndex = 0;
		int closestx = 0;
		int closesty = 0;
		int[] buf = new int[2];

		// loop thru segments
		for (int s = start + 1; s < end; s++) {

			// s-1 is current start vertex
			int p1x = xs[s - 1];
			int p1y = ys[s - 1];
			// s is current end vertex
			int p2x = xs[s];
			int p2y = ys[s];

			int maxx, minx, maxy, miny;
			if (p1x > p2x) {
				maxx = p1x;
				minx = p2x;
			} else {
				minx = p1x;
				maxx = p2x;
			}
			if (p1y > p2y) {
				maxy = p1y;
				miny = p2y;
			} else {
				miny = p1y;
				maxy = p2y;
			}

			// rough check
			if (!(x >= minx - tol && x < maxx + tol && y >= miny - tol && y < maxy
					+ tol))
				continue;

			int dsq = pointDistance2ToSegment(x, y, p1x, p1y, p2x, p2y, buf);
			if (dsq < segminsqdist) {
				segminsqdist = dsq;
				closestSegIndex = s - 1;
				closestx = buf[0];
				closesty = buf[1];
			}
		}

		// no line segment near enough to point?
		if (segminsqdist == Integer.MAX_VALUE) {
			return -1;
		}

		// return the information
		int lenBefore = 0;
		for (int s = start; s < closestSegIndex; s++) {
			lenBefore += length(xs[s + 1] - xs[s], ys[s + 1] - ys[s]);
		}
		int lenAfter = lenBefore;
		for (int s = closestSegIndex; s < end - 1; s++) {
			lenAfter += length(xs[s + 1] - xs[s], ys[s + 1] - ys[s]);
		}
		lenBefore += length(closestx - xs[closestSegIndex], closesty - ys[closestSegIndex]);

		// lenAfter is the whole line length from start to end, rounded segment by segment, so
		// out[0] lies in 0..10000. An all-zero-length line gives 0.
		out[0] = lenAfter == 0 ? 0 : lenBefore * 10000 / lenAfter;

		return segminsqdist;
	}

	public static int length(int i, int j) {
		// Uses long arithmetic so squares of large deltas do not overflow, and adds 0.5 to round
		// to the nearest int.
		return (int) (Math.sqrt((long) i * (long) i + (long) j * (long) j) + 0.5);
	}

	/**
	 * Returns the int square of the distance between the nearest point on the
	 * segment and the point, and fills in the nearest point.
	 * 
	 * @param ptx
	 *            Point x coordinate
	 * @param pty
	 *            Point y coordinate
	 * @param segx1
	 *            Line start x coordinate
	 * @param segy1
	 *            Line start y coordinate
	 * @param segx2
	 *            Line end x coordinate
	 * @param segy2
	 *            Line end y coordinate
	 * @param closest
	 *            filled in with x,y of the nearest point
	 * @return the square of the distance to the nearest point
	 */
	public static int pointDistance2ToSegment(int ptx, int pty, int segx1,
			int segy1, int segx2, int segy2, int[] closest) {
		int vx = segx2 - segx1;
		int vy = segy2 - segy1;

		int dot1 = (ptx - segx1) * vx + (pty - segy1) * vy;
		int dot2 = vx * vx + vy * vy;

		int cpx;
		int cpy;
		if (dot1 <= 0) {
			cpx = segx1;
			cpy = segy1;
		} else if (dot1 >= dot2) {
			cpx = segx2;
			cpy = segy2;
		} else {
			while (Math.abs(dot1) > 36863) {
				dot1 /= 2;
				// Unlike the other variants, this checks dot2 without Math.abs. Here dot2 is
				// always greater than dot1 > 0, so the result is the same.
				if (dot2 > 2)
					dot2 /= 2;
			}
			cpx = segx1 + (dot1 * vx) / dot2;
			cpy = segy1 + (dot1 * vy) / dot2;
		}
		int dx = ptx - cpx;
		int dy = pty - cpy;
		// closest needs at least two elements.
		closest[0] = cpx;
		closest[1] = cpy;
		return dx * dx + dy * dy;
	}

	public static boolean lineOverlapsRectangle(PointArray pa, int[] rectPt1,
			int[] rectPt2) {
	
		// Quick accept: a vertex inside the closed rectangle. rectPt1 must be the minimum corner
		// and rectPt2 the maximum corner.
		for (int i = 0; i < pa.size(); i++) {
			int x = pa.getX(i);
			int y = pa.getY(i);
			if (x >= rectPt1[0] && y >= rectPt1[1] && x <= rectPt2[0]
					&& y <= rectPt2[1])
				return true;
		}
	
		for (int i = 1; i < pa.size(); i++) {
			int a1x = pa.getX(i - 1);
			int a1y = pa.getY(i - 1);
			int a2x = pa.getX(i);
			int a2y = pa.getY(i);
	
			boolean intersect = false;
			if (a1x != a2x) {
				// The segment is written as y = a*x + b. The checks below look at where it crosses
				// the bottom and top edges, and whether it lies strictly between them.
				double a = (double) (a2y - a1y) / (a2x - a1x);
				double b = a1y - a * a1x;
	
				// A negative product means the endpoints lie strictly on opposite sides of the
				// edge line. An endpoint lying exactly on it is not counted.
				if ((a1y - rectPt1[1]) * (a2y - rectPt1[1]) < 0
						&& isCrossingInRange(rectPt1[0], rectPt2[0],
								rectPt1[1], a, b))
					intersect = true;
	
				else if ((a1y - rectPt2[1]) * (a2y - rectPt2[1]) < 0
						&& isCrossingInRange(rectPt1[0], rectPt2[0],
								rectPt2[1], a, b))
					intersect = true;
	
				else if (a1y > rectPt1[1] && a1y < rectPt2[1]
						&& a2y > rectPt1[1] && a2y < rectPt2[1])
					if ((a1x - rectPt1[0]) * (a2x - rectPt1[0]) < 0
							|| (a1x - rectPt2[0]) * (a2x - rectPt2[0]) < 0
							|| a1x > rectPt1[0] && a1x < rectPt2[0]
							&& a2x > rectPt1[0] && a2x < rectPt2[0])
						intersect = true;
			}
			if (intersect)
				return intersect;
	
			if (a1y != a2y) {
				// Same test with the axes swapped, written as x = a*y + b, for the left and right
				// edges. This also covers vertical segments.
				double a = (double) (a2x - a1x) / (a2y - a1y);
				double b = a1x - a * a1y;
	
				if ((a1x - rectPt1[0]) * (a2x - rectPt1[0]) < 0
						&& isCrossingInRange(rectPt1[1], rectPt2[1],
								rectPt1[0], a, b))
					intersect = true;
	
				else if ((a1x - rectPt2[0]) * (a2x - rectPt2[0]) < 0
						&& isCrossingInRange(rectPt1[1], rectPt2[1],
								rectPt2[0], a, b))
					intersect = true;
	
				else if (a1x > rectPt1[0] && a1x < rectPt2[0]
						&& a2x > rectPt1[0] && a2x < rectPt2[0])
					if ((a1y - rectPt1[1]) * (a2y - rectPt1[1]) < 0
							|| (a1y - rectPt2[1]) * (a2y - rectPt2[1]) < 0
							|| a1y > rectPt1[1] && a1y < rectPt2[1]
							&& a2y > rectPt1[1] && a2y < rectPt2[1])
						intersect = true;
			}
			if (intersect)
				return intersect;
		}
	
		return false;
	}
	
	private static boolean isCrossingInRange(int range1, int range2, int y,
			double a, double b) {
		// a is never zero here: the caller only reaches this after an opposite-sides check, which
		// needs a change in the other coordinate.
		double x = (y - b) / a;
		return x >= range1 && x <= range2;
	}
	
	public static boolean ringOverlapsRectangle(PointArray pa, int[] pt1,
			int[] pt2) {
		if (lineOverlapsRectangle(pa, pt1, pt2))
			return true;
	
		// No boundary crossing and no vertex inside means the rectangle is either fully inside the
		// ring or fully outside it, so testing its centre decides which.
		int[] p = new int[]{(pt2[0] + pt1[0]) / 2, (pt2[1] + pt1[1]) / 2};
		if (pointInRing(p, pa))
			return true;
	
		return false;
	}
	
	/**
	 * Even-odd crossing test: returns whether the point lies inside the ring.
	 */
	public static boolean pointInRing(int[] pt, PointArray pa) {
		double px = pt[0];
		double py = pt[1];
	
		boolean inside = false;
	
		// Starting from the last vertex closes the ring, so the first vertex need not be repeated
		// at the end. An empty PointArray fails here.
		double p1x = pa.getX(pa.size() - 1);
		double p1y = pa.getY(pa.size() - 1);
		for (int i = 0, n = pa.size(); i < n; i++) {
			double p2x = pa.getX(i);
			double p2y = pa.getY(i);
			// The half-open condition counts a vertex lying exactly on the ray's height once, not
			// twice, and skips horizontal edges, which also avoids dividing by zero below.
			if ((p1y <= py && py < p2y) || (p2y <= py && py < p1y)) {
				double newX = (p1x - p2x) * (py - p2y) / (p1y - p2y) + p2x;
				if (px < newX)
					inside = !inside;
			}
			p1x = p2x;
			p1y = p2y;
		}
	
		return inside;
	}

}

package prirotor.misc;

import prirotor.PointArray;

/**
 * A collection of functions for points and groups of points. <br>
 * 
 */
public final class PointFunctions {
	private PointFunctions() {
	}

	/**
	 * Shortest distance between a point and a segment.
	 * 
	 * @param point point to check
	 * @param start beginning point of the segment
	 * @param end end point of the segment
	 * @param closestPoint on exit will contain the closest point to <code>p</code>. Array has to be allocated
	 *        before passing it in. It will have 0, 1, 2 or 3 elements as <code>p</code>.
	 * @return distance from the point to the segment
	 */
	public static int pointDistance2ToSegment(int point[], int start[], int end[], int closestPoint[]) {
		// vector defining the segment - the line goes from the start point
		// and ends at this point
		int vs[] = sub(end, start);
		// what multiple of vs do we add to t to get the closest point to p
		// on the line? If the length of vs is 1 (or greater), the closest
		// distance is also calculated as the distance to the line.
		// closest = start + pointOnLine*vs
		// The denominator is vs length^2, the numerator
		// (p-start)*vs=(p-start)*(end-start)
		int pointOnLine = 0, den = 0;
		// Both the dot product and length2 are plain int arithmetic. Coordinate differences above
		// about 46340 per axis overflow.
		pointOnLine = dot(sub(point, start), vs);
		den = length2(vs);
		// if the point at which the closest point is found is outside
		// the range <0,1>, the closest distance is to one of the end points
		if (pointOnLine <= 0)
			copy(start, closestPoint);
		else if (pointOnLine >= den)
			copy(end, closestPoint);
		else {
			// The closest point is on the line, not at any end
			// This is the closest point then
			// vs length^2, the numerator (p-start)*vs=(p-start)*(end-start)
			while (Math.abs(pointOnLine) > 36863) {
				pointOnLine /= 2;
				if (Math.abs(den) > 2)
					den /= 2;
			}
			// Scales (p-start)·vs by pointOnLine/den, where pointOnLine is in (0, den) and den is
			// |vs|². Example: start (0,0), end (10,0), p (4,3): pointOnLine 40, den 100, closest
			// (0+10*40/100, 0) = (4,0), result 9.
			copy(add(start, div(mult(vs, pointOnLine), den)), closestPoint);
		}
		// The result is the squared distance, not the distance. Callers compare it with other
		// squared values.
		return length2(sub(point, closestPoint));
	}

	/**
	 * Shortest distance from a point to a segment.
	 * 
	 * @param px point coordinate
	 * @param py point coordinate
	 * @param ox first coordinate of the beginning of the segment
	 * @param oy second coordinate of the beginning of the segment
	 * @param ex first coordinate of the end
	 * @param ey second coordinate of the end
	 * @return distance from <code>p</code> to the segment
	 */
	public static int pointDistance2ToSegment(int px, int py, int ox, int oy, int ex, int ey) {
		// vector defining the segment - the line goes from the start point
		// and ends at this point
		int vsx = ex - ox, vsy = ey - oy;
		// what multiple of vs do we add to t to get the closest point to p
		// on the line? If the length of vs is 1 (or greater), the closest
		// distance is also calculated as the distance to the line.
		// closest = start + pointOnLine*vs
		// The denominator is vs length^2, the numerator
		// (p-start)*vs=(p-start)*(end-start)
		int pointOnLine = 0, den = 0;
		int cpx = 0, cpy = 0;
		pointOnLine = (px - ox) * vsx + (py - oy) * vsy;
		den = vsx * vsx + vsy * vsy;
		// if the point at which the closest point is found is outside
		// the range <0,1>, the closest distance is to one of the end points
		if (pointOnLine <= 0) {
			cpx = ox;
			cpy = oy;
		} else if (pointOnLine >= den) {
			cpx = ex;
			cpy = ey;
		} else {
			// The closest point is on the line, not at any end
			// This is the closest point then
			// vs length^2, the numerator (p-start)*vs=(p-start)*(end-start)
			while (Math.abs(pointOnLine) > 36863) {
				pointOnLine /= 2;
				if (Math.abs(den) > 2)
					den /= 2;
			}
			// Multiplication is done before division so that integer truncation happens only once.
			// Example: vsx 10, pointOnLine 40, den 100 gives 4, whereas 40/100 first would give 0.
			cpx = ox + vsx * pointOnLine / den;
			cpy = oy + vsy * pointOnLine / den;
		}
		int dx = px - cpx, dy = py - cpy;
		return dx * dx + dy * dy;
	}

	/**
	 * Shortest distance from a point to a line (infinite in both directions).
	 * 
	 * @param px point coordinate
	 * @param py point coordinate
	 * @param ox first coordinate of the beginning of the segment
	 * @param oy second coordinate of the beginning of the segment
	 * @param ex first coordinate of the end
	 * @param ey second coordinate of the end
	 * @return distance from <code>p</code> to the closest point on the line that passes through the segments
	 *         (infinitely)
	 */
	public static int pointDistance2ToLine(int px, int py, int ox, int oy, int ex, int ey) {
		// vector defining the segment - the line goes from the start point
		// and ends at this point
		int vsx = ex - ox, vsy = ey - oy;
		// what multiple of vs do we add to t to get the closest point to p
		// on the line? If the length of vs is 1 (or greater), the closest
		// distance is also calculated as the distance to the line.
		// closest = start + pointOnLine*vs
		// The denominator is vs length^2, the numerator
		// (p-start)*vs=(p-start)*(end-start)
		int pointOnLine = 0, den = 0;
		int cpx = 0, cpy = 0;
		pointOnLine = (px - ox) * vsx + (py - oy) * vsy;
		den = vsx * vsx + vsy * vsy;
		// A degenerate segment has no direction, so the distance falls back to the distance from
		// the start point. This also avoids dividing by zero.
		if (den == 0) {
			cpx = ox;
			cpy = oy;
		} else {
			while (Math.abs(pointOnLine) > 36863) {
				pointOnLine /= 2;
				if (Math.abs(den) > 2)
					den /= 2;
			}
			// The closest point is not clamped to the segment here, so it may lie beyond either
			// end on the infinite line.
			cpx = ox + vsx * pointOnLine / den;
			cpy = oy + vsy * pointOnLine / den;
		}
		int dx = px - cpx, dy = py - cpy;
		return dx * dx + dy * dy;
	}

	/**
	 * Each segment is padded by its own precision and cut into steps pieces. The result is true if
	 * any pair of padded piece boxes overlap, so it approximates segment proximity. steps and
	 * steps2 must be positive.
	 */
	public static boolean extendedSegmentsOverlap(int x1, int y1, int x2, int y2, int precision,
			int steps, int x3, int y3, int x4, int y4, int precision2, int steps2) {
		// first check if the enclosing rectangles overlap
		if (!overlap(Math.min(x1, x2) - precision, Math.min(y1, y2) - precision,
				Math.max(x1, x2) + precision, Math.max(y1, y2) + precision,
				Math.min(x3, x4) - precision2, Math.min(y3, y4) - precision2,
				Math.max(x3, x4) + precision2, Math.max(y3, y4) + precision2))
			return false;
		// if the rectangles overlap check if at least some parts of the
		// segments overlap
		int difX1 = x2 - x1, difY1 = y2 - y1;
		int difX2 = x4 - x3, difY2 = y4 - y3;
		for (int i1 = 0; i1 < steps; i1++) {
			int i1x = x1 + i1 * difX1 / steps, i1y = y1 + i1 * difY1 / steps;
			// The step length is truncated separately, so the last piece may stop short of the
			// real end point by up to steps-1 units per axis.
			int ni1x = i1x + difX1 / steps, ni1y = i1y + difY1 / steps;
			for (int i2 = 0; i2 < steps2; i2++) {
				int i2x = x3 + i2 * difX2 / steps2, i2y = y3 + i2 * difY2 / steps2;
				int ni2x = i2x + difX2 / steps2, ni2y = i2y + difY2 / steps2;
				if (overlap(Math.min(i1x, ni1x) - precision, Math.min(i1y, ni1y) - precision, Math
						.max(i1x, ni1x) + precision, Math.max(i1y, ni1y) + precision, Math.min(
						i2x, ni2x) - precision2, Math.min(i2y, ni2y) - precision2, Math.max(i2x,
						ni2x) + precision2, Math.max(i2y, ni2y) + precision2))
					return true;
			}
		}
		return false;
	}

	public static int nSubrectangles(int minx, int miny, int maxx, int maxy, int maxDistance2,
			int spacing) {
		int width = maxx - minx, height = maxy - miny;
		int n = 1;
		// spacing is squared once so that it can be compared with squared distances in the loop.
		spacing = spacing * spacing;
		while (true) {
			int hwidth = width / n, hheight = height / n;
			// maximum squared distance from a point (say corner) of a
			// subrectangle to the rectangle defined by a diagonal of
			// this subrectangle
			int maxDistance2x = hwidth * hwidth, maxDistance2y = hheight * hheight;
			// This is hw²hh²/(hw²+hh²), the squared distance from a corner to the subrectangle's
			// diagonal. Example: hw = hh = 10 gives 100*100/200 = 50. A zero-size subrectangle
			// has a zero sum, and its distance is then taken as zero.
			int maxDistance2sub = (maxDistance2x + maxDistance2y == 0) ? 0 : maxDistance2x
					* maxDistance2y / (maxDistance2x + maxDistance2y);
			if (maxDistance2sub <= spacing)
				break;
			n++;
		}
		return n;
	}

	/**
	 * 
	 * @param minx minimum x for the first rectangle
	 * @param miny minimum y for the first rectangle
	 * @param maxx maximum x for the first rectangle
	 * @param maxy maximum y for the first rectangle
	 * @param minx2 minimum x for the second rectangle
	 * @param miny2 minimum y for the second rectangle
	 * @param maxx2 maximum x for the second rectangle
	 * @param maxy2 maximum y for the second rectangle
	 * @return true if and only if the rectangles overlap
	 */
	public static boolean overlap(int minx, int miny, int maxx, int maxy, int minx2, int miny2,
			int maxx2, int maxy2) {
		// The bounds are inclusive, so rectangles that only touch at an edge or a corner count as
		// overlapping.
		if (minx > maxx2 || maxx < minx2 || miny > maxy2 || maxy < miny2)
			return false;
		return true;
	}

	/**
	 * Find the closest point on a line. Distance is checked only up to tolerance distance in x and
	 * y. {@code line[point][xy]}
	 * 
	 * @param point point in the distance from which to look for
	 * @param tolerance tolerance in meters
	 * @param closestPoint the closest point is stored here
	 * @param position a value from 0 to 10000 is stored here, showing the relative position of the
	 *        closest point
	 * @return squared distance to the line or <code>-1</code> if the closest point
	 *         is not within the tolerance
	 */
	public static int closestPointOnLine(PointArray line, int point[], int tolerance,
			int closestPoint[], int position[], boolean leftOfLine[]) {
		// A line needs at least two points to form a segment. Otherwise -1 is returned and the
		// output arrays are untouched.
		if (line.size() <= 1)
			return -1;
		int minDist2 = Integer.MAX_VALUE;
		int minx1 = 0, miny1 = 0, cp[] = new int[point.length], seg1 = 0;
		int p1[] = new int[point.length], p2[] = new int[point.length];
		for (int j = 1; j < line.size(); j++) {
			line.get(j - 1, p1);
			line.get(j, p2);
			boolean inside = true;
			// This is a cheap per-axis bounding-box test, widened by tolerance, done before the
			// exact segment distance. Segments whose box misses the point are skipped entirely.
			for (int j1 = 0; j1 < point.length; j1++)
				if (point[j1] < Math.min(p1[j1], p2[j1]) - tolerance
						|| point[j1] > Math.max(p1[j1], p2[j1]) + tolerance) {
					inside = false;
					break;
				}
			if (!inside)
				continue;
			// point is close enough to the enclosing rectangle
			// check the distance to the line
			int ld2 = pointDistance2ToSegment(point, p1, p2, cp);
			if (ld2 < minDist2) {
				minDist2 = ld2;
				minx1 = cp[0];
				miny1 = cp[1];
				seg1 = j - 1;
				// leftOfLine is written only when a new minimum is found, so it describes the
				// segment that holds the closest point. It needs at least one element.
				leftOfLine[0] = pointLeftOfLine(p1, p2, point);
			}
		}
		// closestPoint is written even when nothing was found, and then holds (0,0).
		closestPoint[0] = minx1;
		closestPoint[1] = miny1;
		// return if no closest point was found
		if (minDist2 == Integer.MAX_VALUE)
			return -1;
		// line position
		int totLen = 0;
		for (int i = 0; i < line.size() - 1; i++)
			totLen += length(line, i, i + 1);
		// A line whose points all coincide has total length 0. Using 1 avoids division by zero,
		// and position then comes out as 0.
		if (totLen == 0)
			totLen = 1;
		int before = 0;
		for (int i = 0; i < seg1; i++)
			before += length(line, i, i + 1);
		int dx1 = (minx1 - line.getX(seg1)), dy1 = (miny1 - line.getY(seg1));
		// The result is the distance along the line scaled to 0..10000. Example: segments of
		// length 30 and 70, closest point 20 into the second segment, gives (30+20)*10000/100 =
		// 5000. The cast to int applies before the multiplication.
		position[0] = (int) (before + Math.sqrt(dx1 * dx1 + dy1 * dy1)) * 10000 / totLen;
		return minDist2;
	}

	/**
	 * Length of a segment in the line.
	 * 
	 * @param line line to consider
	 * @param point1 segment start index
	 * @param point2 segment end index
	 * @return length of the segment
	 */
	public static double length(PointArray line, int point1, int point2) {
		int difx = line.getX(point2) - line.getX(point1);
		int dify = line.getY(point2) - line.getY(point1);
		return Math.sqrt(difx * difx + dify * dify);
	}

	/**
	 * Find out if a point is on the left side of a line [line starts at point p0 and goes in the
	 * direction of p1], if we look from p0 in the direction of p1.
	 * 
	 * @param p0 starting point of the line
	 * @param p1 point in the direction of the line from p0
	 * @param p given point
	 * @return true if p is on the left of the vector p0p1.
	 */
	public static boolean pointLeftOfLine(int p0[], int p1[], int p[]) {
		// This is the cross product of p0→p1 and p0→p. A zero result (p collinear with the line)
		// counts as left.
		int res = (p1[0] - p0[0]) * (p[1] - p0[1]) + (p[0] - p0[0]) * (p0[1] - p1[1]);
		if (res >= 0)
			return true;
		return false;
	}

	/**
	 * Finds the shortest part of the line from point position1 to point position2. Start and end
	 * points are clipped to the line. Even if the points match, result is not empty.
	 * 
	 * @param line line to clip to the other line
	 * @param relPosition2 10000*relative distance along the line [0 = the beginning, 10000 = the
	 *        end]
	 * @param reverse2 reverse the second line going from positon2
	 * @param includePoint2 first point of the first line should be the same as the second point as
	 *        given in position
	 * @param shortest the shortest line is stored here
	 */
	public static void clipLineRelative(PointArray line, int relPosition2, boolean reverse2,
			boolean includePoint2, PointArray shortest) {
		if (line.size() <= 1)
			return;
		double totLen2 = 0;
		for (int j = 1; j < line.size(); j++)
			totLen2 += length(line, j - 1, j);
		// This converts the 0..10000 relative position into a distance along the line. pos2 then
		// counts down segment by segment until it falls inside one.
		double pos = ((double) relPosition2 * totLen2) / 10000;
		double pos2 = pos;
		int clipPointX1 = 0, clipPointY1 = 0;
		int firstPart = 0;
		for (int j = 1; j < line.size(); j++) {
			double len = length(line, j - 1, j);
			// If relPosition2 exceeds the total length because of rounding, no segment matches.
			// firstPart and the clip point then stay 0.
			if (pos2 <= len) {
				firstPart = j - 1;
				// A zero-length segment gives frac1 0, so the clip point is its start rather than
				// NaN.
				double frac1 = len == 0 ? 0 : pos2 / len;
				clipPointX1 = (int) (line.getX(j - 1) + (frac1 * (line.getX(j) - line.getX(j - 1))));
				clipPointY1 = (int) (line.getY(j - 1) + (frac1 * (line.getY(j) - line.getY(j - 1))));
				break;
			}
			pos2 -= len;
		}
		// reverse flips which side of the clip point is kept. The later swap on !includePoint2
		// decides the direction in which points are copied.
		boolean includePoint = includePoint2, reverse = reverse2;
		if (reverse)
			includePoint = !includePoint;
		int lineIndex2 = line.size() - 1;
		int lineIndex1 = 0;
		// keep the part before the clip point or the part after it
		if (includePoint) {
			lineIndex2 = firstPart;
			includePoint = !includePoint2;
		} else {
			lineIndex1 = firstPart + 1;
			includePoint = includePoint2;
		}
		if (!includePoint2) {
			int temp = lineIndex1;
			lineIndex1 = lineIndex2;
			lineIndex2 = temp;
		}
		int numberOfPoints = Math.abs(lineIndex2 - lineIndex1) + 1;
		int di = lineIndex2 >= lineIndex1 ? 1 : -1;
		// Only x and y of tempPoint are set for the clip point. Any further dimensions keep
		// whatever the last line.get left there.
		int tempPoint[] = new int[line.getDimension()];
		// The clip point is added either before or after the copied vertices, so the output always
		// contains at least the clip point and one vertex, even when the positions match.
		if (includePoint) {
			tempPoint[0] = clipPointX1;
			tempPoint[1] = clipPointY1;
			shortest.add(tempPoint);
		}
		for (int k = 0; k < numberOfPoints; k++) {
			line.get(lineIndex1 + k * di, tempPoint);
			shortest.add(tempPoint);
		}
		if (!includePoint) {
			tempPoint[0] = clipPointX1;
			tempPoint[1] = clipPointY1;
			shortest.add(tempPoint);
		}
	}

	public final static boolean equals(int p1[], int p2[]) {
		if (p1.length != p2.length)
			return false;
		for (int i1 = 0; i1 < p1.length; i1++)
			if (p1[i1] != p2[i1])
				return false;
		return true;
	}

	public final static void copy(int src[], int dst[]) {
		for (int i = 0; i < dst.length; i++)
			dst[i] = src[i];
	}

	public final static int[] sub(int v1[], int v2[]) {
		int r[] = new int[v1.length];
		for (int i = 0; i < v1.length; i++)
			r[i] = v1[i] - v2[i];
		return r;
	}

	public final static int[] add(int v1[], int v2[]) {
		int r[] = new int[v1.length];
		for (int i = 0; i < v1.length; i++)
			r[i] = v1[i] + v2[i];
		return r;
	}

	public final static int[] mult(int v[], int d) {
		int r[] = new int[v.length];
		for (int i = 0; i < v.length; i++)
			r[i] = v[i] * d;
		return r;
	}

	public final static int[] div(int v[], int d) {
		int r[] = new int[v.length];
		for (int i = 0; i < v.length; i++)
			r[i] = v[i] / d;
		return r;
	}

	public final static int length2(int v[]) {
		int l2 = 0;
		for (int i = 0; i < v.length; i++)
			l2 += v[i] * v[i];
		return l2;
	}

	public final static int length(int v[]) {
		return (int) (Math.sqrt(length2(v)));
	}

	public final static int dot(int v1[], int v2[]) {
		int r = 0;
		for (int i = 0; i < v1.length; i++)
			r += v1[i] * v2[i];
		return r;
	}

	/**
	 * Find the closest point on a line. Distance is checked only up to tolerance distance in x and
	 * y.
	 * 
	 * @param px x coordinate of the point in the distance from which to look for
	 * @param py y coordinate of the point in the distance from which to look for
	 * @param lineX x coordinates of the line to check
	 * @param lineY y coordinates of the line to check
	 * @param start index of the first point of the line to check
	 * @param end index of the point after the last point of the line to check
	 * @param tolerance tolerance in meters
	 * @param position a value from 0 to 10000 is stored here, showing the relative position of the
	 *        closest point
	 * @return squared distance to the line or <code>-1</code> if the closest point
	 *         is not within the tolerance
	 */
	public static int closestPointOnLine(int px, int py, int lineX[], int lineY[], int start,
			int end, int tolerance, int position[]) {
		if (end - start <= 1)
			return -1;
		int minDist2 = Integer.MAX_VALUE;
		int minx1 = 0, miny1 = 0, cp[] = new int[2], seg1 = 0;
		for (int j = start + 1; j < end; j++) {
			int p1x = lineX[j - 1];
			int p1y = lineY[j - 1];
			int p2x = lineX[j];
			int p2y = lineY[j];
			int l, r, b, t;
			if (p1x <= p2x) {
				l = p1x;
				r = p2x;
			} else {
				l = p2x;
				r = p1x;
			}
			if (p1y <= p2y) {
				b = p1y;
				t = p2y;
			} else {
				b = p2y;
				t = p1y;
			}
			// The upper bounds are exclusive (<) here, unlike the array-based overload, which uses
			// <= on both sides.
			boolean inside = (px >= l - tolerance && px < r + tolerance)
					&& (py >= b - tolerance && py < t + tolerance);
			if (!inside)
				continue;
			// point is close enough to the enclosing rectangle
			// check the distance to the line
			int ld2 = pointDistance2ToSegment(px, py, p1x, p1y, p2x, p2y, cp);
			if (ld2 < minDist2) {
				minDist2 = ld2;
				minx1 = cp[0];
				miny1 = cp[1];
				seg1 = j - 1;
			}
		}
		// return if no closest point was found
		if (minDist2 == Integer.MAX_VALUE)
			return -1;
		// line position
		int before = 0, totLen = 0;
		// Only the range from start up to end is measured, so position is relative to that
		// sub-range, not the whole array.
		for (int i = start; i < seg1; i++)
			before += length(lineX[i + 1] - lineX[i], lineY[i + 1] - lineY[i]);
		totLen = before;
		for (int i = seg1; i < end - 1; i++)
			totLen += length(lineX[i + 1] - lineX[i], lineY[i + 1]
					- lineY[i]);
		before += length(minx1 - lineX[seg1], miny1 - lineY[seg1]);
		// Segment lengths are rounded to int one by one, so the sum can drift slightly from the
		// true length. A zero total yields position 0.
		position[0] = (totLen == 0) ? 0 : (before * 10000) / totLen;
		return minDist2;
	}

	/**
	 * Compute the length of the segment with the given x and y coordinates.
	 * 
	 * @param difx x coordinate difference of the segment
	 * @param dify y coordinate difference of the segment
	 * @return length of the segment
	 */
	public static int length(int difx, int dify) {
		// The sum is taken in long so that squaring differences up to the int range cannot
		// overflow before the square root. The + 0.5 rounds to the nearest integer.
		long result = (long) difx * (long) difx + (long) dify * (long) dify;
		return (int) (Math.sqrt(result) + 0.5);
	}

	/**
	 * Shortest distance from a point to a segment.
	 * 
	 * @param px point coordinate
	 * @param py point coordinate
	 * @param ox first coordinate of the beginning of the segment
	 * @param oy second coordinate of the beginning of the segment
	 * @param ex first coordinate of the end
	 * @param ey second coordinate of the end
	 * @param closest {x, y} pair of the closest point on the segment to the point px,py
	 * @return distance from <code>p</code> to the segment
	 */
	public static int pointDistance2ToSegment(int px, int py, int ox, int oy, int ex, int ey,
			int closest[]) {
		// vector defining the segment - the line goes from the start point
		// and ends at this point
		int vsx = ex - ox, vsy = ey - oy;
		// what multiple of vs do we add to t to get the closest point to p
		// on the line? If the length of vs is 1 (or greater), the closest
		// distance is also calculated as the distance to the line.
		// closest = start + pointOnLine*vs
		// The denominator is vs length^2, the numerator
		// (p-start)*vs=(p-start)*(end-start)
		int pointOnLine = 0, den = 0;
		int cpx = 0, cpy = 0;
		pointOnLine = (px - ox) * vsx + (py - oy) * vsy;
		den = vsx * vsx + vsy * vsy;
		// if the point at which the closest point is found is outside
		// the range <0,1>, the closest distance is to one of the end points
		if (pointOnLine <= 0) {
			cpx = ox;
			cpy = oy;
		} else if (pointOnLine >= den) {
			cpx = ex;
			cpy = ey;
		} else {
			// The closest point is on the line, not at any end
			// This is the closest point then
			// vs length^2, the numerator (p-start)*vs=(p-start)*(end-start)
			while (((pointOnLine >= 0) ? pointOnLine : -pointOnLine) > 36863) {
				pointOnLine /= 2;
				if (den > 2)
					den /= 2;
			}
			cpx = ox + vsx * pointOnLine / den;
			cpy = oy + vsy * pointOnLine / den;
		}
		int dx = px - cpx, dy = py - cpy;
		// closest must have at least two elements. It is written on every path, including the
		// end-point cases.
		closest[0] = cpx;
		closest[1] = cpy;
		return dx * dx + dy * dy;
	}

	/**
	 * @param rectangleMin double-array of minimum values for the axis
	 * @param rectangleMax array of maximum values for the axis
	 * @return true if any of the lines in the point-array overlaps the rectangle.
	 */
	public static boolean lineOverlapsRectangle(PointArray line, int rectangleMin[],
			int rectangleMax[]) {
		// is any point on the line in the rectangle?
		for (int i = 0; i < line.size(); i++) {
			int x = line.getX(i), y = line.getY(i);
			if (x >= rectangleMin[0] && y >= rectangleMin[1] && x <= rectangleMax[0]
					&& y <= rectangleMax[1])
				return true;
		}
		// line leaves the rectangle and comes back in?
		for (int i = 1; i < line.size(); i++) {
			// line segment
			int x1 = line.getX(i - 1), y1 = line.getY(i - 1);
			int x2 = line.getX(i), y2 = line.getY(i);
			// does the line overlap the rectangle
			boolean overlap = false;
			// y = a*x+b as the function of the line
			double a = 0, b = 0;
			// non-vertical line
			if (x1 != x2) {
				// Both the y(x) and x(y) forms are tried so that vertical and horizontal segments
				// are each handled by one of the two blocks.
				a = (double) (y2 - y1) / (x2 - x1);
				b = y1 - a * x1;
				// call the routine once for the directions through the
				// rectangle and once for the directions parallel to
				// the line
				if (!overlap && (y1 - rectangleMin[1]) * (y2 - rectangleMin[1]) < 0)
					overlap = isCrossingInRange(rectangleMin[0], rectangleMax[0],
							rectangleMin[1], a, b);
				if (!overlap && (y1 - rectangleMax[1]) * (y2 - rectangleMax[1]) < 0)
					overlap = isCrossingInRange(rectangleMin[0], rectangleMax[0],
							rectangleMax[1], a, b);
				if (!overlap) {
					if (y1 > rectangleMin[1] && y1 < rectangleMax[1]
							&& y2 > rectangleMin[1] && y2 < rectangleMax[1]) {
						if ((x1 - rectangleMin[0]) * (x2 - rectangleMin[0]) < 0
								|| (x1 - rectangleMax[0]) * (x2 - rectangleMax[0]) < 0)
							overlap = true;
						else if (x1 > rectangleMin[0] && x1 < rectangleMax[0]
								&& x2 > rectangleMin[0] && x2 < rectangleMax[0])
							overlap = true;
					}
				}
			}
			if (y1 != y2) {
				a = (double) (x2 - x1) / (y2 - y1);
				b = x1 - a * y1;
				if (!overlap && (x1 - rectangleMin[0]) * (x2 - rectangleMin[0]) < 0)
					overlap = isCrossingInRange(rectangleMin[1], rectangleMax[1],
							rectangleMin[0], a, b);
				if (!overlap && (x1 - rectangleMax[0]) * (x2 - rectangleMax[0]) < 0)
					overlap = isCrossingInRange(rectangleMin[1], rectangleMax[1],
							rectangleMax[0], a, b);
				if (!overlap) {
					if (x1 > rectangleMin[0] && x1 < rectangleMax[0]
							&& x2 > rectangleMin[0] && x2 < rectangleMax[0]) {
						if ((y1 - rectangleMin[1]) * (y2 - rectangleMin[1]) < 0
								|| (y1 - rectangleMax[1]) * (y2 - rectangleMax[1]) < 0)
							overlap = true;
						else if (y1 > rectangleMin[1] && y1 < rectangleMax[1]
								&& y2 > rectangleMin[1] && y2 < rectangleMax[1])
							overlap = true;
					}
				}
			}
			if (overlap)
				return true;
		}
		return false;
	}

	/**
	 * Determine whether the line with the equation y = intercept + slope*x has any points in the
	 * set [min:max] with the x coordinate equal other.
	 * 
	 * @param min minimum value for x
	 * @param max maximum value for x
	 * @param other the value of y set after inserting for y in the equation
	 * @param slope parameter from the line equation
	 * @param intercept parameter from the line equation
	 * @return true if and only if the line crosses the y=other line within the set [min, max]
	 */
	private static boolean isCrossingInRange(int min, int max, int other, double slope,
			double intercept) {
		// The caller only reaches this with a non-zero slope, because the end points straddle
		// other, so the division is finite.
		double x = (other - intercept) / slope;
		if (x >= min && x <= max)
			return true;
		return false;
	}

	/**
	 * Check if the outer ring has any points of the array within the rectangle or on the inside of
	 * the array any part of the rectangle.
	 * 
	 * @param outer outer ring to check for overlap
	 * @param rectMin minimum value of the x and y-axis for the rectangle
	 * @param rectMax maximum value of the x and y-axis for the rectangle
	 * @return true if any part of the ring is inside the rectangle
	 */
	public static boolean ringOverlapsRectangle(PointArray outer, int rectMin[], int rectMax[]) {
		// An edge test alone misses a rectangle lying wholly inside the ring, so the rectangle's
		// centre is also tested.
		if (lineOverlapsRectangle(outer, rectMin, rectMax))
			return true;
		// is the center of the rectangle within the ring
		int centerx = (rectMax[0] + rectMin[0]) / 2;
		int centery = (rectMax[1] + rectMin[1]) / 2;
		int rcenter[] = { centerx, centery };
		if (pointInRing(rcenter, outer))
			return true;
		return false;
	}

	/**
	 * Is the given point on the inside of a ring. Since the shape is closed, only its inside is
	 * considered.
	 * 
	 * @param p the given point
	 * @param points array of xy points that form the ring inside which we check
	 * @return true if the shape is point is within the given ring
	 */
	public static boolean pointInRing(int p[], PointArray points) {
		double x = p[0], y = p[1];
		boolean inside = false;
		// last point
		double lx = points.getX(points.size() - 1), ly = points.getY(points.size() - 1);
		int len = points.size();
		for (int i = 0; i < len; i++) {
			double px = points.getX(i), py = points.getY(i);
			// even-odd rule: toggle on each edge crossed by a ray from the point
			if (((py <= y && y < ly) || (ly <= y && y < py))
					&& (x < (lx - px) * (y - py) / (ly - py) + px))
				inside = !inside;
			lx = px;
			ly = py;
		}
		return inside;
	}

	/**
	 * Is the given point on the inside of a polygon ring. Polygon ring is closed (does not have to
	 * be).
	 * 
	 * @param x x coordinate of the point being checked
	 * @param y y coordinate of the point being checked
	 * @param px x coordinates of the polygon ring
	 * @param py y coordinates of the polygon ring
	 * @return true if and only if the given point is inside the given polygon ring
	 */
	public static boolean pointInRing(int x, int y, int px[], int py[]) {
		boolean inside = false;
		// last point
		int len = px.length;
		double lx = px[len - 1], ly = py[len - 1];
		for (int i = 0; i < len; i++) {
			double vx = px[i], vy = py[i];
			// even-odd rule: toggle on each edge crossed by a ray from the point
			if (((vy <= y && y < ly) || (ly <= y && y < vy))
					&& (x < (lx - vx) * (y - vy) / (ly - vy) + vx))
				inside = !inside;
			lx = vx;
			ly = vy;
		}
		return inside;
	}
}

package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import prirotor.PointArray;

// This class represents labeled edge in meta-path
final class PathLabel extends TileInfo implements Orderable {
   static {
      Logger.get("prirotor.labeler.PathLabel");
   }

   // There are two nodes of a given label at either end of corresponding edge
   // If the paths are merged then there are additional LabelNodes in the middle
   // nodes.length-1 = segmentLengths.length
   LabelNode[] nodes;
   int lastIndex = -1;
   // for each edge in meta-path we have length of the edge and its actual shape
   int[] segmentLengths; // negative means shape should be reversed before usage
   GeometryBuilder[] segmentShapes;
   PointArray[] segmentPoints;
   private int[] weights; // weight of each segment and of each junction between two segments
   int subdivisionCount;
   int excluded;

   // returns the index in the segmentLengths array of the last segment, which intersects |start|+|minX|
   final int findForward(int start) {
      int idx = start;
      int spaceLeft = minX;
      // Stops at the first segment that minX does not fully cover; returns segmentLengths.length
      // when minX reaches past the end.
      while (idx < segmentLengths.length && spaceLeft > Math.abs(segmentLengths[idx])) {
         spaceLeft -= Math.abs(segmentLengths[idx]);
         idx++;
      }
      return idx;
   }

   // returns the index in the segmentLengths array of the last segment, which intersects |start|-|minX|
   final int findBackward(int start) {
      int idx = start;
      int spaceLeft = minX;
      // Can return -1 when minX reaches past the first segment.
      while (idx >= 0 && spaceLeft > Math.abs(segmentLengths[idx])) {
         spaceLeft -= Math.abs(segmentLengths[idx]);
         idx--;
      }
      return idx;
   }

   // walks forward from the start segment over the segments within minX, decrements the count
   // of every node passed and returns how many of them were still shared before the decrement
   final int releaseCounts(byte flags, byte[] counts) {
      // flags is used as the starting segment index here.
      int end = findForward(flags);
      int result = 0;
      for (int i = flags; i < end; i++) {
         final LabelNode t = nodes[i + 1];
         if (t.index != -1) {
            // Counted before the decrement, so a node only counts if another label still holds it
            // afterwards.
            if (counts[t.index] > 1) result++;
            counts[t.index]--;
         }
      }
      return result;
   }

   // Opposite of releaseCounts - here we go from current rank and increase count value for all nodes that are close enough
   final int acquireCounts(byte flags, byte[] counts) {
      int end = findForward(flags);
      int result = 0;
      for (int i = flags; i < end; i++) {
         final LabelNode t = nodes[i + 1];
         if (t.index != -1) {
            // Counted before the increment, so a node only counts if it was already held by
            // another label.
            if (counts[t.index] > 0) result++;
            counts[t.index]++;
         }
      }
      return result;
   }

   final int findNodeIndex(int index, byte flags) {
      // Capped at the last segment so nodes[i + 1] stays inside the array.
      int end = Math.min(findForward(flags), segmentLengths.length - 1);
      for (int i = flags; i <= end; i++) {
         final LabelNode t = nodes[i + 1];
         if (t.index == index) {
            return i + 1;
         }
      }
      return -1;
   }

   // counts the nodes within minX ahead of rank that are already in use
   final int countUsed(int rank, byte[] counts) {
      int end = findForward(rank);
      int result = 0;
      for (int i = rank; i < end; i++) {
         final LabelNode t = nodes[i + 1];
         if (t.index == -1) continue;
         if (counts[t.index] > 0) result++;
      }
      return result;
   }

   final void insertSegment(LabelNode node, boolean place, int length, short flags, short rank, GeometryBuilder shape, PointArray points) {
      LabelNode[] n = new LabelNode[nodes.length + 1];
      int[] l = new int[segmentLengths.length + 1];
      GeometryBuilder[] s = new GeometryBuilder[segmentShapes.length + 1];
      // Sized from segmentShapes, which must stay as long as segmentPoints.
      PointArray[] p = new PointArray[segmentShapes.length + 1];
      if (place) {
         System.arraycopy(nodes, 0, n, 1, nodes.length);
         n[0] = node;
         System.arraycopy(segmentLengths, 0, l, 1, segmentLengths.length);
         // A segment put in front is walked backwards, so its length is stored negated.
         l[0] = -length;
         System.arraycopy(segmentShapes, 0, s, 1, segmentShapes.length);
         s[0] = shape;
         System.arraycopy(segmentPoints, 0, p, 1, segmentShapes.length);
         p[0] = points;
      } else {
         System.arraycopy(nodes, 0, n, 0, nodes.length);
         n[n.length - 1] = node;
         System.arraycopy(segmentLengths, 0, l, 0, segmentLengths.length);
         l[l.length - 1] = length;
         System.arraycopy(segmentShapes, 0, s, 0, segmentShapes.length);
         s[s.length - 1] = shape;
         System.arraycopy(segmentPoints, 0, p, 0, segmentShapes.length);
         p[s.length - 1] = points;
      }
      nodes = n;
      segmentLengths = l;
      segmentShapes = s;
      segmentPoints = p;
      // The merged label takes the level and minX of whichever part has the higher level.
      if (flags > level) {
         level = flags;
         minX = rank;
      }
   }

   final boolean tryMerge(LabelNode node) {
      if (nodes == null) return false;
      final PathLabel[] p = node.labels;
      if (p == null) return false;
      for (int i = 0; i < p.length; i++) {
         PathLabel l = p[i];
         if (l == null || l == this) continue;
         if (l.label.equals(label) && (l.nodes[0] == node || l.nodes[l.nodes.length - 1] == node)) {
            // l IS A CANDIDATE
            final boolean place = l.nodes[0] == node;
            // True when this label runs the other way from l at the shared node, so its segments
            // must be fed in reverse and their lengths negated.
            final boolean rev = (nodes[0] == node) ^ place;
            if ((place && !rev) || (!place && rev)) {
               // Each segment is prepended or appended in turn, so the walk order keeps the merged
               // nodes in path order on l.
               for (int j = 0; j < segmentLengths.length; j++)
                  l.insertSegment(nodes[j + 1], place, segmentLengths[j], level, minX, segmentShapes[j], segmentPoints[j]);
            } else {
               for (int j = segmentLengths.length - 1; j >= 0; j--)
                  l.insertSegment(nodes[j], place, -segmentLengths[j], level, minX, segmentShapes[j], segmentPoints[j]);
            }
            // The shared node drops this label; every other node is repointed to l, which now owns
            // the segments.
            for (int j = 0; j < nodes.length; j++) {
               if (nodes[j] == node) nodes[j].replaceLabel(this, null);
               else nodes[j].replaceLabel(this, l);
            }
            // A null nodes array marks this label as merged away; tryMerge returns false for it
            // from then on.
            nodes = null;
            segmentLengths = null;
            segmentShapes = null;
            return true;
         }
      }
      return false;
   }

   final int totalLength() {
      int t = 0;
      for (int i = 0; i < segmentLengths.length; i++) t += Math.abs(segmentLengths[i]);
      return t;
   }

   PathLabel(LabelNode start, LabelNode end, String _label, short minx, short miny, short lvl, int segmentLength, GeometryBuilder shape, PointArray points) {
      nodes = new LabelNode[2];
      nodes[0] = start;
      nodes[1] = end;
      label = _label;
      minX = minx;
      minY = miny;
      this.level = lvl;
      segmentLengths = new int[1];
      segmentLengths[0] = segmentLength;
      segmentShapes = new GeometryBuilder[1];
      segmentShapes[0] = shape;
      segmentPoints = new PointArray[1];
      segmentPoints[0] = points;
   }

   final void reverseNegativeSegments() {
      for (int i = 0; i < segmentPoints.length; i++) {
         // Only negative lengths are reversed; the points are swapped in place, so calling this
         // twice flips those shapes back.
         if (segmentLengths[i] < 0) {
            PointArray points = segmentPoints[i];
            int max = points.size() - 1;
            // For an odd size the middle point stays where it is.
            for (int j = 0; j < points.size() / 2; j++) {
               int temp = points.getX(j);
               points.setX(j, points.getX(max - j));
               points.setX(max - j, temp);
               temp = points.getY(j);
               points.setY(j, points.getY(max - j));
               points.setY(max - j, temp);
            }
         }
      }
   }

   private static final int squaredDistance(int x0, int y0, int x1, int y1) {
      int dx = x1 - x0;
      int dy = y1 - y0;
      return dx * dx + dy * dy;
   }

   private static int squaredDistanceToSegment(int x, int y, int segmentX0, int segmentY0, int segmentX1, int segmentY1) {
      int t1 = segmentX1 - segmentX0;
      int t2 = segmentY1 - segmentY0;
      int t3 = (x - segmentX0) * t1 + (y - segmentY0) * t2;
      int t4 = t1 * t1 + t2 * t2;
      int xr, yr;
      // The projection of the point falls before the span's start, so the nearest point is the
      // start itself.
      if (t3 <= 0) {
         xr = segmentX0;
         yr = segmentY0;
      } else if (t3 >= t4) {
         xr = segmentX1;
         yr = segmentY1;
      } else {
         // Halves the projection, and the squared length with it, until t1*t3 fits in an int; the
         // ratio t3/t4 stays roughly the same, and t4 is never halved below 2, so the division
         // cannot hit zero.
         while (Math.abs(t3) > 0x8FFF) {
            t3 /= 2;
            if (Math.abs(t4) > 2) t4 /= 2;
         }
         xr = segmentX0 + t1 * t3 / t4;
         yr = segmentY0 + t2 * t3 / t4;
      }
      int dx = x - xr;
      int dy = y - yr;
      return dx * dx + dy * dy;
   }

   // squared distance between two points of a shape
   private static final int squaredGap(PointArray segmentPoints, int start, int end) {
      return squaredDistance(segmentPoints.getX(end),
            segmentPoints.getY(end),
            segmentPoints.getX(start),
            segmentPoints.getY(start));
   }

   void findLongestSpan(int segment, int squaredLength, int[] out) {
      PointArray edge = segmentPoints[segment];
      int start = 0;
      int longestGap = 0;
      // find the longest single step of the shape
      for (int i = 1; i < edge.size(); i++) {
         int gap = squaredGap(edge, i - 1, i);
         if (gap > longestGap) {
            start = i - 1;
            longestGap = gap;
         }
      }
      // grow the span from that step until its squared length reaches squaredLength,
      // the start of the shape is reached or the shape runs out of points
      int end = start + 1;
      int gap = squaredGap(edge, start, end);
      // Grows one point at each end in turn; end stops at the last point and start stops at 0.
      while (gap < squaredLength && (end < edge.size() - 1 || start > 0)) {
         if (end < edge.size() - 1) gap = squaredGap(edge, start, ++end);
         // Stops once the span is long enough; start only moves while above 0, so later steps cannot
         // reach beyond the shape.
         if (gap >= squaredLength) break;
         if (start > 0) gap = squaredGap(edge, --start, end);
      }
      out[0] = start;
      out[1] = end;
   }

   void findOverlapEnds(int segment, int squaredLength, int[] out) {
      PointArray edge0 = segmentPoints[segment];
      PointArray edge1 = segmentPoints[segment + 1];
      int i0 = edge0.size() - 1;
      int i1 = 0;
      int gap = 0;
      // Walks away from the junction on both edges at once, until the chord between them is long
      // enough or both edges run out.
      while (gap < squaredLength && (i1 < edge1.size() - 1 || i0 > 0)) {
         if (i1 < edge1.size() - 1) {
            i1++;
            gap = squaredDistance(edge0.getX(i0), edge0.getY(i0), edge1.getX(i1), edge1.getY(i1));
         }
         if (gap < squaredLength && i0 > 0) {
            i0--;
            gap = squaredDistance(edge0.getX(i0), edge0.getY(i0), edge1.getX(i1), edge1.getY(i1));
         }
      }
      out[0] = i0;
      out[1] = i1;
   }

   final void computeWeights(long eps, LabelGraph freeCells) {
      // We will have 2*N-1 weights for each path label
      weights = new int[segmentLengths.length * 2 - 1];
      // A label marked visible gets all-zero weights.
      if (visible) {
         for (int i = 0; i < weights.length; i++) weights[i] = 0;
         return;
      }
      // consider only 90% of the label length
      final int minLength = minX * 9 / 10;
      int squaredLength = minLength * minLength;
      final int[] points = new int[2];
      for (int i = 0; i < segmentShapes.length; i++) {
         findLongestSpan(i, squaredLength, points);
         int startPoint = points[0];
         int endPoint = points[1];
         PointArray segment = segmentPoints[i];
         int maxDx = 0;
         // Inner points only; the span's own end points lie on it and would add zero.
         for (int t = startPoint + 1; t < endPoint; t++) {
            // squared distance of the point from the span
            final int dx = squaredDistanceToSegment(segment.getX(t), segment.getY(t), segment.getX(startPoint), segment.getY(startPoint), segment.getX(endPoint), segment.getY(endPoint));
            if (dx > maxDx) maxDx = dx;
         }

         weights[i << 1] = maxDx;
         // eps is added when either span end lies in a free cell.
         if (freeCells.isFree(segment.getX(startPoint), segment.getY(startPoint)) ||
               freeCells.isFree(segment.getX(endPoint), segment.getY(endPoint))) {
            weights[i << 1] += eps;
         }
      }
      for (int i = 0; i < segmentShapes.length - 1; i++) {
         PointArray firstEdge = segmentPoints[i];
         PointArray secondEdge = segmentPoints[i + 1];
         int maxDx = 0;
         // For an inner junction whose two segments together are shorter than half of minX, the
         // middle point is measured against the chord from segment i-1 to segment i+2.
         if (i > 0 && i < segmentLengths.length - 2 &&
               (Math.abs(segmentLengths[i]) + Math.abs(segmentLengths[i + 1])) < (minX / 2)) {
            maxDx = squaredDistanceToSegment(
                  segmentPoints[i + 1].getX(0), segmentPoints[i + 1].getY(0),
                  segmentPoints[i - 1].getX(0),
                  segmentPoints[i - 1].getY(0),
                  segmentPoints[i + 2].getX(segmentPoints[i + 2].size() - 1),
                  segmentPoints[i + 2].getY(segmentPoints[i + 2].size() - 1));
         } else {
            findOverlapEnds(i, squaredLength, points);
            int i1 = points[0];
            int i2 = points[1];
            for (int t = i1 + 1; t < firstEdge.size(); t++) {
               // squared distance of the point from the span
               final int dx = squaredDistanceToSegment(
                     firstEdge.getX(t), firstEdge.getY(t),
                     firstEdge.getX(i1),
                     firstEdge.getY(i1),
                     secondEdge.getX(i2),
                     secondEdge.getY(i2));
               if (dx > maxDx) maxDx = dx;
            }
            // that last point is in both labels, and thus should be also excluded from further consideration
            for (int t = 1; t < i2; t++) {
               final int dx = squaredDistanceToSegment(
                     secondEdge.getX(t), secondEdge.getY(t),
                     firstEdge.getX(i1),
                     firstEdge.getY(i1),
                     secondEdge.getX(i2),
                     secondEdge.getY(i2));
               if (dx > maxDx) maxDx = dx;
            }
         }
         weights[(i << 1) + 1] = maxDx;

         // eps is added when the junction point itself lies in a free cell.
         if (freeCells.isFree(secondEdge.getX(0), secondEdge.getY(0))) {
            weights[(i << 1) + 1] += eps;
         }
      }
   }

   final int sumWeights(int start, int nEpsilons) {
      // Sums nEpsilons segments starting at start, plus the junctions between them, then adds a
      // quarter of the largest single weight for each segment. For example, weights 4,1,6 with
      // nEpsilons 2 give 11 + 6*2/4 = 14.
      int total = weights[start << 1];
      int maxWeight = weights[start << 1];
      for (int i = start + 1; i < start + nEpsilons; i++) {
         total += weights[(i << 1) - 1];
         if (maxWeight < weights[(i << 1) - 1]) maxWeight = weights[(i << 1) - 1];
         total += weights[i << 1];
         if (maxWeight < weights[i << 1]) maxWeight = weights[i << 1];
      }
      return total + maxWeight * nEpsilons / 4;
   }


   public final int compareTo(Orderable o) {
      final PathLabel l2 = (PathLabel) o;
      int v1 = (level << 16);
      int v2 = (l2.level << 16);
      // Visible labels get the same fixed high bits, so their level is ignored when ordering.
      if (visible) v1 = 0xC0000000;
      if (l2.visible) v2 = 0xC0000000;
      int s1 = v1 + (minY * 10 - minX / 10);
      v2 = v2 + (l2.minY * 10 - l2.minX / 10);
      // Ordered by level first, then by higher minY and shorter minX.
      return v2 - s1;
   }

}

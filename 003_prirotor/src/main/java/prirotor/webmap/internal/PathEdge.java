/*
 * Holds one named chain of sections between graph nodes and scores where a label along it can go.
 * nodes, lengths, labels and shapes are parallel: section i runs from nodes[i] to nodes[i + 1], so
 * nodes has one more entry than lengths. extendWith grows the chain at either end. mergeInto folds
 * this edge into another edge with the same text at a shared end node, which leaves this edge
 * empty. computeCosts fills the per-section and per-joint costs that sumRange adds up, so it has
 * to run first.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import prirotor.PointArray;

//-------------------------------------------------------------------------------------------
///A representation of a chain of path sections between nodes
///which share the same name
final class PathEdge extends LabelInfo implements Ranked
{
   static
   {
      Logger.get("prirotor.labeler.PathLabel");
   }
///The nodes along the path, from start to end
   PathNode [] nodes = new PathNode[2];
///The lengths of each section, negative where a section runs backwards
   int [] lengths;
///The labels for each section
   GeometrySink [] labels;
   /**
    * Point list of each section, parallel to labels; shapes of negative-length sections keep their
    * stored order until reverseShapes flips them.
    */
   PointArray [] shapes;

   int cachedIndex = -1;

   /**
    * Set by computeCosts to 2 * sections - 1 entries: index 2i scores section i, index 2i + 1 the
    * joint between sections i and i + 1.
    */
   private int [] costs;

   int leftBound, rightBound;

//-------------------------------------------------------------------------------------------
   final int seekForward(int start)
   {
      // Treats the rank as a length budget and consumes whole sections while the budget exceeds
      // them; returns the section where it runs out, or lengths.length. With rank 100, lengths
      // {30, -40, 50} and start 0 the budget goes 100 -> 70 -> 30, and 30 is not above 50, so the
      // result is 2.
      int avoid = rank;
      int i;
      for (i = start; i < lengths.length && avoid > Math.abs(lengths[i]); i++)
         avoid -= Math.abs(lengths[i]);
      return i;
   }
//-------------------------------------------------------------------------------------------
   final int seekBackward(int start)
   {
      // Mirror of seekForward walking toward index 0; returns -1 when every section from start
      // down fits.
      int avoid = rank;
      int i;
      for (i = start; i >= 0 && avoid > Math.abs(lengths[i]); i--)
         avoid -= Math.abs(lengths[i]);
      return i;
   }
//-------------------------------------------------------------------------------------------
///Release all nodes between the start we anchored to and the instance rank
   final int releaseCount(byte startdirection, byte [] nodeUsage)
   {
      // Visits the same end nodes as acquireCount for the same start, so it undoes those
      // increments; it counts nodes that another acquisition still held before this decrement.
      int i, n, nextNode;
      int count = 0;
      nextNode = seekForward(startdirection);
      for (i = startdirection; i < nextNode; i++)
         if ((n = nodes[i + 1].index) != -1)
         {
            if (nodeUsage[n] > 1) count++;
            nodeUsage[n]--;
         }
      return count;
   }
//-------------------------------------------------------------------------------------------
///Acquire each node along the way, returning how many were already in use
   final int acquireCount(byte startdirection, byte [] nodeUsage)
   {
      // Only the end node of each covered section is touched, so nodes[startdirection] is never
      // counted; index -1 means the node has no usage slot.
      int i, n, nextNode;
      int count = 0;
      nextNode = seekForward(startdirection);
      for (i = startdirection; i < nextNode; i++)
         if ((n = nodes[i + 1].index) != -1)
         {
            if (nodeUsage[n] > 0) count++;
            nodeUsage[n]++;
         }
      return count;
   }
//-------------------------------------------------------------------------------------------
   final int indexOfNodeAfter(int node, byte startdirection)
   {
      int i;
      int n;
      int nextNode;
      // Clamped to the last section because the loop includes nextNode and reads nodes[i + 1]; the
      // result is a position in nodes, not a section.
      nextNode = Math.min(seekForward(startdirection), lengths.length - 1);
      for (i = startdirection; i <= nextNode; i++)
         if ((n = nodes[i + 1].index) == node) return i + 1;
      return -1;
   }
//-------------------------------------------------------------------------------------------
   final int countOccupied(int startdirection, byte [] occupancy)
   {
      int i;
      int n, nextNode;
      int c = 0;
      nextNode = seekForward(startdirection);
      for (i = startdirection; i < nextNode; i++)
         if ((n = nodes[i + 1].index) != -1 && occupancy[n] > 0) c++;
      return c;
   }
//-------------------------------------------------------------------------------------------
   final void extendWith(PathNode node, boolean before, int length, short priority, short rank,
                         GeometrySink ref, PointArray shape)
   {
      // Each parallel array is rebuilt one entry longer; a section added at the front stores its
      // length negated, marking it as running against the edge.
      int extlengths [] = new int[lengths.length + 1];
      PathNode extnodes[] = new PathNode[nodes.length + 1];
      GeometrySink extlabels [] = new GeometrySink[labels.length + 1];
      PointArray [] extshapes = new PointArray[labels.length + 1];

      if (before)
      {
         System.arraycopy(nodes, 0, extnodes, 1, nodes.length);
         extnodes[0] = node;
         System.arraycopy(lengths, 0, extlengths, 1, lengths.length);
         extlengths[0] = -length;
         System.arraycopy(labels, 0, extlabels, 1, labels.length);
         extlabels[0] = ref;
         System.arraycopy(shapes, 0, extshapes, 1, labels.length);
         extshapes[0] = shape;
      }
      else
      {
         System.arraycopy(nodes, 0, extnodes, 0, nodes.length);
         extnodes[extnodes.length - 1] = node;
         System.arraycopy(lengths, 0, extlengths, 0, lengths.length);
         extlengths[extlengths.length - 1] = length;
         System.arraycopy(labels, 0, extlabels, 0, labels.length);
         extlabels[extlabels.length - 1] = ref;
         System.arraycopy(shapes, 0, extshapes, 0, labels.length);
         extshapes[extlabels.length - 1] = shape;
      }
      nodes = extnodes;
      lengths = extlengths;
      labels = extlabels;
      shapes = extshapes;
      
      if (priority > this.priority)
      {
         // a higher-priority section hands its priority and rank to the whole edge
         this.priority = priority;
         this.rank = rank;
      }
   }
//-------------------------------------------------------------------------------------------
   final boolean mergeInto(PathNode node)
   {
      PathEdge [] candidates;

      // A null nodes array means this edge was already merged away.
      if (nodes == null) return false;

      PathNode target = node;
      if ((candidates = node.paths) == null) return false;
      for (int i = 0; i < candidates.length; i++)
         if (candidates[i] != null && candidates[i] != this)
            if (candidates[i].text.equals(text))
            {
               boolean forward;
               // forward is true when the candidate starts at target; candidates touching target
               // only inside are skipped.
               if ((forward = candidates[i].nodes[0] == target) || (candidates[i].nodes[candidates[i].nodes.length - 1] == target))
               {
                  // The first branch runs exactly when this edge starts at target and walks its
                  // sections outward from 0; otherwise it walks from the last section with lengths
                  // negated. Example: this is [T, P, Q], candidate [T, X]; prepending P then Q
                  // gives [Q, P, T, X].
                  int dir = 0; if (nodes[0] == target) dir = 1;
                  if (forward) dir = dir == 0 ? 1 : 0;
                  if (forward && dir == 0 || (!forward && dir != 0))
                     for (int n = 0; n < lengths.length; n++)
                        candidates[i].extendWith(nodes[n + 1], forward, lengths[n], priority, rank, labels[n], shapes[n]);
                  else for (int n = lengths.length - 1; n >= 0; n--)
                     candidates[i].extendWith(nodes[n], forward, -lengths[n], priority, rank, labels[n], shapes[n]);
                  // target is now interior, so its slot for this edge becomes null, which is why
                  // the scan above skips nulls; the other nodes point to the candidate.
                  for (int n = 0; n < nodes.length; n++)
                     if (nodes[n] == target) nodes[n].replacePath(this, null);
                     else nodes[n].replacePath(this, candidates[i]);
                  nodes = null;
                  lengths = null;
                  labels = null;
                  return true;
               }
            }
      return false;
   }
//-------------------------------------------------------------------------------------------
   final int totalLength()
   {
      // Absolute values, because backward sections are stored negative.
      int l = 0;
      for (int i = 0; i < lengths.length; i++)
         l += Math.abs(lengths[i]);
      return l;
   }
//-------------------------------------------------------------------------------------------
   PathEdge(PathNode a, PathNode b, String name, short rank, short row, short priority, int dist,
            GeometrySink ref, PointArray shape)
   {
      nodes[0] = a; nodes[1] = b;
      this.text = name;
      this.rank = rank;
      this.row = row;
      this.priority = priority;
      lengths = new int[1];
      lengths[0] = dist;
      labels = new GeometrySink[1];
      labels[0] = ref;
      shapes = new PointArray[1];
      shapes[0] = shape;
   }
//-------------------------------------------------------------------------------------------
   /// call once to get the shapes in the right order
   final void reverseShapes()
   {
      // Flips each negative-length shape in place by swapping mirrored points; a second call would
      // undo it.
      for (int j = 0; j < shapes.length; j++)
         if (lengths[j] < 0)
         {
            PointArray shape = shapes[j];
            int l = shape.size() - 1;
            for (int h = 0; h < shape.size() / 2; h++)
            {
               int t = shape.getX(h);
               shape.setX(h, shape.getX(l - h));
               shape.setX(l - h, t);
               int u = shape.getY(h);
               shape.setY(h, shape.getY(l - h));
               shape.setY(l - h, u);
            }
         }
   }
//-------------------------------------------------------------------------------------------
   private final static int squaredDistance(int ax, int ay, int bx, int by)
   {
      return ((bx - ax) * (bx - ax) + (by - ay) * (by - ay));
   }
//-------------------------------------------------------------------------------------------
   private static int pointSegmentDistSq(int px, int py, int ax, int ay, int bx, int by)
   {
      int dx = bx - ax;
      int dy = by - ay;
      int x = 0, y = 0;
      int dotprod = ((px - ax) * dx + (py - ay) * dy);
      int dsq = dx * dx + dy * dy;

      // The nearest point is a when p projects before a, b when past b, else a + d * dotprod /
      // dsq. For a (0,0), b (10,0), p (4,3): dotprod 40, dsq 100, nearest (4,0), result 9.
      if (dotprod <= 0) { x = ax; y = ay; }
      else if (dotprod >= dsq) { x = bx; y = by; }
      else
      {
         // scale down to keep the products below from overflowing
         while (Math.abs(dotprod) > 36863) { dotprod /= 2; if (Math.abs(dsq) > 2) dsq /= 2; }

         // Here 0 < dotprod < dsq, and dsq is only halved while above 2, so it stays at least 1.
         x = ax + dx * dotprod / dsq;
         y = ay + dy * dotprod / dsq;
      }

      dx = (px - x);
      dy = (py - y);
      return dx * dx + dy * dy;
   }
//-------------------------------------------------------------------------------------------
   private final static int distSqBetween(PointArray shape, int a, int b)
   {
      return squaredDistance(shape.getX(b), shape.getY(b), shape.getX(a), shape.getY(a));
   }

   /**
    Find the start and end of a run of points around the longest segment of a shape,
    grown outwards until its span reaches the given squared length
   */
   void findLongestSegment(int index, int rank, int [] coords)
   {
      PointArray shape = shapes[index];
      // hipni becomes the first point of the longest single step; end starts at hipni + 1, so the
      // shape needs two points.
      int i = 0;
      int hop = 0, hipni = 0;
      int d;
      for (i = 1; i < shape.size(); i++)
         if ((d = distSqBetween(shape, i - 1, i)) > hop)
         {
            hop = d;
            hipni = i - 1;
         }

      int start = hipni;
      int end = hipni + 1;
      int dist = distSqBetween(shape, start, end);
      // The rank parameter is compared with squared distances. Each pass moves end forward first,
      // then start back only if the span is still short, stopping once the span reaches rank or
      // neither end can move.
      while (dist < rank && (end < shape.size() - 1 || start > 0))
      {
         if (end < shape.size() - 1)
         {
            end++;
            dist = distSqBetween(shape, start, end);
         }
         if (dist < rank && start > 0)
         {
            start--;
            dist = distSqBetween(shape, start, end);
         }
         else if (dist >= rank || end >= shape.size() - 1) break;
      }
      coords[0] = start;
      coords[1] = end;
   }

   /**
    Find the start in one shape and the end in the next shape of a run of points
    around their joint, grown outwards until its span reaches the given squared length
   */
   void findEdgeRange(int index, int rank, int [] coords)
   {
      PointArray shape = shapes[index];
      PointArray next = shapes[index + 1];
      
      // Starts at this shape's last point and the next shape's first; the span is measured across
      // the joint from shape[start] to next[end].
      int start = shape.size() - 1;
      int end = 0;
      int dist = 0;
      while (dist < rank && (end < next.size() - 1 || start > 0))
      {
         if (end < next.size() - 1)
         {
            end++;
            dist = squaredDistance(shape.getX(start), shape.getY(start), next.getX(end), next.getY(end));
         }
         if (dist < rank && start > 0)
         {
            start--;
            dist = squaredDistance(shape.getX(start), shape.getY(start), next.getX(end), next.getY(end));
         }
      }
      coords[0] = start;
      coords[1] = end;
   }
//-------------------------------------------------------------------------------------------
   final void computeCosts(long forbidden, PathNetwork net)
   {
      costs = new int [2 * lengths.length - 1];
      if (visible == true)
      {
         for (int i = 0; i < costs.length; i++) costs[i] = 0;
         return;
      }
      // Ninety percent of the rank, squared to match squared distances: rank 50 gives 45, then
      // 2025.
      int straightSectionRank = rank * 9 / 10;
      straightSectionRank *= straightSectionRank;
      int [] coords = new int[2];
      int max = 0;
      int d;
      for (int i = 0; i < labels.length; i++)
      {
         findLongestSegment(i, straightSectionRank, coords);
         int s = coords[0], e = coords[1];
         PointArray shape = shapes[i];
         max = 0;
         // Largest squared deviation of the points strictly between s and e from chord s-e; a
         // straight run scores 0.
         for (int k = s + 1; k < e; k++)
            if ((d = pointSegmentDistSq(shape.getX(k), shape.getY(k), shape.getX(s), shape.getY(s), shape.getX(e), shape.getY(e))) > max)
               max = d;
         costs[i << 1] = max;
         // isOutside counts the boundary itself as outside.
         if (net.isOutside(shape.getX(s), shape.getY(s)) || net.isOutside(shape.getX(e), shape.getY(e)))
            costs[i << 1] += forbidden;
      }
      for (int i = 0; i < labels.length - 1; i++)
      {
         PointArray shape = shapes[i];
         PointArray next = shapes[i + 1];
         max = 0;
         // Short interior joint: the distance of next[0] from the chord from the start of section
         // i - 1 to the end of section i + 2; the limits on i keep both neighbours in range.
         if (i > 0 && i < lengths.length - 2 && Math.abs(lengths[i]) + Math.abs(lengths[i + 1]) < rank / 2)
            max = pointSegmentDistSq(next.getX(0), next.getY(0),
                              shapes[i - 1].getX(0), shapes[i - 1].getY(0),
                              shapes[i + 2].getX(shapes[i + 2].size() - 1),
                              shapes[i + 2].getY(shapes[i + 2].size() - 1));
         else
         {
            // Otherwise the chord crosses the joint from shape[s] to next[e], and points of both
            // shapes between them are measured.
            findEdgeRange(i, straightSectionRank, coords);
            int s = coords[0], e = coords[1];
            for (int k = s + 1; k < shape.size(); k++)
               if ((d = pointSegmentDistSq(shape.getX(k), shape.getY(k), shape.getX(s), shape.getY(s), next.getX(e), next.getY(e))) > max)
                  max = d;
            for (int k = 1; k < e; k++)
               if ((d = pointSegmentDistSq(next.getX(k), next.getY(k), shape.getX(s), shape.getY(s), next.getX(e), next.getY(e))) > max)
                  max = d;
         }
         costs[(i << 1) + 1] = max;
         if (net.isOutside(next.getX(0), next.getY(0)))
            costs[(i << 1) + 1] += forbidden;
      }
   }
//-------------------------------------------------------------------------------------------
///Sum the costs over a range of count sections, plus a share of the largest single cost
   final int sumRange(int start, int count)
   {
      int i;
      // Covers sections start to start + count - 1 and their joints. Costs {4, 1, 6, 2, 3}, start
      // 0, count 3: sum 16, max 6, result 16 + 6 * 3 / 4 = 20.
      int sum = costs[start << 1], max = sum;
      for (i = start + 1; i < start + count; i++)
      {
         sum += costs[(i << 1) - 1];
         if (max < costs[(i << 1) - 1]) max = costs[(i << 1) - 1];
         sum += costs[i << 1];
         if (max < costs[i << 1]) max = costs[i << 1];
      }
      return sum + max * count / 4;
   }
//-------------------------------------------------------------------------------------------
   public final int rank(Ranked b)
   {
      // Each key holds priority above bit 16 plus row * 10 - rank / 10; the result is the
      // candidate's key minus this one, positive when the candidate's is larger. Priority 2, row
      // 1, rank 100 gives 131072.
      PathEdge candidate = (PathEdge)b;
      // already visible edges sort below all others
      int srank = (priority << 16);
      int scandidaterank = (candidate.priority << 16);
      if (visible == true) srank = 0xC0000000;
      if (candidate.visible == true) scandidaterank = 0xC0000000;
      srank += (row * 10 - rank / 10);
      scandidaterank += (candidate.row * 10 - candidate.rank / 10);
      return scandidaterank - srank;
   }
}
//-------------------------------------------------------------------------------------------

/*
 * Places one text label along a polyline given in display coordinates. place picks a span around
 * the longest segment, widened until its chord nears the label length, and scores it by
 * straightness and length into group. tryPlace later turns that span into a centre, angle and
 * extent, and registers it with the QuickLabeler unless it overlaps. When the span is too short or
 * too bent, tryPlace can stretch it across connected labels with the same text through tryExtend.
 * Between these calls, width/height and extraSlots/depth hold the span's start and end points,
 * while prevNeighbor/nextNeighbor and inProgress link and mark the labels a chain passes through.
 */
package prirotor.webmap.internal;

import prirotor.PointArray;
import prirotor.labeler.QuickLabeler;
import prirotor.misc.PointFunctions;

public final class PathLabel extends AbstractLabel {
   PointArray points;
   /**
    * Set while tryExtend walks this label as a neighbour; setChainBlocked clears it for the whole
    * chain.
    */
   boolean inProgress = false;
   /**
    * Squared distance between the first and last path points, set by place and tested in tryPlace.
    */
   private int squaredLength;
   /**
    * Largest squared perpendicular distance of a span point from the span's chord, as computed by
    * computeMaxDeviation.
    */
   private int maxOffset;
   /**
    * Links to adjoining labels with the same text, found or cached by tryExtend; prev joins at
    * this path's first point and next at its last.
    */
   private PathLabel prevNeighbor;
   private PathLabel nextNeighbor;

   public PathLabel(PointArray points, short rank, short row, String text, short priority, LabelPlacement style, GeometrySink icon) {
      this.points = points;
      this.rank = rank;
      this.row = row;
      this.text = text;
      this.priority = priority;
      this.style = style;
      this.icon = icon;
   }

   public final void place(QuickLabeler labeler) {
      // The search aims for nine tenths of rank and compares it squared: rank 100 gives 90, so
      // 8100.
      int minLength = this.rank * 9 / 10;
      int minLength2 = minLength * minLength;
      int[] range = new int[2];
      this.getLongestSegment(range);
      // Must follow getLongestSegment, which seeds range with the longest consecutive pair.
      this.growSearchRegion(range, minLength2);
      // From here on, width/height are the span's start point and extraSlots/depth its end point.
      this.width = this.points.getX(range[0]);
      this.height = this.points.getY(range[0]);
      this.extraSlots = this.points.getX(range[1]);
      this.depth = this.points.getY(range[1]);
      if (this.style.allowFallback) {
         // Swaps the endpoints if the end lies left of the start.
         this.checkFallbackOrientation();
      }

      this.maxOffset = this.computeMaxDeviation(range[0], range[1]);
      this.squaredLength = this.computeSquaredLength();
      // long, straight paths score higher
      int lengthScore = this.rank > 0 ? this.squaredLength * 100 / (this.rank * this.rank) : 0;
      // Each unit of squared deviation costs five points: lengthScore 200 with maxOffset 10 gives
      // group 150.
      this.group = lengthScore - 5 * this.maxOffset;
      if (labeler.viewOptimization) {
         if (labeler.isOutside(this.width, this.height) || labeler.isOutside(this.extraSlots, this.depth)) {
            // An endpoint outside the view drops the length bonus and leaves only the deviation
            // penalty.
            this.group -= lengthScore;
         }
      }

   }

   /**
    * Stores the consecutive pair with the largest squared distance. Ties keep the earliest pair,
    * and with fewer than two points the range stays {0, 1}.
    */
   private void getLongestSegment(int[] range) {
      int longestStart = 0;
      int longest = 0;

      for(int i = 1; i < this.points.size(); ++i) {
         int distance = pointSquaredDistance(this.points, i - 1, i);
         if (distance > longest) {
            longestStart = i - 1;
            longest = distance;
         }
      }

      range[0] = longestStart;
      range[1] = longestStart + 1;
   }

   /**
    * Widens the span by one point per round, end first and then start, until its chord reaches
    * minLength2 or the span covers the whole path. With five points and range {2,3}, round one
    * gives {1,4}, round two gives {0,4}, and then the loop stops.
    */
   private void growSearchRegion(int[] range, int minLength2) {
      int start = range[0];
      int end = range[1];
      int distance = pointSquaredDistance(this.points, start, end);

      for(; distance < minLength2 && (end < this.points.size() - 1 || start > 0); distance = pointSquaredDistance(this.points, start, end)) {
         if (end < this.points.size() - 1) {
            ++end;
            distance = pointSquaredDistance(this.points, start, end);
            // Stops before moving start when extending the end alone is enough.
            if (distance >= minLength2) {
               break;
            }
         }

         // The start moves back only while it can; the end may still grow in later rounds.
         if (start > 0) {
            --start;
         }
      }

      range[0] = start;
      range[1] = end;
   }

   /**
    * Orders the endpoints by x so the start is never right of the end; each y value moves with its
    * x.
    */
   private void checkFallbackOrientation() {
      if (this.extraSlots < this.width) {
         int x = this.extraSlots;
         this.extraSlots = this.width;
         this.width = x;
         int y = this.depth;
         this.depth = this.height;
         this.height = y;
      }

   }

   /**
    * Returns the largest (normal·d)² / |normal|², which is the squared perpendicular distance,
    * where normal is the chord turned by 90 degrees. A zero-length chord uses the plain squared
    * distance to the start instead.
    */
   private int computeMaxDeviation(int start, int end) {
      int maxDeviation = 0;

      for(int i = start + 1; i < end; ++i) {
         int x = this.points.getX(i);
         int y = this.points.getY(i);
         int x1 = this.points.getX(start);
         int y1 = this.points.getY(start);
         int x2 = this.points.getX(end);
         int y2 = this.points.getY(end);
         int normalX = -(y2 - y1);
         int normalY = x2 - x1;
         int normalLength2 = normalX * normalX + normalY * normalY;
         int dx = x - x1;
         int dy = y - y1;
         int deviation;
         if (normalLength2 == 0) {
            deviation = dx * dx + dy * dy;
         } else {
            deviation = normalX * dx + normalY * dy;
            deviation = deviation * deviation / normalLength2;
         }

         if (deviation > maxDeviation) {
            maxDeviation = deviation;
         }
      }

      return maxDeviation;
   }

   /**
    * Uses the first and last points of the whole path, not the chosen span, as the 001 and 002
    * LineLabel do.
    */
   private int computeSquaredLength() {
      int last = this.points.size() - 1;
      int dx = this.points.getX(last) - this.points.getX(0);
      int dy = this.points.getY(last) - this.points.getY(0);
      return dx * dx + dy * dy;
   }

   /**
    * Returns true only when the label was registered with the labeler. Slot -1, path ends within 2
    * units (squared 4), failed extension, strict view rejection and overlap all give false.
    */
   public final boolean tryPlace(int index, QuickLabeler labeler, int slot) {
      if (slot == -1) {
         return false;
      } else {
         int minLength2 = this.rank * this.rank;
         if (this.squaredLength <= 4) {
            return false;
         } else {
            boolean placed;
            // A path that is long enough end to end and whose squared maxOffset is below row is
            // used as is; otherwise the span is stretched through neighbours.
            if (this.squaredLength >= minLength2 && this.maxOffset < this.row) {
               placed = true;
            } else {
               int[] start = new int[]{this.width, this.height};
               int[] end = new int[]{this.extraSlots, this.depth};
               // tryExtend moves start outward while end stays fixed, and does the reverse on the
               // other side; the arrays are copied back only on success.
               if (placed = this.tryExtend(labeler, this, true, start, this, false, end)) {
                  this.width = start[0];
                  this.height = start[1];
                  this.extraSlots = end[0];
                  this.depth = end[1];
               }
            }

            if (placed) {
               int dx = this.extraSlots - this.width;
               int dy = this.depth - this.height;
               int length = (int)Math.sqrt(dx * dx + dy * dy);
               if (length == 0) {
                  length = 1;
               }

               // shrink the span symmetrically to the label length
               int shrink = 100 * (length - this.rank) / 2 / length;
               this.width += dx * shrink / 100;
               this.height += dy * shrink / 100;
               this.extraSlots -= dx * shrink / 100;
               this.depth -= dy * shrink / 100;
               // Repeats the left-to-right ordering, since extension may have reversed the span.
               if (this.style.allowFallback && this.extraSlots < this.width) {
                  int x = this.extraSlots;
                  this.extraSlots = this.width;
                  this.width = x;
                  int y = this.depth;
                  this.depth = this.height;
                  this.height = y;
               }

               this.x = (this.width + this.extraSlots) / 2;
               this.y = (this.height + this.depth) / 2;
               // The y difference is taken as start minus end, the opposite order to the x
               // difference.
               double deltaY = (double)(this.height - this.depth);
               double deltaX = (double)(this.extraSlots - this.width);
               // angle in tenths of a degree
               this.angle = (short)(int)(Math.atan2(deltaY, deltaX) * 572.9577951308232D);
               // With strictlyInside set, a span whose box, padded by half a row on each side,
               // lies outside the view sets visible and fails.
               if (labeler.strictlyInside) {
                  int minY = Math.min(this.height, this.depth);
                  int maxY = Math.max(this.height, this.depth);
                  if (labeler.isRectOutside(this.width - this.row / 2, minY - this.row / 2, this.extraSlots + this.row / 2, maxY + this.row / 2)) {
                     this.visible = true;
                     return false;
                  }
               }

               int slices = this.row / (labeler.tryMode / 2);
               this.weight = (byte)PointFunctions.nSubrectangles(this.width, this.height, this.extraSlots, this.depth, this.row / 3, slices);
               // On overlap, the chain is released with visible false so its labels can be tried
               // again. On success, its neighbours get visible true, which keeps tryExtend from
               // reusing them, and this label is then reset to false.
               if (labeler.overlapsPlaced(this)) {
                  this.setChainBlocked(false);
                  return false;
               } else {
                  this.setChainBlocked(true);
                  this.visible = false;
                  labeler.hideDuplicateLabels(index, this.text);
                  labeler.markPlaced(this);
                  return true;
               }
            } else {
               return false;
            }
         }
      }
   }

   /**
    * Clears inProgress and sets visible on every linked label marked inProgress, following next
    * links in the loop and prev links by recursion. inProgress is cleared first so the walk never
    * returns to a label it has already visited.
    */
   private void setChainBlocked(boolean blocked) {
      PathLabel label = this;

      boolean more;
      do {
         label.inProgress = false;
         label.visible = blocked;
         if (label.prevNeighbor != null && label.prevNeighbor.inProgress) {
            label.prevNeighbor.setChainBlocked(blocked);
         }

         more = label.nextNeighbor != null && label.nextNeighbor.inProgress;
         if (more) {
            label = label.nextNeighbor;
         }
      } while(more);

   }

   // Extends the label span along connected labels with the same text.
   private boolean tryExtend(QuickLabeler labeler, PathLabel from, boolean atStart, int[] start, PathLabel other, boolean otherAtStart, int[] end) {
      // start is the endpoint being moved past from's first point (atStart) or last point, and end
      // is held fixed. other/otherAtStart name the opposite side, which is tried once this side is
      // exhausted.
      PathLabel neighbor;
      findNeighbor: {
         int x;
         int y;
         if (atStart) {
            // A cached link is reused only while that label is free, meaning neither visible nor
            // inProgress; a busy link yields null without scanning.
            if (from.prevNeighbor != null) {
               PathLabel prev = from.prevNeighbor;
               neighbor = !prev.visible && !prev.inProgress ? prev : null;
               break findNeighbor;
            }

            x = from.points.getX(0);
            y = from.points.getY(0);
         } else {
            if (from.nextNeighbor != null) {
               PathLabel next = from.nextNeighbor;
               neighbor = !next.visible && !next.inProgress ? next : null;
               break findNeighbor;
            }

            x = from.points.getX(from.points.size() - 1);
            y = from.points.getY(from.points.size() - 1);
         }

         // find a free label with the same text that starts or ends at this point
         PathLabel found = null;
         // Linear scan of the first candidateCount labels. The first free PathLabel with equal
         // text whose first or last point equals (x, y) is taken.
         for(int i = 0; i < labeler.candidateCount; ++i) {
            if (labeler.labels.elements[i] instanceof PathLabel) {
               PathLabel candidate = (PathLabel)labeler.labels.elements[i];
               if (candidate != this && !candidate.inProgress && !candidate.hidden && !candidate.visible && candidate.text.equals(this.text) && (candidate.points.getX(0) == x && candidate.points.getY(0) == y || candidate.points.getX(candidate.points.size() - 1) == x && candidate.points.getY(candidate.points.size() - 1) == y)) {
                  found = candidate;
                  break;
               }
            }
         }

         // Links are set in both directions, so later calls find the neighbour without scanning
         // and fromStart below can tell which end joined.
         if (found != null) {
            if (atStart) {
               from.prevNeighbor = found;
            } else {
               from.nextNeighbor = found;
            }

            if (found.points.getX(0) == x && found.points.getY(0) == y) {
               found.prevNeighbor = from;
            } else {
               found.nextNeighbor = from;
            }
         }

         neighbor = found != null && (found.visible || found.inProgress) ? null : found;
      }

      // With no neighbour, the other side is tried with roles swapped and other null, so the call
      // cannot bounce back.
      if (neighbor == null) {
         boolean extended;
         if (other == null) {
            extended = false;
         } else {
            extended = this.tryExtend(labeler, other, otherAtStart, end, null, true, start);
         }

         // Fallback stretch, used when the chord's squared length is at least rank²/8: start moves
         // outward by a quarter of the chord. For rank 80 the threshold is 800, and with start
         // (0,0) and end (40,0), start moves to (-10,0).
         if (!extended && coordSquaredDistance(start, end) >= (this.rank * this.rank << 1) / 16) {
            int dx = end[0] - start[0];
            int dy = end[1] - start[1];
            start[0] -= dx / 4;
            start[1] -= dy / 4;
            extended = true;
         }

         return extended;
      }

      // The neighbour's points are taken from the joined end inwards. Each point within row²/4 of
      // the line through the current span becomes the new start, and reaching rank in length ends
      // with success.
      PathLabel continuation = neighbor;
      boolean fromStart = neighbor.prevNeighbor == from;
      int size = neighbor.points.size();
      int maxDistance2 = this.row * this.row / 4;
      if (fromStart) {
         for(int i = 1; i < size; ++i) {
            int x = neighbor.points.getX(i);
            int y = neighbor.points.getY(i);
            // A point off the line ends this side, and continuation becomes null so the walk does
            // not go past this neighbour.
            if (PointFunctions.pointDistance2ToLine(x, y, this.width, this.height, this.extraSlots, this.depth) > maxDistance2) {
               continuation = null;
               break;
            }

            start[0] = x;
            start[1] = y;
            if (coordSquaredDistance(start, end) >= this.rank * this.rank) {
               return true;
            }
         }
      } else {
         for(int i = size - 2; i >= 0; --i) {
            int x = neighbor.points.getX(i);
            int y = neighbor.points.getY(i);
            if (PointFunctions.pointDistance2ToLine(x, y, this.width, this.height, this.extraSlots, this.depth) > maxDistance2) {
               continuation = null;
               break;
            }

            start[0] = x;
            start[1] = y;
            if (coordSquaredDistance(start, end) >= this.rank * this.rank) {
               return true;
            }
         }
      }

      // The neighbour is marked inProgress before recursing so later lookups skip it. When other
      // is present the sides alternate, with continuation passed as the new other; otherwise the
      // walk continues from the neighbour's far end.
      boolean extended = continuation != null || other != null;
      neighbor.inProgress = true;
      if (extended) {
         extended = other == null ? this.tryExtend(labeler, continuation, !fromStart, start, null, otherAtStart, end) : this.tryExtend(labeler, other, otherAtStart, end, continuation, !fromStart, start);
      }

      return extended;
   }

   private static int coordSquaredDistance(int[] from, int[] to) {
      int dx = to[0] - from[0];
      int dy = to[1] - from[1];
      return dx * dx + dy * dy;
   }

   private static final int pointSquaredDistance(PointArray array, int from, int to) {
      int x = array.getX(to);
      int y = array.getY(to);
      int x1 = array.getX(from);
      int y1 = array.getY(from);
      int dx = x1 - x;
      int dy = y1 - y;
      return dx * dx + dy * dy;
   }

   /**
    * True when the bounding box of all points overlaps the given rectangle, edges included; an
    * empty path never fits.
    */
   public final boolean fits(int minX, int minY, int maxX, int maxY) {
      int[] minBuffer = new int[2];
      int[] maxBuffer = new int[2];
      int size;
      if ((size = this.points.size()) == 0) {
         return false;
      }

      // min and max start from the first point, which also covers a single-point path.
      int[] min = this.points.get(0, minBuffer);
      int[] max = this.points.get(0, maxBuffer);

      for(int i = 1; i < size; ++i) {
         for(int axis = 0; axis < 2; ++axis) {
            int value = this.points.get(axis, i);
            if (value < min[axis]) {
               min[axis] = value;
            }

            if (value > max[axis]) {
               max[axis] = value;
            }
         }
      }

      if (max[0] >= minX && min[0] <= maxX && max[1] >= minY && min[1] <= maxY) {
         return true;
      }

      return false;
   }
}

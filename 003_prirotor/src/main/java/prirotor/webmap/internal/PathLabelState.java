/*
 * Holds one candidate assignment for a search over path labels: a start position per edge in
 * choices (-99 for edges already visible) and, per node, the number of placements using it. The
 * first constructor builds a greedy assignment, and tryMove shifts one edge at an overused node
 * while keeping cost and penalty in step. enforceCapacity turns the state into edge visibility
 * flags. score combines conflicts and penalty, and rank orders states so that higher scores come
 * first.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.util.Random;

final class PathLabelState implements Ranked {
   private static final Logger LOG = Logger.get("prirotor.labeler.PathLabelState");
   byte[] choices;
   byte[] usage;
   int cost = 0;
   int penalty = 0;
   /**
    * A single unseeded generator shared by every state.
    */
   static final Random random = new Random();

   PathLabelState(PathEdge[] edges, PathNode[] nodes) {
      this.choices = new byte[edges.length];
      this.usage = new byte[nodes.length];
      this.cost = 0;
      this.penalty = 0;

      for(int i = 0; i < this.usage.length; ++i) {
         this.usage[i] = 0;
      }

      // Edges are handled in array order, so each edge's conflicts are counted only against edges
      // chosen before it.
      for(int i = 0; i < edges.length; ++i) {
         PathEdge edge;
         if (!(edge = edges[i]).visible) {
            int position = 0;
            int best = 0;
            int bestScore = Integer.MIN_VALUE;
            int middle = (edge.lengths.length - 1) / 2;

            // pick the start position with the fewest conflicts, closest to the middle
            while(true) {
               // Positions are tried from 0 upward while seekForward keeps the placement inside
               // lengths.
               int end = edge.seekForward(position);
               if (end >= edge.lengths.length) {
                  break;
               }

               // Each conflicting node costs 10, the placed range's sum counts half, and each step
               // from the middle costs 1. With 9 lengths the middle is 4, so position 2 with one
               // conflict and sum 20 scores -10 - 10 - 2 = -22.
               int score = -10 * edge.countOccupied(position, this.usage) - edge.sumRange(position, end - position + 1) / 2 - Math.abs(middle - position);
               if (score > bestScore) {
                  bestScore = score;
                  best = position;
               }

               ++position;
            }

            // Clamped so the position fits the byte stored in choices.
            if (best > 127) {
               best = 127;
            }

            this.cost += edge.acquireCount((byte)best, this.usage);
            this.penalty += edge.sumRange(best, edge.seekForward(best) - best + 1);
            this.choices[i] = (byte)best;
         } else {
            this.choices[i] = -99;
         }
      }

   }

   /**
    * Copies both arrays so that moves on the copy leave this state unchanged.
    */
   PathLabelState(PathLabelState other) {
      this.choices = new byte[other.choices.length];
      System.arraycopy(other.choices, 0, this.choices, 0, this.choices.length);
      this.usage = new byte[other.usage.length];
      System.arraycopy(other.usage, 0, this.usage, 0, this.usage.length);
      this.cost = other.cost;
      this.penalty = other.penalty;
   }

   /**
    * Sets visible on edges this state cannot place. It writes only edge flags and leaves usage,
    * cost and penalty as they are.
    */
   final void enforceCapacity(PathEdge[] edges, PathNode[] nodes, int maxPenalty) {
      for(int node = 0; node < nodes.length; ++node) {
         PathEdge[] paths = nodes[node].paths;
         // At a node used more than once, every edge whose chosen placement covers the node is
         // hidden, and then the one with the lowest cachedIndex is shown again.
         if (this.usage[node] > 1) {
            // keep only the edge with the lowest index at an overused node
            int minIndex = Integer.MAX_VALUE;
            int keep = -1;

            for(int i = 0; i < paths.length; ++i) {
               int edgeIndex = paths[i].cachedIndex;
               if (!edges[edgeIndex].visible && edges[edgeIndex].indexOfNodeAfter(node, this.choices[edgeIndex]) != -1) {
                  edges[edgeIndex].visible = true;
                  if (edges[edgeIndex].cachedIndex < minIndex) {
                     minIndex = edges[edgeIndex].cachedIndex;
                     keep = edgeIndex;
                  }
               }
            }

            if (keep >= 0) {
               edges[keep].visible = false;
            }
         }
      }

      // Edges whose placed range sums to more than maxPenalty are hidden as well.
      for(int i = 0; i < edges.length; ++i) {
         if (!edges[i].visible && edges[i].sumRange(this.choices[i], edges[i].seekForward(this.choices[i]) - this.choices[i] + 1) > maxPenalty) {
            edges[i].visible = true;
         }
      }

   }

   /**
    * Returns false when no node is overused or no edge there can move. Otherwise it releases the
    * edge's old placement, takes the new one, and adjusts cost and penalty by the difference.
    */
   final boolean tryMove(PathEdge[] edges, PathNode[] nodes) {
      // The scan starts at a random node and wraps, so the first overused node found varies
      // between calls.
      int offset = (int)(random.nextFloat() * this.usage.length);
      int node = -1;

      for(int i = 0; i < this.usage.length; ++i) {
         int candidate = (i + offset) % this.usage.length;
         if (this.usage[candidate] > 1) {
            node = candidate;
            break;
         }
      }

      if (node == -1) {
         return false;
      }

      PathEdge[] paths = nodes[node].paths;
      int start = (int)(random.nextFloat() * paths.length);
      int edgeIndex = -1;
      boolean moved = false;
      byte choice = -1;

      for(int i = 0; i < paths.length; ++i) {
         int pathIndex = (i + start) % paths.length;
         if (!paths[pathIndex].visible) {
            edgeIndex = paths[pathIndex].cachedIndex;
            int position = edges[edgeIndex].visible ? -1 : edges[edgeIndex].indexOfNodeAfter(node, this.choices[edgeIndex]);
            if (position != -1) {
               PathEdge edge = edges[edgeIndex];
               // A coin flip picks the preference. Forward keeps a placement starting at the node
               // and falls back to seekBackward from the position before it; backward tries
               // seekBackward first and then the node's own position.
               boolean forward = (int)(random.nextFloat() * 2.0F) > 0;
               int backward;
               if ((choice = forward && edge.seekForward(position) < edge.lengths.length ? (byte)position
                       : (backward = edge.seekBackward(position - 1)) >= 0 ? (byte)backward
                       : !forward && edge.seekForward(position) < edge.lengths.length ? (byte)position : (byte)-1) != -1) {
                  moved = true;
                  if (edges[edgeIndex].seekForward(choice) >= edges[edgeIndex].lengths.length) {
                     LOG.error("error occurred");
                  }
                  break;
               }
            }
         }
      }

      if (!moved) {
         return false;
      }

      this.cost -= edges[edgeIndex].releaseCount(this.choices[edgeIndex], this.usage);
      this.penalty -= edges[edgeIndex].sumRange(this.choices[edgeIndex], edges[edgeIndex].seekForward(this.choices[edgeIndex]) - this.choices[edgeIndex] + 1);
      this.choices[edgeIndex] = choice;
      this.cost += edges[edgeIndex].acquireCount(this.choices[edgeIndex], this.usage);
      this.penalty += edges[edgeIndex].sumRange(this.choices[edgeIndex], edges[edgeIndex].seekForward(this.choices[edgeIndex]) - this.choices[edgeIndex] + 1);
      return true;
   }

   /**
    * Each unit of cost weighs 10 against half the penalty, so cost 2 with penalty 30 gives -35.
    */
   final int score() {
      return -this.cost * 10 - this.penalty / 2;
   }

   /**
    * The result is negative when this state scores higher, so ascending order puts better states
    * first.
    */
   public final int rank(Ranked other) {
      return ((PathLabelState)other).score() - this.score();
   }
}

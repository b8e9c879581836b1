/*
 * Holds one candidate solution for path-label placement: the chosen offset index of each label,
 * how many chosen labels cover each node, and running cost and overlap totals. The constructor
 * builds a greedy starting state, and the copy constructor clones one. mutate moves one label on a
 * crowded node and keeps the totals in step. applyConstraints sets the visible flag on labels that
 * lose at a shared node or are too long. score and compareTo rank states. Here a set visible flag
 * marks a label that is left out.
 */
package prirotor.server.impl;

import com.mivalor.debug.Logger;

import java.util.Random;

final class PathLabelState implements Comparable {
   private static final Logger	log		= Logger.get("prirotor.labeler.PathLabelState");

   byte						offsets[];
   byte						candidateCounts[];
   int							cost	= 0;
   int							overlap	= 0;
   /**
    * One generator is shared by all instances.
    */
   static final Random			random	= new Random();


   /**
    * Constructor
    */
   PathLabelState(PathLabel labels[], LabelNode nodes[]) {
      offsets = new byte[labels.length];
      candidateCounts = new byte[nodes.length];
      cost = 0;
      overlap = 0;
      for (int i = 0; i < candidateCounts.length; i++) {
         candidateCounts[i] = 0;
      }
      for (int i = 0; i < labels.length; i++) {
         PathLabel label = labels[i];

         if (!label.visible) {
            // Each label takes the start offset j with the best score among those whose end,
            // indexAfter(j), still lies inside offsets. The score is -10 per node already used,
            // minus half the range cost, minus the distance from the middle offset. With 7
            // offsets, preferredOffset is 3, so j = 5 loses 2 for position alone. If no j fits,
            // offset 0 is kept.
            int bestOffset = 0;
            int bestScore = Integer.MIN_VALUE;
            int preferredOffset = (label.offsets.length - 1) / 2;

            for (int j = 0;; j++) {
               int after = label.indexAfter(j);

               if (after >= label.offsets.length) {
                  break;
               }
               int score = -10 * label.countUsed(j, candidateCounts) - label.rangeCost(j, after - j + 1) / 2 - Math.abs(preferredOffset - j);

               if (score > bestScore) {
                  bestScore = score;
                  bestOffset = j;
               }
            }
            // Offsets are stored as bytes, so the index is clamped to 127.
            if (bestOffset > Byte.MAX_VALUE) {
               bestOffset = Byte.MAX_VALUE;
            }
            cost += label.addUsage((byte) bestOffset, candidateCounts);
            overlap += label.rangeCost(bestOffset, label.indexAfter(bestOffset) - bestOffset + 1);
            offsets[i] = (byte) bestOffset;
         } else {
            // -99 marks a label whose visible flag was already set; such a label takes no part in
            // placement.
            offsets[i] = -99;
         }
      }
   }


   /**
    * Copy constructor
    */
   PathLabelState(PathLabelState source) {
      offsets = new byte[source.offsets.length];
      // The arrays are copied rather than shared, so mutating the copy leaves the source state
      // untouched.
      System.arraycopy(source.offsets, 0, offsets, 0, offsets.length);
      candidateCounts = new byte[source.candidateCounts.length];
      System.arraycopy(source.candidateCounts, 0, candidateCounts, 0, candidateCounts.length);

      cost = source.cost;
      overlap = source.overlap;
   }


   /**
    * Apply constraints
    */
   final void applyConstraints(PathLabel labels[], LabelNode nodes[], int segmentLengthCost) {
      // at each node shared by several labels, keep only one of them
      int bestIndex;
      for (int i = 0; i < nodes.length; i++) {
         LabelNode node = nodes[i];
         PathLabel clabels[] = node.labels;

         if (candidateCounts[i] > 1) {
            // special handling for every label node with more than one candidate
            bestIndex = -1;
            int bestScore = Integer.MAX_VALUE;

            // Labels on the node are looked up in labels through their score field. Every
            // unflagged label whose chosen range covers node i gets its visible flag set.
            // Afterwards the one with the lowest score field is cleared again, so at most one of
            // them stays. Nodes are visited in index order, and a label flagged at an earlier node
            // is skipped here.
            for (int j = 0; j < clabels.length; j++) {
               int ljlabel = clabels[j].score;

               if (!labels[ljlabel].visible) {
                  int ljoffset = labels[ljlabel].findNodeIndex(i, offsets[ljlabel]);

                  if (ljoffset != -1) {
                     labels[ljlabel].visible = true;
                     if (labels[ljlabel].score < bestScore) {
                        bestScore = labels[ljlabel].score;
                        bestIndex = ljlabel;
                     }
                  }
               }
            }

            // if there is more than one candidate, enable the best one
            if (bestIndex >= 0) {
               labels[bestIndex].visible = false;
            }
         }
      }

      // if a label is too long, don't display it
      for (int i = 0; i < labels.length; i++) {
         // This second pass flags any remaining label whose range cost over its chosen span
         // exceeds segmentLengthCost.
         if (!labels[i].visible) {
            if (labels[i].rangeCost(offsets[i], labels[i].indexAfter(offsets[i]) - offsets[i] + 1) > segmentLengthCost) {
               labels[i].visible = true;
            }
         }
      }
   }


   /**
    * Mutate the label position
    */
   final boolean mutate(PathLabel labels[], LabelNode nodes[]) {
      // The scan starts at a random node and wraps modulo the node count. With 10 nodes and a
      // start of 7, it visits 7, 8, 9, 0, 1 and so on.
      int startNode = (int) ((random.nextFloat()) * candidateCounts.length);
      int nodeIndex = -1;
      int l1label;
      int startLabel;
      int offsetIndex;
      boolean l1a;

      // find a node with more than one candidate
      for (int i = 0; i < candidateCounts.length; i++) {
         int ii = (i + startNode) % candidateCounts.length;

         if (candidateCounts[ii] > 1) {
            nodeIndex = ii;
            break;
         }
      }
      if (nodeIndex == -1) {
         return false;
      }

      // move one of the labels on that node to a nearby offset
      int l2offset;
      LabelNode node = nodes[nodeIndex];
      PathLabel clabels[] = node.labels;

      l1a = false;
      startLabel = (int) (random.nextFloat() * clabels.length);
      l1label = -1;
      l2offset = -1;
      for (int j = 0; j < clabels.length; j++) {
         int k = (j + startLabel) % clabels.length;

         if (!clabels[k].visible) {
            int l2label = clabels[k].score;

            offsetIndex = labels[l2label].visible ? -1 : labels[l2label].findNodeIndex(nodeIndex, offsets[l2label]);
            if (offsetIndex != -1) {
               // The direction is picked at random: (int) (nextFloat() * 2) is 0 or 1 with roughly
               // equal chance.
               l2offset = labels[l2label].nearestIndex(offsetIndex, (int) (random.nextFloat() * 2) > 0);
               if (l2offset != -1) {
                  l1a = true;
                  l1label = l2label;
                  if (labels[l1label].indexAfter(l2offset) >= labels[l1label].offsets.length) {
                     // This is only logged; the move still goes ahead.
                     log.error("error occurred");
                  }
                  break;
               }
            }
         }
      }
      if (!l1a) {
         return false;
      }
      // Usage and overlap must be removed while offsets still holds the old value, and re-added
      // after the new value is stored, so the totals reflect only the new offset.
      cost -= labels[l1label].removeUsage(offsets[l1label], candidateCounts);
      overlap -= labels[l1label].rangeCost(offsets[l1label], labels[l1label].indexAfter(offsets[l1label]) - offsets[l1label] + 1);
      offsets[l1label] = (byte) l2offset;
      cost += labels[l1label].addUsage(offsets[l1label], candidateCounts);
      overlap += labels[l1label].rangeCost(offsets[l1label], labels[l1label].indexAfter(offsets[l1label]) - offsets[l1label] + 1);
      return true;
   }


   /**
    * Score the label placement
    */
   final int score() {
      // A unit of cost weighs 20 times as much as a unit of overlap. For example, cost 2 and
      // overlap 30 give -20 - 15 = -35.
      return -cost * 10 - overlap / 2;
   }


   /**
    * Comparison - states with a higher score sort first.
    */
   @Override
   public final int compareTo(Object element) {
      // For example, comparing a state scoring -35 with one scoring -10 returns -10 - (-35) = 25,
      // so the -35 state sorts after the other.
      return ((PathLabelState) element).score() - score();
   }

}

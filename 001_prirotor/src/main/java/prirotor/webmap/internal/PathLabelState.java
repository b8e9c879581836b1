/*
 * Keeps one candidate layout for a set of path labels: a start position for each label, and a
 * per-node count of the labels whose span covers that node. The first constructor builds a greedy
 * layout. The copy constructor clones it so a search can vary the copy, and mutate moves one label
 * off a node that more than one label uses. trimSegments then resolves what overlap is left and
 * drops labels that are too heavy. conflictCount and preferenceSum are updated on every move so
 * that score and compareTo stay cheap. A set visible flag means a label is hidden in this class.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.util.Random;

/**
 * One candidate placement of the path labels, scored by node conflicts and label weight.
 */
final class PathLabelState implements Orderable {
  private final static Logger log = Logger.get("prirotor.labeler.PathLabelState");

  /**
   * Chosen start index per path label; -99 for hidden labels.
   */
  byte[] chosen;
  /**
   * Number of chosen labels using each node.
   */
  byte[] usage;
  // state statistics
  int conflictCount = 0;
  int preferenceSum = 0;
  /**
   * Shared by every instance, so the sequence of random choices depends on the order in which
   * instances mutate.
   */
  final static Random random = new Random();

  PathLabelState(PathLabel[] segments, LabelNode[] nodes) {
    chosen = new byte[segments.length];
    usage = new byte[nodes.length];
    conflictCount = 0;
    preferenceSum = 0;
    for (int a = 0; a < usage.length; a++) {
      usage[a] = 0;
    }
    // Labels are handled in array order: each choice updates usage through acquireCounts, so later
    // labels see the conflicts of earlier ones.
    for (int a = 0; a < segments.length; a++) {
      if (!segments[a].visible) {
        int best = 0;
        int bestScore = Integer.MIN_VALUE;
        final PathLabel pathLabel = segments[a];
        // The middle start index; with 7 segment lengths it is 3.
        int midWeight = (pathLabel.segmentLengths.length - 1) / 2;
        int b = 0;
        // prefer few conflicts, a low weight and a start near the middle
        while (pathLabel.findForward(b) < pathLabel.segmentLengths.length) {
          // Example: a start at b = 1 that hits one used node and sums to 20 weight scores -10 -
          // 10 - |3 - 1| = -22. If no start fits at all, best stays 0.
          int score = -10 * pathLabel.countUsed(b, usage) - (pathLabel.sumWeights(b, pathLabel.findForward(b)
              - b + 1) / 2)
              - Math.abs(midWeight - b);
          // only take this choice if it has a better score
          if (score > bestScore) {
            bestScore = score;
            best = b;
          }
          b++;
        }
        // chosen holds bytes, so the start is clamped to 127.
        if (best > 127) {
          best = 127;
        }
        conflictCount += segments[a].acquireCounts((byte) best, usage);
        preferenceSum += segments[a].sumWeights(best, segments[a].findForward(best) - best + 1);
        chosen[a] = (byte) best;
      }
      else {
        chosen[a] = -99;
      }
    }
  }

  /**
   * Arrays are cloned so that mutating this copy leaves the source state untouched.
   */
  PathLabelState(PathLabelState copy) {
    chosen = new byte[copy.chosen.length];
    System.arraycopy(copy.chosen, 0, chosen, 0, chosen.length);
    usage = new byte[copy.usage.length];
    System.arraycopy(copy.usage, 0, usage, 0, usage.length);
    conflictCount = copy.conflictCount;
    preferenceSum = copy.preferenceSum;
  }

  /**
   * nodeDisplayMinimums must line up with usage by index, and each label's lastIndex is used as
   * its position in segments. Hiding here changes only the flags, not usage or the totals.
   */
  final void trimSegments(PathLabel[] segments, LabelNode[] nodeDisplayMinimums, int acceptableLengthThreshold) {
    // Stage 1: on shared nodes keep only the label with the lowest index
    for (int a = 0; a < nodeDisplayMinimums.length; a++) {
      LabelNode node = nodeDisplayMinimums[a];
      PathLabel[] candidates = node.labels;
      if (usage[a] > 1) {
        int candidate = -1;
        int lastIndex = Integer.MAX_VALUE;
        for (int aa = 0; aa < candidates.length; aa++) {
          PathLabel candidate1 = candidates[aa];
          int index = candidate1.lastIndex;
          if (!segments[index].visible) {
            // -1 means the label's chosen span does not cover node a, so the label does not take
            // part in the conflict on it.
            int key = segments[index].findNodeIndex(a, chosen[index]);
            if (key != -1) {
              // hide it; the kept one is restored below
              segments[index].visible = true;
              if (segments[index].lastIndex < lastIndex) {
                lastIndex = segments[index].lastIndex;
                candidate = index;
              }
            }
          }
        }
        // Every contender on the node was hidden above; only the one with the smallest lastIndex
        // is shown again.
        if (candidate >= 0) segments[candidate].visible = false;
      }
    }
    // Stage 2: hide labels whose weight exceeds the threshold
    for (int a = 0; a < segments.length; a++) {
      if (segments[a].visible) continue;
      // Summed weight of the label's chosen span, the same measure the score uses.
      int value = segments[a].sumWeights(chosen[a], segments[a].findForward(chosen[a]) - chosen[a] + 1);
      if (value > acceptableLengthThreshold) {
        segments[a].visible = true;
      }
    }
  }

  final boolean mutate(PathLabel[] segments, LabelNode[] nodeMinimums) {
    boolean bad = false;
    boolean good = false;
    //Stage 1: find bad node
    int a = (int) (random.nextFloat() * usage.length);
    int aa = -1;
    for (int b = 0; b < usage.length; b++) {
      int index = ((b + a) % usage.length);
      if (usage[index] > 1) {
        aa = index;
        bad = true;
        break;
      }
    }
    if (!bad) return false;
    //Stage 2: find a label on that node that can be moved
    LabelNode node = nodeMinimums[aa];
    PathLabel[] candidates = node.labels;
    int a1 = (int) (random.nextFloat() * candidates.length);
    int bCandidate = -1;
    byte newAddress = -1;
    for (int b = 0; b < candidates.length; b++) {
      int index1 = ((b + a1) % candidates.length);
      // skip hidden labels
      if (candidates[index1].visible) continue;
      int index = candidates[index1].lastIndex;
      if (segments[index].visible) continue;
      int addr = segments[index].findNodeIndex(aa, chosen[index]);
      if (addr == -1) continue;
      // A coin flip: keep the start at the shared node itself, or move the label so that it ends
      // before that node via findBackward(addr - 1).
      boolean useNewAddresses = (int) (random.nextFloat() * 2) > 0;
      bCandidate = index;
      if (useNewAddresses && (segments[bCandidate].findForward(addr) < segments[bCandidate].segmentLengths.length)) {
        newAddress = (byte) addr;
      }
      else {
        int ad1 = segments[bCandidate].findBackward(addr - 1);
        if (ad1 >= 0) {
          newAddress = (byte) ad1;
        }
        else {
          // retry forwards
          if (!useNewAddresses && (segments[bCandidate].findForward(addr) < segments[bCandidate].segmentLengths.length))
            newAddress = (byte) addr;
        }
      }
      if (newAddress != -1) {
        good = true;
        break;
      }
    }
    if (!good) return false;
    if (segments[bCandidate].findForward(newAddress) >= segments[bCandidate].segmentLengths.length) log
        .error("error occurred");
    // The old span's counts and weight are removed before the new start is set and added, so both
    // totals match usage again.
    conflictCount -= segments[bCandidate].releaseCounts(chosen[bCandidate], usage);
    preferenceSum -= segments[bCandidate].sumWeights(chosen[bCandidate], segments[bCandidate].findForward(chosen[bCandidate]) - chosen[bCandidate] + 1);
    chosen[bCandidate] = newAddress;
    conflictCount += segments[bCandidate].acquireCounts(chosen[bCandidate], usage);
    preferenceSum += segments[bCandidate].sumWeights(chosen[bCandidate], segments[bCandidate].findForward(chosen[bCandidate]) - chosen[bCandidate] + 1);
    return true;
  }

  final int score() {
    // Each conflict costs 10 and each unit of weight half a point: 2 conflicts and 30 weight give
    // -20 - 15 = -35.
    return (-conflictCount * 10) - (preferenceSum / 2);
  }

  public final int compareTo(Orderable other) {
    // A higher score sorts first.
    return ((PathLabelState) other).score() - score();
  }
}

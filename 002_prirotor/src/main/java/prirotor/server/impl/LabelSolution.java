package prirotor.server.impl;

import java.util.Random;

/**
 * A candidate arrangement of point labels: one x and y offset code per label plus a cached total
 * cost. compareTo orders higher totalCost first, so callers sorting arrays of these get the
 * highest cost at index 0.
 */
final class LabelSolution implements Comparable {
	private byte[] xCodes, yCodes; // offset codes for the labels
	boolean[] active; // true if the label overlaps another label
    private int totalCost = 0; // cost of all labels

    private static Random rng = new Random();

    // Each label starts at its first preferred position; if that overlaps, the other
    // preferred positions are tried, falling back to the first one.
    LabelSolution(PointLabelItem[] candidates, int count) {
        this.xCodes = new byte[count];
        this.yCodes = new byte[count];
        this.active = new boolean[count];
        totalCost = 0;
        for (int i = 0; i < count; i++) {
            // Codes index placement.xOffsets and placement.xSteps in xPos/yPos but yOffsets and
            // ySteps in labelCost, so all four arrays must be at least as long as any code stored
            // here.
            this.xCodes[i] = candidates[i].placement.bestXIndex[0];
            this.yCodes[i] = candidates[i].placement.bestYIndex[0];
            // Conflicts are checked against every label, including later ones still at their
            // default codes, since all codes are filled in before use only up to i.
            this.active[i] = this.hasConflict(i, candidates);
            if (this.active[i]) {
                boolean found = false;
                for (int k = 0; k < candidates[i].placement.bestXIndex.length; k++) {
                    this.xCodes[i] = candidates[i].placement.bestXIndex[k];
                    this.yCodes[i] = candidates[i].placement.bestYIndex[k];
                    this.active[i] = this.hasConflict(i, candidates);
                    if (!this.active[i]) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    this.xCodes[i] = candidates[i].placement.bestXIndex[0];
                    this.yCodes[i] = candidates[i].placement.bestYIndex[0];
                    this.active[i] = this.hasConflict(i, candidates);
                }
            }
        }
        // Cost is summed only after every label has its final codes, because labelCost reads
        // active, which depends on neighbours.
        for (int i = 0; i < this.active.length; i++) {
            this.totalCost += this.labelCost(i, candidates);
        }

    }

	/**
	 * Copies codes, active flags and cost; the copy shares nothing with the source, so mutating a
	 * child leaves the parent untouched.
	 */
	LabelSolution(LabelSolution copy) {
		int size = copy.active.length;
		this.xCodes = new byte[size];
		this.yCodes = new byte[size];
		this.active = new boolean[size];
		this.totalCost = copy.totalCost;
		System.arraycopy(copy.xCodes, 0, this.xCodes, 0, copy.xCodes.length);
		System.arraycopy(copy.yCodes, 0, this.yCodes, 0, copy.yCodes.length);
		System.arraycopy(copy.active, 0, this.active, 0, copy.active.length);
	}

    // Moves one label to a random position.  With wantConflict set the label is picked among
    // the active (overlapping) labels, otherwise among the labels not at their first preferred position.
    // Returns false if no label could be picked.
    final boolean moveOne(PointLabelItem[] candidates, boolean wantConflict)
    {
        // Scanning starts at a random index and skips up to two matches, so repeated calls do not
        // always pick the same label.
        int startIndex = randomIndex(this.active.length);
        int skipCount = randomIndex(3);

        int best = -1;
        for (int q = 0; q < this.active.length; q++) {
            int k = (q + startIndex) % this.active.length;
            if (wantConflict) {
                if (this.active[k]) {
                    best = k;
                    if (skipCount == 0) {
                        break;
                    }
                    skipCount--;
                }
            } else {
                // The test reads candidates[k], the label examined.
                if ((this.xCodes[k] == candidates[k].placement.bestXIndex[0]) &&
                    (this.yCodes[k] == candidates[k].placement.bestYIndex[0])) {
                    continue;
                }
                best = k;
                if (skipCount == 0) {
                    break;
                }
                skipCount--;
            }
        }
        if (best == -1) {
            return false; // didn't find any.
        }
        // Position before the move, used to find neighbours whose active state may change once
        // this label leaves.
        int x = xPos(best, candidates), y = yPos(best, candidates);

        // Shared static scratch buffer, grown to the label count; this makes moveOne unsafe to run
        // on two solutions at once.
        if ((ov == null) || (ov.length < this.active.length)) {
            ov = new int[this.active.length];
        }
        int ovi = 0;
        // Take the labels overlapping the old position out of the cost; they are re-evaluated below
        for (int k = 0; k < this.active.length; k++) {
            if (k == best) {
                continue;
            }
            if (overlapsAt(k, x, y, candidates[best].layer, candidates[best].rank, candidates)) {
                this.totalCost -= this.labelCost(k, candidates);
                ov[ovi++] = k;
            }
        }

        // Move to a random position
        int oldCost = this.labelCost(best, candidates);
        // The x code is drawn over xOffsets and the y code over xSteps, matching the arrays that
        // xPos and yPos index.
        this.xCodes[best] = (byte) randomIndex(candidates[best].placement.xOffsets.length);
        this.yCodes[best] = (byte) randomIndex(candidates[best].placement.xSteps.length);
        x = xPos(best, candidates); y = yPos(best, candidates);
        boolean visitedConflicts = false;
        for (int k = 0; k < this.active.length; k++) {
            if (k == best) {
                continue;
            }
            boolean ov = overlapsAt(k, x, y, candidates[best].layer, candidates[best].rank, candidates);
            if (!ov) {
                continue;
            }
            visitedConflicts = true;
            if (this.active[k] == false && !wasRemoved(k, ovi)) {
                // Keeps totalCost in step with labelCost, which subtracts 40 for an active label,
                // without recomputing that neighbour.
                this.totalCost -= 40; // an active label costs 40 less
            }
            this.active[k] = true; // Activate all labels which overlap this one
        }
        // The moved label is active exactly when its new position overlaps some other label.
        this.active[best] = visitedConflicts;
        this.totalCost = this.totalCost - oldCost
                + this.labelCost(best, candidates);

        // Re-evaluate the labels that overlapped the old position
        for (int k = 0; k < ovi; k++) {
            // These labels were removed from totalCost above, so each is added back once with its
            // fresh active flag.
            this.active[ov[k]] = this.hasConflict(ov[k], candidates);
            this.totalCost += this.labelCost(ov[k], candidates);
        }
        return true;
    }

    private static boolean wasRemoved(int k, int n) {
        for (int i = 0; i < n; i++) {
            if (ov[i] == k) {
                return true;
            }
        }
        return false;
    }

    private final boolean overlapsAt(int k, int x, int y, int width, int height, PointLabelItem[] candidates) {
        return rectsOverlap(xPos(k, candidates), yPos(k, candidates), candidates[k].layer, candidates[k].rank, x, y, width, height);
    }

    private boolean hasConflict(int index, PointLabelItem[] candidates) {
        int x = this.xPos(index, candidates), y = this.yPos(index, candidates);
        short width = candidates[index].layer;
        short height = candidates[index].rank;
        for (int k = 0; k < this.active.length; k++) {
            if (k == index) {
                continue;
            }
            if (this.overlapsAt(k, x, y, width, height, candidates)) {
                return true;
            }
        }
        return false;
    }

    // Hides the active labels after 'best' that overlap it.  If one of them has a higher
    // priority, 'best' is hidden instead and the check continues from that label.
    void deactivateOverlaps(int best, PointLabelItem [] candidates) {
        // Only labels after best are checked, so the caller visiting indices in ascending order
        // covers each pair once.
        restart:
        while (true) {
            int x = this.xPos(best, candidates), y = this.yPos(best, candidates);
            short width = candidates[best].layer;
            short height = candidates[best].rank;
            short priority = candidates[best].style;
            this.active[best] = false;
            for (int k = best+1; k < this.active.length; k++) {
                if (this.active[k] == false) 
                    continue;
                if (this.overlapsAt(k, x, y, width, height, candidates)) {
                    // On a higher-priority overlap, best is hidden and the scan restarts from k,
                    // which already starts inactive for its own pass.
                    if (candidates[k].style > priority) {
                        this.active[best] = false;
                        candidates[best].visible = true;
                        best = k;
                        continue restart;
                    }
                    // deactivate anything worse than us (lesser priority) which we overlap and continue with us
                    this.active[k] = false;
                    candidates[k].visible = true;
                }
            }
            return;
        }
    }

	private int labelCost(int i, PointLabelItem [] candidates)
	{
		// offset cost of the chosen positions, less 40 if the label is active
		int cost = candidates[i].placement.yOffsets[this.xCodes[i]]
		    + candidates[i].placement.ySteps[this.yCodes[i]];
		if (this.active[i]) {
			cost -= 40;
		}
		return cost;
  	}

  	@Override
  	public final int compareTo(Object o) {
  		// Flip the order so we sort the highest (best) solutions first
  		LabelSolution other = (LabelSolution) o;
  		// Subtraction is safe only while costs stay far from int limits; a larger other cost sorts
  		// this solution later.
  		return other.totalCost - this.totalCost;
  	}

	final int xPos(int index, PointLabelItem [] candidates)
	{
		// Offset codes scale the label size in quarters: width 40 with offset 2 gives anchorX +
		// 20.
		return candidates[index].anchorX + candidates[index].layer * candidates[index].placement.xOffsets[xCodes[index]] / 4;
	}

	final int yPos(int index, PointLabelItem [] candidates)
	{
		return candidates[index].anchorY + candidates[index].rank * candidates[index].placement.xSteps[yCodes[index]] / 4;
	}

  	private static final boolean rectsOverlap(int x1, int y1, int w1, int h1,
                                         int x2, int y2, int w2, int h2) {
		// Edges that touch count as overlapping because both comparisons are inclusive.
		return (y1 <= y2 + h2) && (y1 + h1 >= y2) && (x1 <= x2 + w2) && (x1 + w1 >= x2);
  	}

    static final int randomIndex(int max) {
        // Result lies in 0..max-1 except when nextInt returns Integer.MIN_VALUE, whose abs stays
        // negative; max must be positive.
        return Math.abs(rng.nextInt()) % max;
    }

    private static int[] ov = null;

}

/*
 * Holds one candidate arrangement of map labels: for each label it stores the chosen scale option
 * on each axis, and a placed flag that is true when that label's box intersects another label's
 * box. Box positions come from labelX and labelY, and every overlap test compares those boxes, so
 * changing one label's option can change its neighbours' flags. The score is the sum of labelCost
 * over all labels, and moveLabel updates it step by step rather than recomputing it. Layouts are
 * ordered through rank, and suppressOverlaps resolves the flags left on a chosen layout.
 */
package prirotor.webmap.internal;

import java.util.Random;

final class LabelLayout implements Rankable
{

    /**
     * Walks the labels after i that are flagged and overlap label i's box. A lower-priority one is
     * cleared and marked moved. A higher-priority one makes i lose and be marked moved, and the
     * scan restarts from that label. Only higher indices are checked, so the pass moves forward
     * and ends when a scan finds no higher-priority rival.
     */
    void suppressOverlaps(int i, LabelCandidate candidates[])
    {
    restart:
        do
        {
            int x = labelX(i, candidates);
            int y = labelY(i, candidates);
            int width = candidates[i].width;
            int height = candidates[i].height;
            int priority = candidates[i].priority;
            placed[i] = false;
            for(int other = i + 1; other < placed.length; other++)
            {
                if(!placed[other] || !overlaps(other, x, y, width, height, candidates))
                    continue;
                if(candidates[other].priority > priority)
                {
                    placed[i] = false;
                    candidates[i].moved = true;
                    // Restarting with the winner recomputes the box for that label, so its own
                    // later conflicts are settled in the same pass.
                    i = other;
                    continue restart;
                }
                placed[other] = false;
                candidates[other].moved = true;
            }

            return;
        } while(true);
    }

    public final int rank(Rankable other)
    {
        // Positive when other has the higher score; each overlapping label lowers a score by 40.
        return ((LabelLayout)other).score - score;
    }

    /**
     * Per-label option indices into the placement's xScales and xOffsets, and into the y tables
     * for yIndices.
     */
    private byte xIndices[];
    private byte yIndices[];
    boolean placed[];
    /**
     * Kept equal to the sum of labelCost by moveLabel and markOverlaps.
     */
    private int score;
    private static Random random = new Random();

    /**
     * Places labels greedily in array order. Each label starts at its first listed option, and
     * only if that box overlaps does it try the listed options in turn, keeping the first with no
     * overlap or falling back to the first option. Later labels are still at index 0 of their
     * scale tables when an earlier one is tested.
     */
    LabelLayout(LabelCandidate candidates[], int count)
    {
        score = 0;
        xIndices = new byte[count];
        yIndices = new byte[count];
        placed = new boolean[count];
        score = 0;
        for(int index = 0; index < count; index++)
        {
            xIndices[index] = candidates[index].placement.xIndex[0];
            yIndices[index] = candidates[index].placement.yIndex[0];
            placed[index] = hasOverlap(index, candidates);
            if(!placed[index])
                continue;
            boolean found = false;
            for(int option = 0; option < candidates[index].placement.xIndex.length; option++)
            {
                xIndices[index] = candidates[index].placement.xIndex[option];
                yIndices[index] = candidates[index].placement.yIndex[option];
                placed[index] = hasOverlap(index, candidates);
                if(!placed[index])
                {
                    found = true;
                    break;
                }
            }

            if(!found)
            {
                xIndices[index] = candidates[index].placement.xIndex[0];
                yIndices[index] = candidates[index].placement.yIndex[0];
                placed[index] = hasOverlap(index, candidates);
            }
        }

        for(int index = 0; index < placed.length; index++)
            score += labelCost(index, candidates);

    }

    /**
     * Copies options, flags and score so a child can be changed without touching its parent.
     */
    LabelLayout(LabelLayout other)
    {
        xIndices = new byte[other.placed.length];
        yIndices = new byte[other.placed.length];
        placed = new boolean[other.placed.length];
        score = other.score;
        System.arraycopy(other.xIndices, 0, xIndices, 0, other.xIndices.length);
        System.arraycopy(other.yIndices, 0, yIndices, 0, other.yIndices.length);
        System.arraycopy(other.placed, 0, placed, 0, other.placed.length);
    }

    /**
     * With onlyPlaced a label is eligible when flagged as overlapping, otherwise when it has left
     * its first listed option; returns false only when none is eligible.
     */
    final boolean moveLabel(LabelCandidate candidates[], boolean onlyPlaced)
    {
        int i = -1;
        int start = randomIndex(placed.length);
        // The scan starts at a random label and takes the (skip+1)-th eligible one, or the last if
        // fewer exist: start 5, skip 2 and eligible labels 7, 9, 12 in scan order picks 12.
        int skip = randomIndex(3);
        for(int n = 0; n < placed.length; n++)
        {
            int index = (start + n) % placed.length;
            byte eligible = 1;
            if(onlyPlaced)
            {
                if(!placed[index])
                    eligible = 0;
            } else
            if(xIndices[index] == candidates[index].placement.xIndex[0] && yIndices[index] == candidates[index].placement.yIndex[0])
                eligible = 0;
            if(eligible == 0)
                continue;
            i = index;
            if(skip == 0)
                break;
            skip--;
        }

        if(i == -1)
            return false;
        int x = labelX(i, candidates);
        int y = labelY(i, candidates);
        // Static, so one buffer is shared by every layout and only grows.
        if(conflictBuffer == null || conflictBuffer.length < placed.length)
            conflictBuffer = new int[placed.length];
        int conflicts = 0;
        // Labels touching the old box lose their cost from the score now, because their flags may
        // change after the move.
        for(int other = 0; other < placed.length; other++)
        {
            if(other == i || !overlaps(other, x, y, candidates[i].width, candidates[i].height, candidates))
                continue;
            score -= labelCost(other, candidates);
            conflictBuffer[conflicts++] = other;
        }

        int oldCost = labelCost(i, candidates);
        // The new option is drawn from the whole scale table, not only from the listed options.
        xIndices[i] = (byte)randomIndex(candidates[i].placement.xScales.length);
        yIndices[i] = (byte)randomIndex(candidates[i].placement.yScales.length);
        // markOverlaps charges 40 for each newly flagged neighbour; label i's own cost is then
        // swapped from old to new.
        placed[i] = markOverlaps(i, candidates);
        score = (score - oldCost) + labelCost(i, candidates);
        // Each old neighbour's flag is recomputed and its cost added back, completing the score
        // update.
        for(int n = 0; n < conflicts; n++)
        {
            placed[conflictBuffer[n]] = hasOverlap(conflictBuffer[n], candidates);
            score += labelCost(conflictBuffer[n], candidates);
        }

        return true;
    }

    // Flags every label overlapping label i as placed (charging the overlap penalty once) and reports whether any overlap exists.
    private boolean markOverlaps(int i, LabelCandidate candidates[])
    {
        int x = labelX(i, candidates);
        int y = labelY(i, candidates);
        int width = candidates[i].width;
        int height = candidates[i].height;
        boolean found = false;
        for(int other = 0; other < placed.length; other++)
        {
            if(other == i || !overlaps(other, x, y, width, height, candidates))
                continue;
            found = true;
            if(!placed[other])
                score -= 40;
            placed[other] = true;
        }

        return found;
    }

    /**
     * Inclusive comparisons count shared edges as overlap: a box at x 0 with width 10 meets one at
     * x 10.
     */
    private boolean overlaps(int i, int x, int y, int width, int height, LabelCandidate candidates[])
    {
        int ownX = labelX(i, candidates);
        int ownY = labelY(i, candidates);
        int ownWidth = candidates[i].width;
        int ownHeight = candidates[i].height;
        if(ownY <= y + height && ownY + ownHeight >= y && ownX <= x + width && ownX + ownWidth >= x)
            return true;
        return false;
    }

    private boolean hasOverlap(int i, LabelCandidate candidates[])
    {
        int x = labelX(i, candidates);
        int y = labelY(i, candidates);
        int width = candidates[i].width;
        int height = candidates[i].height;
        for(int other = 0; other < placed.length; other++)
            if(other != i && overlaps(other, x, y, width, height, candidates))
                return true;

        return false;
    }

    /**
     * Sum of the chosen x and y offset values, minus 40 when the label is flagged.
     */
    private int labelCost(int i, LabelCandidate candidates[])
    {
        int cost = candidates[i].placement.xOffsets[xIndices[i]] + candidates[i].placement.yOffsets[yIndices[i]];
        if(placed[i])
            cost -= 40;
        return cost;
    }

    /**
     * Scales are in quarter widths: width 40 with scale -2 gives -80/4 = -20, 20 left of screenX;
     * the division truncates toward zero.
     */
    final int labelX(int i, LabelCandidate candidates[])
    {
        return candidates[i].screenX + (candidates[i].width * candidates[i].placement.xScales[xIndices[i]]) / 4;
    }

    final int labelY(int i, LabelCandidate candidates[])
    {
        return candidates[i].screenY + (candidates[i].height * candidates[i].placement.yScales[yIndices[i]]) / 4;
    }

    /**
     * An i of zero makes the modulo throw ArithmeticException.
     */
    static final int randomIndex(int i)
    {
        return Math.abs(random.nextInt()) % i;
    }

    private static int conflictBuffer[];
}

package prirotor.webmap.internal;

import java.util.Random;

/**
 * A candidate solution of the label placement problem.
 */
final class Placement implements Orderable
{
//~ Fields -------------------------------------------------------------------------------------------------------------------------------------------

    /** Label placement */
    private byte[] xChoices, yChoices;

    /**
     * True means the label currently overlaps another one, not that it is shown.
     */
    boolean[] placed;

    /** Displacement cost. */
    private int cost = 0;

    /** Pseudorandom number generator */
    private static Random random = new Random();

    /** Labels affected by the last perturbation. */
    private static int[] moved;

//~ Constructors -------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Creates a new Solution object.
     *
     * @param  candidates List of candidate labels.
     */
    Placement(CandidateLabel[] candidates, int labelCount)
    {
        xChoices = new byte[labelCount];
        yChoices = new byte[labelCount];
        placed = new boolean[labelCount];
        // k stays 0, so the first try always uses the preferred position 0.
        for (int l = 0, k = 0; l < placed.length; l++)
        {
            CandidateLabel current = candidates[l];
            xChoices[l] = current.placement.xIndex[k];
            yChoices[l] = current.placement.yIndex[k];
            // Only labels with a lower index have choices yet; later labels are still zero and are
            // checked against those defaults.
            placed[l] = hasOverlap(l, candidates);
            if (placed[l])
            {
                int i1;
                for (i1 = 0; i1 < current.placement.xIndex.length; i1++)
                {
                    xChoices[l] = current.placement.xIndex[i1];
                    yChoices[l] = current.placement.yIndex[i1];
                    if (!(placed[l] = hasOverlap(l, candidates)))
                    {
                        break;
                    }
                }
                if (i1 >= current.placement.xIndex.length) // no free position, so use the first choice
                {
                    xChoices[l] = candidates[l].placement.xIndex[0];
                    yChoices[l] = candidates[l].placement.yIndex[0];
                    placed[l] = hasOverlap(l, candidates);
                }
            }
        }
        for (int l = 0; l < placed.length; l++)
            cost += penalty(l, candidates);
    }

    /**
     * Creates a new Solution object.
     */
    Placement(Placement base)
    {
        xChoices = new byte[base.placed.length];
        yChoices = new byte[base.placed.length];
        placed = new boolean[base.placed.length];
        // A copy must carry the cost too, because perturb changes it only by deltas.
        cost = base.cost;
        System.arraycopy(base.xChoices, 0, xChoices, 0, base.xChoices.length);
        System.arraycopy(base.yChoices, 0, yChoices, 0, base.yChoices.length);
        System.arraycopy(base.placed, 0, placed, 0, base.placed.length);
    }

//~ Methods ------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Introduce local mutations in this solution
     */
    final boolean perturb(CandidateLabel[] candidates, boolean changeMode)
    {
        // Pick a random label, skipping up to 2 further matches.
        int i1 = -1, i2 = Placement.randomIndex(placed.length), i3 = Placement.randomIndex(3);
        for (int i = 0; i < placed.length; i++)
            if (changeMode)
            {
                if (placed[(i2 + i) % placed.length])
                {
                    i1 = (i2 + i) % placed.length;
                    if (i3 == 0)
                        break;
                    --i3;
                }
            }
            else if ((xChoices[(i2 + i) % placed.length] != candidates[(i2 + i) % placed.length].placement.xIndex[0]) || 
               (yChoices[(i2 + i) % placed.length] != candidates[(i2 + i) % placed.length].placement.yIndex[0]))
            {
                i1 = (i2 + i) % placed.length;
                if (i3 == 0)
                    break;
                --i3;
            }
        if (i1 == -1)
            return false; // local optimum

        int x1 = pixelX(i1, candidates), y1 = pixelY(i1, candidates);
        if ((moved == null) || (moved.length < placed.length))
            moved = new int[placed.length];
        int moves = 0;
        // Removes the penalties of the labels that overlap the old position, so they can be
        // recomputed after the move.
        for (int i = 0; i < placed.length; i++)
            if ((i != i1) && overlaps(i, x1, y1, candidates[i1].minX, candidates[i1].minY, candidates))
            { // test the effect of current placement on other placements
                cost -= penalty(i, candidates);
                moved[moves++] = i;
            }
        int delta1 = penalty(i1, candidates);

        xChoices[i1] = (byte)Placement.randomIndex(candidates[i1].placement.xValues.length);
        yChoices[i1] = (byte)Placement.randomIndex(candidates[i1].placement.yValues.length);

        // Update for change
        x1 = pixelX(i1, candidates);
        y1 = pixelY(i1, candidates);
        i2 = candidates[i1].minX; // reuse variable
        i3 = candidates[i1].minY; // reuse variable
        boolean delta2 = false;
        for (int i = 0; i < placed.length; i++)
        {
            if (i != i1)
            {
                if (overlaps(i, x1, y1, i2, i3, candidates))
                {
                    delta2 = true;
                    if (placed[i] == false && !wasMoved(i, moves))
                        cost -= 40; // overlap penalty
                    placed[i] = true;
                }
            }
        }
        // The moved label's overlap flag only reflects the labels it now overlaps.
        placed[i1] = delta2;

        cost = cost - delta1 + penalty(i1, candidates);

        for (int i = 0; i < moves; i++)
        {
            placed[moved[i]] = hasOverlap(moved[i], candidates);
            cost += penalty(moved[i], candidates);
        }

        return true;
    }

    /** True if the label is among the first n moved ones, whose penalty is recomputed anyway. */
    private static boolean wasMoved(int i, int n)
    {
        for (int k = 0; k < n; k++)
            if (moved[k] == i)
                return true;
        return false;
    }

    private final boolean overlaps(
        int i1, int x1, int y1, int width1, int height1, CandidateLabel[] configuration)
    {
        int x2 = pixelX(i1, configuration), y2 = pixelY(i1, configuration);
        short width2 = configuration[i1].minX, height2 = configuration[i1].minY;
        return (y2 <= y1+height1) && (y2+height2 >= y1) && (x2 <= x1+width1) && (x2+width2 >= x1);
    }

    private boolean hasOverlap(int i1, CandidateLabel[] configuration)
    {
        int x1 = pixelX(i1, configuration), y1 = pixelY(i1, configuration);
        short width = configuration[i1].minX, height = configuration[i1].minY;

        for (int i2 = 0; i2 < placed.length; i2++)
            if ((i2 != i1) && overlaps(i2, x1, y1, width, height, configuration))
                return true;

        return false;
    }

    /**
     * Hides the labels overlapping the given one, or hides the given one if an overlapping label has a higher
     * priority, continuing from that label.
     */
    void hideOverlapped(int i1, CandidateLabel[] configuration)
    {
        // Restarts from a label of higher priority that overlaps, hiding the current label first.
        // A candidate's visible flag set to true marks it hidden: it starts false and LabelCursor
        // skips the candidates that have it set.
        strt:
        for (;;)
        {
            int x1 = pixelX(i1, configuration), y1 = pixelY(i1, configuration);
            short width1 = configuration[i1].minX, height1 = configuration[i1].minY;
            short priority = configuration[i1].level;
            placed[i1] = false;

            // Only checks labels after i1, since earlier ones were handled by the caller's loop.
            for (int i2 = i1 + 1; i2 < placed.length; i2++)
                if (placed[i2] && overlaps(i2, x1, y1, width1, height1, configuration))
                {
                    if (configuration[i2].level > priority)
                    {
                        placed[i1] = false;
                        configuration[i1].visible = true;
                        i1 = i2;
                        continue strt;
                    }
                    placed[i2] = false;
                    configuration[i2].visible = true;
                }
            return;
        }
    }

    private int penalty(int i, CandidateLabel[] candidates)
    {
        int result = candidates[i].placement.xCosts[xChoices[i]] + candidates[i].placement.yCosts[yChoices[i]];
        if (placed[i])
            result -= 40; // overlap penalty
        return result;
    }

    /** 
     * @see  Orderable#compareTo
     */
    public final int compareTo(Orderable h1)
    {
        // A higher cost sorts first: the costs are preferences (LabelAnchor's xCosts and yCosts,
        // higher is better) and each overlap subtracts 40, so the best arrangement comes first.
        return ((Placement)h1).cost - cost;
    }

    /**
     * Returns the x position of the label in this solution.
     */
    final int pixelX(int i, CandidateLabel[] configuration)
    {
        // The offset is in quarters of the width, e.g. width 40 with value -2 gives -20 pixels.
        return configuration[i].xPos + (configuration[i].minX * configuration[i].placement.xValues[xChoices[i]] / 4);
    }

    /**
     * Returns the y position of the label in this solution.
     */
    final int pixelY(int i, CandidateLabel[] configuration)
    {
        return configuration[i].yPos + (configuration[i].minY * configuration[i].placement.yValues[yChoices[i]] / 4);
    }

    /**
     * Returns a random index below the given count.
     */
    static final int randomIndex(int choices)
    {
        // Math.abs(Integer.MIN_VALUE) stays negative, so on that rare value this can return a
        // negative index.
        return Math.abs(random.nextInt()) % choices;
    }
}

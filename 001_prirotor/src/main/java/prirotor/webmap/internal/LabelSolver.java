/*
 * Searches for a label arrangement with a small evolutionary loop over Placement solutions.
 * LabelCursor fills labels, labelCount and nameIndex and sets needsSolve, and solve() then seeds a
 * population from a greedy Placement. Each round mutates every member into children and keeps the
 * highest-cost results plus an evenly spaced sample. The search stops at the time limit or when
 * the best solution has no overlaps, then hides the remaining overlaps and writes each chosen
 * position back into the candidates.
 */
package prirotor.webmap.internal;

import java.util.Hashtable;

/**
 * Labeling engine. 
 */
public final class LabelSolver
{
//~ Fields -------------------------------------------------------------------

    /** changes the number of independent trials. */
    private int restarts = 8;
    /** changes the number of children per parent. */
    private int childrenPerRound = 4;
    /** bounds the number of perturbations per child. */
    private int mutationRadius = 2;
    /** share of the population kept besides the children. */
    private int removePercent = 20;
    /**
     * Passed to Placement.perturb as its mode: true mutates only labels that currently overlap,
     * false only labels not at their first-choice position.
     */
    private boolean strictOverlap = true;
    /** share of the population taken from the spread of the pool. */
    private int replacePercent = 30;
    /** Merge duplicate names */
    boolean mergeDuplicates = true;
    /**
     * LabelCursor overwrites this with half of the labeler's tile time budget before each solve.
     */
    public int timeLimitMillis = 300;
    
    private int roundCounter = 0;
    /** Candidate labels by text, for merging duplicates. */
    Hashtable nameIndex;
    /** Solution population, best first. */
    Placement[] population;

    /** Iteration count. */
    private int iterations = 0, 
        /** Number of perturbations tried. */
        evaluations = 0;
    /** Finish with greedy overlap elimination. */
    private boolean finalCleanup = true;
    /** The candidate labels */
    CandidateLabel[] labels;
    /** Label candidate count. */
    int labelCount;
    /** Whether the placement must be solved again. */
    boolean needsSolve = true;

//~ Constructors -------------------------------------------------------------

    /** Creates a new LabelSolver object. */
    public LabelSolver()
    {
        mergeDuplicates = true;
        labels = new CandidateLabel[100];
        labelCount = 0;
    }

//~ Methods ------------------------------------------------------------------

    /**
     * Solves the label placement if needed and updates the final label positions.
     */
    final void solve()
    {
        if (needsSolve)
        {
            LabelSolver annealer = this;
            // With a zero time limit the population has one member, and only the greedy placement
            // and the final cleanup apply.
            int times = (annealer.timeLimitMillis == 0)?1:annealer.restarts;
            long timeStart = System.currentTimeMillis();
            
            annealer.evaluations = 0;
            annealer.iterations = 1;
            annealer.population  = null;
            
            if (annealer.labelCount!=0)
            {
                // Placement indexes labels in this sorted order, and its constructor places them
                // greedily in that order.
                WebMapUtils.heapSort(annealer.labels, annealer.labelCount);
                Placement parent = new Placement(annealer.labels, annealer.labelCount);
                annealer.population = new Placement[times];
                annealer.population[0] = parent;

                // Member n starts as a copy of the greedy parent with n random perturbations, so
                // the spread grows with the index.
                for (int n = 1; n < annealer.population.length; n++)
                {
                    annealer.population[n] = new Placement(parent);
                    for(int i1 = 0; i1 < n; i1++)
                    {
                        annealer.evaluations++;
                        annealer.population[n].perturb(annealer.labels, true);
                    }
                }
                // Placement.compareTo puts a higher cost first, so population[0] is the best
                // solution.
                WebMapUtils.heapSort(annealer.population, annealer.population.length);
            }
            if (annealer.bestSolution() != null)
            {
                while (System.currentTimeMillis() - timeStart < annealer.timeLimitMillis)
                {
                    Placement solution = annealer.bestSolution();
                    int i1 = 0;
                    // A true placed flag means that label currently overlaps another one; when
                    // none overlap there is nothing left to improve.
                    for (int k = 0; k < solution.placed.length; k++)
                        if (solution.placed[k])
                            i1++;
                    if (i1 <= 0)
                        break;
                    
                    annealer.iterations++;
                    if (annealer.labelCount != 0)
                    {
                        // With the defaults (8 members, 4 children, 20 percent) removeCount is 1
                        // and the pool holds up to 8 * 4 + 1 = 33 solutions.
                        int removeCount = Math.max(1, annealer.removePercent * annealer.population.length / 100);
                        Placement[] pool = new Placement[annealer.population.length * annealer.childrenPerRound + removeCount];
                        int j = 0;
                        // Do mutation
                        for (int k = 0; k < annealer.population.length; k++)
                        {
                            if (annealer.population[k]!=null)
                            for (int c = 0; c < annealer.childrenPerRound; c++)
                            {
                                Placement mutant = new Placement(annealer.population[k]);
                                // Randomize a neighborhood
                                int steps = Placement.randomIndex((annealer.mutationRadius << 1) - 1) + 1;
                                int done = 0;
                                while (done < steps)
                                {
                                    annealer.evaluations++;
                                    if (mutant.perturb(annealer.labels, annealer.strictOverlap))
                                    {
                                        done++;
                                        continue;
                                    }
                                    // A child whose first perturbation fails is dropped; one that
                                    // fails later keeps the steps already applied.
                                    if (done == 0)
                                        mutant = null; // mark mutation failure
                                    break;
                                }
                                if (mutant!=null)
                                    pool[j++] = mutant;
                            }
                        }
                        // Perform selection
                        int kept = Math.max(removeCount, annealer.population.length - j);
                        System.arraycopy(annealer.population, 0, pool, j, kept);
                        WebMapUtils.heapSort(pool, j + kept);
                        int filled = j + kept;
                        // With 33 pooled solutions and 30 percent of 8, replaced is min(25, 2) =
                        // 2, so the best 6 are copied directly.
                        int replaced = Math.min(filled - annealer.population.length,
                            annealer.replacePercent * annealer.population.length / 100);
                        System.arraycopy(pool, 0, annealer.population, 0, annealer.population.length - replaced);
                        if (replaced > 0)
                        {
                            // Take the remaining elements from equally distant buckets
                            int step = (filled - annealer.population.length) / replaced;
                            int k0 = annealer.population.length - replaced + (replaced / 2);
                            int m = annealer.population.length - replaced;
                            for (int r = 0; r < replaced; r++)
                            {
                                annealer.population[m++] = pool[k0];
                                k0 += step;
                            }
                        }
                    }
                }

                // hideOverlapped hides a label by setting its visible flag, which LabelCursor then
                // skips, so the labels it serves do not overlap.
                if (annealer.finalCleanup)
                { // deactivate remaining overlaps
                    Placement solution = annealer.bestSolution();
                    CandidateLabel[] configuration = annealer.labels;
                    for (int i1 = 0; i1 < solution.placed.length; i1++)
                        if (solution.placed[i1])
                            solution.hideOverlapped(i1, configuration);
                }
            }
            annealer.needsSolve = false;
        }
        // The chosen pixel position is stored in each candidate's width field, and its y position
        // plus minY in the height field. This also runs when no new search was needed.
        Placement solution = bestSolution();
        for (int i = 0; i < labelCount; i++)
        {
            labels[i].width = solution.pixelX(i, labels);
            labels[i].height = solution.pixelY(i, labels) + labels[i].minY;
        }
    }

    /**
     * Returns the best solution, or null if there is none.
     */
    private Placement bestSolution()
    {
        // The population is kept sorted best first, so its first element is the best solution.
        if (population != null)
            return population[0];
        return null;
    }
}

/*
 * Collects point-label candidates, merging ones that share label text, then runs a time-limited
 * evolutionary search for label positions with fewer overlaps. addCandidate fills a growable array
 * and a text-keyed cache. applyPositions runs optimize when a rebuild is pending and writes the
 * best solution's coordinates back into each candidate. optimize seeds a population of
 * LabelSolution objects and keeps the highest totalCost first while it mutates them by moving
 * single labels; it can also hide lower-priority overlapping labels at the end.
 */
package prirotor.server.impl;

import java.util.Arrays;
import java.util.Hashtable;

/**
 * Places point labels with an evolutionary search over label positions.
 */
public final class LabelPlacer {
    // Parameters for optimization
    private int populationSize = 8; // larger means higher quality optimization, but slower
    /**
     * Each parent yields this many children per generation, so 8 parents give up to 32.
     */
    private int childrenPerParent = 4;
    /**
     * Only bounds mutation length: a child gets 1 + randomIndex(2*2-1), that is 1 to 3 label
     * moves.
     */
    private int tournamentSize = 2;
    /**
     * Gives kidsPerGen = max(1, 20*8/100) = 1, the least number of old solutions copied into the
     * selection pool.
     */
    private int replacePercent = 20; // minimum percent of the old population kept each generation

    // Only move labels that overlap others
    private boolean strictMode = true;
    /**
     * With 8 solutions, 30*8/100 = 2 slots of the next population come from spaced picks further
     * down the pool.
     */
    private int cullPercent = 30; // percent of the population taken from further down the sorted pool

    // Merge candidates with the same label text
    boolean cacheEnabled = true;

    // Time limit for the search in milliseconds
    public int timeLimitMillis = 300;

    private int counter = 0;

    /**
     * Maps label text to the first PointLabelItem added with it; created on first use and cleared
     * with the candidates.
     */
    private Hashtable labelCache;

    /**
     * Sorted so index 0 holds the highest totalCost, which bestSolution returns; null when there
     * were no candidates.
     */
    private LabelSolution[] population;
    private int generation = 0;

    // After the search, hide lower-priority labels that overlap active ones
    private boolean refineAtEnd = true;

    private int stepLimit = 1000;
    private int passes = 5;

    /**
     * The first candidateCount entries are in use; optimize sorts this range, so solution indexes
     * follow the sorted order.
     */
    private PointLabelItem[] candidates;
    private int candidateCount;

    private int evaluations = 0;

    public LabelPlacer() {
        this.cacheEnabled = true;
        this.candidates = new PointLabelItem[100];
        this.candidateCount = 0;
    }

    private void reset() {
        if (this.labelCache != null)
            this.labelCache.clear();
        this.candidateCount = 0;
        this.population = null;
    }

    final void clearCache() {
        if (this.labelCache != null)
            this.labelCache.clear();
    }

    private void optimize() {

        // A zero time limit keeps just the seed, and the generation loop never runs because
        // elapsed time is never below 0.
        int popSize = (this.timeLimitMillis == 0) ? 1 : this.populationSize;

        // prepare to watch clock
        long startTime = System.currentTimeMillis();

        this.evaluations = 0;

        this.generation = 1;
        this.population = null;
        if (this.candidateCount == 0) {
            return;
        }
        Arrays.sort(this.candidates, 0, this.candidateCount);
        LabelSolution seedSolution = new LabelSolution(this.candidates,
                                            this.candidateCount);
        this.population = new LabelSolution[popSize];
        this.population[0] = seedSolution;

        // Member i is the seed plus i random moves of overlapping labels; a move that finds no
        // overlapping label returns false and leaves the copy unchanged.
        for (int i = 1; i < popSize; i++) {
            this.population[i] = new LabelSolution(seedSolution);
            for (int k = 0; k < i; k++) {
                this.evaluations++;
                this.population[i].moveOne(this.candidates, true);
            }
        }

        // Sort the initial population, best first
        Arrays.sort(this.population, 0, popSize);
        if (this.bestSolution() == null) { // no candidates
            return;
        }

        // Generations continue until the time limit passes or the best solution has no overlapping
        // label.
        for (; System.currentTimeMillis() - startTime < this.timeLimitMillis; this.generation++) {
            LabelSolution curBest = this.bestSolution();

            int n = 0;
            for (int i = 0; i < curBest.active.length; i++) {
                if (curBest.active[i]) {
                    n++;
                }
            }
            if (n <= 0) {
                break;
            }

            // Phase 1: every solution produces mutated children.
            if (this.candidateCount != 0) {
                // With the defaults newPop has 1 + 4*8 = 33 slots, room for every child plus
                // kidsPerGen survivors.
                int kidsPerGen = Math.max(1, (this.replacePercent * this.population.length) / 100);
                LabelSolution[] newPop = new LabelSolution[kidsPerGen + this.childrenPerParent*this.population.length];
                int numKids = 0;
                for (int father = 0; father < this.population.length; father++) {
                    if (this.population[father] == null)
                        continue;
                    for (int r = 0; r < this.childrenPerParent; r++) {
                        LabelSolution kid = new LabelSolution(this.population[father]);
                        int howLong = 1+LabelSolution.randomIndex(2 * this.tournamentSize
                                                                   - 1);
                        for (int tt = 0; tt < howLong; tt++) {
                            this.evaluations++;
                            // A child whose first move fails equals its parent and is dropped; a
                            // later failure keeps the moves already made.
                            if (!kid.moveOne(this.candidates, this.strictMode)) {
                                if (tt == 0){
                                    kid = null;
                                }
                                break;
                            }
                        }
                        if (kid != null) {
                            newPop[numKids++] = kid;
                        }
                    }
                }

                // Keep part of the old population next to the children, then sort
                int remSize = Math.max(kidsPerGen, this.population.length - numKids);
                System.arraycopy(this.population, 0, newPop, numKids, remSize);
                Arrays.sort(newPop, 0, numKids+remSize);

                // How many to actually pick from the pool
                int howMany = Math.min(newPop.length - this.population.length, (this.cullPercent*this.population.length)/100);

                System.arraycopy(newPop, 0, this.population, 0,
                                 this.population.length - howMany);
                if (howMany > 0) {
                    // For a pool of 33, t = 25 and the step is 12, so newPop[7] and newPop[19]
                    // fill slots 6 and 7; when t is below howMany the step is 0 and one entry
                    // repeats.
                    int t = numKids + remSize - this.population.length;
                    int src = this.population.length - howMany + howMany / 2;
                    int dest = this.population.length - howMany;
                    // pick a systematic subset of them
                    for (int i = 0; i < howMany; i++) {
                        this.population[dest++] = newPop[src];
                        src += t / howMany;
                    }
                }
            }
        }
        // Each label still flagged as overlapping goes to deactivateOverlaps, which only checks
        // later indexes, so the sorted candidate order decides which label wins.
        if (this.refineAtEnd) {
            LabelSolution curBest = this.bestSolution();
            PointLabelItem[] orderedCands = this.candidates;
            for (int i = 0; i < curBest.active.length; i++) {
                if (curBest.active[i]) {
                    curBest.deactivateOverlaps(i, orderedCands);
                }
            }
        }
    }

    /**
     * Resets only on the first call after positions were applied; repeated calls before
     * applyPositions keep the candidates already added.
     */
    final void invalidate() {
        if (!this.needsRebuild) {
            this.reset();
            this.needsRebuild = true;
        }
    }

    private boolean needsRebuild = true;

    /**
     * With no candidates the population stays null, but the loop below is empty, so the null best
     * solution is never read.
     */
    final void applyPositions() {
        if (this.needsRebuild) {
            this.optimize();
            this.needsRebuild = false;
        }

        LabelSolution curBest = this.bestSolution();
        for (int i = 0; i < this.candidateCount; i++) {
            // Overwrites width with the label's x and height with its y plus rank, replacing the
            // values given to addCandidate.
            this.candidates[i].width = curBest.xPos(i, this.candidates);
            this.candidates[i].height = curBest.yPos(i, this.candidates) + this.candidates[i].rank;
        }
    }

    /**
     * Returns the new candidate, or null when the text is cached and this point was merged into
     * the earlier one.
     */
    final PointLabelItem addCandidate(int x, int y, short width, short height, String label,
                                   short priority, float averageAngle, LabelPlacement placement) {
        if (this.cacheEnabled) {
            if (this.labelCache == null) {
                this.labelCache = new Hashtable();
            }
            if (this.labelCache.containsKey(label)) {
                PointLabelItem tmp = (PointLabelItem) (this.labelCache.get(label));
                if (placement.averageCenter) {
                    // Angle-weighted anchor: existing angle 3 at x 0 merged with angle 1 at x 8
                    // gives t = 0.75 and x = 2; the summed angle 4 weights later merges.
                    float t = tmp.angle / (tmp.angle + averageAngle);
                    tmp.anchorX = (int) (tmp.anchorX * t + x * (1.0f - t));
                    tmp.anchorY = (int) (tmp.anchorY * t + y * (1.0f - t));
                    tmp.angle += averageAngle;
                } else if (averageAngle > tmp.angle) {
                    tmp.anchorX = x;
                    tmp.anchorY = y;
                    tmp.angle = averageAngle;
                }
                return null; // merged into the existing candidate
            }
        }
        if (this.candidateCount >= this.candidates.length) {
            // Grows to 2n+4 slots, for example 100 to 204, copying only the used entries.
            PointLabelItem [] tmp = new PointLabelItem[2*this.candidateCount + 4];
            System.arraycopy(this.candidates, 0, tmp, 0, this.candidateCount);
            this.candidates = tmp;
        }
        this.candidates[this.candidateCount++] = new PointLabelItem(x, y, width, height, label, priority, averageAngle, placement);

        if (this.cacheEnabled) {
            this.labelCache.put(label, this.candidates[this.candidateCount - 1]);
        }

        return this.candidates[this.candidateCount-1];
    }

    private LabelSolution bestSolution() {
        if (this.population != null) {
            return this.population[0];
        }
        return null;
    }
}

/*
 * Chooses label positions by evolving a small population of LabelLayout arrangements within a time
 * budget in milliseconds. solve sorts the candidates, builds a greedy layout plus mutated copies,
 * then repeatedly breeds children with moveLabel, sorts them and keeps the leading layouts plus a
 * spread of others. The result in population[0] is optionally polished with suppressOverlaps and
 * written back into each candidate's placement coordinates. The pending flag makes the search run
 * once; later calls only rewrite coordinates from the stored population.
 */
package prirotor.webmap.internal;

import java.util.Hashtable;

public final class LabelPlacer
{
    private int initialCopies;
    private int copiesPerParent;
    private int moveRange;
    private int randomPercent;
    private boolean preferVisible;
    private int replacePercent;
    boolean enabled;
    /**
     * With zero the population has one layout and the evolution loop never runs.
     */
    public int timeBudget;
    private int spareCount;
    Hashtable labelCache;
    LabelLayout population[];
    private int generation;
    private boolean polish;
    LabelCandidate labels[];
    int labelCount;
    private int evaluations;
    boolean pending;

    public LabelPlacer()
    {
        timeBudget = 300;
        spareCount = 0;
        generation = 0;
        pending = true;
        initialCopies = 8;
        copiesPerParent = 4;
        moveRange = 2;
        randomPercent = 20;
        preferVisible = true;
        replacePercent = 30;
        polish = true;
        enabled = true;
        // Room for 100 candidates; labelCount tells how many slots are in use.
        labels = new LabelCandidate[100];
        labelCount = 0;
    }

    final void solve()
    {
        if(pending)
        {
            int copies = initialCopies;
            if(timeBudget == 0)
                copies = 1;
            long time = System.currentTimeMillis();
            evaluations = 0;
            generation = 1;
            population = null;
            if(labelCount != 0)
            {
                // Sorted first because the greedy constructor and suppressOverlaps both depend on
                // array order.
                WebMapUtils.heapSort(labels, labelCount);
                LabelLayout lastActualPopulation = new LabelLayout(labels, labelCount);
                population = new LabelLayout[copies];
                population[0] = lastActualPopulation;
                // Copy i gets i moves of overlapping labels, so the population ranges from the
                // greedy layout to heavily perturbed ones.
                for(int i = 1; i < copies; i++)
                {
                    population[i] = new LabelLayout(lastActualPopulation);
                    for(int j = 0; j < i; j++)
                    {
                        evaluations++;
                        population[i].moveLabel(labels, true);
                    }

                }

                WebMapUtils.heapSort(population, copies);
            }
            // With no labels there is no population, so search and polish are skipped.
            if(bestLayout() != null)
            {
                // Evolve the population until the time budget runs out or the best layout has no overlaps left.
                while(System.currentTimeMillis() - time < (long)timeBudget) 
                {
                    LabelLayout layout = bestLayout();
                    int count = 0;
                    for(int i = 0; i < layout.placed.length; i++)
                        if(layout.placed[i])
                            count++;

                    if(count <= 0)
                        break;
                    generation++;
                    if(labelCount != 0)
                    {
                        // At least one parent is carried as a spare: 20 percent of 8 layouts gives
                        // 160/100 = 1.
                        int newSpares = Math.max(1, (randomPercent * population.length) / 100);
                        LabelLayout newPopulation[] = new LabelLayout[population.length * copiesPerParent + newSpares];
                        int index = 0;
                        for(int i = 0; i < population.length; i++)
                        {
                            if(population[i] == null)
                                continue;
                            for(int j = 0; j < copiesPerParent; j++)
                            {
                                LabelLayout child = new LabelLayout(population[i]);
                                // With moveRange 2 this draws 1 to 3 moves; a child whose first
                                // move finds nothing eligible is dropped, a later failure keeps
                                // it.
                                int moves = LabelLayout.randomIndex(moveRange * 2 - 1) + 1;
                                for(int k = 0; k < moves; k++)
                                {
                                    evaluations++;
                                    if(child.moveLabel(labels, preferVisible))
                                        continue;
                                    if(k == 0)
                                        child = null;
                                    break;
                                }

                                if(child != null)
                                    newPopulation[index++] = child;
                            }

                        }

                        // If few children survived, more parents are carried so the sorted range
                        // is at least as long as the population.
                        newSpares = Math.max(newSpares, population.length - index);
                        // Leading parents follow the children, so good layouts survive even when
                        // every child is worse.
                        System.arraycopy(population, 0, newPopulation, index, newSpares);
                        WebMapUtils.heapSort(newPopulation, index + newSpares);
                        // With 8 layouts, 4 children each and 1 spare the new array has 33 slots
                        // and copyCount is min(25, 2) = 2, so the top 6 are kept directly.
                        int copyCount = Math.min(newPopulation.length - population.length, (replacePercent * population.length) / 100);
                        System.arraycopy(newPopulation, 0, population, 0, population.length - copyCount);
                        if(copyCount > 0)
                        {
                            // In that example step is 25/2 = 12 and pos starts at 6 + 1 = 7, so
                            // slots 6 and 7 take entries 7 and 19 from lower ranks.
                            int step = (newPopulation.length - population.length) / copyCount;
                            int pos = (population.length - copyCount) + copyCount / 2;
                            int target = population.length - copyCount;
                            for(int i = 0; i < copyCount; i++)
                            {
                                population[target++] = newPopulation[pos];
                                pos += step;
                            }

                        }
                    }
                }
                // Works on the best layout in place, resolving each label still flagged by
                // priority.
                if(polish)
                {
                    LabelLayout layout = bestLayout();
                    LabelCandidate finalLabels[] = labels;
                    for(int i = 0; i < layout.placed.length; i++)
                        if(layout.placed[i])
                            layout.suppressOverlaps(i, finalLabels);

                }
            }
            pending = false;
        }
        LabelLayout bestLayout = bestLayout();
        for(int i = 0; i < labelCount; i++)
        {
            labels[i].placementX = bestLayout.labelX(i, labels);
            // placementY is offset by the label height from the box's y coordinate.
            labels[i].placementY = bestLayout.labelY(i, labels) + labels[i].height;
        }

    }

    /**
     * Null until a population has been built.
     */
    private LabelLayout bestLayout()
    {
        if(population != null)
            return population[0];
        else
            return null;
    }
}

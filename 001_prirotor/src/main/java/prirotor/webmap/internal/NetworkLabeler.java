/*
 * Places text along network lines. layout, run once while labels is null, prunes the graph's path
 * labels and keeps the nodes shared by several labels, then runs optimize, an evolutionary search
 * over PathLabelState solutions that mutates states, moves label starts, sorts, and keeps the best
 * solutions.length each round under time, score and iteration limits. From the best state each
 * label not flagged visible gets a segment window, a center stored in width and height, and an
 * angle in flags, and the state then trims segments by spacing.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.util.Enumeration;
import java.util.Hashtable;

public final class NetworkLabeler {

    NetworkLabeler() {
    }

    final void setData(PathLabel[] labels, LabelNode[] nodes) {
        this.labels = labels;
        this.nodes = nodes;
    }

    final void layout() {
        // Both branches end in setData, so after the first call labels is set and later calls do
        // nothing.
        if (labels == null) {
            // count good labels
            int good = 0;
            for (int i = 0; i < graph.labelCount; i++) {
                // Only labels not flagged visible count, and only those that merge into neither
                // end node; the last node is tried only if merging at the first fails.
                if (!graph.labels[i].visible) { 
                    if (!graph.labels[i].tryMerge(graph.labels[i].nodes[0]) && !graph.labels[i].tryMerge(graph.labels[i].nodes[graph.labels[i].nodes.length - 1])) good++;
                }
            }
            // With nothing to keep, empty arrays are installed, so optimize leaves solutions null
            // and no label is positioned.
            if (good == 0) setData(new PathLabel[0], new LabelNode[0]);
            else {
                PathLabel[] newLabels = new PathLabel[good];
                int idx = 0;
                for (int i = 0; i < graph.labelCount; i++) {
                    if (graph.labels[i].nodes != null) {
                        // Labels whose nodes were cleared are dropped; the rest stay only if their
                        // total length reaches minX, and lastIndex is reset for the search.
                        if (graph.labels[i].totalLength() >= graph.labels[i].minX) {
                            newLabels[idx] = graph.labels[i];
                            newLabels[idx].lastIndex = -1;
                            idx++;
                            continue;
                        }
                        // too short: detach the label from its nodes
                        PathLabel dropped = graph.labels[i];
                        for (int j = 0; j < dropped.nodes.length; j++) dropped.nodes[j].replaceLabel(dropped, null);
                        dropped.nodes = null;
                        dropped.segmentLengths = null;
                        dropped.segmentShapes = null;
                    }
                    // Every label not kept here is flagged visible, the same flag the later passes
                    // use to pass over a label.
                    graph.labels[i].visible = true;
                }
                // newLabels was sized from the first count, so it is cut down to the idx labels
                // actually kept.
                if (idx < graph.labelCount) {
                    PathLabel[] temp = newLabels;
                    newLabels = new PathLabel[idx];
                    System.arraycopy(temp, 0, newLabels, 0, idx);
                }
                int nodeCount = 0;
                // The first pass strips from each node the nulls left by detached labels.
                for (Enumeration e = graph.nodes.elements(); e.hasMoreElements(); ) {
                    LabelNode n = (LabelNode)e.nextElement();
                    good = 0;
                    if (n.labels != null) {
                        // count non null labels
                        for (int i = 0; i < n.labels.length; i++)
                            if (n.labels[i] != null) good++;
                        // copy non null labels into a new array
                        if (good != n.labels.length) {
                            PathLabel[] temp = new PathLabel[good];
                            int index = 0;
                            for (int i = 0; i < n.labels.length; i++) {
                                if (n.labels[i] != null) temp[index++] = n.labels[i];
                            }
                            n.labels = temp;
                        }
                    }
                    // Only nodes shared by two or more labels are counted; the second pass gives
                    // them indices 0..nodeCount-1 in the same enumeration order.
                    if (n.labels.length > 1) nodeCount++;
                }
                LabelNode[] newNodes = new LabelNode[nodeCount];
                idx = 0;
                for (Enumeration e = graph.nodes.elements(); e.hasMoreElements(); ) {
                    LabelNode n = (LabelNode)e.nextElement();
                    if (n.labels.length > 1) {
                        newNodes[idx] = n;
                        n.index = idx;
                        idx++;
                    }
                }
                // Each text keeps only its longest label and the others are flagged visible; on
                // equal lengths the label met first stays.
                if (graph.uniqueNames) {
                    Hashtable uniqueLabels = new Hashtable();
                    for (int i = 0; i < newLabels.length; i++) {
                        String s = newLabels[i].label;
                        PathLabel similar = (PathLabel)uniqueLabels.get(s);
                        if (similar != null) {
                            if (newLabels[i].totalLength() > similar.totalLength()) {
                                uniqueLabels.put(s, newLabels[i]);
                                similar.visible = true;
                            } else newLabels[i].visible = true;
                        } else uniqueLabels.put(s, newLabels[i]);
                    }
                }
                // Segments are turned to one direction and weights computed with margin before the
                // search reads them.
                for (int i = 0; i < newLabels.length; i++) {
                    newLabels[i].reverseNegativeSegments();
                    newLabels[i].computeWeights(margin, graph);
                }
                setData(newLabels, newNodes);
            }
            optimize();
            PathLabelState bestState = getBest();
            for (int i = 0; i < labels.length; i++) {
                if (labels[i].visible) continue;
                // subdivisionCount counts segments from the chosen start to where findForward
                // ends, capped at the last segment: start 2, findForward 5, 10 segments gives 4.
                labels[i].subdivisionCount = Math.min(labels[i].findForward(getBest().chosen[i]), labels[i].segmentLengths.length - 1) - getBest().chosen[i] + 1;
                labels[i].excluded = bestState.chosen[i];
                // If start plus count would run past the segment list, the count is clamped so
                // later indices stay in range.
                if ((labels[i].excluded + labels[i].subdivisionCount) > labels[i].segmentLengths.length) {
                    logger.warning("Label too long");
                    labels[i].subdivisionCount = labels[i].segmentLengths.length - labels[i].excluded;
                }
                // compute center and orientation
                int p1x = 0, p1y = 0, p2x, p2y;
                // classify the label type: multi, double, single
                int[] spans = new int[2];
                // overlap is the square of 90 percent of minX in integer steps: minX 50 gives 45,
                // then 2025, a squared distance.
                int overlap = labels[i].minX * 9 / 10;
                overlap *= overlap;
                int p = 0, q = 0;
                // With three or more segments the direction runs between the outer segment end
                // points, pulled in by one on each side when they span more than four: excluded 2
                // and count 6 give p 3 and q 6.
                if (labels[i].subdivisionCount > 2) {
                    p = labels[i].excluded;
                    q = labels[i].excluded + labels[i].subdivisionCount - 1;
                    if ((q - p) > 3) {
                        p++;
                        q--;
                    }
                    p1x = labels[i].segmentPoints[p].getX(0);
                    p1y = labels[i].segmentPoints[p].getY(0);
                    p2x = labels[i].segmentPoints[q].getX(labels[i].segmentPoints[q].size() - 1);
                    p2y = labels[i].segmentPoints[q].getY(labels[i].segmentPoints[q].size() - 1);
                } else if (labels[i].subdivisionCount > 1) {
                    // choose the node that is closest to the center and find overlap end points
                    p = labels[i].excluded + labels[i].subdivisionCount / 2 - 1;
                    if (labels[i].subdivisionCount > 2 && Math.abs(labels[i].segmentLengths[p]) + Math.abs(labels[i].segmentLengths[p + 1]) < Math.abs(labels[i].segmentLengths[p + 2])) p++;
                    // p is the first of the two segments; findOverlapEnds picks point indices on
                    // segment p and p+1 for the two direction points.
                    labels[i].findOverlapEnds(p, overlap, spans);
                    p1x = labels[i].segmentPoints[p].getX(spans[0]);
                    p1y = labels[i].segmentPoints[p].getY(spans[0]);
                    p2x = labels[i].segmentPoints[p + 1].getX(spans[1]);
                    p2y = labels[i].segmentPoints[p + 1].getY(spans[1]);
                } else {
                    p = labels[i].excluded + labels[i].subdivisionCount / 2;
                    // A single segment takes its direction from the span that findLongestSpan
                    // picks inside it.
                    labels[i].findLongestSpan(p, overlap, spans);
                    p1x = labels[i].segmentPoints[p].getX(spans[0]);
                    p1y = labels[i].segmentPoints[p].getY(spans[0]);
                    p2x = labels[i].segmentPoints[p].getX(spans[1]);
                    p2y = labels[i].segmentPoints[p].getY(spans[1]);
                }
                int dx = p2x - p1x;
                int dy = p2y - p1y;
                int distance = (int)Math.sqrt(dx * dx + dy * dy);
                // A zero distance is raised to 1 so the offsets below never divide by zero.
                if (distance == 0) distance = 1;
                // width and height are reused to hold the label center, starting at the midpoint
                // of p1 and p2.
                labels[i].width = (p1x + p2x) / 2;
                labels[i].height = (p1y + p2y) / 2;
                // angle in tenths of a degree
                labels[i].flags = (short)(Math.atan2(p1y - p2y, p2x - p1x) * 572.9577951308232);
                // Right-to-left lines, and vertical ones with p2y greater than p1y, get 1800 added
                // and the center moves half of minX toward p2; otherwise it moves half of minX
                // back toward p1. Example: p1 (0,0), p2 (100,0), minX 40 gives center 50, then 50
                // - 100*40/2/100 = 30.
                if (p1x > p2x || (p1x == p2x && p1y < p2y)) {
                    labels[i].flags += 1800;
                    labels[i].width += dx * labels[i].minX / 2 / distance;
                    labels[i].height += dy * labels[i].minX / 2 / distance;
                } else {
                    labels[i].width -= dx * labels[i].minX / 2 / distance;
                    labels[i].height -= dy * labels[i].minX / 2 / distance;
                }
            }
            // With no labels bestState is null and no trimming happens.
            if (bestState != null) bestState.trimSegments(labels, nodes, spacing);
        }
    }
    
    private void optimize() {

        // A zero timeLimit reduces the pool to one solution, and the loop below stops at once
        // because elapsed time is never below zero, so the template is the result.
        int initialSize = timeLimit == 0 ? 1 : this.initialSize;
        // build a solution
        long start = System.currentTimeMillis();
        iterations = 0;

        if (labels != null && labels.length != 0) {
            // Labels are sorted and lastIndex set to each new position before any state is built,
            // so every state indexes labels in this order.
            WebMapUtils.heapSort(labels, labels.length);
            for (int j = 0; j < labels.length; j++) labels[j].lastIndex = j;
            PathLabelState template = new PathLabelState(labels, nodes);
            solutions = new PathLabelState[initialSize];
            solutions[0] = template;
            // build an initial set of solutions
            for (int i = 1; i < initialSize; i++) {
                // Solution i is the template mutated i times, so the pool spreads from no change
                // to initialSize - 1 changes.
                solutions[i] = new PathLabelState(template);
                // mutate the solution i times
                for (int j = 0; j < i; j++) solutions[i].mutate(labels, nodes);
            }
        }

        // Without labels solutions stays null and there is nothing to search.
        if (getBest() == null) return;
        // The search ends when time runs out, when the best state's negated score is at or below
        // minScore, or after maxIterations rounds.
        while (!(System.currentTimeMillis() - start >= timeLimit || -getBest().score() <= minScore || iterations >= maxIterations)) {
            iterations++;
            if (labels == null || labels.length == 0) continue;
            // build a new set of possible solutions from variations of the current ones
            int newConfigCount = extraPercent * solutions.length / 100;
            // Each solution yields up to trials mutations and trials start moves, plus room for
            // survivors: 8 solutions, 4 trials and 20 percent give 1 extra slot and 65 in all.
            PathLabelState[] newSolutions = new PathLabelState[2 * solutions.length * trials + newConfigCount];
            int solutionIndex = 0;
            for (int i = 0; i < solutions.length; i++) {
                if (solutions[i] == null) continue;
                for (int j = 0; j < trials; j++) {
                    // mutate solution i
                    PathLabelState createdState = new PathLabelState(solutions[i]);
                    // The first failed mutation ends this solution's mutation trials.
                    if (!createdState.mutate(labels, nodes)) break;
                    else newSolutions[solutionIndex++] = createdState;
                }
                for (int j = 0; j < trials; j++) {
                    // move the start of one label, searching for a candidate from a random position
                    PathLabelState parent = new PathLabelState(solutions[i]);
                    int first = (int)(PathLabelState.random.nextFloat() * labels.length);
                    int chosenLabel = -1;
                    int lastStart = -1;
                    for (int k = 0; k < labels.length; k++) {
                        int candidate = (k + first) % labels.length;
                        // The scan starts at a random label and wraps round, skipping flagged
                        // labels and those whose current window weighs no more than minGap; it
                        // stops at a candidate with a positive last start, else keeps the last
                        // candidate seen.
                        if (labels[candidate].visible || labels[candidate].sumWeights(parent.chosen[candidate], labels[candidate].findForward(parent.chosen[candidate]) - parent.chosen[candidate] + 1) <= minGap) continue;
                        chosenLabel = candidate;
                        if ((lastStart = labels[chosenLabel].findBackward(labels[chosenLabel].segmentLengths.length - 1)) <= 0) continue;
                        break;
                    }
                    if (chosenLabel == -1) break;
                    // The new start is uniform in 0..min(100, lastStart + 1) - 1, which fits in a
                    // byte.
                    byte newStart = (byte)(int)(PathLabelState.random.nextFloat() * Math.min(100, lastStart + 1));
                    // Counts and preference are removed for the old start before chosen changes,
                    // then added for the new one, so the totals follow the move without a full
                    // rescore.
                    parent.conflictCount -= labels[chosenLabel].releaseCounts(parent.chosen[chosenLabel], parent.usage);
                    parent.preferenceSum -= labels[chosenLabel].sumWeights(parent.chosen[chosenLabel], labels[chosenLabel].findForward(parent.chosen[chosenLabel]) - parent.chosen[chosenLabel] + 1);
                    parent.chosen[chosenLabel] = newStart;
                    parent.conflictCount += labels[chosenLabel].acquireCounts(parent.chosen[chosenLabel], parent.usage);
                    parent.preferenceSum += labels[chosenLabel].sumWeights(parent.chosen[chosenLabel], labels[chosenLabel].findForward(parent.chosen[chosenLabel]) - parent.chosen[chosenLabel] + 1);
                    newSolutions[solutionIndex++] = parent;
                }
            }
            // keep the best of the solutions we started with and the ones we created
            int halfSize = Math.max(newConfigCount, solutions.length - solutionIndex);
            System.arraycopy(solutions, 0, newSolutions, solutionIndex, halfSize);
            // Only the filled part is sorted; its first solutions.length entries become the next
            // pool, best first as getBest expects.
            WebMapUtils.heapSort(newSolutions, solutionIndex + halfSize);
            System.arraycopy(newSolutions, 0, solutions, 0, solutions.length);
        }
    }
    
    private PathLabelState getBest() {
        if (solutions == null) return null;
        return solutions[0];
    }

    // main graph of the labeling problem
    LabelGraph graph = new LabelGraph();
    LabelNode[] nodes;
    PathLabel[] labels;
    // search/iteration parameters
    int timeLimit = 300;
    private int trials = 4;
    /**
     * Pool size used when timeLimit is nonzero.
     */
    private int initialSize = 8;
    private int extraPercent = 20;
    private int minScore = -5;
    private int maxIterations = 100;
    private static final Logger logger = Logger.get("prirotor.labeler.NetworkLabeler");
    PathLabelState[] solutions;
    // statistics
    private int iterations = 0;
    /**
     * Passed to computeWeights for every kept label.
     */
    int margin = 11;
    /**
     * minGap limits which labels a start move may pick; spacing is passed to trimSegments.
     */
    private int minGap = 10, spacing = 20;
}

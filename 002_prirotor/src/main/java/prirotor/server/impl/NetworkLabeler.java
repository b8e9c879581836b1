/*
 * Places labels along a network of labeled paths. It prunes the paths collected in its LabelGraph,
 * then searches for label offsets with a small genetic algorithm. placeLabels builds the input
 * only while none is set. It merges labels at end nodes, drops short ones, compacts the label
 * lists of nodes, keeps only nodes shared by several labels and removes duplicate texts, then runs
 * evolve. evolve breeds a population of PathLabelState candidates and keeps the best in sort
 * order. The best state's offsets then give each label a slot, an anchor point and an angle, and
 * reset clears everything for the next run.
 */
package prirotor.server.impl;

import com.mivalor.debug.Logger;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

public final class NetworkLabeler {

	private static final Logger logger = Logger.get("prirotor.labeler.NetworkLabeler");

	LabelGraph graph = new LabelGraph();

	/**
	 * Per parent, childCount limits each kind of child; keepPercent sets how many old states are
	 * carried into each generation's candidate pool.
	 */
	private int childCount = 4, keepPercent = 20;

	private LabelNode[] nodes;

	private PathLabel[] labels;

	private PathLabelState[] population;

	private int generation = 0;

	private int maxSteps = 1_000;

	private int lookahead = 5;

	/**
	 * With 0 the population shrinks to one state and the evolve loop's time test fails at once, so
	 * only the initial state is used.
	 */
	int timeLimitMs = 300;

	private int populationSize = 8, retries = 4, minParts = 2, minScore = -5,
			maxGenerations = 100, minSpan = 20;

	int labelSpacing = 11;

	/**
	 * Cost above which a label counts as conflicting and gets a new random offset in evolve.
	 */
	private int minClearance = 10;

	final void setInput(PathLabel[] lbs, LabelNode[] nds) {
		labels = lbs;
		nodes  = nds;
	}

	/**
	 * Returns early while no input is set, so the graph is cleared only after placeLabels has run.
	 */
	final void reset() {
		if(labels == null) return;
		labels = null;
		nodes  = null;
		population = null;
		graph.nodeMap.clear();
		graph.labels = null;
		graph.labelCount = 0;
		graph.dedupe = true;
	}

	final void placeLabels() {
		if(labels == null) {
			LabelGraph lg = graph;
			NetworkLabeler ul = this;

			int i, j;
			j = 0;
			LabelNode n;
			//----------------------------------------------------------------------------------------- REDUCE LINK STUBS
			// count labels that stay separate after trying to merge them at their end nodes
			for(i = 0; i < lg.labelCount; i++) {
				// A label whose visible flag is set is left out of placement here; only labels
				// that stay unmerged at both ends are counted.
				if(!lg.labels[i].visible && !lg.labels[i].tryMerge(lg.labels[i].nodes[0]) &&
					!lg.labels[i].tryMerge(lg.labels[i].nodes[lg.labels[i].nodes.length - 1])) {
					j++;
				}
			}
			if(j == 0) {
				ul.setInput(new PathLabel[0], new LabelNode[0]);
			} else {
				PathLabel[] labels1 = new PathLabel[j];

				// initialize network labeling
				j = 0;
				//---------------------------------------------------------------------------------------- REDUCE NET STUBS
				for(i = 0; i < lg.labelCount; i++) {
					if(lg.labels[i].nodes != null) {
						// A label shorter than its layer value is a stub and is unlinked from its
						// nodes.
						if(lg.labels[i].totalLength() >= lg.labels[i].layer) {
							labels1[j] = lg.labels[i];
							labels1[j++].score = -1;
							continue;
						}

						// reject stubby labels
						PathLabel lbl = lg.labels[i];
						// remove from node list
						for(int k = 0; k < lbl.nodes.length; k++) {
							lbl.nodes[k].replaceLabel(lbl, null);
						}
						lbl.nodes = null;
						lbl.offsets = null;
						lbl.objects = null;
					}
					// Kept labels skip this line through the continue, so only stubs and labels
					// that lost their nodes get the flag.
					lg.labels[i].visible = true;
				}

				if(j < lg.labelCount) {
					PathLabel[] lblist1 = new PathLabel[j];
					System.arraycopy(labels1, 0, lblist1, 0, j);
					labels1 = lblist1;
				}

				j = 0;
				//--------------------------------------------------------------------------------------- REMOVE OVERLAPS
				Enumeration e;
				for(e = lg.nodeMap.elements(); e.hasMoreElements();) {
					LabelNode nd;
					nd = (LabelNode) e.nextElement();
					int k, l;
					// Stub removal left null entries in node lists; they are counted and compacted
					// away here.
					for(k = l = 0; nd.labels != null && k < nd.labels.length; k++) {
						if(nd.labels[k] != null) l++;
					}
					if(nd.labels != null && l != nd.labels.length) {
						PathLabel[] lblist1 = new PathLabel[l];
						for(k = l = 0; k < nd.labels.length; k++)
							if(nd.labels[k] != null) {
								lblist1[l++] = nd.labels[k];
							}
						nd.labels = lblist1;
					}
					// Only nodes joining two or more labels are passed on as constraint nodes.
					if(nd.labels.length > 1) {
						j++;
					}
				}
				LabelNode[] nlist1 = new LabelNode[j];
				for(j = 0, e = lg.nodeMap.elements(); e.hasMoreElements();) {
					n = (LabelNode) e.nextElement();
					if(n.labels.length > 1) {
						nlist1[j] = n;
						// The index is evaluated before the increment and the right side after it,
						// so each node's index equals its slot: the first node goes to 0, j
						// becomes 1, index is 1 - 1 = 0.
						nlist1[j++].index = j - 1;
					}
				}

				if(lg.dedupe) {
					//----------------------------------------------------------------------------------- REMOVE DUPLICATES
					// find duplicate labels and discard all but the longest
					Hashtable tbh = new Hashtable();
					PathLabel l;
					for(i = 0; i < labels1.length; i++) {
						String key = labels1[i].text;
						if((l = (PathLabel) tbh.get(key)) != null) {
							if(labels1[i].totalLength() > l.totalLength()) {
								// Hashtable.put returns the replaced label, which is flagged out;
								// on equal length the earlier label is kept.
								l = (PathLabel) tbh.put(key, labels1[i]);
								l.visible = true;
							} else {
								labels1[i].visible = true;
							}
						} else {
							tbh.put(key, labels1[i]);
						}
					}
				}

				for(i = 0; i < labels1.length; i++) {
					labels1[i].reversePoints();
					labels1[i].computeCosts(ul.labelSpacing, lg);
				}

				ul.setInput(labels1, nlist1);
			}

			//----------------------------------------------------------------------------------------------------- EVOLVE
			ul.evolve();

			PathLabelState s = getBest();
			PathLabel lbl = null;
			// assign screen locations to labels
			for(i = 0; i < labels.length; i++) {
				if(!labels[i].visible) {
					// Number of offset positions the label covers from its chosen slot, capped at
					// the last offset; for 10 offsets, slot 7 and indexAfter 12 it is min(12, 9) -
					// 7 + 1 = 3.
					labels[i].subrectangleCount =
							Math.min(labels[i].indexAfter(ul.getBest().offsets[i]), labels[i].offsets.length - 1)
									- ul.getBest().offsets[i] + 1;
					labels[i].slot = s.offsets[i];

					if(labels[i].slot + labels[i].subrectangleCount > labels[i].offsets.length) {
						logger.warning("Label too long");
						labels[i].subrectangleCount = labels[i].offsets.length - labels[i].slot;
					}

					lbl = labels[i];

					int[] stop = new int[2];

					// Squared length threshold for the index searches; for layer 20 it is 18 * 18
					// = 324.
					final int minOver = lbl.layer * 9 / 10;
					int overlap = minOver * minOver;

					int x1, y1, x2, y2;
					if(lbl.subrectangleCount > 2) {
						// use extremes of overlap
						int start = lbl.slot, end = lbl.slot + lbl.subrectangleCount - 1;
						// With five or more positions the outer ones are dropped, so the anchor
						// line follows the middle of the range.
						if(end - start > 3) {
							start++;
							end--;
						}

						x1 = lbl.shapes[start].getX(0);
						y1 = lbl.shapes[start].getY(0);
						x2 = lbl.shapes[end].getX(lbl.shapes[end].size() - 1);
						y2 = lbl.shapes[end].getY(lbl.shapes[end].size() - 1);
					} else if(lbl.subrectangleCount > 1) {
						// Here the count is 2, so start is the slot itself and the line spans from
						// shape start into shape start + 1.
						int start = lbl.slot + lbl.subrectangleCount / 2 - 1;
						if(lbl.subrectangleCount > 2) {
							if(Math.abs(lbl.offsets[start]) + Math.abs(lbl.offsets[start + 1]) < Math
									.abs(lbl.offsets[start + 2])) start++;
						}

						lbl.findOverlapIndices(start, overlap, stop);
						x1 = lbl.shapes[start].getX(stop[0]);
						y1 = lbl.shapes[start].getY(stop[0]);
						x2 = lbl.shapes[start + 1].getX(stop[1]);
						y2 = lbl.shapes[start + 1].getY(stop[1]);
					} else {
						// A single position: both end points are found within one shape.
						int start = lbl.slot + lbl.subrectangleCount / 2;
						lbl.findSpanIndices(start, overlap, stop);
						x1 = lbl.shapes[start].getX(stop[0]);
						y1 = lbl.shapes[start].getY(stop[0]);
						x2 = lbl.shapes[start].getX(stop[1]);
						y2 = lbl.shapes[start].getY(stop[1]);
					}

					int dx = x2 - x1, dy = y2 - y1;
					int dist = (int) Math.sqrt((dx * dx) + (dy * dy));
					// Avoids division by zero in the offsets below when both points coincide.
					if(dist == 0) dist = 1;
					// The midpoint of the chosen points is stored in width and height.
					lbl.width = (x1 + x2) / 2;
					lbl.height = (y1 + y2) / 2;
					// angle in tenths of a degree
					lbl.flags = (short) (572.9577951308232 * Math.atan2(y1 - y2, x2 - x1));
					// Text running right to left, or straight down the screen, is turned by 180
					// degrees; the anchor moves half a layer along the direction, for dx 30, dy
					// 40, layer 20 that is 6 and 8.
					if(x1 > x2 || (x1 == x2 && y1 < y2)) {
						lbl.flags += 1800;
						lbl.width += dx * lbl.layer / 2 / dist;
						lbl.height += dy * lbl.layer / 2 / dist;
					} else {
						lbl.width -= dx * lbl.layer / 2 / dist;
						lbl.height -= dy * lbl.layer / 2 / dist;
					}
				}
			}

			// Runs after every label has its slot and position, using the same best state.
			if(s != null) s.applyConstraints(labels, nodes, minSpan);
		}
	}

	/** make with randomized start offsets */
	private void evolve() {
		int maxPop = populationSize;

		if(timeLimitMs == 0) maxPop = 1;

		long startTime = System
				.currentTimeMillis(); // to ensure time limit for very slow evolution

		generation = 0;
		if(labels != null && labels.length != 0) {
			// Sorting fixes the label order all states index by; score then records each label's
			// rank.
			Arrays.sort(labels, 0, labels.length);
			for(int i = 0; i < labels.length; i++) { // number labels in sorted order
				labels[i].score = i;
			}

			// create first state of population
			PathLabelState initialState = new PathLabelState(this.labels, this.nodes);

			population = new PathLabelState[maxPop];
			population[0] = initialState;
			// State i starts with i mutations, so diversity grows across the first population.
			for(int i = 1; i < maxPop; i++) {
				population[i] = new PathLabelState(initialState);
				// randomize SOME offsets of SOME labels per chromosome
				// to create genetic diversity
				for(int j = 0; j < i; j++) population[i].mutate(this.labels, this.nodes);
			}
		}

		// terminate when the best score reaches minScore, after maxGenerations or when the time limit is exceeded
		while(System.currentTimeMillis() - startTime < timeLimitMs && (getBest() != null) &&
				(-getBest().score() > minScore) && generation < maxGenerations) {
			generation++;
			if(labels == null || labels.length == 0) continue; // no labeling problem

			// replace least fit
			int keepCount = maxPop * keepPercent / 100;

			// Room for up to childCount mutated and childCount repaired children per parent plus
			// the kept states; for 8, 4 and 20 that is 64 + 1 = 65.
			PathLabelState[] newPop = new PathLabelState[maxPop * childCount * 2 + keepCount];

			// create new children from best parents
			int kidIndex = 0;

			for(int i = 0; i < population.length; i++) {
				if(population[i] == null) continue;
				//------------------------------------------------------------------------------- CREATE NEW CHILDREN
				// make up to childCount mutated children
				PathLabelState lls;
				// Mutated children stop at the first failed mutation.
				for(int j = 0; j < childCount; j++) {
					lls = new PathLabelState(population[i]);
					if(lls.mutate(labels, nodes)) {
						newPop[kidIndex++] = lls;
					} else break;
				}

				for(int j = 0; j < childCount; j++) { // attempt childCount times per parent
					lls = new PathLabelState(population[i]);

					PathLabel[] list = labels;
					boolean more;
					int s = minClearance;

					//------------------------------------------------------------------------- ELIMINATE REMAINING CONFLICTS
					// search a conflicting label, starting at a random position
					int start = (int) (PathLabelState.random.nextFloat() * list.length);
					int last = -1, off = -1;
					// Scans every label from a random start, so the label picked varies between
					// children.
					for(int k = 0; k < list.length; k++) {
						int idx = (k + start) % list.length;
						if(!list[idx].visible &&
								list[idx].rangeCost(lls.offsets[idx], list[idx].indexAfter(lls.offsets[idx]) -
										lls.offsets[idx] + 1) > s) {
							off = idx;
							// A label whose last usable index is 0 has no room to move, so the
							// scan goes on.
							last = list[off].indexBefore(list[off].offsets.length - 1);
							if(last > 0) break;
						}
					}

					// With no conflict left, later attempts would find none either, so this
					// parent's repair loop ends.
					if(off == -1) {
						more = false;
					} else {
						// pick a new random offset within the first 100 positions
						lls.cost -= list[off].removeUsage(lls.offsets[off], lls.candidateCounts);
						lls.overlap -= list[off].rangeCost(lls.offsets[off],
								list[off].indexAfter(lls.offsets[off]) - lls.offsets[off] + 1);
						// The draw is below min(100, last + 1), which keeps the value inside the
						// range of the byte cast.
						lls.offsets[off] = (byte) (PathLabelState.random.nextFloat() *
								Math.min(100, last + 1));

						// calculate new cost and overlap
						lls.cost += list[off].addUsage(lls.offsets[off], lls.candidateCounts);
						lls.overlap += list[off].rangeCost(lls.offsets[off],
								list[off].indexAfter(lls.offsets[off]) - lls.offsets[off] + 1);
						more = true;
					}

					if(more) {
						newPop[kidIndex++] = lls;
					} else break;
				}
			}

			// Enough old states are appended that the pool holds at least the population size; for
			// 8 states and 3 children, 5 old ones are copied.
			int oldKeep = Math.max(keepCount, population.length - kidIndex);
			System.arraycopy(population, 0, newPop, kidIndex, oldKeep);

			// sort on fitness value
			Arrays.sort(newPop, 0, kidIndex + oldKeep);

			// fill population with the best states
			System.arraycopy(newPop, 0, population, 0, population.length);
		}
	}

	/**
	 * Returns the first state, which after each generation's sort is the best in PathLabelState's
	 * order.
	 */
	private PathLabelState getBest() {
		if(population == null) return null;
		else return population[0];
	}
}

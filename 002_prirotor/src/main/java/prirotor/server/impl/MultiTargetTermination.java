package prirotor.server.impl;

import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A termination condition that continues the search until an arbitrary number of nodes are reached.
 */
public final class MultiTargetTermination extends Termination {
	private final TIntHashSet endpointNodes = new TIntHashSet();
	public final TIntHashSet reachedNodes = new TIntHashSet();
	public final ArrayList<String> reachedNames = new ArrayList<>();
	private final float maxCost;
	private int remaining;

	private final int[] endpointPairs;
	public final ArrayList<LinkWeight> links;
	private boolean finished = false;
	public final ArrayList<String> names;
	public final int required;
	public final Graph graph;
	/** Final found nodes, in same index as in {@code links}. */
	public final Graph.SearchNode[] found;
	private int foundCount = 0;
	/** The weight of the origin on its link, set for each origin searched from. */
	public float startWeight;

	public MultiTargetTermination(@NonNull ArrayList<LinkWeight> goals,
	                              @NonNull ArrayList<String> goalNames, float maxCost, int required, @NonNull Graph graph) {
		// Two slots per goal, from-node and to-node. Null goals store -1 in both slots and are
		// left out of the required count.
		endpointPairs = new int[goals.size() << 1];
		this.graph = graph;
		int nonNullGoals = goals.size();
		int k=0;
		for (LinkWeight lw : goals) {
			if (lw == null) {
				endpointPairs[k++] = -1;
				endpointPairs[k++] = -1;
				nonNullGoals--;
				continue;
			}
			int fromNode = graph.fromNode(lw.link),
			    toNode = graph.toNode(lw.link);
			endpointNodes.add(fromNode);
			endpointNodes.add(toNode);
			endpointPairs[k++] = fromNode;
			endpointPairs[k++] = toNode;
		}
		this.required = required;
		// Stops after min(non-null goals, required) matches. If that is zero, the search stops at
		// the first endpoint node reached.
		remaining = Math.min(nonNullGoals, this.required);
		found = new Graph.SearchNode[goals.size()];

		this.maxCost = maxCost;
		links = goals;
		names = goalNames;
	}

	/**
	 * Reset the object to be reused.
	 */
	public final void reset() {
		foundCount = 0;
		iterations = 0;
		reachedNodes.clear();
		reachedNames.clear();
		// finished and remaining are not reset here.
		for (int i = 0; i < found.length; i++)
			found[i] = null;
	}

	@Override
	public final boolean accept(Graph.@Nullable SearchNode target) throws RouteNotFoundException {
		if (target == null) {
			finished = true;
			// Running out of nodes is treated as failure even when some goals were found.
			throw new RouteNotFoundException("No route found");
		}

		int targetNode = target.getTo();
		if (endpointNodes.contains(targetNode)) {
			for (int i = 0; i < endpointPairs.length / 2; i++) {
				// A node can fill several goals at once. A goal is skipped only if its node was
				// reached before and its name was already reached. On the origin's link itself only
				// the way past the destination reaches it.
				if ((targetNode == endpointPairs[2 * i] || targetNode == endpointPairs[2 * i + 1]) &&
				    reachesPast(target, links.get(i), endpointPairs[2 * i + 1], startWeight) &&
				    found[i] == null &&
				    (!(reachedNodes.contains(targetNode) || reachedNodes.contains(target.getFrom())) ||
				     !reachedNames.contains(names.get(i))))
				{
					foundCount++;
					found[i] = target;
				}
			}
			if (foundCount >= remaining) {
				finished = true;
				return true;
			}
		}
		// Reaching the cost limit ends the search normally, whatever was found.
		if (target.cost >= maxCost) {
			finished = true;
			return true;
		}

		iterations++;
		// After 5,000,000 iterations, partial results are returned; with none found it throws
		// instead.
		if (iterations > 5000000) {
			finished = true;
			if (foundCount == 0) {
				throw new RouteNotFoundException("Max Iterations");
			} else {
				return true;
			}
		}

		return false;
	}

	@Override
	public final boolean isDone() {
		// True whenever at least one goal exists, regardless of finished.
		return finished || found.length > 0;
	}
}

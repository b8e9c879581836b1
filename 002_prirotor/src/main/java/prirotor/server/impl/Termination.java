package prirotor.server.impl;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Termination conditions for the routing algorithm.
 */
public abstract class Termination {


	/**
	 * Return true if the algorithm should stop.
	 * @throws RouteNotFoundException If the route must be given up on
	 */
	public abstract boolean accept(Graph.@Nullable SearchNode target) throws RouteNotFoundException;

	/** Return the number of iterations the search executed */
	public final int getIterations() {
		return iterations;
	}

	protected int iterations = 0;

	/**
	 * Whether reaching an end node of the goal link reaches the goal: on the start link itself
	 * only the way past the goal does.
	 */
	static boolean reachesPast(Graph.SearchNode n, LinkWeight goal, int goalToNode, float startWeight) {
		return n.parent != null || n.node != goal.link || (n.getTo() == goalToNode) == (goal.weight >= startWeight);
	}
	/**
	 * True once the search has stopped.
	 */
	public abstract boolean isDone();
}

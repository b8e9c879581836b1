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
	 * True once the search has stopped.
	 */
	public abstract boolean isDone();
}

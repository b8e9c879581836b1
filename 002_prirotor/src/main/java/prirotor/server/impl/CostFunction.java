package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Cost functions for the routing algorithm.
 */
public abstract class CostFunction {
	/** Estimated remaining cost, set by computeCost. */
	protected float cost = 0f;

	/**
	 * Calculate the cost of traversing given link
	 * @param target Location of target node
	 * @param links Link table
	 * @param enteringLink Index of potential link to traverse
	 * @param tentativeTotal Total cost of traveling the link at its first endpoint
	 * @return Total cost after traversing the link
	 */
	public abstract float computeCost(float tentativeTotal, int enteringLink, @NonNull LinkTable links, long target);

	/** Obtain last estimation of the lower bound of remaining cost. The return value is only valid
	 * after a call to computeCost and is only valid until another call to computeCost. */
	public final float getCost() { return cost; }
}

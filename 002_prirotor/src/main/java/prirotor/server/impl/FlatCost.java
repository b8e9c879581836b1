package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Cost function that assumes a flat speed for each link and no heuristics.
 */
public final class FlatCost extends CostFunction {
	@Override
	public final float computeCost(float tentativeTotal, int enteringLink, @NonNull LinkTable linkTable, long target) {
		// Cost is link length plus 2 per link, with a zero remaining-cost estimate.
		float linkCost = linkTable.lengths[enteringLink] + 2f;
		cost = 0f;

		return tentativeTotal + linkCost;
	}
}

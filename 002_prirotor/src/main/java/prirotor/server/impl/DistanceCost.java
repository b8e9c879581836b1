/*
 * Charges each link its length plus 2 and leaves the target-to-origin distance in cost as the
 * remaining estimate.
 */
package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;

public final class DistanceCost extends CostFunction {
	private final long origin;

	public DistanceCost(long origin) {
		this.origin = origin;
	}

	@Override
	public final float computeCost(float tentativeTotal, int enteringLink, @NonNull LinkTable linkTable, long target) {
		float linkCost = linkTable.lengths[enteringLink] + 2f;
		cost = 0f;

		// Gently nudge tangential searches inward at their beginning
		float distance = (float) GeoUtil.equirectangularDistance(target, origin);
		float tangentMult = 1.0f;
		// Only when all three hold, e.g. distance 8000, total 6000, class 4, does the estimate
		// grow to 9600.
		if (distance > 5f * 1000f && tentativeTotal > 5f * 1000f &&
             linkTable.funcClasses[enteringLink] >= 4)
		{
			tangentMult = 1.2f;
		}
		cost = distance * tangentMult;

		return tentativeTotal + linkCost;
	}
}

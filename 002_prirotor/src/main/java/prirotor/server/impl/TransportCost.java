/*
 * Time-based cost like PenaltyCost plus a heuristic: cost estimates the remaining time as
 * target-to-origin distance over a speed capped at 25, raised by 1.2 on the same conditions as
 * DistanceCost.
 */
package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;

public final class TransportCost extends CostFunction {
	private final float cappedSpeed;
	private final long origin;
	private final float maxSpeed;
	private final float speedThreshold;

	public TransportCost(long origin, Transportation transport) {
		this.origin = origin;
		maxSpeed = transport.maxSpeed;

		// the speed used for the remaining-cost estimate is capped at 25
		cappedSpeed = Math.min(25f, maxSpeed);
		// The distance cutoff of 5000 in time units, e.g. maxSpeed 30 gives cap 25 and threshold
		// 200.
		speedThreshold = 5f * 1000f / cappedSpeed;
	}

	@Override
	public final float computeCost(float tentativeTotal, int enteringLink, @NonNull LinkTable linkTable, long target) {
		float linkCost = PenaltyCost.penalties[linkTable.funcClasses[enteringLink]] +
		                 linkTable.lengths[enteringLink] / Math.min(linkTable.speeds[enteringLink], maxSpeed);
		cost = 0f;

		// Gently nudge tangential searches inward at their beginning
		float distance = (float) GeoUtil.equirectangularDistance(target, origin);
		float tangentMult = 1.0f;
		if (distance > 5f * 1000f && tentativeTotal > speedThreshold &&
            linkTable.funcClasses[enteringLink] >= 4)
		{
			tangentMult = 1.2f;
		}
		// E.g. distance 10000 at 25 gives 400, or 480 when nudged.
		cost = distance / cappedSpeed * tangentMult;

		return tentativeTotal + linkCost;
	}
}

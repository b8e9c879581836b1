/*
 * Estimates link travel time as a class penalty plus length divided by the lower of link and
 * vehicle speed. Once previous exceeds 30 × distanceScale, it also stores a 1,000,000 threshold in
 * cost for links of class 4 and above.
 */
package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;

public final class SpeedCost extends CostFunction
{
	private final float maxSpeed;
	private final float cappedSpeed;
	private final float distanceScale;

	public SpeedCost(Transportation vehicle)
	{
		maxSpeed = vehicle.maxSpeed;
		cappedSpeed = Math.min(25f, maxSpeed);
		// Example: maxSpeed 30 gives cappedSpeed 25 and distanceScale 4000, so thresholds apply
		// once previous passes 120000.
		distanceScale = 100_000 / this.cappedSpeed;
	}

	@Override
	public final float computeCost(float previous, int line, @NonNull LinkTable links, long flags)
	{
		float penalty = PenaltyCost.penalties[links.funcClasses[line]];
		float time = penalty + links.lengths[line] / Math.min(links.speeds[line], maxSpeed);
		float threshold = 0;
		// no threshold close to the origin
		if (previous > 30 * distanceScale)
		{
			// functional class 4 and above: prefer other roads
			if (links.funcClasses[line] >= 4)
				threshold = 1_000_000;
		}
		cost = threshold;
		return previous + time;
	}
}

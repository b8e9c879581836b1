package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;

public final class ThresholdCost extends CostFunction
{
	@Override
	public final float computeCost(float previous, int line, @NonNull LinkTable links, long flags)
	{
		float len = links.lengths[line];
		float threshold = 0;
		// no threshold close to the origin
		if (previous > 100000)
		{
			// functional class 4 and above: prefer other roads
			if (links.funcClasses[line] >= 4)
				threshold = 1_000_000;
		}
		cost = threshold;
		return previous + len;
	}
}

package prirotor.server.impl;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A termination condition that continues the search until the priority of a node
 * reaches the threshold.
 */
public final class ThresholdTermination extends Termination {
	public final float threshold;
	private boolean reached = false;

	public ThresholdTermination(float threshold) {
		this.threshold = threshold;
	}

	@Override
	public final boolean accept(Graph.@Nullable SearchNode target) throws RouteNotFoundException {
		if (target == null) {
			reached = true;
		} else {
			// The search stops once a node's priority reaches the threshold, not when it passes
			// it.
			reached = target.priority() >= threshold;
			iterations++;
			if (iterations > 5000000) {
				throw new RouteNotFoundException("Max Iterations");
			}
		}
		return reached;
	}

	@Override
	public final boolean isDone() {
		return reached;
	}
}

package prirotor.webmap.internal;

import java.util.Comparator;

public final class PriorityComparator implements Comparator {
	private final int zoomStep;
	private final DoublePoint center;
	public PriorityComparator(PrioritizedArea area) {
		super();
		this.zoomStep = area.zoomStep;
		final IntRect bounds = area.bounds;
		final IntPoint minPoint = bounds.minPoint;
		final IntPoint maxPoint = bounds.maxPoint;
		// + 0.5 translates the center from tile coordinates to tile origins
		// coordinates
		final double centerX = 0.5 + (minPoint.x + maxPoint.x)
				/ 2.0;
		final double centerY = 0.5 + (minPoint.y + maxPoint.y)
				/ 2.0;
		this.center = new DoublePoint(centerX, centerY);
		// E.g.: zoom step 0, bounds: min (5, 8) max (11, 20)
		// centerX: 0.5 + (5 + 11) / 2.0 = 8.5
		// centerY: 0.5 + (8 + 20) / 2.0 = 14.5
	}

	public final int compare(final Object arg0, final Object arg1) {
		final TileCoord coord0 = (TileCoord) arg0;
		final TileCoord coord1 = (TileCoord) arg1;
		// Priorities are scaled by 1000 and truncated, so scores within 0.001 of each other tie
		// and fall back to x, then y, order.
		final int priority0 = (int) (1000 * priority(coord0));
		final int priority1 = (int) (1000 * priority(coord1));
		if (priority0 == priority1) {
			if (coord0.x == coord1.x)
				return coord0.y - coord1.y;
			return coord0.x - coord1.x;
		} else
			return priority0 - priority1;
	}

	private double priority(final TileCoord coord) {
		// The tiles closer to the desired zoom step are preferred
		final double priorityZoom = Math.abs(this.zoomStep - coord.zoomStep);

		// All tiles coordinates are converted to the best zoom step, so they can
		// be compared directly to find the ones near the center.
		final double scale = Math.pow(2, this.zoomStep - coord.zoomStep);
		final DoublePoint c = new DoublePoint(center.x * scale, center.y * scale);

		double dx = Math.abs(c.x - coord.x);
		double dy = Math.abs(c.y - coord.y);

		final double priorityDistance = Math.sqrt(dx * dx + dy * dy);
		return priorityZoom + priorityDistance;
	}
}

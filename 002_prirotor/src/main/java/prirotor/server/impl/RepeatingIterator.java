/*
 * Runs one RouteAdvance leg at a time, restarting from the tracker's current position until count
 * legs have finished.
 */
package prirotor.server.impl;

public class RepeatingIterator implements Updatable
{
	private RouteTracker source;
	private RouteAdvance current;
	private int remaining;

	/**
	 * Advances the tracker from man to man, count times.
	 */
	public RepeatingIterator(RouteTracker source, int count)
	{
		this.source = source;
		this.remaining = count;
		resetCursor();
	}

	@Override
	public boolean update()
	{
		// A finished leg with legs left starts the next one and updates it in the same call; count
		// 0 or 1 both stop after one leg.
		if (current.update()) {
			if (remaining <= 1) {
				return true;
			} else {
				remaining--;
				resetCursor();

				return update();
			}
		}

		return false;
	}

	private void resetCursor()
	{
		current = new RouteAdvance(source, source.position, Integer.MAX_VALUE);
	}
}

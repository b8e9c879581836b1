package prirotor.server.impl;

import java.util.Timer;

/**
 * Task scheduler that manages a single timer thread.
 */
public final class Scheduler {
	/**
	 * Scheduler backend provided by the Java framework.
	 */
	public final Timer timer;

	/**
	 * Creates a timer thread named "Scheduler-" followed by the given name.
	 */
	public Scheduler(String timerName) {
		// For example, "tiles" gives a thread called "Scheduler-tiles".
		timer = new Timer("Scheduler-"+timerName);
	}

	/**
	 * A basic scheduler with no name.
	 */
	public Scheduler() {
		timer = new Timer();
	}
}

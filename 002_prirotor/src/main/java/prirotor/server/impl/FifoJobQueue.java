/*
 * Blocking FIFO queue that hands Runnables to worker threads and counts how many are in progress.
 * A worker calls take, runs the job, then must call jobDone. awaitIdle blocks until the queue is
 * empty and no job is running, and after shutdown take returns null.
 */
package prirotor.server.impl;

import com.mivalor.debug.Logger;

import java.util.LinkedList;

public final class FifoJobQueue {

	private static final Logger logger = Logger.get("prirotor.misc.internal.concurrent.FifoJobQueue");

	private final LinkedList jobs = new LinkedList();

	private int runningCount = 0;

	private boolean running = true;

	FifoJobQueue() {}

	public final synchronized Runnable take() {
		while (true) {
			if (running) {
				if (!this.jobs.isEmpty()) {
					// The count rises before the job leaves the queue's lock, so awaitIdle never
					// sees an idle state while the job runs.
					this.runningCount++;
					return (Runnable)this.jobs.removeFirst();
				}

				try {
					this.wait();
				} catch (final InterruptedException e) {
					logger.error("Thread interrupted.", e);
				}
			} else {
				return null;
			}
		}
	}

	public final synchronized void jobDone() {
		this.runningCount--;
		this.notifyAll();
	}

	public final synchronized void awaitIdle() throws InterruptedException {
		while (!this.jobs.isEmpty() || this.runningCount > 0) {
			this.wait();
		}
	}

	public final synchronized void shutdown() {
		this.running = false;
		this.notifyAll();
	}

	public final synchronized void clear() { this.jobs.clear(); }

	public final synchronized void submit(final Runnable runnable) {
		// A job already waiting, compared by equals, is not queued twice; once taken it can be
		// submitted again.
		if (!this.jobs.contains(runnable)) {
			this.jobs.add(runnable);
			this.notifyAll();
		}
	}

	public final synchronized boolean hasJobs() { return !this.jobs.isEmpty(); }
}

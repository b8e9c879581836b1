/*
 * Worker loop that takes jobs from a FifoJobQueue until take returns null after shutdown, running
 * each job and logging any Throwable it throws.
 */
package prirotor.server.impl;

import com.mivalor.debug.Logger;

final class ThreadPoolWorker implements Runnable {

	private static final Logger logger = Logger.get("prirotor.misc.internal.concurrent.ThreadPoolWorker");

	private final FifoJobQueue queue;

	public ThreadPoolWorker(final FifoJobQueue queue) {
		this.queue = queue;
	}

	@Override
	public final void run() {
		while (true) {
			final Runnable work = this.queue.take();
			if (work == null) {
				logger.debug("Worker thread exiting.");
				return;
			}

			try {
				work.run();
			} catch (final Throwable e) {
				logger.error("Thread worker caught exception.", e);
			} finally {
				// Runs in finally so the running count drops even when a job throws, letting
				// awaitIdle return.
				this.queue.jobDone();
			}
		}
	}
}

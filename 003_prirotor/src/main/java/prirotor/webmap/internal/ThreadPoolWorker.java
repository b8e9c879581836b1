package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

/**
 * A thread pool worker iterates endlessly, taking jobs from
 * the queue and executing them. 
 * 
 * @see ThreadPool
 *
 */
final class ThreadPoolWorker implements Runnable {

	private static final Logger logger = Logger.get("prirotor.misc.internal.concurrent.ThreadPoolWorker");

	private final FifoJobQueue queue;

	public ThreadPoolWorker(FifoJobQueue queue) {
		this.queue = queue;
	}

	/**
	 * @nowarn
	 */
	public void run() {
		while (true) {
			Runnable job;
			// Null comes from take only after shutdown.
			if ((job = queue.take()) == null) {
				logger.debug("Worker thread exiting.");
				return; // a null job means the queue was shut down
			}

			try {
				// execute job and make sure that the queue credits our job
				job.run();
			} catch (Throwable t) {
				// ignore all errors, but report them
				logger.error("Thread worker caught exception.", t);
			} finally {
				// Always credited, even on failure, or awaitIdle would block forever.
				queue.jobDone();
			}
		}
	}
}

/*
 * Loop run by each pool thread: it takes jobs from the shared FifoJobQueue until take returns null
 * after stop. Any Throwable a job throws is logged, and jobDone runs in every case, so the queue's
 * active count stays balanced for awaitIdle.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

final class ThreadPoolWorker implements Runnable {

	private static final Logger logger = Logger.get("prirotor.misc.internal.concurrent.ThreadPoolWorker");

	private final FifoJobQueue queue;

	public ThreadPoolWorker(FifoJobQueue queue) {
		this.queue = queue;
	}

	@Override
	public final void run() {
		while (true) {
			Runnable jobToRun = queue.take();
			if (jobToRun == null) {
				logger.debug("Worker thread exiting.");
				return;
			}
			try {
				jobToRun.run();
			}
			catch(Throwable t) {
				logger.error("Thread worker caught exception.", t);
			}
			finally {
				queue.jobDone();
			}
		}
	}
}

package prirotor.server.impl;

import com.mivalor.debug.Logger;

// Takes jobs from a queue and runs them until the queue returns null.
// Exceptions thrown by jobs are logged.
final class JobPerformer implements Runnable {

	// Logging.
	private static final Logger log = Logger.get("com.mivalor.util.concurrent.JobPerformer");

	private final JobQueue queue;

	public JobPerformer(JobQueue queue) {
		this.queue = queue;
	}

	@Override
	public final void run(){

		// The loop ends only when take returns null, which means a stopped queue or a draining
		// empty one.
		while (true) {
			Runnable job = queue.take();
			if (job == null) {
				log.debug("Job performer exiting.");
				return;
			}
			else {
				try {
					job.run();
				}
				catch(Throwable e){
					
					// We MUST NOT die on this thread.
					log.error("Job performer caught exception.", e);
				}
				finally {
					// Always run, so that every job taken is matched by exactly one jobDone, even
					// when the job throws.
					queue.jobDone();
				}
			}
		}
	}
}

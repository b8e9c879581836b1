package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

/**
 * A runnable that takes and performs jobs from the job queue provided at
 * construction.
 */
final class JobPerformer implements Runnable {

  public JobPerformer(JobQueue queue) {
    this.queue = queue;
  }

  public void run() {
    while (true) {
      // A null job means the queue is closed, or draining and empty, so this thread ends.
      Runnable job = queue.take();
      if (job == null) {
        LOG.debug("Job performer exiting.");
        return;
      }

      // Catching Throwable keeps the thread alive after a failing job; finally always calls
      // jobDone so the active count stays balanced.
      try {
        job.run();
      } catch (Throwable e) {
        LOG.error("Job performer caught exception.", e);
      } finally {
        queue.jobDone();
      }
    }
  }

  private final JobQueue queue;

  private static final Logger LOG = Logger.get(
      "com.mivalor.util.concurrent.JobPerformer");
}

package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

/** An internal utility class for the <code>Callbacks</code> thread pool. */
public final class JobQueue {
  public final Object lock = new Object();

  final ObjectList jobs = new ObjectList();

  private int activeJobs = 0;

  /**
   * In state 2, take returns null even while jobs remain.
   */
  public int state = 0; // 0=>open, 1=>draining, 2=>closed

  // Methods
  // -------------------------------------------------------------------------

  /**
   * Constructs a new job queue that is initially open and empty. In the empty
   * state, <code>take</code> will block until a job is added to the queue.
   */
  JobQueue() {
  }

  /**
   * Takes and returns a job from the queue. If the queue is open and empty,
   * this method blocks until a job is added to the queue. If the queue is
   * draining and empty, this method returns <code>null</code>. If the queue
   * is closed, this method returns <code>null</code> even if it isn't
   * empty.
   *
   * @return a <code>Runnable</code> job or <code>null</code>.
   */
  public Runnable take() {
    synchronized (lock) {
      // Re-checks after every wake-up, since notifyAll wakes all waiters and another thread may
      // take the job first.
      while (state != 2) {
        boolean isEmpty = (jobs.size == 0);

        // Take job from queue, if possible.
        if (!isEmpty) {
          // Every take that returns a job must be matched by exactly one jobDone to keep this
          // count balanced.
          activeJobs++;
          return (Runnable) jobs.pop();
        }

        // Return null if queue is draining but is empty.
        if (state == 1) {
          return null;
        }

        // Await job.
        try {
          lock.wait();
        } catch (InterruptedException ie) {
          // Interruption is only logged and the wait resumes, so interrupting does not stop a
          // waiting thread.
          LOG.error("Thread interrupted.", ie);
        }
      }
    }

    // No more jobs could be obtained.
    return null;
  }

  public void jobDone() {
    synchronized (lock) {
      activeJobs--;
      // Wakes all waiters so any waiting on the active count see the change.
      lock.notifyAll();
    }
  }

  private static final Logger LOG = Logger.get(
      "com.mivalor.util.concurrent.FifoJobQueue");
}

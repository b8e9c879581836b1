package prirotor.webmap.internal;

/** Thread pool. */
public final class Callbacks {
  // Methods
  // -------------------------------------------------------------------------

  /**
   * Creates a new thread pool.
   */
  public Callbacks(int nThreads, String name) {
    Checks.require(nThreads > 0, "Need at least one thread to be "
        + "useful.");

    Checks.requireNonNull(name, "name");

    // Threads start here and share one queue, each blocking in take until a job arrives.
    this.threads = new Thread[nThreads];
    for (int i = 0; i < nThreads; i++) {
      String threadName = new StringBuffer().append("ThreadPool, ").append(
          name).append(", Thread ").append(i).toString();

      // The queue field initializer has already run, so every performer gets the same non-null
      // queue.
      JobPerformer runnable = new JobPerformer(queue);
      threads[i] = new Thread(runnable, threadName);
      threads[i].start();
    }
  }

  /**
   * Adds a job to the end of the queue. The job will be executed by a separate
   * thread at some later time.
   */
  public void execute(Runnable job) {
    Checks.requireNonNull(job, "job");
    try {
      JobQueue queue = this.queue;
      JobQueue dest = queue;
      // Checking state and inserting under the same lock keeps a job from being added once the
      // queue stops accepting.
      synchronized (queue.lock) {
        if (dest.state != 0) {
          throw new IllegalStateException("Can not add jobs to closed queue.");
        }

        dest.jobs.insert(0, job);
        dest.lock.notifyAll();
      }
    } catch (IllegalStateException ise) {
      throw new IllegalStateException("May not add jobs to closed run service.");
    }
  }

  // Variables
  // -------------------------------------------------------------------------

  public final JobQueue queue = new JobQueue();

  public final Thread[] threads;

}

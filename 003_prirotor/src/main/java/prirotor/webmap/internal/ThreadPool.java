package prirotor.webmap.internal;

/**
 *  Represents a thread pool.
 *
 */
public final class ThreadPool {

	/** 
	 * the job queue, populated by enqueue
	 *
	 */
	public final FifoJobQueue queue;

	/**
	 * the worker threads
	 *
	 */
	private final Thread[] threads;

	/** 
	 * Create a new pool.
	 *
	 * @param count int
	 *
	 * @nowarn
	 */
	public ThreadPool(int count, String name) {
		// Zero or negative counts are rejected before any thread starts.
		if (count <= 0)
			throw new IllegalArgumentException("Need at least one thread to be useful.");
		queue = new FifoJobQueue();
		// create pool and worker threads
		threads = new Thread[count];
		for (int i = 0; i < threads.length; i++) {
			String threadName = "ThreadPool, " + name + ", Thread " + i;
			// All workers share one queue; threads are not daemon, so the JVM stays up until the
			// queue is shut down.
			threads[i] = new Thread(new ThreadPoolWorker(queue), threadName);
			threads[i].start();
		}
	}

	/** 
	 * Queue a task for execution by this pool.
	 *
	 * @param job the job to execute
	 * @nowarn
	 */
	public final void execute(Runnable job) {
		// Jobs run newest first, as the queue takes from its end.
		queue.enqueue(job);
	}

	/**
	 * Queue a task for execution by this pool. Do not enqueue
	 * the task if the same task was already added.
	 *
	 * @param job the job to execute
	 * @nowarn
	 */
	public final void executeUnique(Runnable job) {
		queue.enqueueUnique(job);
	}
}

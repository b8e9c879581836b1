package prirotor.server.impl;

/**
 * A simple thread pool based on Runnables and a single queue.
 */
public final class ThreadPool {

	public final Thread[] threads;

	public final JobQueue queue;


	/**
	 * Creates a thread pool with the given number of threads.
	 * @param threads number of threads to handle requests.
	 * @param name a name for the thread pool.
	 * @throws IllegalArgumentException if threads is zero or negative.
	 */
	public ThreadPool(int threads, String name) {
		// The check comes before any thread is created, so a bad count starts no threads.
		ServerUtils.checkArgument(threads > 0, "Need at least one thread to be useful.");
		ServerUtils.requireNonNull(name, "name");
		this.queue = new JobQueue();
		this.threads = new Thread[threads];
		for (int i = 0; i < threads; i++){
			String threadName =  "ThreadPool, "+name+", Thread "+i;
			JobPerformer performer = new JobPerformer(queue);
			Thread thread = new Thread(performer, threadName);
			this.threads[i] = thread;
			// The threads start at once and block in take until work is added.
			thread.start();
		}
	}


	/**
	 * Schedules a Runnable for performing. Threads will execute this
	 * Runnable at some indefinite time in the future.
	 * @throws IllegalStateException if the queue has been closed.
	 */
	public final void execute(Runnable job) {
		ServerUtils.requireNonNull(job, "job");
		try {
			queue.add(job);
		}
		catch (IllegalStateException e){
			// The original exception is replaced, so its message and stack trace are lost.
			throw new IllegalStateException("May not add jobs to closed run service.");
		}
	}



}

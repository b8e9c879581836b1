package prirotor.webmap.internal;

public final class ThreadPool {

	private final Thread[] threads;
	/**
	 * Stopping the pool means calling queue.stop(); workers then exit on their next take().
	 */
	public final FifoJobQueue queue = new FifoJobQueue(); 

	/**
	* Creates a thread pool of the specified size, where all threads sleeps until jobs are queued.
	* 
	* @param size	The number of threads in the pool.
	*/
	public ThreadPool(int size, String poolName) {
		if(size<=0) {
			throw new IllegalArgumentException("Need at least one thread to be useful.");
		}
		// Workers start at once and block in take() until a job arrives.
		threads = new Thread[size];
		for(int i=0; i<size; i++) {
			String threadName = "ThreadPool, " + poolName + ", Thread " + i;
			Runnable r = new ThreadPoolWorker(queue);
			threads[i] = new Thread(r, threadName);
			threads[i].start();
		}
	}

	public final void execute(Runnable job) {
		queue.add(job);
	}
	
	public final void executeIfAbsent(Runnable job) {
		queue.addIfAbsent(job);
	}

}

package prirotor;

import prirotor.server.impl.JobQueue;
import prirotor.server.impl.ServerUtils;
import prirotor.server.impl.ThreadPool;

/**
 * Shared resources of Rave engine, such as thread pool.
 */
public final class SharedResources {

    public final ThreadPool runService_;

    /**
     * Creates new shared resources with a library-defined default thread pool.
     * 
     * @return new shared resources
     */
    public static SharedResources createDefault() {

	return create(XDEFAULT_THREADS_);
    }

    /**
     * Creates new shared resources with a library-defined thread pool.
     * 
     * @param numThreads
     *            the number of threads in the thread pool
     * @return new shared resources
     */
    public static SharedResources create(int numThreads) {

	return create(numThreads, XNAME_);
    }

    /**
     * Creates new shared resources with a library-defined default thread pool.
     * The given name is used as the name of the threads of the thread pool.
     * 
     * @param name
     *            the name of the threads
     * @return new shared resources
     */
    public static SharedResources create(String name) {

	return create(XDEFAULT_THREADS_, name);
    }

    /**
     * Creates new shared resources with a library-defined thread pool.
     * The given name is used as the name of the threads of the thread pool.
     * 
     * @param numThreads
     *            the number of threads in the thread pool
     * @param name
     *            the name of the threads
     * @return new shared resources
     */
    public static SharedResources create(int numThreads, String name) {

	ThreadPool runService = new ThreadPool(numThreads, name);
	return new SharedResources(runService);
    }

    /**
     * Stops the thread pool of these shared resources. Optionally waits
     * until its threads have finished.
     * 
     * @param waitUntilTasksFinished
     *            if true, blocks until the threads have finished
     */
    public final void close(boolean waitUntilTasksFinished) {

	// State 1 is set under the queue lock and announced with notifyAll(), so idle workers wake and
	// see the stop request.
	JobQueue queue = runService_.queue;
	synchronized (queue.lock) {
	    // signal the worker threads to stop
	    queue.state = 1;
	    queue.lock.notifyAll();
	}
	if (waitUntilTasksFinished) {
	    try {
		// Workers are joined one by one. An interrupt abandons the wait for all remaining threads,
		// not only the current one.
		for (int i = 0; i < runService_.threads.length; i++) {
		    runService_.threads[i].join();
		}
	    } catch (InterruptedException e) {
		// stop waiting
	    }
	}
    }

    private SharedResources(ThreadPool runService) {

	// Fails at construction if the pool is null, using the name given by RN_RUN_SERVICE_.
	ServerUtils.requireNonNull(runService, RN_RUN_SERVICE_);
	runService_ = runService;
    }

    private static final int XDEFAULT_THREADS_ = 3;

    private static final String XNAME_ = "prirotor.SharedResources";

    private static final String RN_RUN_SERVICE_ = "runService";
}

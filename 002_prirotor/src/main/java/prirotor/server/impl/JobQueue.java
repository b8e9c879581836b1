package prirotor.server.impl;

import com.mivalor.debug.Logger;

import prirotor.misc.ObjectArray;

/**
 * A first-in-first-out job queue.
 * <ul>
 * <li> {@link #add(Runnable)}
 * <li> {@link #take()}
 * </ul>
 */
public final class JobQueue {

	/**
	 * Package-private, so queues are created inside this package, as ThreadPool does.
	 */
	JobQueue() {}

	private static final Logger log = Logger.get("com.mivalor.util.concurrent.FifoJobQueue");

	// Monitor mutex for queue and activeCount.
	public final Object lock = new Object();

	// Pending jobs: new jobs go in front, jobs are taken from the end.
	private final ObjectArray jobs = new ObjectArray();

	// Number of jobs being performed, and the queue state
	// (0 = open, 1 = draining, 2 = stopped). Guarded by lock.
	private int activeCount = 0;
	public int state = 0;

	
	/**
	 * Will block if there are no jobs in the queue.  Will return null
	 * once the queue is stopped, or draining and empty.
	 * @return task in the queue.
	 */
	public final Runnable take() {

		Runnable task;
		synchronized(lock){
			// A stopped queue returns at once; a draining one once it is empty.
			while(true) {

				// Once stopped, take returns null even when jobs are still waiting.
				if (state == 2)
					return null;				
				
				// Look for something to do: an item in the queue.
				if (!jobs.isEmpty()){
					activeCount++;
					// add() inserts at index 0 and this removes from the end, which gives
					// first-in-first-out order.
					task = (Runnable)jobs.removeLast();
					break;
				}
				
				// Kill the thread.
				if (state == 1)
					return null;

				// Wait for a while.
				try {
					lock.wait();
				}
				catch (InterruptedException e) {
					// The interrupt is logged and the loop waits again, so an interrupt alone does
					// not end take().
					log.error("Thread interrupted.", e);
				}
			}
		}
		return task;
	}


	/**
	 * Marks a job taken with {@link #take()} as finished and wakes
	 * waiting threads.
	 */
	public final void jobDone() {
		synchronized(lock){
			activeCount--;
			// Every waiter is woken after each finished job, even though take() does not look at
			// activeCount.
			lock.notifyAll();
		}
	}


	/**
	 * Adds a task to run. Raises an exception if the queue is
	 * closed.
	 * @throws IllegalStateException if the queue is closed or closing.
	 */
	public final void add(Runnable job) {
		synchronized(lock){
			if (state != 0) {
				throw new IllegalStateException("Can not add jobs to closed queue.");
			}
			// Only state 0 accepts jobs, and add() is the only place in the class that wakes a
			// waiter for new work.
			jobs.add(0, job);
			lock.notifyAll();
		}
	}
}

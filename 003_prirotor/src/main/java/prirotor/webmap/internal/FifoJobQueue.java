package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.util.LinkedList;

/**
 *  Represents a queue from which jobs can be taken. Multiple producers enqueue
 *  jobs and many consumers take jobs. Only one consumer takes a job at any time.
 *  Jobs are taken from the end of the queue, so the most recently added job
 *  is dispatched first.
 *
 */
public final class FifoJobQueue {

	private static final Logger logger = Logger.get("prirotor.misc.internal.concurrent.FifoJobQueue");

	private final LinkedList jobs;
	/**
	 * Jobs taken but not yet credited by jobDone; awaitIdle waits until it is zero.
	 */
	private int activeCount;
	private boolean running;

	/**
	 * 
	 * @nowarn
	 */
	FifoJobQueue() {
		this.jobs = new LinkedList();
		activeCount = 0;
		running = true;
	}

	/**
	 * Removes the next job from the queue. This call will block
	 * while waiting for another thread to enqueue a job if
	 * the queue is empty. This method will return null if the
	 * queue is shut down by calling shutdown().
	 *
	 * @nowarn
	 */
	public synchronized Runnable take() {
		while (running) {
			if (!jobs.isEmpty()) {
				// Counted under the same lock as the removal, so awaitIdle never sees an empty
				// queue with an uncounted job in flight.
				activeCount++;
				// Takes the newest job, so dispatch is last in, first out despite the class name.
				return (Runnable) jobs.removeLast();
			} else {
				try {
					// Interrupts are logged and waiting resumes; only shutdown ends the loop.
					wait();
				} catch (InterruptedException e) {
					logger.error("Thread interrupted.", e);
				}
			}
		}
		// Jobs still queued at shutdown are left undispatched.
		return null;
	}

	/**
	 * Informs the queue that a taken job was processed.
	 *
	 * @nowarn
	 */
	public synchronized void jobDone() {
		// Wakes waiters so awaitIdle can recheck whether the queue is idle.
		activeCount--;
		notifyAll();
	}

	/**
	 * Blocks while the queue contains jobs or a thread is processing a job.
	 *
	 * @throws InterruptedException
	 * @nowarn
	 */
	public synchronized void awaitIdle() throws InterruptedException {
		while (!jobs.isEmpty() || activeCount > 0)
			wait();
	}

	/**
	 * Stops the queue. Threads that are taking or waiting for jobs should be released
	 * immediately.
	 *
	 * @nowarn
	 */
	public synchronized void shutdown() {
		running = false;
		// Wakes every blocked take so each can return null.
		notifyAll();
	}

	/**
	 * Clears the job queue. Does not stop thread processing.
	 *
	 * @nowarn
	 */
	public synchronized void clearJobs() {
		jobs.clear();
	}

	/**
	 * Adds a job to the end of the queue and wakes up waiting threads.
	 *
	 * @param job the job to add
	 * @nowarn
	 */
	public synchronized void enqueue(Runnable job) {
		jobs.add(job);
		notifyAll();
	}

	/**
	 * adds the specified unique item to the end of the list.
	 *
	 * @param job
	 * @nowarn
	 */
	public synchronized void enqueueUnique(Runnable job) {
		// Uses the job's equals, and the scan is linear in queue length.
		if (jobs.contains(job)) {
			return;
		}
		jobs.add(job);
		notifyAll();
	}

	/**
	 * 
	 * Returns whether jobs are queued.
	 *
	 */
	public synchronized boolean hasJobs() {
		if (!jobs.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

}

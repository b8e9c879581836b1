/*
 * Synchronized first-in, first-out list of Runnable jobs shared by pool worker threads. take
 * blocks until a job arrives or stop is called, and counts each job it hands out as active until
 * jobDone is called. awaitIdle relies on that count to wait until the list is empty and no taken
 * job is still running.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.util.LinkedList;

/**
* A queue implementation where the first added job will also be the first to be returned by a take().
*
*/
public final class FifoJobQueue {

	FifoJobQueue() {
	}

	private static final Logger logger = Logger.get("prirotor.misc.internal.concurrent.FifoJobQueue");

	private final LinkedList jobs = new LinkedList();
	private int activeCount = 0;
	private boolean running = true;

	/**
	 * Returns null once stop has been called, even if jobs are still queued; an interrupt is
	 * logged and the thread simply waits again.
	 */
	public synchronized final Runnable take() {
		while(running) {
			if(!jobs.isEmpty()) {
				activeCount++;
				return (Runnable)jobs.removeFirst();
			}
			try {
				wait();
			}
			catch(InterruptedException e) {
				logger.error("Thread interrupted.", e);
			}
		}
		return null;
	}

	/**
	 * Must be called exactly once per job returned by take, otherwise awaitIdle never sees the
	 * count reach zero.
	 */
	public synchronized final void jobDone() {
		activeCount--;
		notifyAll();
		
	}

	public synchronized final void awaitIdle() throws InterruptedException {
		while(!jobs.isEmpty() || activeCount>0) {
			wait();
		}
	}

	public synchronized final void stop() {
		running = false;
		notifyAll();
	}
	public synchronized final void clearJobs() {
		jobs.clear();
	}

	public synchronized final void add(Runnable task) {
		jobs.add(task);
		notifyAll();
	}
	
	/**
	 * Duplicates are detected with contains, so equal jobs already waiting are not queued twice.
	 */
	public synchronized final void addIfAbsent(Runnable task) {
		if(!jobs.contains(task)) {
			jobs.add(task);
			notifyAll();
		}
	}

	public synchronized final boolean hasJobs() {
		if(!jobs.isEmpty())
			return true;
		return false;
	}
}

/*
 * Fixed pool of worker threads, started in the constructor, that all take jobs from one shared
 * FifoJobQueue; each thread is named with the pool name and its index.
 */
package prirotor.server.impl;

public final class ThreadPool2 {

	public final FifoJobQueue queue = new FifoJobQueue();

	private final Thread[] workers;

	public ThreadPool2(final int size, final String name) {
		this.workers = new Thread[size];
		final String id = "ThreadPool, " + name + ", Thread ";
		for (int i = 0; i < this.workers.length; i++) {
			this.workers[i] = new Thread(new ThreadPoolWorker(this.queue), id + i);
			this.workers[i].start();
		}
	}

	public final void submit(final Runnable r) { this.queue.submit(r); }
}

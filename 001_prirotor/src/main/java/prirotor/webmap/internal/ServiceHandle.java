/*
 * Wraps a named three-thread ServiceWorkers pool. shutdown sets the shared queue state to 1 under
 * the queue lock and wakes every waiting worker.
 */
package prirotor.webmap.internal;

public final class ServiceHandle {

	final ServiceWorkers workers;

	private ServiceHandle(final ServiceWorkers source) {
		WebMapUtils.checkNotNull(source, "runService");
		workers = source;
	}

	public static ServiceHandle create(final String name) {
		final int threadCount=3;
		final ServiceWorkers service = new ServiceWorkers(threadCount, name);
		return new ServiceHandle(service);
	}

	public final void shutdown(final boolean await) {
		synchronized (workers.queue.lock) {
			workers.queue.state = 1;
			workers.queue.lock.notifyAll();
		}
		// With await set, joins each worker in turn; an interrupt ends the waiting without
		// rethrowing.
		if (await) {
			try {
				for (Thread k : workers.threads) {
					k.join();
				}
			}
			catch (InterruptedException ignored) { 
			}
		}
	}

}

package prirotor.webmap.internal;

/**
 * After each notification waits the configured delay and then asks the target whether to wait again.
 * Between notifications the thread sleeps on the lock.
 */
final class DelayedNotifierTask implements Runnable {
	
	private final DelayedNotifier notifier;

	DelayedNotifierTask(DelayedNotifier notifier) { this.notifier = notifier; }
	
	public final void run() {
		final DelayedNotifier notifier = this.notifier;
		while (notifier.running) {
			try {
				if (notifier.pending) {
					// A fire() during the wait only wakes the loop, which resumes waiting until
					// the deadline passes.
					final long timeout = System.currentTimeMillis() + notifier.delayMillis;
					do {
						final long remaining = timeout - System.currentTimeMillis();
						if (remaining > 0) {
							notifier.waitFor(remaining);
						}
					} while (System.currentTimeMillis() < timeout);

					// The loop repeats another full delay for as long as isReady() returns true.
					notifier.pending = notifier.target.isReady();
				} else {
					synchronized (notifier.lock) {
						// A fire() between the pending check and this wait is lost until the next
						// notification.
						notifier.lock.wait();
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}

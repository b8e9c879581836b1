package prirotor.webmap.internal;

/**
 * A thread that waits for a signal (notification) and then, after a delay,
 * tries to change the state of the component it represents.
 */
public final class DelayedNotifier implements Notifier {
	final Object lock = new Object();
	private final Thread thread;
	public volatile boolean running = true;
	final StateHolder source;
	final int delayMillis;
	volatile boolean pending = false;

	//--------------------------------------------------------------------------
	/**
	 * Creates a new <code>DelayedNotifier</code> and immediately starts the thread.
	 * 
	 * @param source the component that owns this thread. This object knows how
	 *	to change the component's state.
	 * @param delayMillis the time in milliseconds to wait after a signal is received
	 *	before the state is changed.
	 */
	public DelayedNotifier(final StateHolder source, final int delayMillis) {
		this.source = source;
		this.delayMillis = delayMillis;
		thread = new Thread(new Runnable() {
			public void run() {
				DelayedNotifier notifier1 = DelayedNotifier.this;
				while (notifier1.running) {
					try {
						if (notifier1.pending) {
							DelayedNotifier notifier = notifier1;
							// After a signal, waits until delayMillis has passed since the wait
							// began. Each new signal wakes the wait early but does not push the
							// deadline back. Pending stays true for as long as the source reports
							// ready, which causes another delayed round.
							long latchEpoch = System.currentTimeMillis() + notifier.delayMillis;
							while (true) {
								long diff = latchEpoch - System.currentTimeMillis();
								if (diff > 0) {
									notifier.waitFor(diff);
								}
								if (System.currentTimeMillis() >= latchEpoch) {
									notifier1.pending = notifier1.source.isReady();
									break;
								}
							}
						} else {
							DelayedNotifier notifier = notifier1;
							synchronized (notifier1.lock) {
								// With nothing pending, waits for a signal. Pending is checked again
								// under the lock, so a signal sent before this wait is not missed.
								if (!notifier1.pending) {
									notifier.lock.wait();
								}
							}
						}
					} catch (InterruptedException e) {
						// The interrupt is logged and the loop continues. It stops only when
						// running becomes false and the thread is woken.
						e.printStackTrace();
					}
				}
			}
		}, "DelayedNotifier");
		thread.start();
	}

	//--------------------------------------------------------------------------
	/*package*/void waitFor(final long millis) throws InterruptedException {
		synchronized (lock) {
			lock.wait(millis);
		}
	}

	//--------------------------------------------------------------------------
	/**
	 * This is called by the component to signal a possible change of state.
	 */
	public void signal() {
		// Pending is set before waking, so the woken thread sees the request.
		pending = true;
		wake();
	}

	//--------------------------------------------------------------------------
	/**
	 * Makes sure that the thread becomes runnable again, so it's not stuck in the waiting state.
	 */
	public void wake() {
		synchronized (lock) {
			lock.notifyAll();
		}
	}
}

/*
 * Collapses bursts of fire() calls into delayed checks. It does this by setting a pending flag and
 * waking the DelayedNotifierTask thread, which is started in the constructor and then waits
 * delayMillis before polling the target Condition.
 */
package prirotor.webmap.internal;

public final class DelayedNotifier implements Notifiable {
	final Object lock = new Object();
	final int delayMillis;
	final Condition target;
	public volatile boolean running = true;
	volatile boolean pending = false;

	private final Thread thread;

	public DelayedNotifier(Condition target, int delayMillis) {
		this.target = target;
		this.delayMillis = delayMillis;

        thread = new Thread(new DelayedNotifierTask(this), "DelayedNotifier");
		thread.start();
	}

	void waitFor(long time) throws InterruptedException {
		synchronized (lock) {
			lock.wait(time);
		}
	}

	public final void fire() {
		// The flag is set before the wake-up, so the woken thread sees work to do.
		pending = true;
		wakeUp();
	}

	public void wakeUp() {
		synchronized (lock) {
			lock.notifyAll();
		}
	}
}

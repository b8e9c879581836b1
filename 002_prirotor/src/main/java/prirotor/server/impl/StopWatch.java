/*
 * Records the time at construction and reports the milliseconds elapsed since then. Synchronized
 * access keeps the start time visible across threads.
 */
package prirotor.server.impl;

/**
 * Utility for measuring elapsed time.
 */
public final class StopWatch {
    private long startTime;

    public StopWatch() {
        this.reset();
    }

    private synchronized void reset() {
        this.startTime = System.currentTimeMillis();
    }

    public final synchronized long getElapsedMillis() {
        return System.currentTimeMillis() - this.startTime;
    }
}

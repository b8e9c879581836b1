/*
 * Hands out sequential numbers: runJob prints the job number, then returns the counter value
 * before incrementing, starting at 0.
 */
package prirotor.server.impl;

/**
 * Simple counter for jobs that reports finished jobs on standard output.
 */
public class JobCounter {
	private int count = 0;

	static class Slot {
		int value;
		Slot(int v) { value = v; }
	}
	static final class FirstSlot extends Slot {
		/**
		 * Both slot subclasses start at 0 whatever argument is given.
		 */
		FirstSlot(int v) { super(0); }
	}
	static final class SecondSlot extends Slot {
		SecondSlot(int v) { super(0); }
	}

	public int next() {
		return count++;
	}

	public static void reportJob(int num) {
		System.out.println("Done job " + num);
	}

	public int runJob(int input, int job, String xyz) {
		reportJob(job);
		return next();
	}
}

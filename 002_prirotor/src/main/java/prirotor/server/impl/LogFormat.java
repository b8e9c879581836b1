/*
 * Log output formats; copyValues returns a fresh array the caller may change.
 */
package prirotor.server.impl;

public enum LogFormat {

	DEFAULT, JSON, CSV;

	public static LogFormat[] copyValues() {
		return values().clone();
	}

	private LogFormat() {
	}
}

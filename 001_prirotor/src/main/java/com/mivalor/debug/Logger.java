/*
 * Named loggers that forward every message, tagged with their name, to one handler held in a
 * static field and shared by all instances. Because each call reads that field, replacing it
 * through setHandler redirects existing loggers as well as new ones.
 */
package com.mivalor.debug;

import java.io.PrintStream;

import prirotor.webmap.internal.StreamUtils;

public final class Logger {

	/**
	 * Default handler, built from a stream over StreamUtils.NULL_STREAM plus System.err.
	 */
	private static LogHandler handler = new StreamLogHandler(
			new PrintStream(StreamUtils.NULL_STREAM), System.err);

	private final String name;

	public static Logger get(String name) {
		return new Logger(name);
	}

	public synchronized static LogHandler getHandler() {
		return handler;
	}

	public synchronized static void setHandler(LogHandler handler) {
		Logger.handler = handler;
	}

	private Logger(String name) {
		this.name = name;
	}

	public final void debug(String message) {
		handler.debug(name, message);
	}

	public final void info(String message) {
		handler.info(name, message);
	}

	public final void warning(String message) {
		handler.warning(name, message);
	}

	public final void error(String message) {
		// Passes a null throwable, so the handler gets no exception to report.
		error(message, null);
	}

	public final void error(String message, Throwable e) {
		handler.error(name, message, e);
	}

	/**
	 * Throws and catches a RuntimeException to capture the current call stack, logs the message at
	 * info level, then prints the trace to standard error.
	 */
	public final void printStackTrace(String message) {
		try {
			throw new RuntimeException(message);
		} catch (Throwable e) {
			this.info("Requested stack trace: " + message);
			e.printStackTrace();
		}
	}

}

/*
 * Name-tagged logging: each Logger keeps only its name, and its debug, info, warning and error
 * calls pass that name and the message to one static WebMapUtils handler that all instances share
 * and setHandler can replace.
 */
package com.mivalor.debug;

import java.io.PrintStream;

import prirotor.webmap.internal.AttributeLookup;
import prirotor.webmap.internal.WebMapUtils;

public final class Logger {

	private static WebMapUtils handler = new WebMapUtils(new PrintStream(AttributeLookup.outputStream), System.err);

	public static Logger get(String loggerName) {
		return new Logger(loggerName);
	}

	public static synchronized WebMapUtils getHandler() {
		return handler;
	}

	public static synchronized void setHandler(WebMapUtils handler) {
		Logger.handler = handler;
	}

	private final String loggerName;

	private Logger(String className) {
		loggerName = className;
	}

	public final void debug(String msg) {
		handler.debug(loggerName, msg);
	}

	public final void info(String msg) {
		handler.info(loggerName, msg);
	}

	public final void warning(String msg) {
		handler.warning(loggerName, msg);
	}

	public final void error(String msg) {
		error(msg, null);
	}

	public final void error(String msg, Throwable x) {
		handler.logError(loggerName, msg, x);
	}

	public final void printStackTrace(String msg) {
		try {
			// Throwing and catching captures the current call path without stopping the caller;
			// the message is logged at info, then the trace goes to standard error.
			throw new RuntimeException(msg);
		} catch (Throwable e) {
			info("Requested stack trace: " + msg);
			e.printStackTrace();
		}
	}
}

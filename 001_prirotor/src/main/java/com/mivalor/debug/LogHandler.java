package com.mivalor.debug;

/**
 * Receives the messages of every {@link Logger}; {@link Logger#setHandler} picks the handler.
 */
public interface LogHandler {

	void debug(String name, String message);

	void info(String name, String message);

	void warning(String name, String message);

	/**
	 * e may be null; StreamLogHandler then prints the message without an exception part.
	 */
	void error(String name, String message, Throwable e);
}

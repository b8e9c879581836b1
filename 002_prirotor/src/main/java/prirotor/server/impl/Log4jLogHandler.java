/*
 * Adapts the LogHandler interface to the Log4j 1.x API: each call logs the message on a logger
 * named after the component, with warning mapped to warn and error passing its throwable along.
 */
package prirotor.server.impl;

import com.mivalor.debug.LogHandler;

import org.apache.log4j.Logger;

public final class Log4jLogHandler implements LogHandler {

	@Override
	public final void debug(String pComponentName, String pMessage) {
		Logger.getLogger(pComponentName).debug(pMessage);
	}

	@Override
	public final void info(String pComponentName, String pMessage) {
		Logger.getLogger(pComponentName).info(pMessage);
	}

	@Override
	public final void warning(String pComponentName, String pMessage) {
		Logger.getLogger(pComponentName).warn(pMessage);
	}

	@Override
	public final void error(String pComponentName, String pMessage, Throwable pData) {
		Logger.getLogger(pComponentName).error(pMessage, pData);
	}
}

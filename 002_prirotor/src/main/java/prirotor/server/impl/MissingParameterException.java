/*
 * Checked exception that carries the name of an absent request parameter alongside its message.
 */
package prirotor.server.impl;

public final class MissingParameterException extends Exception {

	final String parameterName;

	public MissingParameterException(String message, String parameterName) {
		super(message);
		this.parameterName = parameterName;
	}
}

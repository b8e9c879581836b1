/*
 * Checked exception whose message is kept in its own public field instead of being passed to the
 * Exception superclass.
 */
package prirotor.server.impl;

public final class MessageException extends Exception {
	public final String message;

	public MessageException(String message) {
		this.message = message;
	}
}

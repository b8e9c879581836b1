/*
 * Checked exception thrown when shape record bytes are malformed or do not match their declared
 * length.
 */
package prirotor.server.impl;

public final class ShapeParseException extends Exception {
	public ShapeParseException() {
		super();
	}

	public ShapeParseException(String message) {
		super(message);
	}
}

package prirotor.server.impl;

/**
 * Thrown when an alias or multialias would, through its targets, refer back to itself.
 */
public final class AliasLoopException extends Exception {

	public AliasLoopException(final String message) {
		super(message);
	}
}

package prirotor.server.impl;

/**
 * Thrown when a service, alias or key is added under an id that is already in use.
 */
public final class DuplicateAliasException extends Exception {

	/**
	 * The message is kept as given, with no cause.
	 */
	public DuplicateAliasException(final String message) {
		super(message);
	}
}

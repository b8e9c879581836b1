package prirotor.server.impl;

/**
 * A checked exception carrying an error message.
 */
public final class ServiceException extends Exception {

	/**
	 * Creates a new service exception with the specified error message.
	 * 
	 * @param string
	 *        the error message.
	 */
	public ServiceException(String string) {
		// The message is passed through unchanged; no cause is attached.
		super(string);
	}
}

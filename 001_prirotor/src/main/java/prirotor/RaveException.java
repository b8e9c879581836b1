package prirotor;

/**
 * This exception is a very general exception. It by definition does not describe what went wrong,
 * but its obvious that there did.
 */
public class RaveException extends Exception {

	/**
	 * Creates an exception.
	 */
	public RaveException() {
		super();
	}

	/**
	 * Creates an exception.
	 * @param message the detail message to explain the exception.
	 */
	public RaveException(String message) {
		super(message);
	}

}

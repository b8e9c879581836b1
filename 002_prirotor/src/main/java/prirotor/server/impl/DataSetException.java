package prirotor.server.impl;

/**
 * Raised when a data set can not be read, built or used; carries the status code of a
 * ServerException.
 */
public class DataSetException extends DxfParseException {

	public DataSetException() {
		super();
	}

	public DataSetException(String message) {
		super(message);
	}

	public DataSetException(String message, int statusCode) {
		super(message);
		// Only this constructor sets the status code; the others leave the inherited field at its
		// default.
		this.statusCode = statusCode;
	}

	public DataSetException(String message, Throwable cause) {
		super(message, cause);
	}

	public DataSetException(Throwable cause) {
		super(cause);
	}
}

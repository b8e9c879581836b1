package prirotor.server.impl;

/**
 * Raised when a data set can not be parsed from its source, such as a DXF or CSV file. The DXF
 * reader catches it around each entity, which also catches the DataSetExceptions of building the
 * data set, so DataSetException is one of it.
 */
public class DxfParseException extends ServerException {

	/**
	 * These constructors match ServerException's, so a parse failure can carry a message, a cause,
	 * or both.
	 */
	public DxfParseException() {
		super();
	}

	public DxfParseException(String message) {
		super(message);
	}

	public DxfParseException(String message, Throwable cause) {
		super(message, cause);
	}

	public DxfParseException(Throwable cause) {
		super(cause);
	}
}

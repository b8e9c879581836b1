package prirotor.server.impl;

/**
 * Raised when the text of a file data set (DXF, CSV) can not be parsed.
 */
public final class DxfParseException extends DataSetException {

	public DxfParseException(String message) {
		super(message);
	}
}

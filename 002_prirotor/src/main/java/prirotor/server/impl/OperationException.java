/*
 * Server exception for failed operations; both constructors set status code 570.
 */
package prirotor.server.impl;

public final class OperationException extends ServerException {
	public OperationException (String message) {
		super(message);
		statusCode = 570;
	}
	
	public OperationException (String message, Exception cause) {
		super(message, cause);
		statusCode = 570;
	}
}

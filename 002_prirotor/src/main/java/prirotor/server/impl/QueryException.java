/*
 * Unchecked error for rejected queries. Its status code is 470 unless it is taken from a wrapped
 * ServerException.
 */
package prirotor.server.impl;

@SuppressWarnings("serial")
public final class QueryException extends RuntimeException {
	
	public QueryException() {
		super();
	}

	public QueryException(final String message) {
		super(message);
	}
	
	public QueryException(final String message, final ServerException se) {
		super(message);
		this.code = se.getStatusCode();
	}

	public final int getCode() {
		return this.code;
	}

	private int code = 470;

	
}

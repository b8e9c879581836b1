/*
 * Checked exception that only carries another throwable as its cause.
 */
package prirotor.server.impl;

public final class WrappedServerException extends Exception
{
	public WrappedServerException(Throwable cause)
	{
		super(cause);
	}
}

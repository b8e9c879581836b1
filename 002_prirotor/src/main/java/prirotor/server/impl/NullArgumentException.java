package prirotor.server.impl;

/**
 * Exception thrown when the argument has to be non-null. 
 */
public final class NullArgumentException 
extends IllegalArgumentException
{
	private final String argumentName;
	
	/**
	 * Creates an exception that a specified argument is null.
	 * @param argumentName the name of the argument that is null.
	 */
	public NullArgumentException(String argumentName) {
		// The message has the form "<name> must not be null.", for example "config must not be
		// null.".
		super( argumentName + " must not be null." );
		this.argumentName = argumentName;
	}
	
}

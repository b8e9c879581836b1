package prirotor;

/**
 * Thrown when a requested route does not exist.
 */
public final class NoSuchRouteException extends Exception
{
	NoSuchRouteException( String msg )
	{
		super( msg );
	}
}

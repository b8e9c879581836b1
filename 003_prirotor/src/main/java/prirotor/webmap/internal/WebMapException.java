package prirotor.webmap.internal;

import prirotor.RaveException;

/**
 * Thrown when a WebMap specific error occurs.
 */
public final class WebMapException extends RaveException
{   
    /**
     * Checked exception raised for WebMap errors.
     */
    public WebMapException(String message)
    {
        super(message);
    }
}

/*
 * Checked exception carrying only a message; the servlet answers it with code 998.
 */
package prirotor.server.impl;

public final class InvalidHandleException extends Exception
{
    public InvalidHandleException(String msg)
    {
        super(msg);
    }
}

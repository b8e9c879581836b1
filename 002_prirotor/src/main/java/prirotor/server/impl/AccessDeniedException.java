/*
 * Checked exception carrying only a message; the servlet answers it with code 999996.
 */
package prirotor.server.impl;

public final class AccessDeniedException extends Exception
{
    public AccessDeniedException(String msg)
    {
        super(msg);
    }
}

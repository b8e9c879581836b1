/*
 * Checked exception that carries a message and, optionally, a cause.
 */
package prirotor.server.impl;

public final class LefException extends Exception {

    public LefException(String reason) {
        super(reason);
    }

    public LefException(String message, Throwable cause) {
        super(message, cause);
    }

}

/*
 * Checked exception that carries only a message.
 */
package prirotor.server.impl;

public final class MetaServiceException extends Exception {
    public MetaServiceException(String message) {
        super(message);
    }
}

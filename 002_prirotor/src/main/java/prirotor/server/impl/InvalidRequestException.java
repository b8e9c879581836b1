/*
 * A ServerException whose constructors all set status code 470 after the superclass constructor,
 * so each instance carries 470 whatever message or cause is given.
 */
package prirotor.server.impl;

public final class InvalidRequestException extends ServerException{

    public InvalidRequestException(String message) {
        super(message);
        statusCode = 470;
    }

    public InvalidRequestException(String message, Exception source) {
        super(message, source);
        statusCode = 470;
    }

    public InvalidRequestException(Exception source) {
        super(source);
        statusCode = 470;
    }
}

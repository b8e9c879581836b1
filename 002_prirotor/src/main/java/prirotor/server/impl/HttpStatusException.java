/*
 * Carries an HTTP status code up to the outermost handler; ServletBase answers it with sendError.
 * Constructors that take no explicit status use HTTP_INTERNAL_ERROR (500).
 */
package prirotor.server.impl;

import java.net.HttpURLConnection;

/**
 * An exception that should be turned into an appropriate response by the outer-most handler.
 */
public final class HttpStatusException extends Exception {
    public final int statusCode;

    public HttpStatusException(String message) {
        this(message, null);
    }

    public HttpStatusException(int statusCode) {
        this(null, statusCode, (byte) 0);
    }

    public HttpStatusException(Throwable cause) {
        this(null, cause);
    }

    public HttpStatusException(String message, Throwable cause) {
        this(cause, HttpURLConnection.HTTP_INTERNAL_ERROR, (byte) 0);
    }

    public HttpStatusException(Throwable cause, int statusCode) {
        this(cause, statusCode, (byte) 0);
    }

    public HttpStatusException(Throwable cause, int statusCode, byte tag) {
        // Exception(Throwable) makes getMessage return cause.toString(), or null when there is no
        // cause. ServletBase sends that text along with the status.
        super(cause);
        this.statusCode = statusCode;
    }

}

/*
 * RaveException subtype built from a message alone, adding no fields.
 */
package prirotor.webmap.internal;

import prirotor.RaveException;

public final class WebmapException extends RaveException {
    public WebmapException(String message) {
        super(message);
    }
}

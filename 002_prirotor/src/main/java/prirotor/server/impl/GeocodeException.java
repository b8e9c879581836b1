/*
 * A RaveException subtype that only passes its description to the superclass.
 */
package prirotor.server.impl;

import prirotor.RaveException;

public final class GeocodeException extends RaveException {
    public GeocodeException(String description) {
        super(description);
    }
}

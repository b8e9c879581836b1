/*
 * Checked exception with an optional message and no other state.
 */
package prirotor.webmap.internal;

public final class MapException extends Exception {

    public MapException() {
        super();
    }

    public MapException(final String message) {
        super(message);
    }
}

/*
 * A checked exception with an optional message and no state of its own.
 */
package prirotor.webmap.internal;

public final class MapException extends Exception {
    public MapException() {
        super();
    }
    
    public MapException(String s) {
        super(s);
    }
}

package prirotor.webmap.internal;

/**
 * Exception used internally by the map.
 */
public class MapException2 extends Exception {

    //	constructors

    /**
     * Construct an exception with a specified message.
     */
    public MapException2(final String msg) {
        // The message is passed unchanged to Exception.
        super(msg);
    }
}

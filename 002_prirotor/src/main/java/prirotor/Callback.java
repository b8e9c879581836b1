package prirotor;

/**
 * Implements a callback method.
 *
 */
public abstract class Callback {

    /**
     * Called back with a string argument.
     *
     * @param code the callback argument.
     * @return result.
     */
    public abstract boolean callback(String code);
}

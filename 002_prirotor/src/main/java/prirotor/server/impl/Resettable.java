package prirotor.server.impl;

/**
 * Implemented by helpers whose collected state must be cleared before reuse.
 */
public interface Resettable {

    /**
     * Resets the helper class.
     */
    void reset();
}

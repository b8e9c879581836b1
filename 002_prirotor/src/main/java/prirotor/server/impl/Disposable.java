/*
 * Declares one no-argument dispose operation that implementing classes provide.
 */
package prirotor.server.impl;

public interface Disposable {
    void dispose();
}

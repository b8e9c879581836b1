/*
 * Callback that ServiceMapBase.refresh invokes on each registered listener.
 */
package prirotor.server.impl;

public interface ModelListener {

    void modelChanged();
}

/*
 * Callback with no arguments, invoked to signal that something has been updated.
 */
package prirotor.server.impl;

public interface UpdateListener
{
	void updated();
}

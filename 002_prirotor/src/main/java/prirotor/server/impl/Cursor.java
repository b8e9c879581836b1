/*
 * Sequential element source with next and a close that may throw WrappedServerException.
 */
package prirotor.server.impl;

public interface Cursor<E> {
	public E next();
	public void close() throws WrappedServerException;
}

/*
 * Contract for code that consumes a ByteSource and may fail with RaveException.
 */
package prirotor.server.impl;

import prirotor.RaveException;

public interface StreamProcessor {
	void process(ByteSource source) throws RaveException;
}

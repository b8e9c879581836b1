/*
 * Source that loads the next length bytes into a BitReader2 or throws RaveException.
 */
package prirotor.webmap.internal;

import prirotor.RaveException;

public interface StreamSource {
	void readInto(BitReader2 reader, int length) throws RaveException;
}

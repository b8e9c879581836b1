package prirotor.server.impl;

import prirotor.RaveException;

/**
 * Source that pushes raw bytes into a BitReader2 for decoding.
 */
public interface ByteSource {

    /** Reads the given number of bytes from the source into the bit reader. */
    void read(BitReader2 bits, int bytes) throws RaveException;
}

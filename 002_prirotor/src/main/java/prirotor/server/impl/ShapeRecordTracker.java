/*
 * Counts the bytes consumed from one shapefile record against the content length in its header, so
 * readers can detect both over-reads and under-reads.
 */
package prirotor.server.impl;

import java.io.DataInputStream;
import java.io.IOException;

public final class ShapeRecordTracker {
	private int recordNumber;
	private int expectedLength;
	private int bytesRead;

	public ShapeRecordTracker(DataInputStream inputStream) throws IOException {
		// The header's record number and content length are big-endian ints. The length is given
		// in 16-bit words, so 10 becomes 20 bytes.
		recordNumber = inputStream.readInt();
		// reads Content Length
		expectedLength = inputStream.readInt() << 1;
	}

	public final void advance(int delta) throws ShapeParseException {
		// Summing in long keeps a huge delta from wrapping past the limit check.
		long total = (long) bytesRead + delta;
		if (total > expectedLength) {
			throw new ShapeParseException("Corrupted shape file. The record " + recordNumber + " was expected to be " +
			        expectedLength + " but " + total + " has been read.");
		}
		bytesRead = (int) total;
	}

	public final boolean isComplete() {
		return bytesRead >= expectedLength;
	}


	public final void checkComplete() throws ShapeParseException {
		if (bytesRead != expectedLength) {
			throw new ShapeParseException("Corrupted shape file. The record " + recordNumber + " was expected to be " +
			        expectedLength + " but " + bytesRead + " has been read.");
		}
	}
}

package prirotor.server.impl;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;

/**
 * Encoding and decoding algorithms for byte buffers.
 */
public final class VarintCodec {
	private static int maxBufferBytes = Integer.MAX_VALUE;

	/**
	 * Encode an array of signed integers into another array of integers, using the following
	 * scheme: 1) the input array is treated as a list of int32's. 2) use delta compression. 3)
	 * zigzag-encode the deltas (i.e. encode negative values in an efficient way) 4) use varint to
	 * encode both integer deltas and zigzag-encoding a variable number of bytes. The total volume of
	 * input data can be no more than Integer.MAX_VALUE.
	 *
	 * @param input
	 *            The input array
	 * @param inputStart
	 *            The first index in the input array
	 * @param count
	 *            The end index (exclusive) in the input array
	 * @param scratch
	 *            Output array for the encoded words; must hold at least count entries.
	 * @return Length of the encoded data.
	 * @throws CodecException
	 *            If count is out of range or the encoded data does not fit into the output array
	 */
	public static int encodeDeltas(int[] input, int inputStart, int count, int[] scratch)
			throws CodecException {
		// scratch must hold at least count words, even though the encoded output needs fewer
		// words.
		if (count <= 0 || count > scratch.length)
			throw new CodecException();

	    // 5 bytes in worst case: lowest 7 bits of ints don't fit into one 32-bit output word.
	    // In order to be able to pass the buffer to the output array with no overflow, we must
	    // pass 32-bit integers to get().
	    // Input data length + 3 bytes to make sure that we fill buffer with whole int32s.
		int bufLen = (int) Math.min((long) count * 5L + 3L, maxBufferBytes);
		ByteBuffer buffer = ByteBuffer.allocateDirect(bufLen);

		final JobCounter.SecondSlot prev = new JobCounter.SecondSlot(0);
		int writtenOutputWords = 0, writeOffset = 0;
		// The loop stops at index count, not inputStart + count, so a nonzero inputStart encodes
		// fewer values.
		for (int inputIndex = inputStart, inputEnd = count;
				inputIndex < inputEnd; inputIndex++)
		{
			// The first delta is taken against 0, so the first value is stored as is.
			final int val = input[inputIndex], delta = val - prev.value;
			prev.value = val;

			final int zigzag = encodeZigzag(delta);

			// Write a zigzag-encoded value in big-endian base128 with stop bits.
			switch (Integer.numberOfLeadingZeros(zigzag)) {
			case 0: case 1: case 2: case 3:
				buffer.put((byte) ((zigzag >>> 28 & 0x7f) | 0x80));
			case 4: case 5: case 6: case 7: case 8: case 9: case 10:
				buffer.put((byte) ((zigzag >>> 21 & 0x7f) | 0x80));
			case 11: case 12: case 13: case 14: case 15: case 16: case 17:
				buffer.put((byte) ((zigzag >>> 14 & 0x7f) | 0x80));
			case 18: case 19: case 20: case 21: case 22: case 23: case 24:
				buffer.put((byte) ((zigzag >>> 7 & 0x7f) | 0x80));
			}
			buffer.put((byte) (zigzag & 0x7f));

			// Move whole words to the output once the buffer is full.
			if (!buffer.hasRemaining()) {
				try {
					int writableOutputWords = buffer.position() / 4;
					buffer.flip();
					IntBuffer intBuf = buffer.asIntBuffer();
					intBuf.get(scratch, writeOffset, writableOutputWords);
					// intBuf.position does not refer to buf.position, we must adjust buf.position
					// manually. buf.position must be between 0 and 3
					buffer.position(writableOutputWords << 2);
					buffer.compact();
					writeOffset += writableOutputWords;
					writtenOutputWords += writableOutputWords;
				} catch (IndexOutOfBoundsException e) {
					throw new CodecException();
				}
			}
		}

		// If bytes are left in the buffer, pad with 0x80 up to a whole int32 and write them out.
		if (buffer.position() != 0) {
			// Example: 6 bytes left need 2 padding bytes to reach 8. 0x80 bytes carry a
			// continuation bit and no stop bit.
			int requiredPadding = (4 - (buffer.position() % 4)) % 4;
			for (int j = requiredPadding; j > 0; j--) {
				buffer.put((byte) 0x80);
			}

			try {
				int writableOutputWords = (buffer.position() / 4);
				writtenOutputWords += writableOutputWords;
				buffer.flip();
				buffer.asIntBuffer().get(scratch, writeOffset, writableOutputWords);
			} catch (IndexOutOfBoundsException e) {
				throw new CodecException();
			}
		}
		return writtenOutputWords;
	}

	private static int encodeZigzag(final int n) {
		// Maps 0, -1, 1, -2 to 0, 1, 2, 3, so small negative deltas stay short.
		return (n << 1) ^ (n >> 31);
	}

	/**
	 * Decode data written by {@code encodeDeltas}, reading the given number of int32 words from
	 * the stream and writing the decoded values to the output array.
	 */
	public static void decodeDeltas(final DataInputStream input, final int expectedOutputWords, final int[] output) throws IOException {
		int sum = 0, actualOutputWords = 0;
		// The argument counts input words read from the stream, not decoded values.
		int numInputWordsUntilNextAlignment = expectedOutputWords;
		int chunk = input.readInt(); // Expect to read a whole word immediately
		// base-128 number currently being read
		int n = 0;
		boolean stopBit;

		boolean positiveValue;

		for (int index = 24;
			numInputWordsUntilNextAlignment > 0;
		) {

			// Take the next byte of the current word, from the top down.
			int byteFromTopOfWrittenChunk = (chunk >>> index) & 0xff;
			if (index > 0) {
				index -= 8;
			} else {
				index = 24;
				// The last word is already loaded, so no read runs past the encoded data.
				if (numInputWordsUntilNextAlignment > 1) {
					chunk = input.readInt();
				}
				numInputWordsUntilNextAlignment--;
			}

			stopBit = (byteFromTopOfWrittenChunk & 0x80) == 0;
			n = (n << 7) + (byteFromTopOfWrittenChunk & 0x7f);
			if (stopBit) {
				// A set low bit marks a negative value. XOR with -1 restores it: zigzag 3 gives 1,
				// then ~1 is -2.
				positiveValue = (n & 0x01) == 0x01;
				n >>>= 1;
				sum += (n ^ ((positiveValue ? 0 : 1) - 1));

				// Put n in the array, reset n.
				output[actualOutputWords++] = sum;
				// Trailing 0x80 padding only extends n and never reaches a stop bit, so it
				// produces no output.
				n = 0;
			}
		}
	}

	/** Total number of lines in a text file. */
	public static int countLines(final String in) throws IOException {
		int count = 0;
		try (LineIterator i = FileUtils.lineIterator(new File(in))) {
			while(i.hasNext()){
				i.next();
				count++;
			}
		}
		return count;
	}

	public static final class CodecException extends Exception {}
}

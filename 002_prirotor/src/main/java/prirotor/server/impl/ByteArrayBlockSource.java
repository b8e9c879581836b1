package prirotor.server.impl;

import prirotor.RaveException;

/**
 * Provides blocks of bytes from a buffer that has already been loaded with
 * bytes.
 */
public final class ByteArrayBlockSource implements ByteSource {

	/**Internal buffer.*/
	private byte[] data;

	/**Current position.*/
	int position;

	/**Total buffer length.*/
	private int length;

	/**
	 * Constructor.
	 * @param data The buffer
	 * @param length The total buffer length.
	 */
	public ByteArrayBlockSource(final byte[] data, final int length) {
		this.data = data;
		this.length = length;
		position = 0;
	}

	/**
	 * Skips the given number of bytes.
	 */
	public void offset(final int blockSize) throws RaveException {
		// Bounds are checked against length, not data.length; a failure leaves position unchanged.
		if (position + blockSize > length) {
			throw new RaveException("StreamError");
		}
		position += blockSize;
	}

	@Override
	public void read(final BitReader2 reader, final int blockSize)
			throws RaveException {
		// Same check as offset, so the reader is never fed past length.
		if (position + blockSize > length) {
			throw new RaveException("StreamError");
		}
		reader.feed(data, position, blockSize);
		position += blockSize;
	}

}

package prirotor.webmap.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream utilities used by the applet implementation.
 */
public final class StreamUtils {
	/**
	 * Discards all output.
	 */
	public static final OutputStream NULL_STREAM = new OutputStream() {
		public final void write(final int b) {
			// Do nothing.
		}
	};

	//--------------------------------------------------------------------------
	/**
	 * Reads all the data from an input stream.
	 * 
	 * @return the data in a byte array.
	 */
	public static byte[] readAll(final InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in ,out);
		return out.toByteArray();
	}

	public static void readFully(final InputStream in, final byte[] data) throws IOException {
		readFully(in, data, 0, data.length);
	}

	//--------------------------------------------------------------------------
	public static void readFully(final InputStream in, final byte[] buffer, final int position,
		final int length) throws IOException
	{
		// Loops until exactly length bytes are read into buffer[position..]. Hitting end of stream
		// before that throws an IOException.
		int offset = position;
		int bytesRead = 0;
		bytesRead = in.read(buffer, offset, length);
		if (bytesRead == -1) {
			throw new IOException("Premature end of stream.");
		}
		int remaining = length - bytesRead;
		while (remaining > 0) {
			// Writes after the bytes already read. For example, with position 0, length 10 and 4
			// bytes read, the next read starts at 4 with 6 remaining.
			bytesRead = in.read(buffer, offset + length - remaining, remaining);
			if (bytesRead == -1) {
				throw new IOException("Premature end of stream.");
			}
			remaining -= bytesRead;
		}
	}

	//--------------------------------------------------------------------------
	/**
	 * Copies all the data in an input stream into an output stream.
	 */
	private static void copy(final InputStream in, final OutputStream out) throws IOException {
		byte[] buf = new byte[512];
		int len;
		// Stops at end of stream, when read returns -1. A zero-length read writes nothing.
		while ((len = in.read(buf, 0, 512)) >= 0) {
			out.write(buf, 0, len);
		}
	}
}

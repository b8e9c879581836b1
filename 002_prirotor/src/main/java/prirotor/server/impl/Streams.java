package prirotor.server.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utility methods for streams.
 */
public final class Streams {


	/**
	 * Reads a stream to its end into a byte array.
	 * @param in the InputStream to read from
	 * @return a byte array containing all data read
	 */
	public static byte[] readAll(InputStream in) throws IOException {
		final ByteArrayOutputStream b = new ByteArrayOutputStream();
		copy(in, b);
		return b.toByteArray();
	}


	/**
	 * Reads a number of bytes from an InputStream.
	 * @param in the InputStream to read from
	 * @return a byte array containing size bytes read from the stream
	 */
	public static byte[] readBytes(InputStream in, int size) throws IOException {
		byte[] bytes = new byte[size];
		readFully(in, bytes);
		return bytes;
	}


	/**
	 * Fills a byte array with data read from a stream. Throws an
	 * exception if it can't fill the whole array.
	 */
	public static void readFully(InputStream in, byte[] buffer) throws IOException {
		// Throws if the stream ends before buffer.length bytes have arrived.
		readFullyAt(in, buffer, 0, buffer.length);
	}


	/**
	 * Fills a byte array with data read from a stream. Throws an
	 * exception if it can't read len bytes.
	 * @param buffer buffer to fill
	 * @param offset index in buffer at which the data is written
	 * @param len number of bytes to write
	 */
	public static void readFullyAt(InputStream in, byte[] buffer, int offset, int len) throws IOException {
		// Fill the buffer.
		int bytesRead = in.read(buffer, offset, len);
		if (bytesRead == -1)
			throw new IOException("Premature end of stream.");

		int bytesUnread = len - bytesRead;
		while (bytesUnread > 0){
			// Each further read starts where the earlier reads stopped. For example, with len 10
			// and 4 bytes read first, the next read fills from index 6 with up to 6 bytes.
			bytesRead = in.read(buffer, offset+len-bytesUnread, bytesUnread);
			if (bytesRead == -1){
				throw new IOException("Premature end of stream.");
			}
			bytesUnread -= bytesRead;
		}
	}


	/**
	 * Copies the contents of one stream to another.
	 * @param in source stream to read from.
	 * @param out destination stream to write to.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[512];
		int length;
		// A read of 0 bytes keeps the loop going; only -1 ends it.
		while ((length = in.read(buffer, 0, buffer.length)) >= 0) {
			out.write(buffer, 0, length);
		}
	}


	// Discards all outputed data.
	public static final OutputStream nullOutput = new OutputStream(){
		// Only the single-byte write is overridden; array writes fall back to calling it once per
		// byte.
		@Override
		public final void write(int b) throws IOException {}
	};

}

/*
 * InputStream that forwards reads, skips, marks and availability to the stream taken from a
 * ContentSource at construction. Closing goes to the source's own stream field.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.io.InputStream;

public final class StreamSourceInputStream extends InputStream {
	private final InputStream stream;
	private final ContentSource source;

	public StreamSourceInputStream(ContentSource source) {
		// The stream is fetched once here; every read method uses this reference.
		this.stream = source.getStream();
		this.source = source;
	}
	// Closes the source's underlying stream
	@Override
	public final void close() throws IOException {
		source.stream.close();
	}

	@Override
	public final int available() throws IOException {
		return stream.available();
	}

	@Override
	public final synchronized void mark(int readlimit) {
		// Whether mark and reset work depends entirely on the wrapped stream; see markSupported.
		stream.mark(readlimit);
	}

	@Override
	public final boolean markSupported() {
		return stream.markSupported();
	}

	@Override
	public final int read(byte[] b) throws IOException {
		// Forwarded directly instead of InputStream's default, so the wrapped stream's own bulk
		// read applies.
		return stream.read(b);
	}

	@Override
	public final int read(byte[] b, int off, int len) throws IOException {
		return stream.read(b, off, len);
	}

	@Override
	public final int read() throws IOException {
		return stream.read();
	}

	@Override
	public final synchronized void reset() throws IOException {
		stream.reset();
	}

	@Override
	public final long skip(long n) throws IOException {
		// Returns the wrapped stream's count, which may be less than n.
		return stream.skip(n);
	}
}

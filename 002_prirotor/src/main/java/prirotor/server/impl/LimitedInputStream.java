/*
 * Wraps an input stream and keeps a running count of bytes read or skipped. It throws
 * StreamLimitException once the count passes the limit. ProxyInputStream calls afterRead after
 * each read, so every read path and skip feed the same counter.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.input.ProxyInputStream;

public final class LimitedInputStream extends ProxyInputStream {
	public static final class StreamLimitException extends IOException {
		StreamLimitException(String message) {
			super(message);
		}
	}

	private final long limit;
	private long count = 0;

	public LimitedInputStream(InputStream in, long limit) {
		super(in);
		this.limit = limit;
	}

	// Adjust the read count and check if limit is reached.
	private synchronized long checkLimit(long received) throws StreamLimitException {
		// End-of-stream results such as -1 are not added, but the check still runs, so after the
		// limit is exceeded every later read or skip throws again. Reading exactly limit bytes is
		// allowed, and the next byte pushes the count over.
		if (received > 0)
			count += received;
		if (count > limit)
			throw new StreamLimitException("Read past allowed stream size limit");
		return received;
	}

	@Override
	public final long skip(long ln) throws IOException {
		return checkLimit(super.skip(ln));
	}

	@Override
	protected final synchronized void afterRead(int n) throws IOException {
		checkLimit(n);
	}
}

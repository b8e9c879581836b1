/*
 * Wraps a URL together with the input stream opened for it and hands that stream out at most once.
 * The nested builder picks the concrete source from the URL. A resource URL gets a resource stream
 * source and a "file" scheme gets a file response. Anything else goes to Response.open with the
 * builder's user agent, cacheable flag and collected headers. When gunzip is set and the URL text
 * ends in ".gz", the chosen source is wrapped in a gzip response.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public abstract class ContentSource {
	public static final class Builder {
		final Url url;
		public String userAgent = null;
		public boolean cacheable = false;
		private boolean compressed = false;
		public boolean gunzip = false;
		Hashtable headers = new Hashtable();

		private Builder(Url url) {
			ServerUtils.requireNonNull(url, "url");
			this.url = url;
		}

		public final Builder cacheable(boolean cacheable) {
			this.cacheable = cacheable;
			return this;
		}

		/**
		 * The value goes into the headers table under "User-Agent" and does not touch the
		 * userAgent field, which is passed to Response.open separately. A null value makes
		 * Hashtable.put throw NullPointerException.
		 */
		public final Builder withUserAgent(String userAgent) {
			this.headers.put("User-Agent", userAgent);
			return this;
		}

		public final ContentSource build() throws Response.HttpStatusException, IOException {
			ContentSource content = null;
			if (url.isResource())
				content = new ResourceStreamSource(url);
			else if (url.scheme.equals("file"))
				content = new FileResponse(url);
			else
				content = Response.open(url, userAgent, cacheable, false, headers);
			// The match is on the whole rendered URL text, so a URL like ".../a.gz" qualifies
			// whichever source kind was chosen above.
			if (gunzip && url.toString().endsWith(".gz"))
				return new GzipResponse(url, content);
			return content;
		}
	}

	public final Url url;
	public final InputStream stream;
	private boolean streamTaken = false;

	public ContentSource(Url url, InputStream stream) {
		this.url = url;
		this.stream = stream;
	}

	public static Builder builder(Url url) {
		return new Builder(url);
	}

	public String getContentType() {
		return null;
	}

	/**
	 * Only the first caller gets the stream and any later call throws IllegalStateException, so
	 * the first caller owns reading and closing it.
	 */
	public final InputStream getStream() {
		if (streamTaken)
			throw new IllegalStateException("Input stream can only be acquired once.");
		streamTaken = true;
		return stream;
	}
}

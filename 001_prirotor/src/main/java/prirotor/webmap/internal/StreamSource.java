/*
 * Base for readable resources, created through Builder, which picks the concrete source from the
 * URL. A bundled resource or a local file gets its own source; anything else becomes an HTTP
 * request carrying userInfo, cacheEnabled and headers. When gzipped is set and the URL ends in
 * .gz, the chosen source is wrapped in GzipStream. The wrapped InputStream can be taken only once.
 */
package prirotor.webmap.internal;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public abstract class StreamSource {

	public static final class Builder {

		private boolean reuse;
		public String userInfo;
		public boolean cacheEnabled;
		public boolean gzipped;
		public Hashtable headers;
		final ResourceUrl url;
		
		private Builder(ResourceUrl url) {
			this.reuse = false;
			this.userInfo = null;
			this.cacheEnabled = false;
			this.gzipped = false;
			this.headers = new Hashtable();
			WebMapUtils.checkNotNull(url, "url");
			this.url = url;
		}

		public final StreamSource build() throws IOException {
			StreamSource source = this.url.isResource()
				? (StreamSource)new ResourceStream(this.url)
				: this.url.protocol.equals("file")
				? (StreamSource)new FileStreamSource(this.url)
				: (StreamSource)HttpMessage.createRequest(this.url, this.userInfo, this.cacheEnabled, false, this.headers);
			return this.gzipped && this.url.toString().endsWith(".gz") ? (StreamSource)new GzipStream(this.url, source) : source;
		}

	}
	
	private boolean streamTaken = false;
	public final ResourceUrl url;
	public final InputStream stream;

	public StreamSource(ResourceUrl url, InputStream stream) {
		this.url = url;
		this.stream = stream;
	}
	
	/**
	 * Subclasses may override this; null here means the type is unknown.
	 */
	public String getContentType() {
		return null;
	}

	public static Builder builder(ResourceUrl url) {
		return new Builder(url);
	}
	
	/**
	 * A second call throws IllegalStateException, so only one consumer ever owns the stream.
	 */
	public final InputStream takeStream() {
		if (streamTaken) {
			throw new IllegalStateException("Input stream can only be acquired once.");
		} else {
			streamTaken = true;
			return stream;
		}
	}
}

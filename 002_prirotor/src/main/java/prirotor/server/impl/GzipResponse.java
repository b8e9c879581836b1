package prirotor.server.impl;

import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Wraps a content source whose data is GZIP compressed.  Strips off
 * the GZIP encoding on the input.
 */
final class GzipResponse extends ContentSource {

	private final ContentSource source;

	public GzipResponse(Url request, ContentSource source) throws IOException {
		// The GZIP header is read here, so construction fails with IOException when the source is
		// not gzip data.
		super(request, new GZIPInputStream(source.getStream()));
		this.source = source;
	}

	@Override
	public final String getContentType() {
		// The content type is taken from the wrapped source, since decompression does not change
		// it.
		return source.getContentType();
	}
}

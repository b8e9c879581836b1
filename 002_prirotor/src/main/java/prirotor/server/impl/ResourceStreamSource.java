/*
 * ContentSource backed by a classpath resource at the Url's path, resolved through the Url class.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.io.InputStream;

public final class ResourceStreamSource extends ContentSource {
	public ResourceStreamSource(Url source) throws IOException {
		super(source, openResource(source));
	}

	private static InputStream openResource(Url source) throws IOException {
		InputStream result;
		// getResourceAsStream returns null when nothing is found; that becomes an IOException, so
		// construction fails. A path without a leading slash resolves relative to Url's package.
		if((result = Url.class.getResourceAsStream(source.getPath())) == null) {
			throw new IOException("resource not found: " + source.getPath());
		}
		return result;
	}
}

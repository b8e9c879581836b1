/*
 * Each openStream call builds a new ContentSource for the Url and returns it wrapped in a
 * StreamSourceInputStream.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.io.InputStream;

public final class ResourceStreamOpener implements StreamOpener {
	private final Url source;

	ResourceStreamOpener(Url source) {
		this.source = source;
	}

    @Override
	public final InputStream openStream() throws IOException {
		ContentSource contentSource = ContentSource.builder(source).build();
		return new StreamSourceInputStream(contentSource);
    }
}

/*
 * StreamOpener that hands openStream to an opener fixed at construction; openStream is final, so
 * subclasses cannot change it.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.io.InputStream;

public class DelegatingStreamOpener implements StreamOpener {
	private final StreamOpener delegate;

	protected DelegatingStreamOpener(StreamOpener delegate) {
		this.delegate = delegate;
	}

	@Override
	public final InputStream openStream() throws IOException {
		return delegate.openStream();
	}
}

/*
 * Loads a whole Url resource into memory by opening it through a ResourceStreamOpener and reading
 * every byte.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.io.InputStream;

public final class ByteLoader extends DelegatingStreamOpener {
	private ByteLoader(StreamOpener delegate) {
		super(delegate);
	}

	public static ByteLoader fromSource(Url source) {
		return new ByteLoader(new ResourceStreamOpener(source));
	}

	public final byte[] readBytes() throws IOException {
		InputStream stream = openStream();
		try {
			return Streams.readAll(stream);
		}
		finally {
			stream.close();
		}
	}
}

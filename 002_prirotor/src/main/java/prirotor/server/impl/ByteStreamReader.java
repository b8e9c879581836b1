package prirotor.server.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public final class ByteStreamReader extends Reader {
	
	private final InputStream stream;

	public ByteStreamReader(InputStream stream) {
		this.stream = stream;
	}

    @Override
    public final void close() throws IOException {
    	stream.close();
    }

    @Override
    public final int read() throws IOException {
    	return stream.read();
    }

    @Override
    public final int read(char[] buffer) throws IOException {
    	return read(buffer, 0, buffer.length);
    }

    @Override
    public final int read(char[] buffer, int off, int len) throws IOException {
    	byte[] b = new byte[len];
    	// Each byte becomes one character through ISO-8859-1; the count returned
    	// is the number of bytes read.
    	int read = stream.read(b, 0, len);
    	char[] c = new String(b, 0, Math.max(read, 0), StandardCharsets.ISO_8859_1).toCharArray();
    	// This copies only the characters decoded from the bytes read, one per byte, so the caller
    	// gets exactly the number of characters returned.
    	System.arraycopy(c, 0, buffer, off, c.length);
    	return read;
    }
}

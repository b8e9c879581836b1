package prirotor.server.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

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
    	// Each byte becomes one character through the platform default charset; the count returned
    	// is the number of bytes read.
    	int read = stream.read(b, 0, len);
    	char[] c = new String(b).toCharArray();
    	// This always copies len characters, even when fewer bytes were read, so the caller should
    	// only use the first value returned characters.
    	System.arraycopy(c, 0, buffer, off, len);
    	return read;
    }
}

/*
 * Adapts an InputStream to ByteSource by copying each request into a new buffer and feeding it to
 * the given BitReader2. An IOException becomes a RaveException whose message leaves out the cause.
 */
package prirotor.server.impl;

import com.mivalor.debug.Logger;

import java.io.IOException;
import java.io.InputStream;

import prirotor.RaveException;

/**
 * ByteSource backed by an InputStream; each read call blocks until exactly the requested byte
 * count has arrived.
 */
public class InputStreamSource implements ByteSource {
    private final InputStream stream;


    static {
        Logger.get("prirotor.internal.InputStreamInStreamConnector");
    }

    public InputStreamSource(InputStream stream) {
        this.stream = stream;
    }

    @Override
    public void read(BitReader2 reader, int bytes) throws RaveException {
        // The buffer has four spare zero bytes past the requested count; only the requested count
        // is fed to the reader.
        byte[] data = new byte[bytes + 4];

        try {
            Streams.readFullyAt(this.stream, data, 0, bytes);

        } catch (IOException e) {
            throw new RaveException("Error reading stream");
        }

        reader.feed(data, 0, bytes);
    }

    protected final InputStream getStream() {
        return this.stream;
    }
}

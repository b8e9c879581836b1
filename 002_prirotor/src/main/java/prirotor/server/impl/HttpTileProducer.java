/*
 * Fetches tile batches from a remote service over HTTP. The constructor first obtains the
 * producer's tiling info from the same base URL. produce then posts the producer name and the
 * batch's lower-left tile coordinates to the Tiles endpoint. It decodes the response body into a
 * TileBatch using that info's column and row counts.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.misc.XmlParseException;

/**
 * Requests tile batches from a remote tile producer over HTTP.
 *
 * @see TileProducer
 */
public final class HttpTileProducer extends TileProducer {

    private final @NonNull TileProducerInfo info;
    private final @NonNull String     baseUrl;

    public HttpTileProducer(final @NonNull String  name,
                            final @NonNull String  baseUrl)
            throws IOException,
                   XmlParseException,
                   ConfigException2 {
        this.info = new TileProducerInfo(name, baseUrl);
        this.baseUrl = baseUrl;
    }

    @Override
    public final @NonNull TileBatch produce(final @NonNull TileCoordinate leftmost)
            throws IOException {
        // Prepare the outgoing request
        final @NonNull String toSend =
                "name="     + this.info.name +
                "&tx="      + leftmost.tx +
                "&ty="      + leftmost.ty +
                "&zoomStep=" + leftmost.zoomStep;
        final @NonNull URL http =
                new URL(this.baseUrl + "/Tiles");
        final @NonNull URLConnection conn = http.openConnection();
        // Output must be enabled before getOutputStream is called, or URLConnection throws;
        // sending a body makes an HTTP connection issue a POST.
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setUseCaches(false);
        // Write map request parameters
        try(final @NonNull OutputStreamWriter writer =
                    new OutputStreamWriter(conn.getOutputStream())) {
            writer.write(toSend);
            writer.flush();
        }
        // Read the tile batch from the response
        try(final @NonNull InputStream input = conn.getInputStream()) {
            // The response is read in full inside the TileBatch constructor, so the stream may
            // close on return. The zoom step is not part of the response and is taken from the
            // request.
            return new TileBatch(this.info, input, leftmost.zoomStep);
        }
    }

    @Override
    public final @NonNull TileProducerInfo getInfo() {
        return info;
    }

}

/*
 * Reads a whole resource into memory as a string, decoding it with ServerUtils.fromUtf8Bytes. It
 * pairs the text with an initially empty, mutable values map for callers to fill.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class HtmlTemplate {
    public final Map<String, String> values = new HashMap<String, String>();

    public final String text;

    private HtmlTemplate(String text) {
        this.text = text;
    }

    public static HtmlTemplate load(Url path)
        throws IOException {
        final ContentSource source = ContentSource.builder(path).build();

        try {
            byte[] bytes = Streams.readAll(source.getStream());
            return new HtmlTemplate(ServerUtils.fromUtf8Bytes(bytes));
        } finally {
            // Runs even when reading fails, so the stream is closed on every path once build has
            // succeeded.
            source.stream.close();
        }
    }
}

/*
 * Decompresses gzip data from another stream source while keeping the given key and reporting the
 * inner source's name.
 */
package prirotor.webmap.internal;

import java.io.IOException;
import java.util.zip.GZIPInputStream;

final class GzipDataSource extends StreamSource2 {

  public GzipDataSource(e source, StreamSource2 stream2) throws IOException {
    super(source, new GZIPInputStream(stream2.acquireStream()));
    source2 = stream2;
  }

  public String getName() {
    return source2.getName();
  }

  private final StreamSource2 source2;
}

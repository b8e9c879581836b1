/*
 * Forwards reads, mark, reset, skip and availability queries to the stream acquired from a
 * StreamSource2 at construction, while close goes to the source's own stream field.
 */
package prirotor.webmap.internal;

import java.io.IOException;
import java.io.InputStream;

/** A proxy to a <code>StreamSource2</code>'s <code>InputStream</code>. */
public final class SourceInputStream extends InputStream {
  // Methods
  // -------------------------------------------------------------------------

  public SourceInputStream(StreamSource2 source) {
    // The stream is acquired once, here; every later call uses this reference.
    stream = source.acquireStream();
    this.source = source;
  }

  public void close() throws IOException {
    source.stream.close();
  }

  public int available() throws IOException {
    return stream.available();
  }

  public synchronized void mark(int readlimit) {
    stream.mark(readlimit);
  }

  public boolean markSupported() {
    return stream.markSupported();
  }

  public int read(byte[] b) throws IOException {
    return stream.read(b);
  }

  public int read(byte[] b, int off, int len) throws IOException {
    return stream.read(b, off, len);
  }

  public int read() throws IOException {
    return stream.read();
  }

  /**
   * mark and reset are synchronized on this proxy, as they are declared in InputStream.
   */
  public synchronized void reset() throws IOException {
    stream.reset();
  }

  public long skip(long n) throws IOException {
    return stream.skip(n);
  }

  /** The wrapped <code>InputStream</code>. */
  private final InputStream stream;

  /**
   * Kept so that close can reach the source's stream field.
   */
  private final StreamSource2 source;
}

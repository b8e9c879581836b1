/*
 * Byte stream helpers: reading a whole stream into a byte array, filling a buffer exactly or
 * failing at end of stream, and a shared output stream that discards writes.
 */
package prirotor.webmap.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class AttributeLookup {
  /** A stream that does nothing. */
  public static final OutputStream nullStream = new NullOutputStream();

  // Methods
  // -------------------------------------------------------------------------

  public static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    copyStream(in, out);
    return out.toByteArray();
  }

  public static void readFully(InputStream in, byte[] buf) throws IOException {
    readExactly(in, buf, 0, buf.length);
  }

  public static void readExactly(InputStream in, byte[] buf, int ofs, int len)
      throws IOException {
    int n = in.read(buf, ofs, len);
    if (n == -1) {
      throw new IOException("Premature end of stream.");
    }

    // A single read may return fewer bytes than asked, so the loop reads into the remaining tail;
    // for len 10, a first read of 4 leaves delta 6 and the next read starts at ofs + 4.
    int delta = len - n;
    while (delta > 0) {
      n = in.read(buf, ofs + len - delta, delta);
      if (n == -1) {
        throw new IOException("Premature end of stream.");
      }
      delta -= n;
    }
  }

  private static void copyStream(InputStream in, OutputStream out)
      throws IOException {
    final int BUFSIZE = 512;
    byte[] buf = new byte[BUFSIZE];

    int n;
    // Stops only when read returns -1; a zero-byte read writes nothing and loops again.
    while ((n = in.read(buf, 0, BUFSIZE)) >= 0) {
      out.write(buf, 0, n);
    }
  }

}

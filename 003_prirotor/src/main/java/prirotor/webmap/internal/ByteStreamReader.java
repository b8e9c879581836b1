package prirotor.webmap.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Wrapper that provides a Reader interface for a byte InputStream. Bytes read
 * into a char array become one char each through ISO-8859-1.
 */
public final class ByteStreamReader extends Reader {
  public ByteStreamReader(InputStream stream) {
    this.stream = stream;
  }

  public void close() throws IOException {
    stream.close();
  }

  /**
   * Returns the raw byte 0 to 255 without decoding, or -1 at end of stream.
   */
  public int read() throws IOException {
    return stream.read();
  }

  public int read(char[] buf) throws IOException {
    return read(buf, 0, buf.length);
  }

  /**
   * Decodes with ISO-8859-1, one char a byte. The returned count is the number of bytes read, or
   * -1 at end of stream.
   */
  public int read(char cbuf[], int offset, int length) throws IOException {
    byte[] bytes = new byte[length];
    int count = stream.read(bytes, 0, length);

    // convert byte array to char array
    char[] chars = new String(bytes, 0, Math.max(count, 0), StandardCharsets.ISO_8859_1).toCharArray();
    System.arraycopy(chars, 0, cbuf, offset, chars.length);

    return count;
  }

  private final InputStream stream;
}

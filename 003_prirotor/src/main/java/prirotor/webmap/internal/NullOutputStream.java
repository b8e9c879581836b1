package prirotor.webmap.internal;

import java.io.OutputStream;

/** A stream that does nothing. */
final class NullOutputStream extends OutputStream {

  /**
   * Every byte is discarded, so writing here has no effect.
   */
  public void write(int b) {
    // Do nothing.
  }

}

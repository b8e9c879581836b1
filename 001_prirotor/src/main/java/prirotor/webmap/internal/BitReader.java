/*
 * Turns a byte range into 32-bit words with setBuffer, then decodes fixed-width fields and
 * exp-Golomb style codes from the shared BitBuffer. Each read consumes exactly the bits it
 * decoded. setBuffer must run before any read, because it resets the word index and the bit count.
 */
package prirotor.webmap.internal;

/**
 * Represents a reader for a sequence of bits.
 *
 * Use {@code setBuffer} to reset the context of a sequence, then use
 * the one of the {@code readXxx} methods to read one or more bits.
 */
public final class BitReader {
  public final BitBuffer buffer;

  public BitReader() {
    this(new BitBuffer());
  }

  private BitReader(BitBuffer buffer) {
    this.buffer = buffer;
  }

  public void setBuffer(byte[] buffer, int index, int length) {
    BitBuffer b = this.buffer;
    b.index = 0;
    b.bitsLeft = 32;
    // For example, length 10 gives 4 words: words 0 and 1 take bytes 0 to 7, word 2 takes bytes 8
    // and 9, and word 3 stays zero so peekWord can read one word past the current one.
    b.words = new int[(length + 3) / 4 + 1];
    for (int i = 0; i < b.words.length - 2; ++i) {
      int offset = index + 4 * i;
      b.words[i] =
           (buffer[offset] & 255)
        | ((buffer[offset + 1] << 8) & 65280)
        | ((buffer[offset + 2] << 16) & 16711680)
        | ((buffer[offset + 3] << 24) & -16777216);
    }

    int lastWordStart = index + 4 * (b.words.length - 2);
    int lastWord = buffer[lastWordStart] << 24 & 0xff000000;
    if (++lastWordStart < index + length) {
      lastWord |= buffer[lastWordStart] << 16 & 0xff0000;
      if (++lastWordStart < index + length) {
        lastWord |= buffer[lastWordStart] << 8 & 0xff00;
        if (++lastWordStart < index + length) {
          lastWord |= buffer[lastWordStart] & 0xff;
        }
      }
    }

    b.words[b.words.length - 2] = lastWord;
    b.words[b.words.length - 1] = 0;
  }

  public int readExpGolomb(int k) {
    BitBuffer b = buffer;
    int inputword = b.peekWord();
    int lz;

    for (lz = 0; (Integer.MIN_VALUE >>> lz & inputword) != 0; ++lz);
    int size = lz != 0 ? (k + lz - 1) : k;
    // The separator bit at the top is replaced by the inverse of the first payload bit, so the
    // arithmetic shift yields a signed value.
    int output = lz != 0
        ? (inputword << lz | (0x00000000 | (0x40000000 & ~(inputword << lz)) << 1)) >> 32 - size - 1
        : inputword << 1 >> 32 - size;

    b.skipBits(1 + lz + size);
    return output;
  }

  public int readUnsignedExp(int k) {
    BitBuffer b = buffer;
    int inputword = b.peekWord();
    int lz;

    // The prefix is the run of leading one bits. With k=3 and bits 10 then 101, lz is 1 and size
    // is 3; setting the separator bit gives 1101 = 13, and 5 bits are skipped.
    for (lz = 0; (Integer.MIN_VALUE >>> lz & inputword) != 0; ++lz);
    int size = lz != 0 ? (k + lz - 1) : k;
    int output = lz != 0
        ? (inputword << lz | 0x80000000) >>> 32 - size - 1
        : inputword << 1 >>> 32 - size;

    b.skipBits(1 + lz + size);
    return output;
  }

  public int peekSigned(int size) {
    int output = buffer.peekWord() >> 32 - size;
    buffer.skipBits(size);
    return output;
  }

  public int readBits(int size) {
    int output = buffer.peekWord() >>> 32 - size;
    buffer.skipBits(size);
    return output;
  }

}

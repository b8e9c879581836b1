package prirotor.webmap.internal;

/**
 * A word buffer with a bit position, read from the most significant
 * bit of each word downwards.
 */
public final class BitBuffer {
  /**
   * Index of the current word
   */
  public int index = 0;

  /**
   * Words to read from
   */
  public int[] words;

  /**
   * Number of bits left unread on the current word
   */
  public int bitsLeft = 0;

  /**
   * Returns the next 32 unread bits without consuming them, taking the low bits from the following
   * word when the current word is partly read.
   */
  public int peekWord() {
    int shift = 32 - bitsLeft;
    // Java masks shift distances to five bits, so a whole unread word needs its own case.
    if (shift == 0) return words[index];
    return (words[index] << shift) | (words[index + 1] >>> bitsLeft);
  }

  /**
   * Size must not exceed bitsLeft + 32, since at most one word boundary is crossed.
   */
  public void skipBits(int size) {
    if (size < bitsLeft) bitsLeft -= size;
    else { ++index; bitsLeft = 32 - (size - bitsLeft); }
  }

}

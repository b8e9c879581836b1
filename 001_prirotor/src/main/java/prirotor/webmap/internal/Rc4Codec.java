package prirotor.webmap.internal;

/**
 * Supports an RC4-style stream cipher and a key mixing helper.
 */
public final class Rc4Codec {
  byte[] state;

  /**
   * RC4-style keystream step; the index is advanced after each byte.
   * Updates the state table and the index pair in place.
   */
  static void rc4Process(byte[] buffer, int offset, int len, byte[] stb, int[] ij) {
    int i = ij[0], j = ij[1], k;
    byte tmp;

    // Processing is XOR, so running it again from the same state and indexes restores the input.
    for (k = offset; k < offset + len; k++) {
      tmp = stb[i];
      j = (j + tmp) & 255;
      stb[i] = stb[j];
      stb[j] = tmp;
      buffer[k] ^= stb[(stb[i] + tmp) & 255];
      i = (i + 1) & 255;
    }

    ij[0] = i;
    ij[1] = j;
  }

  public static void xorKeyBytes(byte[] key, int seed) {
    for (int i = 0; i < key.length; i++)
      key[i] ^= (byte)(seed >> (3 * i));
  }
}

/*
 * Reads length bytes from the inherited stream, XORs them in place with a keystream from the
 * codec's state table, then loads them into the BitReader. applyKeySchedule derives a key from
 * keyValue, schedule, shift and offsetValue, builds a 256-entry permutation, and XORs data in
 * place starting from indices 0, 0.
 */
package prirotor.webmap.internal;

import java.io.IOException;

import prirotor.RaveException;

public final class KeyedBlockReader extends InputStreamConnector {

  private Rc4Codec codec;

  public void readInto(BitReader reader, int length) throws RaveException {
    byte[] buffer = new byte[length + 4];
    try {
      StreamUtils.readFully(stream, buffer, 0, length);
      Rc4Codec.rc4Process(buffer, 0, length, codec.state, null);
    } catch (IOException e) {
      throw new RaveException("Error reading stream");
    }

    reader.setBuffer(buffer, 0, length);
  }

  public static void applyKeySchedule(byte[] data, String schedule, int shift, int offsetValue, String keyValue) {
    byte[] keySeq = new byte[keyValue.length()];
    int i;

    for (i = 0; i < keySeq.length; i++) 
      keySeq[i] = (byte)keyValue.charAt(i);

    byte[] key = keySeq;
    String scheduleData = schedule;
    int keyLength = scheduleData.length();

    // Each key byte is XORed with a schedule character, cycling through schedule; with a non-empty
    // keyValue, an empty schedule makes the modulo throw ArithmeticException.
    for (i = 0; i < key.length; i++)
      key[i] ^= (byte)scheduleData.charAt(i % keyLength);

    Rc4Codec.xorKeyBytes(keySeq, shift);
    Rc4Codec.xorKeyBytes(keySeq, offsetValue);

    byte[] d = data;
    int length = d.length;
    int z = 0;

    byte[] stb = new byte[256];

    for (i = 0; i < 256; i++)
      stb[i] = (byte)i;

    int j = 0, k = 0;
    for (i = 0; i < 256; i++) {
      byte tmp = stb[i];
      byte[] buf = keySeq;
      int bufLen = keySeq.length;
      // Key bytes and table entries are signed, so the sum can be negative; masking with 255 keeps
      // j in 0..255.
      j = (j + buf[k] + tmp) & 255;
      stb[i] = stb[j];
      stb[j] = tmp;
      k++;
      if (k >= bufLen) {
        k = 0;
      }
    }

    Rc4Codec.rc4Process(d, z, length, stb, new int[] {0,0});
  }
}

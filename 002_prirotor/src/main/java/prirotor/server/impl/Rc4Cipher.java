/*
 * RC4 stream cipher. initSBox runs the key schedule into a 256-byte permutation. crypt XORs data
 * with the keystream and stores i and j back in streamIndices, so consecutive calls continue one
 * stream. The other helpers turn a string into key bytes and mix strings and ints into it.
 */
package prirotor.server.impl;

public final class Rc4Cipher {
	int[] streamIndices = new int[] {0, 0};
	final byte[] keystream;

	public Rc4Cipher(final byte[] key) {
		keystream = initSBox(key);
	}

	static byte[] initSBox(final byte[] key) {
		final byte[] sBox = new byte[256];
		for (int i = 0; i < sBox.length; i++) {
			sBox[i] = (byte) i;
		}

		int j = 0;
		final int len = key.length;
		for (int i = 0, k = 0; i < 256; i++) {
			final byte sBox_i = sBox[i];
			// key[k] and sBox_i are signed bytes, so the & 0xff mask keeps j within 0..255 even
			// when the sum is negative.
			j = (j + key[k] + sBox_i) & 0xff;
			sBox[i] = sBox[j];
			sBox[j] = sBox_i;
			k = (k + 1 >= len) ? 0 : k + 1;
		}
		return sBox;
	}

	static void crypt(final byte[] data, final int offset, final int length,
			final byte[] sBox, final int[] streamIndices) {
		int i = streamIndices[0];
		int j = streamIndices[1];
		for (int n = offset, m = offset + length; n < m; n++) {
			final byte sBox_i = sBox[i];
			j = (j + sBox_i) & 0xff;
			final byte sBox_j = sBox[j];
			sBox[i] = sBox_j;
			sBox[j] = sBox_i;
			i = (i + 1) & 0xff;
			final byte sBox_t = sBox[(sBox_j + sBox_i) & 0xff];
			data[n] ^= sBox_t;
		}
		streamIndices[0] = i;
		streamIndices[1] = j;
	}

	public static byte[] toBytes(final String str) {
		final byte[] bytes = new byte[str.length()];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) str.charAt(i);
		}
		return bytes;
	}

	public static void xorWithString(final byte[] bytes,
			final String str) {
		final int len = str.length();
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] ^= (byte) str.charAt(i % len);
		}
	}

	public static void xorWithInt(final byte[] bytes, final int x) {
		for (int i = 0; i < bytes.length; i++) {
			// The shift grows by 3 bits for each key byte, so byte 0 takes bits 0-7, byte 1 bits
			// 3-10 and byte 2 bits 6-13.
			bytes[i] ^= (byte) (x >> 3 * i);
		}
	}
}

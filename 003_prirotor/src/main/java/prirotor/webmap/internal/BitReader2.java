/*
 * Reads bit fields from bytes loaded into a word-based BitReader. Each read takes its value from
 * the high bits of the word that readWord returns, then consumes those bits with skipBits. The
 * Golomb-style reads first count a run of leading one bits, and that count widens the payload that
 * follows.
 */
package prirotor.webmap.internal;

public final class BitReader2 {

	public final BitReader bits;

	public BitReader2() {
		this(new BitReader());
	}

	private BitReader2(BitReader bits) {
		this.bits = bits;
	}

	public final void load(byte[] buf, int off, int len) {
		BitReader dst = bits;
		dst.index = 0;
		dst.bitsLeft = 32;
		// Example: len 5 gives 1 + 2 = 3 words: one full word from bytes 0-3, a tail word holding
		// byte 4, and a zero pad word.
		dst.words = new int[1 + (len + 3) / 4];
		for (int i = 0; i < dst.words.length - 2; i++) {
			final int index = (off + i * 4);
			dst.words[i] = (buf[index] & 0xFF)
					| ((buf[index + 1] << 8) & 0xFF00)
					| ((buf[index + 2] << 16) & 0xFF0000)
					| ((buf[index + 3] << 24) & 0xFF000000);
		}

		// The tail word puts its first byte in bits 24-31 and adds each later byte only if that
		// byte lies inside len.
		int val = (buf[off + 4 * (dst.words.length - 2)] << 24 & 0xFF000000);
		if (off + 1 + (4 * (dst.words.length - 2)) < off + len) {
			val |= buf[off + 1 + 4 * (dst.words.length - 2)] << 16 & 0xFF0000;
			if (off + 2 + (4 * (dst.words.length - 2)) < off + len) {
				val |= buf[off + 2 + 4 * (dst.words.length - 2)] << 8 & 0xFF00;
				if (off + 3 + (4 * (dst.words.length - 2)) < off + len) {
					val |= buf[off + 3 + 4 * (dst.words.length - 2)] & 0xFF;
				}
			}
		}
		dst.words[-2 + dst.words.length] = val;
		dst.words[dst.words.length - 1] = 0;
	}

	/**
	 * With no leading ones the value is the len bits after the 0 bit, sign-extended. Each leading
	 * one adds a payload bit, and the top bit is set to the inverse of the first payload bit.
	 * Example, len 2: 0 p0 p1 gives -2..1, while 1 0 p0 p1 gives 2, 3, -4 or -3.
	 */
	public final int readSignedGolomb(int len) {
		int word = bits.readWord();
		int nz = 0;
		while ((Integer.MIN_VALUE >>> nz & word) != 0) {
			nz++;
		}
		int discard;
		int value;
		if (nz == 0) {
			discard = 1 + len;
			value = len;
			value = word << 1 >> 32 - value;
		} else {
			discard = nz + 1 + (len + nz - 1);
			int len2 = len + nz - 1;
			value = word << nz | (0x40000000 & ~(word << nz)) << 1;
			value = value >> 32 - len2 - 1;
		}

		bits.skipBits(discard);
		return value;
	}

	/**
	 * The prefix works as in the signed read, but the terminating 0 becomes a 1 above the payload.
	 * So with len 2, 0 p0 p1 gives 0..3 and 1 0 p0 p1 gives 4..7.
	 */
	public final int readUnsignedGolomb(int len) {
		int word = bits.readWord();
		int nz = 0;
		while ((Integer.MIN_VALUE >>> nz & word) != 0) {
			nz++;
		}
		int discard;
		int value;
		if (nz == 0) {
			discard = 1 + len;
			value = len;
			value = word << 1 >>> 32 - value;
		} else {
			discard = nz + 1 + (len + nz - 1);
			int len2 = len + nz - 1;
			value = word << nz | (0x80000000);
			value = value >>> 32 - len2 - 1;
		}

		bits.skipBits(discard);
		return value;
	}

	public final int readSignedBits(int len) {
		int word = bits.readWord();
		int value = word >> 32 - len;

		bits.skipBits(len);
		return value;
	}

	/**
	 * len must be 1 to 32, since Java takes shift counts mod 32 and len 0 would return the whole
	 * word.
	 */
	public final int readBits(int len) {
		int word = bits.readWord();
		int value = word >>> 32 - len;

		bits.skipBits(len);
		return value;
	}
}

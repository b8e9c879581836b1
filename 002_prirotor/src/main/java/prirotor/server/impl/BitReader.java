/*
 * Reads a byte buffer repacked into 32-bit words through a bit cursor, which is a word index plus
 * a count of unread bits in the current word. loadBytes must run first; peekWord and skipBits then
 * move through bits from the top of each word, and readBytes first aligns to a whole word.
 */
package prirotor.server.impl;

public final class BitReader {
	private int position = 0;
	private int[] words;
	private int bitsLeft = 0;

	public final void loadBytes(final byte[] data, final int offset,
			final int length) {
		position = 0;
		bitsLeft = 32;
		int blocks = (length + 3) / 4;
		// The extra trailing zero word lets peekWord read words[position + 1] while at the last
		// block; a length of 6 gives 2 blocks and 3 words.
		words = new int[blocks + 1];
		for (int i = 0; i < words.length - 2; i++) {
			int start = offset + (i * 4);
			words[i] = (data[start] & 0xff)
					| ((data[start + 1] << 8) & 0xff00)
					| ((data[start + 2] << 16) & 0xff0000)
					| ((data[start + 3] << 24) & 0xff000000);
		}
		int remaining = data[offset + (words.length - 2) * 4] << 24 & 0xff000000;
		if (offset + (words.length - 2) * 4 + 1 < offset + length) {
			remaining |= data[offset + (words.length - 2) * 4 + 1] << 16 & 0xff0000;
			if (offset + (words.length - 2) * 4 + 2 < offset + length) {
				remaining |= data[offset + (words.length - 2) * 4 + 2] << 8 & 0xff00;
				if (offset + (words.length - 2) * 4 + 3 < offset + length) {
					remaining |= data[offset + (words.length - 2) * 4 + 3] & 0xff;
				}
			}
		}
		words[words.length - 2] = remaining;
		words[words.length - 1] = 0;
	}

	public final int peekWord() {
		int remainingBits = 32 - bitsLeft;
		if (remainingBits != 0) {
			// When 5 bits have been consumed, 27 bits come from this word and 5 from the top of
			// the next word.
			int secondHalf = words[position + 1] >>> bitsLeft;
			return (words[position] << remainingBits) | secondHalf;
		} else {
			return words[position];
		}
	}

	public final byte[] readBytes(final int length) {
		final byte[] bytes = new byte[length];
		if (bitsLeft != 0 && bitsLeft != 32) {
			skipBits(bitsLeft);
		}
		for (int i = 0; i < length; i++) {
			switch (i % 4) {
			case 0 :
				bytes[i] = (byte) words[position + (i/4)];
				break;
			case 1 :
				bytes[i] = (byte) (words[position + (i/4)] >>> 8);
				break;
			case 2 :
				bytes[i] = (byte) (words[position + (i/4)] >>> 16);
				break;
			case 3 :
				bytes[i] = (byte) (words[position + (i/4)] >> 24);
				break;
			}
		}
		position += (length + 3) / 4;
		return bytes;
	}

	public final void skipBits(final int bits) {
		if (bits >= bitsLeft) {
			position++;
			// With 3 bits left, skipping 5 moves to the next word and leaves 30 unread bits there.
			bitsLeft = 32 - (bits - bitsLeft);
		} else {
			bitsLeft -= bits;
		}
	}
}

/*
 * Tracks a bit cursor over an int array as a word index plus the number of unread low bits left in
 * that word.
 */
package prirotor.webmap.internal;

public final class BitReader {
	public int[] words;
	public int index;
	public int bitsLeft;

	public BitReader() {
		this.index = 0;
		this.bitsLeft = 0;
	}

	public final int readWord() {
		// Peeks at 32 bits without consuming them: with 20 bits left, the result is this word's
		// low 20 bits followed by the next word's top 12.
		int offset = 32 - this.bitsLeft;
		if(offset != 0) {
			int reversed = this.words[this.index + 1] >>> this.bitsLeft;
			return (this.words[this.index] << offset) | reversed;
		}
		else {
			return this.words[this.index];
		}
	}
	
	public final void skipBits(int bits) {
		if(bits >= this.bitsLeft) {
			this.index++;
			this.bitsLeft = 32 - (bits - this.bitsLeft);
		}
		else {
			this.bitsLeft -= bits;
		}
	}
}

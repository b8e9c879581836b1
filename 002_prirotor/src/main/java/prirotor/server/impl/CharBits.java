package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Packs the leading characters of a name into one int for the geocoding index tables. Each digit
 * of {@code chars} gives the bits of one character position, the first character in the highest
 * bits, so packed values sort (unsigned) and prefix-match as the names do. A character that fits
 * its bits is stored as it is; a wider one is folded into the codes 1 to 2^bits-1. Code 0 marks
 * no character.
 */
public final class CharBits {
	@NonNull
	final String chars;
	final int[] shifts;
	final int[] masks;

	public CharBits(@NonNull String chars) {
		this.chars = chars;
		shifts = new int[chars.length()];
		masks = new int[chars.length()];
		// The digits must add up to at most 32; "55555" gives shifts 27, 22, 17, 12 and 7.
		int shift = 32;
		for (int i = 0; i < chars.length(); i++) {
			// Each digit should be 1 to 9: a 0 gives mask 0, and encode then throws
			// ArithmeticException on the modulo.
			int bits = chars.charAt(i) - '0';
			shift -= bits;
			shifts[i] = shift;
			masks[i] = (1 << bits) - 1;
		}
	}

	/** Packs the first characters of the text; missing positions stay 0. */
	public final int encode(@NonNull String text) {
		int value = 0;
		for (int i = 0; i < shifts.length && i < text.length(); i++) {
			char c = text.charAt(i);
			// With 5 bits the mask is 31: 'a' (97) is folded to 1 + 97 % 31 = 5, and a char 0
			// becomes 1, so it is not taken for "no character".
			int code = (c != 0 && c <= masks[i]) ? c : 1 + c % masks[i];
			value |= code << shifts[i];
		}
		return value;
	}

	/** Returns the mask that covers the first n character positions. */
	public final int encodeLength(int n) {
		// ANDed with an encoded value it keeps the first n positions, for prefix matches.
		int mask = 0;
		for (int i = 0; i < shifts.length && i < n; i++)
			mask |= masks[i] << shifts[i];
		return mask;
	}

	/** Returns the share of the used character positions that hold the same code in both values. */
	public final float similarity(int a, int b) {
		int same = 0, used = 0;
		for (int i = 0; i < shifts.length; i++) {
			int ca = (a >>> shifts[i]) & masks[i];
			int cb = (b >>> shifts[i]) & masks[i];
			// Positions empty in both values are not counted, so two empty values give 1.
			if (ca == 0 && cb == 0) continue;
			used++;
			if (ca == cb) same++;
		}
		return used == 0 ? 1f : (float) same / used;
	}
}

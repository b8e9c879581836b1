package prirotor.webmap.internal;

public final class Rc4Cipher {
	byte[] state;
	
	static void crypt(byte[] data, int ptr, int length, byte[] state, int[] state2) {
		// RC4-style keystream XOR over data[ptr..ptr+length).
		// The state array and the two indices in state2 are updated in place.
		int i = state2[0];
		int j = state2[1];
		for(int a = ptr, b = ptr + length; a < b; a++) {
			// Bytes are signed, but every index is masked with 255, so the result matches unsigned
			// RC4 arithmetic.
			byte si = state[i];
			j = (j + si) & 255;
			byte sj = state[j];
			state[i] = sj;
			state[j] = si;
			i = (i + 1) & 255;
			byte k = state[(si + sj) & 255];
			data[a] ^= k;
		}
		state2[0] = i;
		state2[1] = j;
	}

	/** XORs each key byte with the given value shifted right by three bits per position. */
	public static void xorKey(byte[] key, int xorkey) {
		for(int i = 0; i < key.length; i++) {
			// Byte 11 shifts by 33, which Java masks to 1. The >> operator keeps the sign, so
			// negative values keep setting high bits.
			key[i] ^= xorkey >> (3 * i);
		}
	}	
}

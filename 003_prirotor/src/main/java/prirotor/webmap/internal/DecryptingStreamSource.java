/*
 * readInto reads a block from the wrapped stream, runs an RC4-style keystream over it and loads
 * the result into a BitReader2. initCipher builds an RC4 key, schedules a fresh state from it and
 * applies the keystream in place to the given array.
 */
package prirotor.webmap.internal;

import java.io.IOException;

import prirotor.RaveException;

public final class DecryptingStreamSource extends InputStreamInStreamConnector {
	private Rc4Cipher cipher; 
	public DecryptingStreamSource() {}

	public void readInto(BitReader2 reader, int length) throws RaveException {
		byte[] data = new byte[length+4];
		try {
			AttributeLookup.readFully(this.stream, data, 0, length);
			Rc4Cipher cipher = this.cipher;
			int length1 = length;
			int[] index = null;
			Rc4Cipher.crypt(data, 0, length1, cipher.state, index);
		} catch(IOException ex) {
			throw new RaveException("Error reading stream");
		}
		reader.load(data, 0, length);
	}
	
	public static void initCipher(byte[] chars1, String key, int index, int xorkey, String transform) {
		// The cipher key is the transform string's characters, XORed with the key
		// string and then with the two integers.
		byte[] ct = new byte[transform.length()];
		for(int i2 = 0; i2 < ct.length; i2++) {
			ct[i2] = (byte)transform.charAt(i2);
		}
		
		byte[] chars4 = ct;
		String chars5 = key;
		byte[] chars3 = ct;
		int length = chars5.length();
		for(int i3 = 0; i3 < chars3.length; i3++) {
			// The key string must not be empty while transform has characters, or the modulo
			// throws ArithmeticException.
			chars3[i3] ^= chars5.charAt(i3 % length);
		}
		
		Rc4Cipher.xorKey(chars4, index);
		Rc4Cipher.xorKey(chars4, xorkey);
		
		byte[] chars = chars1;
		int l = chars.length;
		
		// RC4 key scheduling
		byte[] state = new byte[256];
		for(int i = 0; i < 256; i++) {
			state[i] = (byte)i;
		}
		int i2 = 0;
		int j = 0;
		int x = chars4.length;
		// Adding signed bytes can give a negative sum, but the & 255 mask keeps j in 0..255. i2
		// wraps around to reuse the key, so transform must not be empty.
		for(int i = 0; i < 256; i++) {
			byte si = state[i];
			j = (j + (chars4[i2] + si)) & 255;
			state[i] = state[j];
			state[j] = si;
			i2++;
			if(i2 >= x) i2 = 0;
		}
		// Decrypts chars1 in place with the new state, starting both keystream indices at zero.
		Rc4Cipher.crypt(chars, 0, l, state, new int[]{0, 0});
	}	
}

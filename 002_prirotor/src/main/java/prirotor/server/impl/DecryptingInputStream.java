/*
 * Supplies stream bytes to a BitReader2 after decrypting them with RC4. The key is the key string
 * XORed with the packet name, the checksum and the size, and encrypt derives its key the same way
 * and applies it to a whole array in place. The cipher's keystream and indices carry over between
 * read calls, so blocks must be read in stream order.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.io.InputStream;

import prirotor.RaveException;

public final class DecryptingInputStream extends InputStreamSource {

	private final Rc4Cipher cipher;

	public DecryptingInputStream(final InputStream stream,
			final String packetName, final int checksum, final int size,
			final String key) {
		super(stream);
		final byte[] cipherKey = Rc4Cipher.toBytes(key);
		Rc4Cipher.xorWithString(cipherKey, packetName);
		Rc4Cipher.xorWithInt(cipherKey, checksum);
		Rc4Cipher.xorWithInt(cipherKey, size);
		cipher = new Rc4Cipher(cipherKey);
	}

	@Override
	public void read(final BitReader2 reader, final int n)
			throws RaveException {
		// The four spare bytes pad the buffer beyond the n bytes that are read and decrypted.
		final byte[] bytes = new byte[n + 4];
		try {
			Streams.readFullyAt(getStream(), bytes, 0, n);
			Rc4Cipher.crypt(bytes, 0, n, cipher.keystream, cipher.streamIndices);
		} catch (IOException e) {
			throw new RaveException("Error reading stream");
		}
		reader.feed(bytes, 0, n);
	}

	public static void encrypt(final byte[] data, final String packetName, final int checksum,
			final int size, final String key) {
		final byte[] cipherKey = Rc4Cipher.toBytes(key);
		Rc4Cipher.xorWithString(cipherKey, packetName);
		Rc4Cipher.xorWithInt(cipherKey, checksum);
		Rc4Cipher.xorWithInt(cipherKey, size);
		final byte[] sBox = Rc4Cipher.initSBox(cipherKey);
		Rc4Cipher.crypt(data, 0, data.length, sBox, new int[]{0, 0});
	}
}

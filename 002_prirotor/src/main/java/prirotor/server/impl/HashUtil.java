package prirotor.server.impl;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes texts into short keys, such as the cache key of a data set descriptor or a session key.
 */
public final class HashUtil {

	/** The SHA-256 of the text's UTF-8 bytes, as hex. */
	public static String hash(String text) {
		try {
			final byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			final StringBuilder hex = new StringBuilder(digest.length * 2);
			for (byte b : digest)
				hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}
}

package prirotor.server.impl;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 encoding and decoding with the standard alphabet; text is encoded as UTF-8.
 */
public final class Base64Codec {

	private static final Base64Codec INSTANCE = new Base64Codec();

	public static Base64Codec getInstance() {
		return INSTANCE;
	}

	private Base64Codec() {
	}

	public String encode(byte[] data) {
		// The encoder writes the standard alphabet with padding and no line breaks, which decode
		// reads back.
		return Base64.getEncoder().encodeToString(data);
	}

	public String encode(String text) {
		return encode(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reads the standard and the URL-safe alphabet (handles are written in the latter); line breaks
	 * and other characters outside them are skipped.
	 */
	public byte[] decode(String text) {
		return Base64.getMimeDecoder().decode(text.replace('-', '+').replace('_', '/'));
	}
}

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
		return Base64.getEncoder().encodeToString(data);
	}

	public String encode(String text) {
		return encode(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Line breaks and other characters outside the alphabet are skipped.
	 */
	public byte[] decode(String text) {
		return Base64.getMimeDecoder().decode(text);
	}
}

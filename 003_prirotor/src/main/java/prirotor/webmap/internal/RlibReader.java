/*
 * Reads little-endian unsigned fields from the 10-byte reply header: three bytes at offset 0,
 * three at 3 and four at 6.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

public final class RlibReader {
	static {
		Logger.get("prirotor.internal.RlibReader");
	}

	public static int readUint24Start(byte[] source) {
		return readUnsignedField(source, 0, 3);
	}

	public static int readUint24Middle(byte[] source) {
		return readUnsignedField(source, 3, 3);
	}

	public static int readUint32End(byte[] source) {
		return readUnsignedField(source, 6, 4);
	}

	/**
	 * Example: bytes 0x10 0x27 0x00 give 10000. A four-byte field whose top byte is 0x80 or more
	 * comes out negative as an int.
	 */
	private static int readUnsignedField(byte[] source, int start, int width) {
		int b0 = source[start] & 0xFF;
		int b1 = (source[start + 1] & 0xFF) << 8;
		int b2 = (source[start + 2] & 0xFF) << 16;
		if (width == 3) {
			return b0 | b1 | b2;
		}
		return b0 | b1 | b2 | ((source[start + 3] & 0xFF) << 24);
	}
}

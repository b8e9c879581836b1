/*
 * Wraps a decoded license buffer and reads its fields at fixed byte offsets: an int expiration at
 * offset 1, an int customer number at 5, a type byte at 10 and a marker byte at 11. fromString
 * decodes a string with the supplied key, while createEmpty wraps a fixed 18-byte array. isValid
 * checks the marker and field ranges, and the getters read the same offsets it checks.
 */
package prirotor.server.impl;

import java.util.Date;

public final class LicenseKey {
	
	private final HandleBuffer block;
	
	private LicenseKey(HandleBuffer key) {
		this.block = key;
	}
	
	private static final byte[] emptyKey = new byte[] {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
	public static LicenseKey createEmpty() {
		return new LicenseKey(new HandleBuffer(emptyKey));
	}
	
	public final static LicenseKey fromString(String s, byte[] key) throws Exception {
		final HandleBuffer buffer = new HandleBuffer(s, key);
		return new LicenseKey(buffer);
	}
	
	/**
	 * Valid only when the marker byte is 121, the expiration count lies in 0..50,000,000 and the
	 * customer number is below 2^23 (8,388,608).
	 */
	public final boolean isValid() {
		final int a = this.block.readInt(1);
		final int b = this.block.readInt(5);
		return (this.block.data[11] == (byte) 121)
				&& a >= 0 && a <= 50000000
				&& b >= 0 && b < (1 << 23); // 8M customers
	}
	
	/**
	 * @return the expiration time of this product key, in units of 65535 milliseconds
	 */
	public final long getExpiration() {
		return (long) (this.block.readInt(1));
	}
	
	/**
	 * @return the customer number for this prirotor product key
	 */
	public final int getCustomerNumber() {
		return this.block.readInt(5);
	}
	
	/**
	 * @return the customer type:
	 * 0 - uninitialized (unknown)
	 * 1 - standard
	 * 2 - evaluation
	 * 3 - demo
	 * ...
	 */
	public final byte getCustomerType() {
		return this.block.data[10];
	}
	
	@Override
	public final String toString() {
		final StringBuilder b = new StringBuilder();
		b.append("expiration: ");
		// Multiplies back to milliseconds, e.g. a stored 1 becomes 65,535 ms after the epoch.
		b.append(new Date(getExpiration() * 65535l));
		b.append(", customer number: ");
		b.append(getCustomerNumber());
		b.append(", customer type: ");
		String type = null;
		switch (getCustomerType()) {
			case 0:
				type = "uninitialized";
				break;
			case 1:
				type = "standard";
				break;
			case 2:
				type = "evaluation";
				break;
			case 3:
				type = "demo";
				break;
			default:
				type = "<unknown>";
		}
		b.append(type);
		return b.toString();
	}
}

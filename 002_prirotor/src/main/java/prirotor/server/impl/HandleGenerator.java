package prirotor.server.impl;

import java.util.Random;

/**
 * Utility for creating prirotor database handle strings
 */
public final class HandleGenerator {
		
	private final TokenBuffer block;
	
	private HandleGenerator(TokenBuffer block) {
		this.block = block;
	}
	
	/**
	 * @param customerNumber the customer number
	 * 	0 <= customerNumber < 8388608
	 * @param type one of 0(uninitialized), 1(standard), 2(evaluation), 3(demo)
	 * @param expirationDate the expiration time in milliseconds
	 * @return a prirotor database handle generator, adapted to the given parameters
	 */
	public final static HandleGenerator create(int customerNumber, int type, long expirationDate) throws Exception {
		// Layout: byte 0 random, 1-4 expiration, 5-8 customer number, 9 zero, 10 type, 11 marker.
		final TokenBuffer block = new TokenBuffer(12);
		block.data[0] = (byte) new Random().nextInt();
		// The cap equals 65535 * 49,999,999, so the rounded value below is at most 49,999,999 and
		// passes the 50,000,000 limit in LicenseKey.isValid.
		expirationDate = Math.min(expirationDate, 3276749934465L);
		// stored rounded to units of 65535 milliseconds
		block.writeInt(1, (int) ((expirationDate + 32767L) / 65535L));
		block.writeInt(5, customerNumber);
		block.data[10] = (byte) type;
		block.data[9] = 0;
		// Marker byte that LicenseKey.isValid requires at index 11.
		block.data[11] = (byte) 121;
		return new HandleGenerator(block);
	}
	
	/**
	 * @param databaseKey the database key
	 * @return the result handle
	 */
	public final String toHandleString(byte[] databaseKey, boolean secure) throws Exception {
		return (secure ? "S" : "U") + encrypt(databaseKey);
	}
	
	private final String encrypt(byte[] databaseKey) throws Exception {
		String result;
		try {
			result = this.block.encrypt(databaseKey);
		} catch (Exception e) {
			throw new Exception("Bad database key");
		}
		return result;
	}
}

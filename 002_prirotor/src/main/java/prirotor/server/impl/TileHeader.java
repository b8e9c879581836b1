/*
 * Reads a 7-bit tile header into three mode fields. For each mode it then reads a table-given
 * number of exp-Golomb parameters into modeParams, starting at slots 0, 4 and 8.
 */
package prirotor.server.impl;

public final class TileHeader {

	public final int primaryMode;

	public final int secondaryMode;

	public final int tertiaryMode;

	public final byte[] modeParams;

	private static final int[] primaryCounts = {
		1, 1, 1, 1, 0, 0, 1, 0,
	};

	private static final int[] secondaryCounts = {
		0, 0, 1, 0,
	};

	public TileHeader(final BitReader2 reader) {
		// Bits 0-2 hold primaryMode, bits 3-4 secondaryMode and bits 5-6 tertiaryMode; for
		// example, header 0x2B gives 3, 1 and 1.
		final int header = reader.readBits(7);
		primaryMode = header & 7;
		secondaryMode = (header & 24) >>> 3;
		tertiaryMode = (header & 96) >>> 5;
		modeParams = new byte[12];
		for (int i = 0; i < primaryCounts[primaryMode]; i++) {
			modeParams[i] = (byte) reader.readExpGolomb(3);
		}
		for (int i = 0; i < secondaryCounts[secondaryMode]; i++) {
			modeParams[i + 4] = (byte) reader.readExpGolomb(3);
		}
		for (int i = 0; i < secondaryCounts[tertiaryMode]; i++) {
			modeParams[i + 8] = (byte) reader.readExpGolomb(3);
		}
	}
}

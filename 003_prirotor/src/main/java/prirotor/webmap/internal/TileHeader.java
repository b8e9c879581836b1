/*
 * The 7 bits split into type (bits 0-2), mode (bits 3-4) and flags (bits 5-6). Each part selects
 * how many Golomb values, read with parameter 3, follow into its slot group.
 */
package prirotor.webmap.internal;

// Decodes a 7-bit header descriptor followed by its optional values.
public final class TileHeader {
	private static final int[] primaryCounts = {1, 1, 1, 1, 0, 0, 1, 0};
	private static final int[] secondaryCounts = {0, 0, 1, 0};

	public final int type;
	public final int mode;
	public final int flags;
	// layout 12 values:
	// [0..3] type-specific data
	// [4..7] mode-specific data
	// [8..11] flags-specific data
	public final byte[] values;
	
	public TileHeader(BitReader2 reader) {
		int value = reader.readBits(7);
		this.type = value & 7;
		this.mode = (value & 24) >>> 3;
		this.flags = (value & 96) >>> 5;
		this.values = new byte[12];
		// Example: 42 gives type 2, mode 1 and flags 1, so one value lands in values[0] and the
		// other two groups stay zero.
		for(int i = 0; i < primaryCounts[this.type]; i++) {
			this.values[i] = (byte)reader.readUnsignedGolomb(3);
		}
		for(int i = 0; i < secondaryCounts[this.mode]; i++) {
			this.values[i + 4] = (byte)reader.readUnsignedGolomb(3);
		}
		for(int i = 0; i < secondaryCounts[this.flags]; i++) {
			this.values[i + 8] = (byte)reader.readUnsignedGolomb(3);
		}
	}
}

package prirotor.webmap.internal;

/**
 * The header of a block contains a sequence of type codes that describe
 * the structure of the block fields.
 */
public final class BlockHeader {

  /**
   * Low three bits of the header word
   */
  public final int typeCode;

  /**
   * Bits three and four of the header word
   */
  public final int subCode;

  /**
   * Bits five and six of the header word
   */
  public final int shapeCode;

  /**
   * The type codes for the columns.
   */
  public final byte[] codes;

  /**
   * Indexed by typeCode (0 to 7) and by subCode or shapeCode (0 to 3); each entry is how many
   * codes that part reads.
   */
  private static final int[] elementCounts = new int[] { 1, 1, 1, 1, 0, 0, 1, 0 };
  private static final int[] groupCounts = new int[] { 0, 0, 1, 0 };

  /**
   * Reads seven header bits, then up to three type codes, each an unsigned exp code with k = 3.
   */
  public BlockHeader(BitReader reader) {
    // First read type information
    int typecode = reader.readBits(7);
    this.typeCode = typecode & 7;
    this.subCode = (typecode & 24) >>> 3;
    this.shapeCode = (typecode & 96) >>> 5;

    // Then read type code sequence
    this.codes = new byte[12];

    // Slots 0 to 3 hold type codes, 4 to 7 sub codes and 8 to 11 shape codes; unread slots stay
    // zero.
    for (int i = 0; i < elementCounts[typeCode]; ++i)
      codes[i] = (byte)reader.readUnsignedExp(3);
    for (int i = 0; i < groupCounts[subCode]; ++i)
      codes[i + 4] = (byte)reader.readUnsignedExp(3);
    for (int i = 0; i < groupCounts[shapeCode]; ++i)
      codes[i + 8] = (byte)reader.readUnsignedExp(3);
  }

}

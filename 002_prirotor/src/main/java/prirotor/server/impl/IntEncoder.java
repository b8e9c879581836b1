package prirotor.server.impl;

/** The IntEncoder takes sequences of unsigned ints, and encodes them using
 *  log-length variable length encoding.
 */
public final class IntEncoder
{
    public final BitWriter bitWriter = new BitWriter();

    final int[] valueSlot = new int[1];

    public final void writeNumber(int d, int minBitWidth)
    {
        int lengthLog;
        int length = minBitWidth;

        // Smallest bit count that can hold the value.
        lengthLog = 1;
        int e = d;
        while ( e > (1<<lengthLog)-1 && lengthLog < 32 ) lengthLog++;
        // The width is never below minBitWidth.
        lengthLog = Math.max(lengthLog, length);

        // encodeBits returns the bits to write and puts their count in valueSlot[0].
        d = ServerUtils.encodeBits(d, length, this.valueSlot, lengthLog);
        bitWriter.writeBits(d, this.valueSlot[0]);
    }

    public final void writeLowBits(int bits, int length)
    {
        // Keeps only the low length bits; length must be 1..32, since a shift by 32 is taken mod
        // 32 in Java.
        bitWriter.writeBits(bits & ((0xffffffff)>>>(32-length)), length);
    }

    public final void writeRaw(int data, int length)
    {
        bitWriter.writeBits(data, length);
    }

    public final int sizeInBytes()
    {
        // Rounds up to whole bytes. Example: 74 bits gives 10 bytes.
        return (bitWriter.bitLength()+7)/8;
    }
}

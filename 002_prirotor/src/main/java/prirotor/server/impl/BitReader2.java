/*
 * Decodes exp-Golomb style codes and fixed-width fields from a bit stream. Each read peeks a
 * 32-bit word from the wrapped BitReader, takes its value from the top bits, then skips exactly
 * the bits it used.
 */
package prirotor.server.impl;

public final class BitReader2 {
    private final BitReader bits;

    public BitReader2() {
        this(new BitReader());
    }

    private BitReader2(BitReader bits) {
        this.bits = bits;
    }

    public final void feed(byte[] data, int offset, int count) {
        this.bits.loadBytes(data, offset, count);
    }

    public final int readSignedExpGolomb(int prefix) {
        int value = this.bits.peekWord();
        int i;
        for (i = 0; ((Integer.MIN_VALUE >>> i) & value) != 0; ++i) ;
        int bits;
        if (i != 0) {
            bits = prefix + i - 1;
            value <<= i;
            // Sets the top bit to the inverse of the first payload bit, so the arithmetic shift
            // gives a negative result when that bit is 0: with prefix 1, the bits 11000 give -4.
            value |= (~value & 0x40000000) << 1;
            value = value >> (32 - bits - 1);
        } else {
            bits = prefix;
            value = (value << 1) >> (32 - bits);
        }

        this.bits.skipBits(i + 1 + bits);
        return value;
    }

    public final int readExpGolomb(int prefix) {
        int value = this.bits.peekWord();
        int i;
        // Counts leading one bits. For prefix 1 and bits 11010, i is 2 and bits is 2, the
        // terminating zero turns into an implicit leading one, 1 then 10 gives 6, and 5 bits are
        // skipped.
        for (i = 0; ((Integer.MIN_VALUE >>> i) & value) != 0; ++i) ;
        int bits;
        if (i != 0) {
            bits = prefix + i - 1;
            value <<= i;
            value = value | 0x80000000;
            value = value >>> (32 - bits - 1);
        } else {
            bits = prefix;
            value = (value << 1) >>> (32 - bits);
        }

        this.bits.skipBits(i + 1 + bits);
        return value;
    }

    public final int readSignedBits(int bits) {
        int value = this.bits.peekWord() >> (32 - bits);
        this.bits.skipBits(bits);
        return value;
    }

    public final int readBits(int bits) {
        int value = this.bits.peekWord() >>> (32 - bits);
        this.bits.skipBits(bits);
        return value;
    }

    public final byte[] readBytes(int length) {
        return this.bits.readBytes(length);
    }
}

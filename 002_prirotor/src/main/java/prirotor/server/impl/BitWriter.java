package prirotor.server.impl;

import prirotor.IntArray;

/** The BitWriter class allows you to write a sequence of bits, and export
 *  then as an IntArray. This class is not thread safe.
 */
public final class BitWriter
{
    private final IntArray words;
    /**
     * The list always holds one partly filled word, so popBack in writeBits always has a word.
     */
    private int usedBits; // Number of bits used in the last word, filled from the most significant bit.

    public BitWriter()
    {
        this.usedBits = 0;
        this.words = new IntArray();
        this.words.add(0);
    }

    /** Writes the specified number of bits with the rightmost part of value to this stream.
     */
    public final void writeBits(int value, int length)
    {
        int remainingBits = 32-this.usedBits;

        if ( length > remainingBits )
        {
            // Split the value: its high part fills the rest of the current word, the low part
            // starts a new word. Example: usedBits=30, length=5 puts the top 2 bits here and the
            // low 3 at the top of the next word.
            if ( remainingBits != 0 ) this.words.add(this.words.popBack() | (value >>> (length-remainingBits)));
            this.usedBits = length-remainingBits;
            this.words.add(value << (32-this.usedBits));
            return;
        }
        // Bits above length in value are not masked, so callers must pass a value that fits in
        // length bits.
        this.words.add(this.words.popBack() | (value << (32-(this.usedBits+length))));
        this.usedBits += length;
    }

    public final int bitLength()
    {
        // Example: 3 words with usedBits=10 gives 96-22 = 74 bits.
        return this.words.size()*32 - (32-this.usedBits);
    }

    // Reverses the byte order of every word but the last and returns the words.
    public final IntArray finish()
    {
        // The last word is left in its order because it may be only partly filled.
        final int count = this.words.size()-1;
        final int[] data = this.words.getArray();
        int current;

        for ( int i=0; i<count; i++ )
        {
            current = data[i];
            data[i] =  (((current) & 0xFF)<<24) |
                       (((current>> 8) & 0xFF)<<16) |
                       (((current>>16) & 0xFF)<<8) |
                        ((current >>> 24) & 0xFF);
        }

        return this.words;
    }
}

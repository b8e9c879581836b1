/*
 * Packs each column of a WritableClassTable into an IntEncoder bit stream, using the single shared
 * instance. encode copies a column's primitive array into one reusable IntArray and writes its row
 * count. It then hands each non-empty column to encodeColumn, which picks a layout from the type
 * code and the table's isData flag, often rewriting the values into deltas in place. writeHeader
 * records that choice as a 7-bit id plus the bit width. writeValues then emits either fixed-width
 * low bits or signed Exp-Golomb codes, with computeBitWidth setting the width from the range of
 * the values.
 */
package prirotor.server.impl;

import com.mivalor.debug.Logger;

import prirotor.ClassObject;
import prirotor.IntArray;

/** Encodes the integer columns of a {@link WritableClassTable} into a compact bit stream. */
public final class TableCompressor {

	/**
	 * Created lazily by getInstance; the private constructor means no other instance is made here.
	 */
	private static TableCompressor instance = null;
    private static final Logger log = Logger.get("TableCompressor");

	private boolean preferDeltas = true;

	/** Returns the shared compressor. */
	public static synchronized TableCompressor getInstance() {
		// Synchronized so that concurrent first calls build only one compressor, and it is always
		// built with preferDeltas set to true.
		if (instance == null) instance = new TableCompressor(true);
		return instance;
	}


	private TableCompressor(boolean preferDeltas) {
		this.preferDeltas = preferDeltas;
	}

	/** Compresses and writes the whole table using the specified encoder. */
	public final void encode(WritableClassTable table, IntEncoder encoder) {
		
        // A leading number 0 is written before any column.
        encoder.writeNumber(0, 1);
		// One buffer is reused for every column; resize fits it to each column's row count, which
		// is taken from table.offsets.
		IntArray values = new IntArray();
        
		for (int i=0; i<table.getSize(); i++) {		
			ClassObject tableClass = table.classObject;
			short aId = (short) i;
			AttributeInfo a = tableClass.attributes[aId];
			int typeCode = TypeRegistry.getTypeCode(a.typeCode);
			Object container = table.values[i];
			int N = table.offsets[i];
			
			// Retrieve int values into `values`
			values.resize(N);
			// Widens each supported array kind to int: codes 0-1 are int, 2-3 short, 4-5 byte, 6
			// boolean (as 1 or 0) and 8 char; any other code, including 7, stops the whole encode
			// with an Error.
			switch (typeCode) {
				case 0:
				case 1:
					int[] ii = (int[]) container;
					for (int k=0; k<N; k++) values.set(k, ii[k]);
					break;
				case 2:
				case 3:
					short[] s = (short[]) container;
					for (int k=0; k<N; k++) values.set(k, s[k]);
					break;
				case 4:
				case 5:
					byte[] b = (byte[]) container;
					for (int k=0; k<N; k++) values.set(k, b[k]);
					break;
				case 6:
					boolean[] bb = (boolean[]) container;
					for (int k=0; k<N; k++) values.set(k, bb[k] ? 1 : 0);
					break;
				case 8:
					char[] c = (char[]) container;
					for (int k=0; k<N; k++) values.set(k, c[k]);
					break;
				default: throw new Error("Unsupported type");
			}
			
			// The count is written even for an empty column, and such a column then gets no header
			// and no values.
			encoder.writeNumber(values.size(), 8);
			
			if (values.size() == 0) continue;
			
			if (preferDeltas) {
				encodeColumn(values, typeCode, table.isData, encoder);
			} else {
				encodeColumn(values, typeCode, table.isData, encoder);
			}
		}
	}

	private static void encodeColumn(IntArray values, int typeCode, boolean ready, IntEncoder encoder) {
	    boolean binary = true;
	    boolean noEncode = false;
	    boolean noEncodeFirst = false;
	    int encBits;
	    
	    // isData chooses between analysed encodings and plain fixed-width output.
	    if (ready) {
		    switch (typeCode) {
		        case 0:
		        case 1:
		            encBits = computeBitWidth(values, 0);
		            
		            // A raw width of 30 or more skips the delta analysis, so the absolute values
		            // are written in 32 bits each.
		            if (encBits >= 30) { // Huge numbers, or high entropy. Use raw 32bit encoding.
		                noEncode = true;
		                noEncodeFirst = false;
		                encBits = 32;
		                binary = false;
		                break;
		            }
		            
		            // Convert to deltas and compute the bit width for comparison:
		            
		            toDeltas(values);
		            // After toDeltas the buffer holds differences between rows, so this width
		            // measures the steps; for example, 1000,1001,1003 becomes 1000,1,2.
		            encBits = computeBitWidth(values, 0);

		            // The buffer already holds deltas at this point, so those deltas are what get
		            // written in 32 bits each.
		            if (encBits >= 30) { // High entropy detected. Use raw 32bit encoding.
		                noEncode = true;
		                noEncodeFirst = false;
		                encBits = 32;
		                binary = false;
		                break;
		            }
		            // Width without the first value; if much smaller, write the first value raw.
		            int tmp = computeBitWidth(values, 1);
		            // If including the first value widens the result by 2 or more, as with a large
		            // starting value such as 1000 followed by small steps, columns of more than 10
		            // rows write that value raw in 32 bits and size the rest by tmp; shorter
		            // columns keep the single width.
		            if (encBits - tmp >= 2) {

		                if (values.size() > 10) {
		                    noEncodeFirst = true;
		                    encBits = tmp;
		                }
		            }
		            
		            break;
		        case 2:
		        case 3:
		            binary = true;
		            toDeltas(values);
		            encBits = computeBitWidth(values, 0);
		            noEncode = false;
		            break;
		        case 4:
		        case 5:
		            binary = true;
		            toDeltas(values);
		            encBits = computeBitWidth(values, 0);
		            noEncode = false;
		            break;
		        case 6:
		            // Booleans are 0 or 1, so each row takes one raw bit.
		            encBits = 1;
		            binary = false;
		            noEncode = true;
		            break;
		        case 8:
		            binary = true;
		            toDeltas(values);
		            encBits = computeBitWidth(values, 0);
		            noEncode = false;
		            break;
		        default: throw new Error("Unsupported type");
		    }
	    } else { // Not ready. Write the raw values.
	        // Byte size times 8, so every value is written at its full storage width.
	        encBits = TypeRegistry.getByteSize(typeCode) << 3;
	        binary = false;
	        noEncode = true;
	    }

	    // The header carries the same encBits and flags that writeValues then follows, so both
	    // calls must receive identical arguments.
	    writeHeader(encoder, encBits, binary, noEncode, noEncodeFirst);
	    writeValues(encoder, encBits, noEncode, noEncodeFirst, values);
	}

    /** Computes the bit width that is needed to encode the given values. */
    private static int computeBitWidth(IntArray values, int firstIndex) {
        // Returning 1 keeps the width positive; encode never passes an empty column here, because
        // it skips empty columns first.
        if (values.size() == 0) return 1; // Special case for empty column
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        
        for (int i=firstIndex; i<values.size(); i++) {
            int v = values.get(i);
            if (v > max) max = v;
            if (v < min) min = v;
        }
        
        int minBits = Math.max(ServerUtils.bitsNeeded(max), ServerUtils.bitsNeeded(min));
        int bitsToUse;
        
        // Narrow ranges get half their bit count (at least 2), while wide ranges approach 32
        // faster: minBits 3 gives 2, 20 gives max(2,10)=10, 28 gives 2*28-32=24 since 14<24, and
        // 32 gives 32.
        if (minBits / 2 < 2*minBits - 32) bitsToUse = 2*minBits - 32;
        else bitsToUse = Math.max(2, minBits/2);

        // Any width outside 1..32 is logged and clamped into that range.
        if (bitsToUse == 0 || bitsToUse > 32) {
            log.error("Invalid encoding calculated " + bitsToUse);
            bitsToUse = Math.max(Math.min(bitsToUse, 32), 1);
        }
        
        return bitsToUse;
    }

    private static void writeHeader(IntEncoder encoder, int encBits,
            boolean binary, boolean noEncode, boolean noEncodeFirst) {
        {
            // Id 0 means every value is coded, 2 means all are raw, and 6 means the first is raw
            // and the rest coded; binary adds 8, so a delta-coded short column gives 8 and a
            // boolean column gives 2.
            int encId = noEncodeFirst ? 6 : noEncode ? 2 : 0;
            encId |= (binary ? 1 : 0) << 3;
            encoder.writeRaw(encId, 7);
        }
        encoder.writeNumber(encBits, 3);
    }

    private static void writeValues(IntEncoder encoder, int encBits,
            boolean noEncode, boolean noEncodeFirst, IntArray values) {
        int N = values.size();

        int start = 0;
        // The first value goes out in the low 32 bits, and clearing noEncode sends the remaining
        // rows, from index 1, through the coded loop below.
        if (noEncodeFirst) {
            encoder.writeLowBits(values.get(0), 32);
            start++;
            noEncode = false;
        }
        if (noEncode) {
            for (int i = 0; i < N; i++) {
                // Fixed width: only the low encBits bits of each value are kept.
                encoder.writeLowBits(values.get(i), encBits);
            }
        }
        else {
            for (int i = start; i < N; i++) {
                // Signed Exp-Golomb, as readers read header ids 0 and 6: a value wider than encBits
                // takes the width of its two's complement form.
                encoder.bitWriter.writeBits(ServerUtils.encodeBits(values.get(i), encBits, encoder.valueSlot,
                        Math.max(ServerUtils.bitsNeeded(values.get(i)), encBits)), encoder.valueSlot[0]);
            }
        }
    }
    
	/**
	 * Converts the given integer array to delta encoding. Leaves the
	 * first value of the array intact.
	 */
	private static void toDeltas(IntArray values) {
	    int N = values.size();
	    if (N == 0) return;
		// Walks backwards so that each subtraction still sees the original previous value; going
		// forward would subtract values that were already converted to deltas.
		for (int i=N-1; i>0; i--) {
			values.set(i, values.get(i) - values.get(i-1));
		}
	}

}

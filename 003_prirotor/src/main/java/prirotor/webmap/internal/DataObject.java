/*
 * Reads values out of a columnar PrimitiveTable through a movable cursor. block.values holds one
 * primitive array per slot: slot picks the column, index picks the row, and depth tracks how far
 * the cursor has descended into nested fields. Variable-length values keep a running end offset
 * per row in their slot, with the elements in the following slot, so lengths, start offsets and
 * child rows come from neighbouring offsets. descend and offsetBy move within the same table,
 * while enter follows a 1-based reference into another table supplied by the owning Cluster. The
 * *Into variants fill a caller-supplied object instead of allocating, shift rewrites a row's
 * length, and equalsValue compares values recursively.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

public class DataObject {
	/**
	 * Used only to report an unrecognised array type in rangeEquals.
	 */
	private static final Logger log = Logger.get("DataObject");

	Cluster owner; //The cluster that owns this dataObject, and was used to pack the long key
	
	protected LinkCursor holder; //May be null
	
	/**
	 * Table whose per-slot arrays are read; isNull and isLinked test only whether this is null.
	 */
	private PrimitiveTable block;
	/**
	 * Column within block.values being addressed; the *At accessors read slot plus an offset
	 * instead.
	 */
	private short slot;
	/**
	 * Nesting level: 0 means the table's own schema, and getColumn steps down one element schema
	 * per level beyond the field's baseDepth.
	 */
	private short depth;
	protected int index; //Row index into the arrays of the current slot
	

	/**
	 * Creates an object with a null block, so init, assign or copyFrom must run before any value
	 * accessor, or it throws NullPointerException.
	 */
	public DataObject() {}
	
	private DataObject(PrimitiveTable block, Cluster owner, short slot, int index, 
					short depth, LinkCursor holder) {
		assign(block, owner, slot, index, depth, holder);
	}

	/**
	 * Points at a 0-based row of the table's top level, at slot 0 and depth 0, with no holder.
	 */
	final void init(PrimitiveTable t, Cluster c, int init) {
		assign(t, c, (short)0, init, (short)0, null);
	}
	
	/**
	 * Overwrites every positional field, so one object can be reused as a cursor; no argument is
	 * checked.
	 */
	final void assign(PrimitiveTable t, Cluster owner, short c, int a, short d, LinkCursor l) {
		this.block = t;
		this.owner = owner;
		this.holder = l;
		this.slot = c;
		this.depth = d;
		this.index = a;
	}
	
	public final void copyFrom(DataObject d) {
		assign(d.block, d.owner, d.slot, d.index, d.depth, d.holder);
	}
	
	//Return the column schema being used in this index.
	public final Schema getColumn() {
		if (depth == 0) return block.info;
		// Starts from the field's own schema and steps into the first field's schema once per
		// level from baseDepth up to depth; for example, baseDepth 1 and depth 3 step twice.
		Schema s = block.info.fields[slot].schema;
		for (int i=block.info.fields[slot].baseDepth;i<depth;i++) {
			s = s.fields[0].schema; //handle multiarity
		}
		return s;
	}
	
	public final int getInt() {
		// Each getter casts the slot's array to the expected type, so calling one on a slot of
		// another type throws ClassCastException.
		return ((int[]) block.values[slot])[index];
	}
	
	/**
	 * The offset is added to slot, which selects a sibling column of the same row.
	 */
	public final int getIntAt(short offset) {
		return ((int[]) block.values[slot+offset])[index];
	}
	
	final void setInt(int value) {
		((int[]) block.values[slot])[index] = value;
	}
	
	public final short getShort() {
		return ((short[]) block.values[slot])[index];
	}
	
	public final short getShortAt(short offset) {
		return ((short[]) block.values[slot+offset])[index];
	}
	
	public final byte getByte() {
		return ((byte[]) block.values[slot])[index];
	}
	
	public final byte getByteAt(short offset) {
		return ((byte[]) block.values[slot+offset])[index];
	}
	
	public final boolean getBoolean() {
		return ((boolean[]) block.values[slot])[index];
	}
	
	public final boolean getBooleanAt(short offset) {
		return ((boolean[]) block.values[slot+offset])[index];
	}
	
	final void setBoolean(boolean value) {
		((boolean[]) block.values[slot])[index] = value;
	}
	
	public final float getFloat() {
		return ((float[]) block.values[slot])[index];
	}
	
	public final float getFloatAt(short offset) {
		return ((float[]) block.values[slot+offset])[index];
	}

	public final double getDouble() {
		return ((double[]) block.values[slot])[index];
	}
	
	public final double getDoubleAt(short offset) {
		return ((double[]) block.values[slot+offset])[index];
	}

	public final int getLength() {
		// The slot holds cumulative end offsets, so a row's length is its end minus the previous
		// row's end; with ends {2,5,9}, row 1 has length 3 and row 0 has length 2.
		int[] targ = (int[]) block.values[slot];
		if (index == 0) return targ[index];
		else return targ[index] - targ[index-1];
	}
	
	final int getLengthAt(int offset) {
		int[] targ = (int[]) block.values[(short)(slot+offset)];
		if (index == 0) return targ[index];
		else return targ[index] - targ[index-1];
	}
	
	/**
	 * The child row is this row's start offset plus index, in the element slot at slot+1; with
	 * ends {2,5,9}, row 1 and index 1 give child row 6. The holder carries over.
	 */
	public final DataObject descend(int index) {
		int[] targ = (int[]) block.values[slot];
		int i2 = this.index == 0? index: targ[this.index - 1] + index;
		return new DataObject(block, owner, (short)(slot + 1), i2, (short)(depth + 1), holder);
	}

	/**
	 * Uses the same computation as descend, but writes the result into dest.
	 */
	final DataObject descendInto(int index, DataObject dest) {
		int[] targ = (int[]) block.values[slot];
		int i2 = this.index == 0? index: targ[this.index - 1] + index;
		dest.assign(block, owner, (short)(slot + 1), i2, (short)(depth + 1), holder);
		return dest;
	}
	
	public final String getString() {
		// The int array is read as end offsets for inline strings, or as keys passed to the owning
		// Cluster for external ones.
		int[] offsets = (int[]) block.values[slot];
		
		//Type 13 keeps the characters inline in the next slot
		if (block.info.fields[slot].type == 13) {
			int start = index == 0? 0: offsets[index-1];
			int stop = offsets[index];
			// A zero or negative span yields an empty string without reading the character slot.
			if (stop - start > 0)
				return new String((char[]) block.values[slot + 1], start, stop - start);
			else return "";
		}
		else {
			//External string
			return owner.getString(offsets[index]);
		}
	}
	
	public final String getStringAt(short offset) {
		int[] offsets = (int[]) block.values[slot+offset];
		
		// Unlike getString, the choice between inline and external comes from the field schema's
		// typeId at the offset, and the characters sit at slot+1+offset.
		Schema col = block.info.getFieldSchema(offset);
		
		if (col.typeId == -25) {
			//External string
			return owner.getString(offsets[index]);
		}
		else {
			int start = index == 0? 0: offsets[index-1];
			int stop = offsets[index];
			if (stop - start > 0)
				return new String((char[]) block.values[slot + 1 + offset], start, stop - start);
			else return "";
		}
	}
	
	final int[] fillOffsets(short offset, int[] dest) {
		// Stores this row's start offset in dest[0] and returns the element array from slot+1, so
		// the caller can read the row's elements directly.
		int[] offsets = (int[]) block.values[slot];
		dest[0] = index == 0? 0: offsets[index - 1];
		return (int[]) block.values[slot+1];
	}
	
	//For accessing the offset for the previous value
	public final int getOffset() {
		// Gives this row's start offset: 0 for the first row, otherwise the previous row's end.
		int[] targ = (int[]) block.values[slot];
		if (index == 0) return 0;
		else return targ[index - 1];
	}
	
	final int getOffsetAt(int offset) {
		int[] targ = (int[]) block.values[(short)(slot+offset)];
		if (index == 0) return 0;
		else return targ[index - 1];
	}


	public final Object getObject() {
		return getObjectAt((short)0);
	}
	
	public final Object getObjectAt(short offset) {
		// Returns the whole array at slot+1+offset, not a single row's value.
		return block.values[slot+1+offset];
	}
	
	final boolean[] fillFlags(short offset, int[] dest) {
		// Works like fillOffsets, but returns the boolean array two slots past the offsets.
		int[] offsets = (int[]) block.values[slot];
		dest[0] = index == 0? 0: offsets[index - 1];
		return (boolean[]) block.values[slot+1+1];
	}
	
	public final String getName() {
		// The short stored at this position is an index that the column schema turns into a name.
		return getColumn().nameOf(getShort());
	}

	final boolean isLinked() {
		return block != null;
	}

	final PrimitiveTable getBlock(){
		return block;
	}
	
	/**
	 * Sets this row's variable-length size to offset, which is a new length and not a delta. For
	 * example, length 3 set to 5 gives deltaSize 2, so each nested slot counted by slotCount gains
	 * two entries and this row's end offset rises by 2.
	 */
	final void shift(int offset) {
		//Apply the delta to the row
		Schema col;
		
		col = block.info;
		int count = col.slotCount(slot);
		
		int oldSize = getLength();
		int deltaSize = offset - oldSize;
		for (int i=slot+1;i <= slot + count;i++) {
			// setLength updates counts[i], so oldEnd below is already the new last index.
			block.setLength(i, block.counts[i] + deltaSize);
			
			if (block.info.fields[(short)i].type == 13) {
				int[] offsets = (int[]) block.values[i];
				int oldEnd = block.counts[i] - 1;
				// The added tail of an inline-string offset array is filled with the last existing
				// end, which makes each added string empty; an array that held no entries before
				// gets 0.
				int fill = block.counts[i] > deltaSize? offsets[oldEnd - deltaSize]: 0; 
				for (int j=0;j<deltaSize;j++) offsets[oldEnd - j] = fill;
				// Skips the slots nested under this string field.
				i += block.info.slotCount((short)i);
			}
		}
		
		int[] res1 = (int[]) block.values[slot]; 
		res1[index] += offset - oldSize;
		// Every later row's end offset is then overwritten with this row's new end.
		for (int f=index + 1;f<block.counts[slot];f++) res1[f] = res1[index];
	}

	public final DataObject enter() {
		int cludeNum;
		Schema referentCol;
		
		cludeNum = getInt();
		// A stored 0 means no reference; any other value is a 1-based row in the referent table.
		if (cludeNum == 0) return null;
		
		referentCol = block.info.fields[slot].referent;
		
		PrimitiveTable block2;
		// The owning Cluster supplies the table for the referent's typeId; the new cursor starts
		// at slot 0 and depth 0, with no holder.
		block2 = owner.beginEntry(referentCol.typeId);
		
		return new DataObject(block2, owner, (short)0, cludeNum - 1, (short)0, null);
	}

	public final DataObject enterAt(short  offset) {
		int cludeNum;
		Schema referentCol;
		
		// Works like enter, but both the reference and the referent schema come from slot plus
		// offset.
		cludeNum = getIntAt(offset);
		if (cludeNum == 0) return null;
		
		referentCol = block.info.fields[(short)(slot+offset)].referent;
		
		PrimitiveTable block2;
		block2 = owner.beginEntry(referentCol.typeId);
		
		return new DataObject(block2, owner, (short)0, cludeNum - 1, (short)0, null);
	}
	
	final DataObject enterInto(DataObject dest) {
		int cludeNum;
		Schema referentCol;
		
		cludeNum = getInt();
		// When null is returned, dest is left unchanged.
		if (cludeNum == 0) return null;
		
		referentCol = block.info.fields[slot].referent;
		
		PrimitiveTable block2;
		block2 = owner.beginEntry(referentCol.typeId);
		
		
		dest.assign(block2, owner, (short)0, cludeNum - 1, (short)0, null);
		return dest;
	}

	/**
	 * Reads the reference and its referent schema from the slot at the given offset from the
	 * current one.
	 */
	final DataObject enterIntoAt(short offset, DataObject dest) {
		int cludeNum;
		Schema referentCol;
		
		cludeNum = getIntAt(offset);
		if (cludeNum == 0) return null;
		
		referentCol = block.info.fields[(short)(slot+offset)].referent;
		
		PrimitiveTable block2;
		block2 = owner.beginEntry(referentCol.typeId);
		
		
		dest.assign(block2, owner, (short)0, cludeNum - 1, (short)0, null);
		return dest;
	}

	
	public final DataObject offsetBy(int offset) {
		// An offset of 0 keeps the slot and deepens by one level, while any other offset resets
		// depth to 1.
		return new DataObject(block, owner, (short)(slot + offset), index, 
				offset == 0? (short)(depth + 1): (short)1, holder);
	}


	final DataObject offsetInto(int offset, DataObject dest) {
		//XXX When would we offset by a distance other than +1?
		dest.assign(block, owner, (short)(slot), index, (short)(depth + 1), holder);
		return dest;
	}

	//Throws IllegalArgumentException on an unknown field; 32767 means no such field.
	public final DataObject findField(String name) {
		short idx = getColumn().indexOf(name);
		if (idx == 32767) throw new IllegalArgumentException();
		else return offsetBy(idx);
	}

	public final boolean isNull() {
		return block == null;
	}

	public final long getLong() {
		// Turns the 0-based row back into a 1-based key, which the owning Cluster packs into a
		// long.
		return owner.packKey(index + 1);
	}

	//Returns true if the two primative array values are the same
	private static boolean rangeEquals(Object sa, int aStart, Object sb, int bStart, int len) {

		// sb is cast to the same type as sa, so mismatched array types throw ClassCastException;
		// != also makes NaN elements in double or float arrays never match.
		if (sa instanceof int[]) {
			int[] a = (int[]) sa, b = (int[]) sb;
			
			for (int i=0;i<len;i++) 
				if (a[aStart + i] != b[bStart + i]) 
					return false;

			return true;
			
		}
		if (sa instanceof char[]) {
			char[] a = (char[]) sa, b = (char[]) sb;

			for (int i=0;i<len;i++) 
				if (a[aStart + i] != b[bStart + i]) 
					return false;

			return true;
	
		}
		if (sa instanceof double[]) {
			double[] a = (double[]) sa, b = (double[]) sb;

			for (int i=0;i<len;i++) 
				if (a[aStart + i] != b[bStart + i]) 
					return false;

			return true;

		}
		if (sa instanceof float[]) {
			float[] a = (float[]) sa, b = (float[]) sb;

			for (int i=0;i<len;i++) 
				if (a[aStart + i] != b[bStart + i]) 
					return false;

			return true;

		}
		if (sa instanceof boolean[]) {
			boolean[] a = (boolean[]) sa, b = (boolean[]) sb;

			for (int i=0;i<len;i++) 
				if (a[aStart + i] != b[bStart + i]) 
					return false;

			return true;
		}
		if (sa instanceof short[]) {
			short[] a = (short[]) sa, b = (short[]) sb;

			for (int i=0;i<len;i++) 
				if (a[aStart + i] != b[bStart + i]) 
					return false;

			return true;
	
		}
		if (sa instanceof byte[]) {
			byte[] a = (byte[]) sa, b = (byte[]) sb;

			for (int i=0;i<len;i++) 
				if (a[aStart + i] != b[bStart + i]) 
					return false;

			return true;
	
		}
		if (sa instanceof long[]) {
			long[] a = (long[]) sa, b = (long[]) sb;

			for (int i=0;i<len;i++) 
				if (a[aStart + i] != b[bStart + i]) 
					return false;

			return true;
	
		}
		
		// An array type not listed above is logged, and the ranges are reported as equal.
		log.error("Error determining primitive type in DataObject.equals()");
		return true;
	}

	//Returns true iff the value of this DataObject is identical to
	//that.  For composite values, fields whose index is below layer are skipped.
	public final boolean equalsValue(DataObject that, int layer) {
		// Schemas match when they are the same object, or both non-null with the same typeId.
		if ((this.getColumn() != that.getColumn())
				&& (this.getColumn() == null || that.getColumn() == null
				|| this.getColumn().typeId != that.getColumn().typeId))
			return false;
		
		// Only this side's table is tested for emptiness.
		if (this.block.length() == 0) return true; //Empty table, equal
		
		if (this.getColumn().isArray()) {
			if (this.getLength() != that.getLength()) return false;
			if (this.getLength() == 0) return true; //Both empty vectors
			// Each side is compared from its own start offset in slot+1, so equal arrays stored at
			// different positions still match.
			if (!rangeEquals(this.block.values[slot + 1], this.getOffset(), 
					that.block.values[slot + 1], that.getOffset(), this.getLength()))
				return false;
			else return true;
		}
		else {
			if (!this.getColumn().isPrimitive()) { //Is complex?
				short indx;
				
				//32767 ends the field sequence
				for (indx=0;indx!=32767;indx=this.getColumn().nextField(indx)) {
					// Fields with an index below layer are skipped; nested fields are compared
					// with layer 0, so the skip applies only at this level.
					if (indx >= layer) {
						DataObject x1, x2;
						
						x1 = this.offsetBy(indx);
						x2 = that.offsetBy(indx);

						if (!x1.equalsValue(x2 ,0)) return false;
					}
				}

				return true;
			}
			else {
				// A primitive compares the single element at each side's row.
				return rangeEquals(this.block.values[this.slot], this.index, 
						that.block.values[that.slot], that.index, 1);
			}
		}
	}

	final void setHolder(LinkCursor holder) {
		this.holder = holder;
	}

	public static DataObject wrap(PrimitiveTable b, short slot, Cluster owner, int index) {
		// The 1-based index becomes row index-1, and depth starts at 1.
		return new DataObject(b, owner, slot, index - 1, (short)1, null);
	}
	
	/**
	 * The tile is both the source of the table and the owning Cluster; key is 1-based.
	 */
	public static DataObject forRoot(Tile tile, int key) {
		return new DataObject(tile.table, tile, (short)0, key - 1, (short)0, null);
	}
	
	public static DataObject forBlock(PrimitiveTable b, Cluster owner, int key) {
		return new DataObject(b, owner, (short)0, key - 1, (short)0, null);
	}
	
}

/*
 * Moves a cursor over a column-oriented InstanceData table: row picks one entry of table.values,
 * which holds one primitive array per field, and column picks the element inside that array. Each
 * getter casts table.values[row] to the array type it expects and indexes it by column. Array-like
 * fields keep running end offsets in the int[] at row, and their elements sit in the row after it.
 * The shift, advance and openChild methods either build new cursors or rebind one the caller
 * passes in, and child tables are looked up through the shared Cluster.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

public class DataCursor {
	private static final Logger log = Logger.get("DataObject");

	private short row;
	private short depth; //used for navigating hierarchy structures
	/**
	 * Index into the array stored at row; for a length field it is also the entry whose end offset
	 * closes the current element.
	 */
	protected int column;
	private InstanceData table;
	/**
	 * Shared Cluster used for pooled strings, key lookup and finding child tables by type code.
	 */
	Cluster strings;
	protected TreeOperation listener;
	
	private DataCursor(InstanceData table, Cluster strings, short row, int column, short depth, TreeOperation listener) {
		this.table = table;
		this.strings = strings;
		this.listener = listener;
		this.row = row;
		this.depth = depth;
		this.column = column;
	}
	
	/**
	 * Sets row and depth to 0 and clears the listener, so the cursor then addresses the table's
	 * own type.
	 */
	final void bind(InstanceData parentTable, Cluster strings, int column) {
		bindAll(parentTable, strings, (short)0, column, (short)0, null);
	}
	
	/**
	 * Here the parameter row is the table, while row2 and depth2 hold the position.
	 */
	final void bindAll(InstanceData row, Cluster strings, short row2, int column, short depth2, TreeOperation listener) {
		this.table = row;
		this.strings = strings;
		this.listener = listener;
		this.row = row2;
		this.depth = depth2;
		this.column = column;
	}
	
	/**
	 * Copies all six fields by reference, so both cursors then share the table, cluster and
	 * listener.
	 */
	public final void copyFrom(DataCursor source) {
		bindAll(source.table, source.strings, source.row, source.column, source.depth, source.listener);
	}
	
	/**
	 * At depth above 0 this starts from the type of the field at row and steps into fields[0] once
	 * per level between that field's depth and this cursor's depth. For example, a field depth of
	 * 1 and a cursor depth of 3 descend two levels.
	 */
	public final TypeDescriptor getSchema() {
		//null ptr exception can occur if there is no data table
		if(depth == 0) return table.classTable; //depth 0 refers to the table's own type
		
		TypeDescriptor schema = table.classTable.fields[row].type;
		for(int i = table.classTable.fields[row].depth; i < depth; i++) schema = schema.fields[0].type;
		return schema;
	}	
	
	public final int getInt() {
		// Throws ClassCastException if the field's storage array is of another primitive type.
		return ((int[])table.values[row])       [column];
	}
	
	public final int getIntAt(short fidx) {
		// fidx counts from row, so the field read is row + fidx.
		return ((int[])table.values[row + fidx])[column];
	}
	
	final void setInt(int value) {
		((int[])table.values[row])	 [column] = value;
	}
	
	public final short getShort() {
		return ((short[])table.values[row])    [column];
		}
	
	public final short getShortAt(short fidx) {
		return ((short[])table.values[row + fidx])[column];		
		}	
	
	public final byte getByte() {
		return ((byte[])table.values[row])	[column];
	}
	
	public final byte getByteAt(short fidx) {
		return ((byte[])table.values[row + fidx])[column];
	}
	
	public final boolean getBoolean() {
		return ((boolean[])table.values[row])      [column];		
	}
	
	public final boolean getBooleanAt(short fidx) {
		return ((boolean[])table.values[row + fidx])[column];		
	}	
	
	final void setBoolean(boolean value) {
		((boolean[])table.values[row])[column] = value;	
		}
	
	public final float getFloat() {
		return ((float[])table.values[row])     [column];	
	}
	
	public final float getFloatAt(short fidx) {
		return ((float[])table.values[row + fidx])[column];			
	}	
	
	public final double getDouble() {
		return ((double[])table.values[row])     [column];	
	}
	
	public final double getDoubleAt(short fidx) {
		return ((double[])table.values[row + fidx])[column];			
	}		
	
	/**
	 * lens holds cumulative end offsets, so a length is the gap from the previous entry. For lens
	 * {3,5,9}, column 2 gives 9-5=4 and column 0 gives 3.
	 */
	public final int getLength() {
		int[] lens = ((int[])table.values[row]    );
		return column == 0 ? lens[column] : lens[column] - lens[column - 1];
	}
	
	final int getLengthAt(int fidx) {
		// Casting to short wraps row + fidx past 32767 to a negative index.
		int[] lens = ((int[])table.values[(short)(row + fidx)]);
		return column == 0 ? lens[column] : lens[column] - lens[column - 1];
	}		
	
	/**
	 * Moves one row down and one level deeper. The new column is the start of the current element
	 * plus byteSize; a previous end of 5 with byteSize 2 gives 7.
	 */
	public final DataCursor advance(int byteSize) {
		int o1 = column == 0 ? byteSize : ((int[])table.values[row])[column - 1] + byteSize;
		
		return new DataCursor(table, strings, (short)(row + 1), o1, (short)(depth + 1), listener);
	}
	
	/**
	 * Same arithmetic as advance, but it rebinds result instead of allocating.
	 */
	final DataCursor advanceInto(int byteSize, DataCursor result) {
		int o1 = column == 0 ? byteSize : ((int[])table.values[row])[column - 1] + byteSize;
		
		result.bindAll(table, strings, (short)(row + 1), o1, (short)(depth + 1), listener);

		return result;
	}
	
	/**
	 * For any type code other than 13, the int at column is a handle resolved by the cluster. For
	 * code 13 the characters are sliced out of the char[] in the next row.
	 */
	public final String getString() {
		int[] lengths = (int[])table.values[row];
		
		if(table.classTable.fields[row].typeCode != 13)
			return strings.getString(lengths[column]);
		
		int start = column == 0 ? 0 : lengths[column - 1];
		int len = lengths[column] - start;
		
		// A length of zero or less gives an empty string.
		if(len > 0) return new String((char[])table.values[row + 1], start, len);
		else return "";
	}
	
	public final String getStringAt(short fidx) {
		int[] lengths = (int[])table.values[row + fidx];
		
		// Here only type code -25 takes the pooled path, and getFieldType is given fidx itself,
		// not row + fidx.
		if(table.classTable.getFieldType(fidx).typeCode == -25)
			return strings.getString(lengths[column]);
		
		int start = column == 0 ? 0 : lengths[column - 1];
		int len = lengths[column] - start;
		
		if(len > 0) return new String((char[])table.values[row + 1 + fidx], start, len);
		else return "";
	}		
	
	/**
	 * Stores the current element's start in offs[0] and returns the whole element array from the
	 * next row.
	 */
	final int[] loadOffsets(short row2, int[] offs) {
		int[] lengths = ((int[])table.values[row]);
		offs[0] = column == 0 ? 0 : lengths[column - 1];
		return (int[])table.values[row + 1];
	}
	
	/**
	 * Start of the current element: 0 for column 0, otherwise the previous element's end offset.
	 */
	public final int getOffset() {
		int[] lengths = ((int[])table.values[row]);
		return column == 0 ? 0 : lengths[column - 1];
	}
	
	final int getOffsetAt(int fidx) {
		int[] lengths = ((int[])table.values[(short)(row + fidx)]);
		return column == 0 ? 0 : lengths[column - 1];
	}		
	
	/**
	 * Returns the whole element storage of the next row; pair it with getOffset and getLength to
	 * find this element's slice.
	 */
	public final Object getObject() {
		return table.values[row + 1];
	}
	
	public final Object getObjectAt(short fidx) {
		return table.values[row + 1 + fidx];
	}	
	
	/**
	 * Like loadOffsets, but it returns the boolean[] two rows below row.
	 */
	final boolean[] loadBooleans(short row2, int[] offs) {
		int[] lengths = ((int[])table.values[row]);
		offs[0] = column == 0 ? 0 : lengths[column - 1];
		return ((boolean[])table.values[row + 1 + 1]);
	}	
	
	public final String getFieldName() {
		// The short at the current position is read as a value index into the schema's names.
		return getSchema().getValueName(getShort());
	}	
	
	final boolean isBound() {
		return table != null;
	}
	
	final InstanceData getTable() {
		return table;
	}	
	
	// resizes the current element and shifts the counts of the nested fields accordingly,
	// padding string offsets with the last valid offset
	final void adjustOffsets(int newLength) {
		InstanceData ast = table;
		
		// cc is taken as the number of nested field rows below row that this resize must touch.
		int cc = table.classTable.getFieldOffset(row);
		int oldLength = getLength();
		
		int adjustment = newLength - oldLength;
		
		// Each nested field's count moves by the same adjustment. Grown string offset tables are
		// padded with their last old offset, so the new slots hold empty strings, and i then skips
		// that string's own subfields. For example, old length 2 and new length 5 give an
		// adjustment of 3; a count of 4 becomes 7, and slots 4 to 6 take offsets[3].
		for(int i = row + 1, maxFd = row + cc; i <= maxFd; i++)
		{
			ast.setCount(i, ast.counts[i] + adjustment);	
			if(ast.classTable.fields[(short)i].typeCode == 13)
			{
				int[] offsets = (int[])ast.values[i];
				int cmax = ast.counts[i];
				int baseLength = cmax > adjustment ? offsets[cmax - 1 - adjustment] : 0; 
				
				for(int y = 0; y < adjustment; y++)
					offsets[cmax - y - 1] = baseLength;
				
				i += ast.classTable.getFieldOffset((short)i);
			}
				
		}
		
		int[] lengths = ((int[])ast.values[row]);
		lengths[column] += newLength - oldLength;
		
		// Every later column is set to the current end, so those elements now have zero length.
		for(int p = column + 1; p < ast.counts[row]; p++)
			lengths[p] = lengths[column];
	}
	
	/**
	 * The stored int is a 1-based reference, and 0 means no child, which returns null. A value of
	 * 4 opens the child table at column 3, with the child table chosen by the field's value type.
	 */
	public final DataCursor openChild() {
		int c = getInt();
		if(c == 0) return null;
		
		InstanceData childTable = strings.findRecordByType(table.classTable.fields[row].valueType.typeCode);
		
		return new DataCursor(childTable, strings, (short)0, c - 1, (short)0, null); //offset by one for null ptr delim
	}
	
	public final DataCursor openChildAt(short fidx) {
		int c = getIntAt(fidx);
		if(c == 0) return null;
		
		InstanceData childTable = strings.findRecordByType(table.classTable.fields[(short)(row + fidx)].valueType.typeCode);
		
		return new DataCursor(childTable, strings, (short)0, c - 1, (short)0, null); //offset by one for null ptr delim
	}	
	
	/**
	 * When c is 0, result is left untouched and null is returned.
	 */
	final DataCursor openChildInto(DataCursor result) {
		int c = getInt();
		if(c == 0) return null;
		
		InstanceData childTable = strings.findRecordByType(table.classTable.fields[row + 0].valueType.typeCode);
		result.bindAll(childTable, strings, (short)0, c - 1, (short)0, null); //offset by one for null ptr delim		
		
		return result;
	}
	
	final DataCursor openChildAtInto(short fidx, DataCursor result) {
		int c = getIntAt(fidx);
		if(c == 0) return null;
		
		InstanceData childTable = strings.findRecordByType(table.classTable.fields[(short)(row + fidx)].valueType.typeCode);
		
		result.bindAll(childTable, strings, (short)0, c - 1, (short)0, null); //offset by one for null ptr delim
		
		return result;
	}	
	
	public final DataCursor shift(int displacement) {
		// A displacement of 0 goes one level deeper. Any other displacement sets depth to 1, so
		// getSchema then uses the type of the field at the new row.
		return new DataCursor(table, strings, (short)(row + displacement), column, displacement == 0 ? (short)(depth + 1) : (short)1, listener);
	}
	
	final DataCursor shiftInto(int displacement, DataCursor result) {
		result.bindAll(table, strings, (short)(row + displacement), column, displacement == 0 ? (short)(depth + 1) : (short)1, listener);
		return result;
		}
	
	public final DataCursor findByName(String name) {
		short index = getSchema().indexOfField(name);
		// indexOfField returning 32767 is treated as no such field, and the exception carries no
		// message.
		if(index == 32767) throw new IllegalArgumentException();
		return shift(index);
	}	
	
	/**
	 * The inverse of isBound.
	 */
	public final boolean isNull() {
		return table == null;
	}

	public final long getLong() {
		// Reads the key from the cluster at the 1-based position column + 1; the table is not
		// used.
		return strings.getKey(column + 1);
	}	
	
	/**
	 * Picks the branch by the runtime type of left and casts right to the same type. Any other
	 * type is logged and the method returns true.
	 */
	private static boolean rangeEquals(Object left, int offset1, Object right, int offset2, int length) {
		if(left instanceof int[]) {
			for(int i = 0; i < length; i++) if(((int[])left)[offset1 + i] != ((int[])right)[offset2 + i]) return false;
		}
		else if(left instanceof char[]) {
			for(int i = 0; i < length; i++) if(((char[])left)[offset1 + i] != ((char[])right)[offset2 + i]) return false;
		}
		else if(left instanceof double[]) {
			for(int i = 0; i < length; i++) if(((double[])left)[offset1 + i] != ((double[])right)[offset2 + i]) return false;
		}
		else if(left instanceof float[]) {
			for(int i = 0; i < length; i++) if(((float[])left)[offset1 + i] != ((float[])right)[offset2 + i]) return false;
		}
		else if(left instanceof boolean[]) {
			for(int i = 0; i < length; i++) if(((boolean[])left)[offset1 + i] != ((boolean[])right)[offset2 + i]) return false;
		}
		else if(left instanceof short[]) {
			for(int i = 0; i < length; i++) if(((short[])left)[offset1 + i] != ((short[])right)[offset2 + i]) return false;
		}
		else if(left instanceof byte[]) {
			for(int i = 0; i < length; i++) if(((byte[])left)[offset1 + i] != ((byte[])right)[offset2 + i]) return false;
		}
		else if(left instanceof long[]) {
			for(int i = 0; i < length; i++) if(((long[])left)[offset1 + i] != ((long[])right)[offset2 + i]) return false;
		}
		else log.error("Error determining primitive type in DataObject.equals()");
		
		return true;
		
	}
	/**
	 * Schemas match if they are the same instance or share a typeCode, and an empty table counts
	 * as equal. Arrays compare their lengths and then their element slices. Composite types
	 * recurse over each field index from offset2 on, with nested calls using 0. Primitives compare
	 * the single element.
	 */
	public final boolean deepEquals(DataCursor o, int offset2) {
		if(getSchema() != o.getSchema())
			
			if(getSchema() == null || o.getSchema() == null)
				return false;
			else
				if(getSchema().typeCode != o.getSchema().typeCode)
					return false;
		
		if(table.getSize() == 0) return true;
		
		DataCursor cur1 = this;		
		
		if(getSchema().isArray()) {
			if(getLength() != o.getLength()) return false;
			else if(getLength() != 0)
				if(!rangeEquals(table.values[row + 1], getOffset(),
					o.table.values[o.row + 1], o.getOffset(), getLength())) return false;
			return true;
		}
		else if(!cur1.getSchema().isPrimitive()) {
				// 32767 ends the nextFieldIndex chain.
				for(short j = 0; j != 32767; j = getSchema().nextFieldIndex(j))
				{
					if(j >= offset2)
						if(!cur1.shift(j).deepEquals(o.shift(j), 0)) return false;
				}
				return true;					
			}
		else {
				return rangeEquals(table.values[row], column, o.table.values[o.row], o.column, 1);
				}
		}
	
	final void setListener(TreeOperation item) {
		listener = item;
	}

	public static DataCursor wrap(
			InstanceData table,
			short row,
			Cluster s,
			int len) {
		// The cursor starts at depth 1, and column is len - 1.
		return new DataCursor(table, s, row, len - 1, (short) 1, null);
	}
	
	public static DataCursor wrapRoot(MapTile tile, int dataLength)	{
		// The tile serves as the Cluster as well as the source of the fineData table.
		return new DataCursor(tile.fineData, tile, (short)0, dataLength - 1, (short)0, null);
	}
	
	public static DataCursor create(InstanceData table, Cluster cluster, int dataLength) {
		// Depth 0 means getSchema returns the table's own type.
		return new DataCursor(table, cluster, (short)0, dataLength - 1, (short)0, null);
	}
	
	/**
	 * Leaves the cursor unbound, so isNull stays true until bind or bindAll is called.
	 */
	public DataCursor() { }
}

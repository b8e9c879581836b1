/*
 * Represents one node of a tree of clusters loaded from a ByteSource: readCluster decodes a header
 * table listing each record's class and byte length, then reads every record into a ClassTable2,
 * turning one kind of record into a string table and a trailing one into the child index kept in
 * header. Children are created lazily by getChild and stored by attachChild, which can also
 * register them in a GeoPageCache. level, baseOffset and stride locate a cluster, and pack and the
 * unpack methods move such positions in and out of one long.
 */
package prirotor.server.impl;

import java.util.Arrays;

import com.mivalor.debug.Logger;

import prirotor.GeoDataset;
import prirotor.misc.ObjectArray;

public class Cluster2 {

	private static final Logger logger = Logger.get("prirotor.Cluster");
	/**
	 * Child index: column 0 becomes a child's level in createChild, column 1 is read by
	 * getHeaderCount and getParentOffset; stays empty unless the cluster header ended with a
	 * subcluster info record.
	 */
	private final ClassTable2 header = new ClassTable2();
	protected int baseOffset;
	protected int level;
	protected int stride;
	public Cluster2[] children;
	/**
	 * One table per record in header order, excluding the child index record.
	 */
	protected ClassTable2[] records;
	/**
	 * Handle returned by GeoPageCache.insert when this cluster was attached with a cache;
	 * attachChild checks the parent's handle.
	 */
	protected DoublyLinkedList.ListIter auxiliary;
	public final short index;
	private int totalSize;
	public final Cluster2 parent;
	final prirotor.GeoDataset dataset;
	/**
	 * Strings from the record with class id -15; null when no such record was read.
	 */
	private ObjectArray strings;
	private int pendingCount = 0;

	/**
	 * A fresh cluster has level 1, stride 1, offset 0 and no children or records until loaded.
	 */
	Cluster2(prirotor.GeoDataset geodatabase, Cluster2 parent, short index) {
		this.dataset = geodatabase;
		baseOffset = 0;
		level = 1;
		stride = 1;
		this.parent = parent;
		this.index = index;
		auxiliary = null;
		children = new Cluster2[0];
		records = new ClassTable2[0];
	}

	public static Cluster2 create(prirotor.GeoDataset dataset) {
		return new Cluster2(dataset, null, (short) 0);
	}

	/**
	 * Loads this cluster
	 * 
	 * @throws prirotor.RaveException 
	 */
	public final void load(prirotor.GeoDataset dataset, ByteSource source)
			throws prirotor.RaveException {
		readCluster(dataset, source);
	}

	/**
	 * Binds records first up to end to the classes named in column 0 of the cluster header, at
	 * 1-based row i+1, and clears their data; an unknown id aborts the load.
	 */
	private void resolveClasses(ClassTable2 headerObj, int first, long end,
			prirotor.GeoDataset dataset) throws prirotor.RaveException {
		for (int i = first; i < end; i++) {
			prirotor.ClassObject mt = dataset.classObjectById(headerObj.getShort(i + 1, (short) 0));
			if (mt == null) {
				throw new prirotor.RaveException(
						"Missing class info. Database does not match schema");
			}
			records[i].classObject = mt;
			records[i].allocate();
		}
	}

	/**
	 * Appends a new empty table for class mt, copying the records array on each call.
	 */
	final ClassTable2 addRecord(prirotor.ClassObject mt) {
		records = Arrays.copyOf(records, records.length + 1);
		records[records.length - 1] = new ClassTable2();
		records[records.length - 1].classObject = mt;
		records[records.length - 1].allocate();
		return records[records.length - 1];
	}

	/**
	 * Reads a 6-byte prefix of three 16-bit fields (total size, header length, one ignored), then
	 * the header table whose column 0 holds each record's class id and column 1 its byte length.
	 * Records are read in order, each from exactly its listed length. Classes are resolved up
	 * front when the dataset already knows classes; otherwise one by one, and a record with class
	 * id -24 is handed to the dataset's readClassTable, after which the remaining records are
	 * resolved in one pass.
	 */
	private void readCluster(prirotor.GeoDataset dataset,
			ByteSource source) throws prirotor.RaveException {
		BitReader2 reader;
		reader = new BitReader2();
		source.read(reader, 6);
		int mdsiz = reader.readBits(16);
		totalSize = mdsiz;
		int mdlen = reader.readBits(16);
		reader.readBits(16);
		source.read(reader, mdlen);
		
		/* Create header and load data */
		ClassTable2 header = new ClassTable2();
		header.classObject = TypeRegistry.getClassIndexType();
		header.allocate();
		header.readData(reader);
		
		int headerCount = header.offsets[0];
		// Column 1 must hold at least as many lengths as column 0 holds class ids.
		if (headerCount > 0 && header.offsets[1] < headerCount) {
			throw new prirotor.RaveException("Data format error, incomplete cluster header");
		}
		short pendingRootId = TypeRegistry.getSubclusterInfoType().getId();
		// A last record of subcluster info type is the child index, so it is kept out of records
		// and read after them.
		boolean hasPendingRoot = (headerCount > 0)
				&& (header.getShort(headerCount, (short) 0) == pendingRootId);

		if (hasPendingRoot) {
			headerCount--;
		}

		records = new ClassTable2[headerCount];

		for (int i = 0; i < headerCount; i++) {
			records[i] = new ClassTable2();
		}

		boolean classesResolved = dataset.classes.size() > 0;

		if (classesResolved) {
			resolveClasses(header, 0, headerCount, dataset);
		}

		for (int i = 0; i < headerCount; i++) {
			short classId = 0;
			if (classesResolved == false) {
				classId = ((short[]) header.values[0])[i];
				prirotor.ClassObject mt = dataset.classObjectById(classId);

				if (mt == null) {
					throw new prirotor.RaveException(
							"Missing class info. Database does not match schema");
				}

				records[i].classObject = mt;
				records[i].allocate();
			}

			source.read(reader, header.getInt(i + 1, (short) 1));
			onRecordStart(i);
			records[i].readData(reader);

			if (classesResolved == false && classId == -24) {
				this.dataset.readClassTable(records[i]);
				resolveClasses(header, i + 1, headerCount, dataset);
				classesResolved = true;
			}

			int mtindex = records[i].classObject.getId();

			// The string table stores end positions in column 0 and characters in column 1; ends 3
			// and 5 over "abcde" yield "abc" and "de". Without characters each end yields an empty
			// string, the record's arrays are dropped afterwards, and onRecordEnd is not called
			// for it.
			if (mtindex == -15) {
				ClassTable2 rec = records[i];
				strings = new ObjectArray();
				int[] ends = (int[]) rec.values[0];
				char[] values = (char[]) rec.values[1];

				if (ends != null) {
					int size = ends.length;
					if (values != null) {
						int begin = 0;
						for (int j = 0; j < size; j++) {
							int end = ends[j];
							if (end < begin || end > values.length) {
								throw new prirotor.RaveException("Data format error, invalid string table");
							}
							strings.add(new String(values, begin, end - begin));
							begin = end;
						}
					} else {
						for (int begin = 0; begin < size; begin++) {
							strings.add("");
						}
					}
				}
				rec.values = null;
			} else {
				onRecordEnd(i);
			}
		}

		if (hasPendingRoot) {
			source.read(reader, header.getInt(headerCount + 1, (short) 1));
			this.header.classObject = TypeRegistry.getSubclusterInfoType();
			this.header.allocate();
			this.header.readData(reader);
			if (this.header.offsets[0] > 0 && this.header.offsets[1] < this.header.offsets[0]) {
				throw new prirotor.RaveException("Data format error, incomplete child index");
			}
			// One empty slot per child index row; attachChild fills them.
			children = new Cluster2[this.header.offsets[0]];
		}

		onLoad();
	}

	/**
	 * Empty hooks called before each record is read, after each non-string record, and after
	 * loading; subclasses in the package can override them.
	 */
	void onRecordStart(int i) throws prirotor.RaveException {
		;
	}

	void onRecordEnd(int i) throws prirotor.RaveException {
		;
	}

	void onLoad() throws prirotor.RaveException {
		;
	}

	/**
	 * Returns the stored child at cix, or builds a new one and loads it when a source is given; a
	 * built child is not stored in children here.
	 */
	public final Cluster2 getChild(short cix, ByteSource source, GeoPageCache cache)
			throws prirotor.RaveException {
		Cluster2 cluster = children[cix];

		if (cluster != null) {
			return cluster;
		}

		cluster = createChild(cix);
		if (source != null) {
			cluster.load(dataset, source);
		}
		return cluster;
	}
	
	public final int getHeaderOffset(int i) {
		return header.getInt(i + 1, (short) 0);
	}
	
	final int getHeaderCount(int i) {
		return header.getInt(i + 1, (short) 1);
	}

	/**
	 * Linear search for a child whose column 1 equals level and whose column 0 equals index;
	 * throws IllegalArgumentException when none matches.
	 */
	final short findChildIndex(int index, int level)
			throws IllegalArgumentException {
		for (short i = 0; i < (short) children.length; i++) {
			if (getHeaderCount(i) == level && getHeaderOffset(i) == index) {
				return i;
			}
		}
		throw new IllegalArgumentException();
	}

	final GeoDataset getDataset() {
		return dataset;
	}

	final Cluster2 getParent() {
		return parent;
	}

	/**
	 * A root reports 0 at offset 0 and -1 otherwise; any other cluster reports column 1 of its
	 * parent's child index at its own position.
	 */
	final int getParentOffset() {
		if (parent == null) {
			if (baseOffset == 0) {
				return 0;
			} else {
				return -1;
			}
		} else {
			return parent.getHeaderCount(index);
		}
	}

	final int getLevel() {
		return level;
	}

	/**
	 * Sums type byte size times filled count over every column of every record; a 4-byte column
	 * with 10 entries adds 40.
	 */
	final int getDataSize() {
		int size1 = 0;
		for (int i = 0; i < records.length; i++) {
			ClassTable2 def = records[i];
			int size2 = 0;

			for (short j = 0; j < def.getSize(); j++) {
				size2 += TypeRegistry.getByteSize(TypeRegistry.getTypeCode(def.classObject.attributes[j].typeCode))
						* def.offsets[j];
			}

			size1 += size2;
		}
		return size1;
	}

	public final long getPackedAddress() {
		return pack(level, baseOffset, 0);
	}

	final Cluster2 getChildAt(short index) {
		return children[index];
	}

	final short getIndex() {
		return index;
	}

	final short getChildCount() {
		return (short) children.length;
	}

	/**
	 * Returns the first record whose class id equals mtindex, or null when none does.
	 */
	public final ClassTable2 findTable(short mtindex) {
		int i = 0;
		for (i = 0; i < records.length; i++) {
			prirotor.ClassObject mt = records[i].classObject;

			if (mt != null) {
				int index = mt.getId();

				if (index == mtindex) {
					break;
				}
			}
		}
		return i < records.length ? records[i] : null;
	}

	/**
	 * Child i starts stride*(i+1) after baseOffset and spans stride*(children+1); with stride 1,
	 * baseOffset 0 and 3 children, child 1 gets base 2 and size 4.
	 */
	final int[] computeRange(int i) {
		int chsiz = stride * ((short) children.length + 1);
		int chbase = stride * (i + 1) + baseOffset;
		return new int[] { chbase, chsiz };
	}

	/**
	 * The child's level comes from column 0 of the child index; it inherits a range only when that
	 * level equals this cluster's.
	 */
	Cluster2 createChild(short cix) {
		Cluster2 cluster;

		cluster = new Cluster2(dataset, this, cix);
		cluster.level = getHeaderOffset(cix);

		if (cluster.level == level) {
			int[] range = computeRange(cix);
			cluster.baseOffset = range[0];
			cluster.stride = range[1];
		}

		return cluster;
	}

	final void clearAuxiliary() {
		auxiliary = null;
	}

	/**
	 * Refuses an out-of-range or occupied slot, a root cluster, and, when a cache is given, a
	 * cluster whose non-root parent has no cache handle. With a cache, the child is inserted next
	 * to this cluster's handle and keeps the handle returned.
	 */
	public final boolean attachChild(Cluster2 cluster, int cix, GeoPageCache cache) {
		if (cix >= children.length || children[cix] != null 
				|| cluster.parent == null
				|| (cluster.parent.parent != null
					&& cluster.parent.auxiliary == null
					&& cache != null)) {
			return false;
		}

		children[cix] = cluster;

		if (cache != null) {
			cluster.auxiliary = cache.insert(cluster, auxiliary);
		}

		return true;
	}

	/**
	 * Clears the first slot holding exactly this object; a missing child only logs a warning.
	 */
	public final void removeChild(Cluster2 cluster) {
		int i;

		for (i = 0; i < (short) children.length; i++) {
			if (children[i] == cluster) {
				children[i] = null;
				return;
			}
		}

		logger.warning("removeChild: Cluster child not found");
	}

	public final long getAddress(int cix) {
		return pack(level, baseOffset, cix);
	}

	/**
	 * Offset fills the top 32 bits, level is shifted to bit 22 and index is ORed into the low
	 * bits, so level must stay under 1024 and index under 2^22 to keep the fields apart. Example:
	 * pack(3, 5, 7) gives unpackOffset 5, unpackIndex 3 and unpackSize 7.
	 */
	public static long pack(int level, int offset, int index) {
		long addr;

		addr = (long) offset << 32;
		addr |= (long) level << 22;
		addr |= index;

		return addr;
	}

	public static int unpackIndex(long addr) {
		int cix;

		cix = (int) (addr >> 22) & 0x3FF;
		return cix;
	}

	public static int unpackOffset(long addr) {
		return (int) (addr >> 32);
	}

	public static int unpackSize(long addr) {
		return (int) addr & 0x3FFFFF;
	}

	/**
	 * v is 1-based: getString2(1) returns the first string of the table.
	 */
	public final String getString2(int v) {
		return (String) strings.get(v - 1);
	}

	final int getStringCount() {
		if (strings == null) {
			return 0;
		} else {
			return strings.size();
		}
	}
}

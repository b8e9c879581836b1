/*
 * Reads one cluster of a dataset from a BlockSource and holds its typed records, its string table
 * and the tree of child clusters below it, which is loaded on demand. readClusterData first reads
 * a header of per-record type codes and byte counts, then reads each record in turn. While the
 * dataset has no types yet, a schema record builds them, and the remaining records are typed
 * afterwards. An optional trailing subcluster entry sizes the children array; getChild followed by
 * attachChild fills its slots, and ClusterCache empties them again through removeChild. Subclasses
 * hook in through loadBlock, readBlock and init.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import prirotor.RaveException;

public class Cluster {

    private static final Logger LOG = Logger.get("prirotor.Cluster");
    /**
     * One slot per entry of the subcluster header; a slot stays null until attachChild stores a
     * child, and removeChild nulls it again.
     */
    public Cluster[] children;
    
    /**
     * Null only for a root cluster, which attachChild never stores, so eviction can call
     * parent.removeChild on every cached cluster.
     */
    final Cluster parent;
    /**
     * Position of this cluster in its parent's children array and subcluster header.
     */
    final short index;
    public final GeoDataset database;
    /**
     * This cluster's node in the ClusterCache LRU list, null while it is not cached; when a cache
     * is given, attachChild refuses children of a cluster that is uncached and not the root.
     */
    protected CircularList.ListIter lruEntry;
    
    /**
     * Records in header order; readClusterData sizes this to the header's record count, and
     * addRecord grows it one at a time.
     */
    protected InstanceData[] records;
    /**
     * Subcluster header: entry i+1 holds child i's level in field 0 and its start offset in field
     * 1.
     */
    private final InstanceData header = new InstanceData();
    /**
     * Offset arithmetic for children on the same level, see computeOffsets; a new cluster starts
     * at base 0, level 1, stride 1.
     */
    protected int baseOffset, level, stride;
    /**
     * Strings cut from the last type -15 record read, indexed from 1 by getString; null if no such
     * record was read.
     */
    private ObjectList strings;
    Cluster(final GeoDataset database, final Cluster parent, final short index) {
        super();
        this.database = database;
        this.baseOffset = 0;
        this.level = 1;
        this.stride = 1;
        this.parent = parent;
        this.index = index;
        this.lruEntry = null;
        this.children = new Cluster[0];
        this.records = new InstanceData[0];
    }
    
    final void read(final GeoDataset database, final BlockSource source) throws RaveException {
        readClusterData(database, source);
    }
    
    /**
     * Gives records from..count-1 the type named by field 0 of header entry index+1 and allocates
     * their storage; only called once the dataset's type list exists.
     */
    private void resolveLinks(InstanceData header, final int from, final long count, final GeoDataset database) {
        for (int recordIndex = from; recordIndex < count; recordIndex++) {
            TypeDescriptor classTable = database.classAt(
                    header.getShort(recordIndex+1,(short)0));
            this.records[recordIndex].classTable = classTable;
            this.records[recordIndex].allocate();
        }
    }
    
    /**
     * Copies the records into an array one longer and appends a newly allocated record of the
     * given type, so each call costs time proportional to the record count.
     */
    final InstanceData addRecord(TypeDescriptor record) {
        InstanceData[] newRecords = new InstanceData[records.length+1];
        for (int i = 0; i < newRecords.length-1; i++) {
            newRecords[i] = records[i];
        }
        newRecords[newRecords.length-1] = new InstanceData();
        newRecords[newRecords.length-1].classTable = record;
        newRecords[newRecords.length-1].allocate();
        this.records = newRecords;
        return records[records.length-1];
    }
    
    private void readClusterData(final GeoDataset database, final BlockSource source) throws RaveException {
        BitReader bitReader = new BitReader();
        // The 6-byte prefix holds three 16-bit values; only the middle one, the header length in
        // bytes, is used.
        source.readInto(bitReader, 6);
        bitReader.readBits(16);
        int headerOffset = bitReader.readBits(16);
        bitReader.readBits(16);
        source.readInto(bitReader, headerOffset);
        InstanceData hdr_subclus = new InstanceData();
        // The header is read as a class index record: counts[0] is the number of entries, and
        // entry n (from 1) carries a type code in field 0 and a byte count in field 1.
        hdr_subclus.classTable = TypeRegistry.getClassIndexType();
        hdr_subclus.allocate();
        hdr_subclus.readData(bitReader);
        int records = hdr_subclus.counts[0]; 
        short subclus_type = TypeRegistry.getSubclusterInfoType().typeCode;
        // A last entry of the subcluster info type is not a record: it is excluded here and read
        // after all records, e.g. 5 entries ending in a subcluster entry give 4 records, with the
        // subcluster data at entry 5.
        boolean hasSubcluster = (records > 0 && hdr_subclus.getShort(records,(short)0) == subclus_type);
        if (hasSubcluster) {
            records--;
        }
        // create record storage and optionally link resolver.
        this.records = new InstanceData[records];
        for (int i = 0; i < records; i++) {
            this.records[i] = new InstanceData();
        }
        // A dataset that already has types, from an earlier cluster, lets every record be typed up
        // front; otherwise records are typed one by one until the schema record builds the types.
        boolean hasValues = (database.nodes.size > 0);
        if (hasValues) { 
            // configure links
            resolveLinks(hdr_subclus,0,records,database);   
        }
        for (int record = 0; record < records; record++) {
            short typeCode = 0;
            if (!hasValues) {
                // Without a type list, the type code comes straight from the header's raw value
                // array, indexed from 0.
                typeCode = ((short[])hdr_subclus.values[0])[record];
                // This can only happen if a database matches a different schema.
                TypeDescriptor classRecord = database.classAt(typeCode);
                if (classRecord == null) {
                    throw new RaveException("Missing class info. Database does not match schema");
                }
                this.records[record].classTable = classRecord;
                this.records[record].allocate();
            }
            /**
             * Field 1 of the entry is the record's byte count; that many bytes are loaded into the
             * reader before loadBlock and the record's readData run.
             */
            int byteCount = hdr_subclus.getInt(record+1,(short)1);
            source.readInto(bitReader, byteCount);
            loadBlock(record);
            this.records[record].readData(bitReader);            
            // Update schema
            if (hasValues == false) {
                // A type -24 record read before any types exist is the schema: each of its
                // counts[0] entries describes one class, with the name in field 0, base type in
                // field 2, field list in field 3 and index names in field 8.
                if (typeCode == -24) {
                    final GeoDataset dataset = this.database;
                    final InstanceData record1 = this.records[record];
                    for (int classNo = 0; classNo < record1.counts[0]; classNo++) {
                        final DataCursor nameField = DataCursor.wrap(record1,(short)0,dataset.root,classNo+1);
                        String className1 = nameField.getString();
                        TypeDescriptor classInfo2 = null;
                        boolean deferred1 = false;
                        // Only the first 48 classes of a MapTile dataset go through the shared
                        // static cache keyed by class name.
                        if (classNo <= 47 && dataset.root instanceof MapTile) {
                            // Class info is shared between tiles; reuse a cached entry
                            // unless its field count does not match.
                            classInfo2 = (TypeDescriptor) GeoDataset.cache.get(className1);
                            if (classInfo2 != null) {
                                // For the dataset's index and header classes, a cached entry is
                                // kept only if its field count matches the one listed in this
                                // record.
                                if (classNo == dataset.indexKey || classNo == dataset.headerKey) {
                                    final int count1 = DataCursor.wrap(record1,(short)3,dataset.root,classNo+1).getLength();
                                    if (count1 != GeoDataset.countEntries(classInfo2)) {
                                        classInfo2 = null;
                                    }
                                }
                            }
                            if (classInfo2 != null) {
                                dataset.nodes.push(classInfo2);
                            } else {
                                // A missed entry is built below and then stored in the cache under
                                // this name.
                                deferred1 = true;
                            }
                        }
                        if (classInfo2 == null) {
                            classInfo2 = new TypeDescriptor(className1,(short)classNo);
                            dataset.nodes.push(classInfo2);
                            // A nonzero base type contributes all its fields first and becomes the
                            // superclass, so the class's own fields follow the inherited ones.
                            final short baseClass = DataCursor.wrap(record1,(short)2,dataset.root,classNo+1).getShort();
                            if (baseClass != 0) {
                                final TypeDescriptor baseClassInfo = dataset.classAt(baseClass);
                                for (short index2 = 0; index2 < baseClassInfo.getFieldCount(); index2 = (short)(index2 + 1)) {
                                    classInfo2.addField(baseClassInfo.fields[index2]);
                                }
                                classInfo2.superclass = baseClassInfo;
                            }
                            final DataCursor fieldList = DataCursor.wrap(record1,(short)3,dataset.root,classNo+1);
                            final int count1 = fieldList.getLength();
                            for (int fieldNo = 0; fieldNo < count1; ++fieldNo) {
                                final DataCursor fieldCursor = fieldList.advance(fieldNo);
                                // Each field entry holds its name in field 0, its type code in
                                // field 2 and a flag byte in field 3.
                                final byte value2 = fieldCursor.shift(3).getByte();
                                final DataCursor fieldNameCursor = fieldCursor.shift(0);
                                final String fieldName1 = fieldNameCursor.getString();
                                final short typeCode2 = fieldCursor.shift(2).getShort();
                                TypeDescriptor classInfo3 = dataset.classAt(
                                        dataset.version == 5 ? (short)(typeCode2 ^ 0x153) : typeCode2);
                                // Flag 1 adds a field of field type 11 that refers to the
                                // looked-up type, except a type -15 reference, which goes to
                                // inheritFields as type -25; any other flag passes the looked-up
                                // type to inheritFields.
                                if (value2 == 1) {
                                    if (classInfo3.typeCode == -15) {
                                        classInfo2.inheritFields(fieldName1, TypeRegistry.typeForCode(-25));
                                    } else {
                                        classInfo2.addField(new FieldDescriptor(fieldName1, (short)11, TypeRegistry.getType(11),1, classInfo3));
                                    }
                                } else {
                                    classInfo2.inheritFields(fieldName1, classInfo3);
                                }  
                            }
                            // add indices to classInfo2
                    	    final DataCursor indexList = DataCursor.wrap(record1,(short)8,dataset.root,classNo+1);
                    	    final int indices1 = indexList.getLength();
                    	    for (int indexNo = 0; indexNo < indices1; ++indexNo) {
                    	    	final DataCursor indexCursor = indexList.advance(indexNo);
                    	    	final String name3 = indexCursor.getString();
                    	        classInfo2.values.push(name3);
                    	    } 
                            if (deferred1) {
                            	GeoDataset.cache.put(className1, classInfo2);
                            }
                        }
                    }
                    
                    // The schema record's data is dropped once the types are built.
                    record1.values = null;
                    // MapTile datasets give types 1, 3 and 6 the position codes 1 to 3, and give
                    // later types 4, 5 or 6 by their supertype 7, 8 or 10, the first match
                    // winning; Connector picks its mode from these codes.
                    if (dataset.root instanceof MapTile) {
                        dataset.classAt((short)1).position = 1;
                        dataset.classAt((short)3).position = 2;
                        dataset.classAt((short)6).position = 3;
                        for (int n = 7; n < dataset.nodes.size; ++n) {
                            if (((TypeDescriptor)dataset.nodes.elements[n]).isSubtypeOf((short)7)) {
                                ((TypeDescriptor)dataset.nodes.elements[n]).position = 4;
                            } else if (((TypeDescriptor)dataset.nodes.elements[n]).isSubtypeOf((short)8)) {
                                ((TypeDescriptor)dataset.nodes.elements[n]).position = 5;
                            } else if (((TypeDescriptor)dataset.nodes.elements[n]).isSubtypeOf((short)10)) {
                                ((TypeDescriptor)dataset.nodes.elements[n]).position = 6;
                            }
                        }
                    } else if (dataset.root instanceof TileNode) {
                        short coord2 = Short.MAX_VALUE;
                        short path2 = Short.MAX_VALUE;
                        short ring2 = Short.MAX_VALUE;
                        // spareKey stays -1 unless a DatasetInfoItem type exists, and indexKey
                        // falls back to it when DatasetInfo is missing; missing CoordinateSystem
                        // and MetaData types leave rootKey and headerKey at Short.MAX_VALUE.
                        dataset.spareKey = -1;
                        if (dataset.findClass("DatasetInfoItem") != null) {
                            dataset.spareKey = dataset.classIndex("DatasetInfoItem");
                        }
                        final TypeDescriptor coordSystem = dataset.findClass("CoordinateSystem");
                        dataset.rootKey = ((coordSystem == null) ? Short.MAX_VALUE : coordSystem.typeCode);
                        final TypeDescriptor metaData = dataset.findClass("MetaData");
                        dataset.headerKey = ((metaData == null) ? Short.MAX_VALUE : metaData.typeCode);
                        final TypeDescriptor datasetInfo = dataset.findClass("DatasetInfo");
                        dataset.indexKey = ((datasetInfo == null) ? dataset.spareKey : datasetInfo.typeCode);
                        final TypeDescriptor subtileInfo = dataset.findClass("SubtileInfo");
                        if (subtileInfo != null) {
                            dataset.recordKey = subtileInfo.typeCode;
                        }
                        for (int n = 0; n < dataset.nodes.size; ++n) {
                            final TypeDescriptor classInfo4 = (TypeDescriptor)dataset.nodes.elements[n];
                            if (classInfo4.name.equals("Coord2")) {
                                coord2 = classInfo4.typeCode;
                            } else if (classInfo4.name.equals("Coord2Path")) {
                                path2 = classInfo4.typeCode;
                            } else if (classInfo4.name.equals("Coord2Ring")) {
                                ring2 = classInfo4.typeCode;
                            }
                        }
                        // For each type that is neither a value nor an array type, the first field
                        // in nextFieldIndex order whose type is Coord2, Coord2Path or Coord2Ring
                        // sets position 7, 8 or 9 and records that slot in maxIndex.
                        for (int n = 0; n < dataset.nodes.size; ++n) {
                            final TypeDescriptor classInfo4 = (TypeDescriptor)dataset.nodes.elements[n];
                            if (classInfo4.hasValues() || classInfo4.isArray()) {
                                continue;
                            }
                            for (short slot = 0; slot != Short.MAX_VALUE; slot = classInfo4.nextFieldIndex(slot)) {
                                final TypeDescriptor fieldClass = classInfo4.getFieldType(slot);
                                if (fieldClass.typeCode == coord2) {
                                    classInfo4.position = 7;
                                    classInfo4.maxIndex = slot;
                                    break;
                                }
                                if (fieldClass.typeCode == path2) {
                                    classInfo4.position = 8;
                                    classInfo4.maxIndex = slot;
                                    break;
                                }
                                if (fieldClass.typeCode == ring2) {
                                    classInfo4.position = 9;
                                    classInfo4.maxIndex = slot;
                                    break;
                                }
                            }
                        }
                    }
                    // The records after the schema record are now typed from the header, and
                    // hasValues makes later iterations skip both the per-record typing and the
                    // schema step.
                    resolveLinks(hdr_subclus,record+1,records,database);
                    hasValues = true;
                }
            }
            /**
             * A type -15 record becomes the string table: values[0] holds cumulative end offsets
             * into the chars of values[1], e.g. ends {3, 5} over "abcde" give "abc" and "de"; with
             * no chars, each entry becomes an empty string. Every other record goes to readBlock.
             */
            if (this.records[record].classTable.typeCode == -15) {
                this.strings = new ObjectList();
                final int[] sizes = (int[])this.records[record].values[0];
                final char[] chars = (char[])this.records[record].values[1];
                if (sizes != null) {
                    final int count2 = sizes.length;
                    if (chars != null) {
                        int start = 0;
                        for (int k = 0; k < count2; ++k) {
                            final int end = sizes[k];
                            this.strings.push(new String(chars, start, end - start));
                            start = end;
                        }
                    } else {
                        for (int k = 0; k < count2; ++k) {
                            this.strings.push("");
                        }
                    }
                }
                this.records[record].values = null;
            } else {
                readBlock(record);
            }
        }
        if (hasSubcluster) {
            // read subclusters
            source.readInto(bitReader, hdr_subclus.getInt(records + 1,(short)1));
            this.header.classTable = TypeRegistry.getSubclusterInfoType();
            this.header.allocate();
            this.header.readData(bitReader);
            // Children start as null slots, one per subcluster header entry.
            this.children = new Cluster[this.header.counts[0]];
        }
        init();
    }
    
    void loadBlock(int index) {
        // optionally override
    }
    
    void readBlock(int index) throws RaveException {
        // optionally override
    }
    
    void init() {
        // optionally override
    }
    
    /**
     * Returns an attached child if there is one; otherwise it builds a new child on each call and
     * reads it when blockSource is given, without storing it, so the caller must pass it to
     * attachChild for reuse.
     */
    public final Cluster getChild(final short index, final BlockSource blockSource, final ClusterCache cache) throws RaveException {
        Cluster child = this.children[index];
        if (child != null) {
            return child;
        }
        child = this.createChild(index);
        if (blockSource != null) {
            child.readClusterData(this.database, blockSource);
        }
        return child;
    }
    
    /**
     * Header entries are addressed from 1, so child i is entry i+1.
     */
    final int getHeaderFirst(final int index) {
        return this.header.getInt(index+1,(short)0);
    }
    final int getHeaderSecond(final int index) {
        return this.header.getInt(index+1,(short)1);
    }
    
    /**
     * Linear search for the child whose header entry matches both values; throws
     * IllegalArgumentException when none does.
     */
    final short findChildIndex(final int firstIndex, final int secondIndex) {
        for (short i = 0; i < (short) this.children.length; ++i) {
            if (this.getHeaderSecond(i) == secondIndex && this.getHeaderFirst(i) == firstIndex) {
                return i;
            }
        }
        throw new IllegalArgumentException();
    }
    
    /**
     * A root returns 0 at base offset 0 and -1 otherwise; any other cluster takes field 1 of its
     * entry in the parent's subcluster header.
     */
    final int getStartOffset() {
        if (this.parent == null) {
            return (this.baseOffset == 0) ? 0 : -1;
        }
        return this.parent.getHeaderSecond(this.index);
    }
    
    final int getLevel() {
        return this.level;
    }
    
    /**
     * For every record and field, adds the unit size from TypeRegistry times the field's element
     * count, e.g. a unit size of 4 with 10 elements adds 40. ClusterCache subtracts on eviction
     * the value it added on insertion, so its total stays exact only while this value does not
     * change.
     */
    final int getByteSize() {
        int size = 0;
        for (int i = 0; i < this.records.length; ++i) {
            final InstanceData record = this.records[i];
            int recordSize = 0;
            for (short j = 0; j < record.getSize(); ++j) {
                recordSize += TypeRegistry.sizeOf(TypeRegistry.alignmentOf(
                        record.classTable.fields[j].typeCode)) * record.counts[j];
            }
            size += recordSize;
        }
        return size;
    }
    
    /**
     * Returns the first record with the given type code, or null when none matches; records
     * without a type are skipped.
     */
    public final InstanceData findRecordByType(final short typecode) {
        for (int i = 0; i < this.records.length; ++i) {
            final TypeDescriptor type = this.records[i].classTable;
            if (type != null && type.typeCode == typecode) {
                return this.records[i];
            }
        }
        return null;
    }
    
    /**
     * For child local: base = stride * (local + 1) + baseOffset and new stride = stride *
     * (children + 1), e.g. base 0, stride 1, 3 children and local 2 give base 3 and stride 4.
     */
    final int[] computeOffsets(final int local) {
        final int skip = this.stride * ((short) this.children.length + 1);
        final int stride = this.stride * (local + 1) + this.baseOffset;
        return new int[] { stride, skip };
    }
    
    /**
     * The child's level comes from field 0 of its header entry; only a child on this cluster's
     * level gets a derived base offset and stride, and others keep 0 and 1.
     */
    Cluster createChild(final short index) {
        final Cluster child = new Cluster(this.database, this, index);
        child.level = this.getHeaderFirst(index);
        if (child.level == this.level) {
            final int[] io = this.computeOffsets(index);
            child.baseOffset = io[0];
            child.stride = io[1];
        }
        return child;
    }
    
    final void clearLruEntry() {
        this.lruEntry = null;
    }
    
    /**
     * Stores the child only into an empty slot in range, and only if the child's parent is the
     * root, is itself cached, or no cache is used; with a cache, the child is also placed in the
     * LRU next to this cluster's entry. Returns false when nothing was stored.
     */
    final boolean attachChild(final Cluster child, final int isIndex, final ClusterCache cache) {
        if (isIndex < this.children.length && this.children[isIndex] == null && child.parent != null && (child.parent.parent == null || child.parent.lruEntry != null || cache == null)) {
            this.children[isIndex] = child;
            if (cache != null) {
                child.lruEntry = cache.add(child, this.lruEntry);
            }
            return true;
        }
        return false;
    }
    
    /**
     * Clears the slot that holds this exact node; a miss only logs a warning.
     */
    public final void removeChild(final Cluster node) {
        for (int i = 0; i < (short) this.children.length; ++i) {
            if (this.children[i] == node) {
                this.children[i] = null;
                return;
            }
        }
        LOG.warning("removeChild: Cluster child not found");
    }
    /**
     * Packs the base offset from bit 32 up, the level from bit 22 and the key in the low bits,
     * e.g. base 2, level 3 and key 5 give 8602517509; keyIndex recovers the key only while it fits
     * in 22 bits.
     */
    final long getKey(final int key) {
        return (long)this.baseOffset << 32 | (long)this.level << 22 | key;
    }
    
    /**
     * Keeps the low 22 bits, e.g. 8602517509 yields 5.
     */
    static int keyIndex(final long key) {
        return (int)key & 0x3FFFFF;
    }

    /**
     * Strings are numbered from 1, so getString(1) returns the first string.
     */
    final String getString(int i) {
        return (String)this.strings.elements[i-1];
    }
}

package prirotor;

import com.mivalor.debug.Logger;

import prirotor.server.impl.ClassTable2;
import prirotor.server.impl.Cluster2;
import prirotor.server.impl.ConnectedCluster;
import prirotor.server.impl.Tile;

/**
 Holds a reference to an Object (atomic, array or structure)
 stored within the PriroTor database.
 */
public class DataObject {
/**
Log class for DataObject
 */
private final static Logger log = Logger.get("DataObject");
    protected short attributeIndex;  // attributeIndex in ClassTable
    protected short depth; // 0 if object starts at given index, 1 if it is the first item in an array repeated n times
    public int position; // position within current arrays
    protected  ClassTable2 block;
    public Cluster2 store; // reference to the local cluster
    public ConnectedCluster owner;
    
    public DataObject(){
    }
    
      /**
        Copy constructor.
        @param obj object to copy
        **/
    public DataObject(DataObject obj){
        owner = obj.owner;
        attributeIndex = obj.attributeIndex;
        depth = obj.depth;
        position = obj.position;
        block = obj.block;
        
        store = obj.store ;
    }
    /**
        Create a DataObject for the given parameters.
        @param block the containing ClassTable
        @param local the containing cluster
        @param attributeIndex the attribute index
        @param p the position in main attribute array
        @param d the nesting depth of the object
        @param owner our ConnectedCluster parent
        **/
    DataObject(ClassTable2 block, Cluster2 local,short attributeIndex, int p,short d,ConnectedCluster owner) {
        this.block = block;
        this.store = local;
        this.owner = owner;
        this.attributeIndex = attributeIndex;
        this.depth = d;
        this.position = p;
    }
    
 /**
 Initialize object to point at selected object within the given block.
 * @param block the selected block
 * @param local the containing cluster
 * @param addr the address of the object within the given block
 */   
    final public void init(ClassTable2 block, Cluster2 local,int addr){
        assign(block, local,(short)0,addr, (short)0,null);
    }
    public final void assign(ClassTable2 block, Cluster2 local,short attributeIndex, int p, short d,ConnectedCluster owner) {
        this.block = block;
        this.store = local;
        this.owner = owner;
        this.attributeIndex = attributeIndex;
        this.depth = d;
        this.position = p;
    }

    /**
        Copy values from a given object.
        @param obj object to copy from
        **/
    public final void copyFrom(DataObject obj){
        assign(obj.block, obj.store,obj.attributeIndex,obj.position,obj.depth,obj.owner);
    }
    public final ClassObject getClassObject() {
        if (depth == 0) {
            return block.classObject;
        } else // TODO: review the logic (or lack of it) behind this routine.
        {
             ClassObject co = block.classObject.attributes[attributeIndex].actualType;
            int cur = block.classObject.attributes[attributeIndex].index;
            for(int ii=cur;ii<depth;ii++){
                co = co.attributes[0].actualType;
            }
            return co;
        }
    }
    
    public final int  getInt()throws ClassCastException{
       return ((int[]) block.values[attributeIndex])[position];
    }
    public final int getInt(short index) throws ClassCastException {
       return ((int[]) block.values[attributeIndex + index])[position];
    }
    public void  setInt(int value) {
        ((int[]) block.values[attributeIndex])[position]=value;
    }
    public final short getShort()throws ClassCastException{
       return ((short[])block.values[attributeIndex])[position];
    }
    public final short getShort(short index)throws ClassCastException {
       return ((short[]) block.values[attributeIndex + index])[position];
    }
    public final byte getByte()throws ClassCastException {
       return ((byte[])block.values[attributeIndex])[position];
    }
    public final byte getByte(short index)throws ClassCastException {
       return ((byte[]) block.values[attributeIndex + index])[position];
    }
    public final boolean getBoolean()throws ClassCastException {
       return ((boolean[])block.values[attributeIndex])[position];
    }
    public final boolean getBoolean(short index)throws ClassCastException {
       return ((boolean[]) block.values[attributeIndex + index])[position];
    }
    public void  setBoolean(boolean value) {
        ((boolean[]) block.values[attributeIndex])[position]=value;
    }
    public final float getFloat()throws ClassCastException {
       return ((float[])block.values[attributeIndex])[position];
    }
    public final float getFloat(short index)throws ClassCastException {
       return ((float[]) block.values[attributeIndex + index])[position];
    }
    public final double getDouble()throws ClassCastException {
       return ((double[])block.values[attributeIndex])[position];
    }
    public final double getDouble(short index)throws ClassCastException {
       return ((double[]) block.values[attributeIndex + index])[position];
    }
    
    /**
        Determines the number of time the underlying array is
        actually repeated.
        @return the size of the current array.
        @throws NullPointerException if we are null object
        @throws ClassCastException if we are not the array attribute or position pointer
        **/
     public final int getArraySize() throws ClassCastException {
        // The int array at attributeIndex holds cumulative end offsets, so the size of entry
        // position is its offset minus the previous one; for offs {3,3,7}, position 2 gives 7-3 =
        // 4 and position 1 gives 0.
        int[] offs = (int[])block.values[attributeIndex];
        if (position==0){
            return offs[position];
        } else {
            return offs[position]-offs[position-1];
        }
    }
    
    /**
        Determines the number of time the underlying array is
        actually repeated.
        @return the size of the current array.
        @throws NullPointerException if we are null object
       * @throws ClassCastException if we are not the array attribute or position pointer
        **/
    final public int getArraySizeAt(int al) {
        // The cast to short wraps the sum, so attributeIndex+al must stay within the short range.
        int[] offs = (int[])block.values[(short)(attributeIndex+al)];
        if (position==0){
            return offs[position];
        } else {
            return offs[position]-offs[position-1];
        }
    }
    
    /**
        Fetch a desired array value.
        @param i the desired array index
        @return the DataObject for the given array index
        **/
    public final DataObject getArrayValue(int i) throws ClassCastException{
        // The element index is the previous entry's end offset plus i; with offs {3,7} and
        // position 1, i = 2 lands on element 5 of the child array.
        int[] offs =(int[]) block.values[attributeIndex];
        int pos;
        if (position==0){
            pos = i;
        } else {
            pos = offs[position-1]+i;
        }
        // Array elements live in the attribute right after the offset array and sit one nesting
        // level deeper.
        return new DataObject(block, store, (short)(attributeIndex+1), pos, (short)(depth+1),owner);
    }
    /**
     * Same addressing as getArrayValue, but v is reused instead of allocating a new object.
     */
    final public DataObject fillArrayValue(int i,DataObject v){
        int[] offs = (int[])block.values[attributeIndex];
        int pos;
        if (position==0){
            pos = i;
        } else {
            pos = offs[position-1]+i;
        }
        v.assign(block, store, (short)(attributeIndex+1), pos, (short)(depth+1),owner);
        return v;
    }
    /**
        Fetch the string at the current position. Strings that are
        not stored inline are fetched from the cluster.
       * @throws ClassCastException if we are not the string array attribute or
        index is not position pointer

        **/
     public final String getString() throws ClassCastException{
        int[] offs = (int[])block.values[attributeIndex];
        // For type 13 the chars are stored inline in the next attribute, delimited by the
        // cumulative offsets; otherwise the int is a handle resolved through the cluster.
        if (block.classObject.attributes[attributeIndex].typeCode==PrimitiveType.ARRAY){
            int start;
            int end;
            if (position==0){
                start = 0;
                
            } else {
                start = offs[position-1];
            }
            end = offs[position];
            // An empty range yields the empty string without touching the char array.
            if (end-start>0){
                return new String ((char[])(block.values[attributeIndex+1]),start,end-start);
            } else {
                return "";
            }
        } else {
            return store.getString2(offs[position]);
        }
    }

     public final String getString(short index) throws ClassCastException {
        int[] offs = (int[]) block.values[attributeIndex + index];
        // Here the test is on the attribute class id rather than the type code, and the inline
        // branch is the else side.
        if (block.classObject.getAttributeClass(index).getId() == -25) {
            return store.getString2(offs[position]);
        } else {
            int start;
            int end;
            if (position == 0) {
                start = 0;

            } else {
                start = offs[position - 1];
            }
            end = offs[position];
            if (end - start > 0) {
                return new String((char[]) (block.values[attributeIndex + 1 + index]), start, end - start);
            } else {
                return "";
            }
        }
    }
     
    /**
     * po[0] receives the start of this entry's slice and the returned array is the element data,
     * so callers read po[0] onward for getArraySize() items.
     */
    public final int[] getArrayInfo(short atIndex,int po[]){
        int[] offs = (int[])block.values[attributeIndex];
        if (position==0){
            po[0] = 0;
        } else {
            po[0] = offs[position-1];
        }
        return (int[])block.values[attributeIndex+1];
    }
    public final int getArrayStart()throws ClassCastException{
        int[] offs = (int[])block.values[attributeIndex];
        if (position==0){
            return 0;
        } else {
            return offs[position-1];
        }
    }
    final public int getArrayStartAt(int on){
        int[] offs = (int[])block.values[(short)(attributeIndex+on)];
        if (position==0){
            return 0;
        } else {
            return offs[position-1];
        }
    }
    
    public final Object getArrayData() throws ClassCastException{
       return   block.values[attributeIndex+1];
        
    }
    
    public final Object getArrayData(short index)throws ClassCastException {
       return   block.values[attributeIndex+1+index];
        
    }
    
    public final boolean[] getBooleanArrayInfo(short atIndex,int po[]){
        int[] offs = (int[])block.values[attributeIndex];
        if (position==0){
            po[0] = 0;
        } else {
            po[0] = offs[position-1];
        }
        // The boolean data is taken two attributes past the offset array, not one.
        return (boolean[])block.values[attributeIndex+1+1];
    }
    
    public final String getEnumerationString() throws ClassCastException{
        return getClassObject().getEnumerationString(getShort());
    }
    
    public final boolean hasBlock(){
        if (block==null)
            return false;
        else return true;
    }
    public final Cluster2 getStore(){
        return store;
    }
    public final ClassTable2 getBlock(){
        return block;
    }
    
    public void arrayResize(int newSize){
        int lastArrayAttributeIndex;
        // Every attribute nested under this array shares its element count, so all of them from
        // attributeIndex+1 up to this bound are grown or shrunk together.
        lastArrayAttributeIndex = attributeIndex+block.classObject.getArraySize(attributeIndex);
        int oldSize = getArraySize();
        int delta = newSize-oldSize;
        
        for(int a=attributeIndex+1;a<=lastArrayAttributeIndex;a++){
            // Counts shift by delta, which is negative when shrinking.
            block.setCount(a,block.offsets[a]+delta);
            if (block.classObject.attributes[(short)a].typeCode==PrimitiveType.ARRAY){
                int[] array = (int[])block.values[a];
                int lastValue;
                // New offset slots repeat the last existing offset so the added inner arrays start
                // out empty; with no prior entries the fill value is 0.
                if (block.offsets[a]>delta)
                    lastValue = array[block.offsets[a]-1-delta];
                else
                    lastValue = 0;
                for(int newInt = 0;newInt<delta;newInt++){
                    array[block.offsets[a]-1-newInt] = lastValue;
                }
                // Attributes nested under an inner string or array were covered via its offsets,
                // so they are skipped.
                a+=block.classObject.getArraySize( (short) a);
            }
        }
        int[] arraysize = (int[])block.values[attributeIndex];
        // Offsets are cumulative, so growing this entry moves the end of every later entry too.
        arraysize[position]+=delta;// next sub array values are derived from this one.
        for(int b = position+1;b<block.offsets[attributeIndex];b++){
            arraysize[b] = arraysize[position]; // = offset of position!
        }

    }
    public final DataObject getObject(){
        // A stored reference of 0 means no object; any other value n points at row n-1 of the
        // target class table.
        int ret = getInt();
        if (ret==0){
            return null;
        }
        ClassObject c = block.classObject.attributes[attributeIndex].declaredType;
        ClassTable2 targetTable = store.findTable(c.getId());
        return new DataObject(targetTable, store,(short) 0,ret-1,(short)0,null);
    }
    public final DataObject getObject(short index) {
        int ret = getInt(index);
        if (ret==0){
            return null;
        }
        ClassObject c = block.classObject.attributes[(short) (attributeIndex + index)].declaredType;
        ClassTable2 targetTable = store.findTable(c.getId());
        return new DataObject(targetTable,store, (short)0,ret-1,(short)0,null);
    }
    final public DataObject getObjectInto(DataObject load){
        int ret = getInt();
        if (ret==0){
            return null;
        }
        ClassObject c = block.classObject.attributes[attributeIndex].declaredType;
        ClassTable2 targetTable = store.findTable(c.getId());
        load.assign(targetTable, store,(short) 0,ret-1,(short)0,null);
        return load;
    }
    final public DataObject getObjectAt(short index,DataObject load){
        // The index argument is not used here; the reference is read from the current attribute,
        // as in getObjectInto.
        int ret = getInt();
        if (ret==0){
            return null;
        }
        ClassObject c = block.classObject.attributes[attributeIndex].declaredType;
        ClassTable2 targetTable = store.findTable(c.getId());
        load.assign(targetTable,store, (short)0,ret-1,(short)0,null);
        return load;
    }
    /**
        If the current block has substructure boundaries this
       fetches substructure at given index including correct boundaries.
       @param index 0 based index within the current substructure
       @return ref to substructure as contained in parent block

        **/
    final public DataObject getSubobject(int index){
        // Index 0 keeps the parent depth plus one, any other index gets depth 1.
        return new DataObject(block, store,(short) (attributeIndex+index), position, index==0? (short)(depth+1):(short)1,owner);
    }
    public final DataObject getSubobjectInto(int index,DataObject loader){
        // Unlike getSubobject, the attribute index is left unchanged and only depth grows.
        loader.assign(block, store,attributeIndex, position, (short)(depth+1),owner);
        return loader;
    }
    /**
        If the current block has substructure boundaries this
       fetches attribute at given name including correct boundaries.
       @param name name of desired attribute
       @return ref to substructure as contained in parent block

        **/
    public final DataObject getSubobject(String name)throws IllegalArgumentException{
        ClassObject co = getClassObject();
        short att =co.getAttributeId(name);
        // Short.MAX_VALUE is the not-found marker from getAttributeId.
        if (att==Short.MAX_VALUE){
            throw new IllegalArgumentException();
        }
        return getSubobject(att);
    }

    final public boolean isNil(){
        if (block==null)
            return true;
        else return false;
    }
    final public long getId(){
        // Addresses are looked up one-based, so position 0 maps to address 1.
        return store.getAddress(position+1);
    }
    final public boolean equals(DataObject o){
        return matches(o,0);
    }
    
     /**
      * Both arrays must be of the same primitive type; b is cast to the type of a. An unrecognised
      * type is logged and counts as equal.
      */
     private static boolean arraysEqual(Object a,int apos,Object b,int bpos,int length){
        if (a instanceof int[]){
            int[] ai = (int[]) a;
            int[] bi = (int[]) b;
           for(int o=0;o<length;o++){
                if (ai[apos+o]!=bi[bpos+o])
                    return false;
            }
            return true;
        } else if (a instanceof char[]) {
            char[] ai = (char[]) a;
            char[] bi = (char[]) b;
           for(int o=0;o<length;o++){
                if (ai[apos+o]!=bi[bpos+o])
                    return false;
            }
            return true;
        } else if (a instanceof double[]) {
            double[] ai = (double[]) a;
            double[] bi = (double[]) b;
           for(int o=0;o<length;o++){
                if (ai[apos+o]!=bi[bpos+o])
                    return false;
            }
          return true;
        } else if (a instanceof float[]) {
            float[] ai = (float[]) a;
            float[] bi = (float[]) b;
            for(int o=0;o<length;o++){
                if (ai[apos+o]!=bi[bpos+o])
                    return false;
            }
            return true;
        } else if (a instanceof boolean[]) {
            boolean[] ai = (boolean[]) a;
            boolean[] bi = (boolean[]) b;
           for(int o=0;o<length;o++){
                if (ai[apos+o]!=bi[bpos+o])
                    return false;
            }
          return true;
        } else if (a instanceof short[]) {
            short[] ai = (short[]) a;
            short[] bi = (short[]) b;
           for(int o=0;o<length;o++){
                if (ai[apos+o]!=bi[bpos+o])
                    return false;
            }
          return true;
        } else if (a instanceof byte[]) {
            byte[] ai = (byte[]) a;
            byte[] bi = (byte[]) b;
           for(int o=0;o<length;o++){
                if (ai[apos+o]!=bi[bpos+o])
                    return false;
            }
            return true;
        } else if (a instanceof long[]) {
            long[] ai = (long[]) a;
            long[] bi = (long[]) b;
           for(int o=0;o<length;o++){
                if (ai[apos+o]!=bi[bpos+o])
                    return false;
            }
            return true;
        }else {
            log.error("Error determining primitive type in DataObject.equals()" );
        }
        return true;
    }
 
    final public boolean matches(DataObject o, int fromAttributeId){
        // Class objects are compared by identity first, then by id, so distinct instances with the
        // same id still match.
        if (getClassObject()!=o.getClassObject()&&(getClassObject()==null||o.getClassObject()==null||(getClassObject().getId()!=o.getClassObject().getId())))
            return false;
        // An empty block compares equal without looking at any values.
        if (block.getSize()==0)
            return true;
        DataObject d1 = this;
        if (getClassObject().isArray()){
            if (getArraySize()!=o.getArraySize())
                return false;
            if (getArraySize()!=0){
                if (!arraysEqual(block.values[attributeIndex+1], getArrayStart(), o.block.values[o.attributeIndex+1],o.getArrayStart(),getArraySize())){
                    return false;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        } else if (isStructured()){
                short at =  d1.getClassObject().firstAttributeId();
                while (at!=Short.MAX_VALUE) {
                    // Attributes below fromAttributeId are skipped, which lets a caller compare
                    // only a trailing part of a structure.
                    if (at>=fromAttributeId){
                        if (!d1.getSubobject(at).equals(o.getSubobject(at))){
                            return false;
                        }
                    }
                    at = d1.getClassObject().nextAttributeId( at);
                }
                return true;
            } else {
            return arraysEqual(block.values[attributeIndex],position, o.block.values[o.attributeIndex],o.position,1);
            }
    }

    protected final boolean isStructured() {
        if (getClassObject().isPrimitive())return false;
        else return true;
    }

    final void setOwner(ConnectedCluster newOwner) {
        owner = newOwner;
    }
    static final public DataObject create(ClassTable2 block,short attrIndex,Cluster2 cluster,int chip){
        // chip is one-based; position stores it zero-based.
        return new DataObject(block,cluster,attrIndex,chip-1,(short)1,null);
    }
              
    static final public DataObject ofSession(Tile cluster,int chip){
        return new DataObject(cluster.edgeData,cluster,(short)0,chip-1,(short)0,null);
    }
   static final public DataObject createRoot(ClassTable2 block,Cluster2 cluster,int chip){
        return new DataObject(block,cluster,(short)0,chip-1,(short)0,null);
    }
}

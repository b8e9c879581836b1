package prirotor;

import com.mivalor.debug.Logger;

import java.io.IOException;
import java.util.Hashtable;

import prirotor.cache.Cache;
import prirotor.misc.EventReceiver;
import prirotor.misc.ObjectArray;
import prirotor.server.impl.BitReader2;
import prirotor.server.impl.ByteSource;
import prirotor.server.impl.ClassTable2;
import prirotor.server.impl.ClusterIterator;
import prirotor.server.impl.Cluster2;
import prirotor.server.impl.DebugSettings;
import prirotor.server.impl.FileTileLoader;
import prirotor.server.impl.GeoPageCache;
import prirotor.server.impl.GridNode;
import prirotor.server.impl.PolylineGeometry;
import prirotor.server.impl.ReaderCallback;
import prirotor.server.impl.ServerGeoObject;
import prirotor.server.impl.ServerUtils;
import prirotor.server.impl.StreamProcessor;
import prirotor.server.impl.Tile;
import prirotor.server.impl.TileLoader;
import prirotor.server.impl.TileLoaderRemote;
import prirotor.server.impl.TypeRegistry;

/**
 * This class represents an opened dataset. This includes descriptions of the classes
 * included in the dataset, link to the root node in the dataset, and settings
 * such as min and max levels to load etc.
 * <br>This class also interacts with the system cache and provides a parser
 * for the data format defined in the specification.
 * @see GeoDatabase
 */
public final class GeoDataset {
	/** Event object used for notifying geodata has been updated. */
	public static final Object GEODATA_EVENT = TileLoaderRemote.geodataEvent;
	
	private static final Logger log = Logger.get(GeoDataset.class.getName());

	private short coordSystemId = 44;
	
	private short metaDataId = 41;
	
	private static final Hashtable<String, ClassObject> classesByName=new Hashtable<String, ClassObject>();

	public final GeoPageCache cache_;
	
	public final TileLoader loader;
	
	private final String name;
	
	private final Object lock=new Object();
	public final ObjectArray classes=new ObjectArray();
	private double baseResolution;
	
	
	GeoDatabase database;//the gdb this dataset is a part of
	private int minLoadPercentage=20;
	private boolean applyBoundsCheck=true;
	private short loadState=1; // 0 = loaded, 1 = not loaded yet, 2 = load failed
	private String errorMessage="";
	private Cluster2 pendingRoot; // dynamic data waiting to be attached to the root
	private short formatVersionMajor;
	private short formatVersionMinor;
	private String longName;

	public Cluster2 root; // null until the root cluster has been created

	private int datasetFlags;
    

    private boolean skipLoading=false;
    private int datasetVersion=0;
	private final boolean ownsCache;
    
    public int maxLevel=0; //highest level of detail that contain geodata in this dataset
    private int dimension=2;
    private int[] factorNumerators={1,1};//needed to get the x/y coordinates to meters...
    private int[] factorDenominators={200000,200000};
        
    private boolean closed=false;//true if dataset is closed
    
    private byte cachePriority=3;//cache priority
    
	public short subtileInfoId = 24;
	
	public short datasetInfoId = 47;
	public short datasetInfoItemId = 0;
    
	private int maxCacheSize=0;


	/**
	 * Creates a new GeoDataset
	 * @param name this string is prepended to all cache entries created by this dataset
	 * @param loader the TileLoader to use for loading data
	 * @param cache the cache to use
	 */
	GeoDataset(String name, TileLoader loader, GeoPageCache cache, boolean ownsCache) {
		TypeRegistry.initialize();
		
        this.loader=loader;
        this.name=name;
        datasetFlags=0;
		this.cache_=cache;
		this.ownsCache=ownsCache;
		
	}
	
	/**
	 * Creates and opens a new GeoDataset from a local file
	 * @param localFile  only used if loading from File
	 * @see #getLongName
	 */
	public GeoDataset(String cacheDir, String localFile) throws RaveException {
		this("", new FileTileLoader(cacheDir + "/" + localFile, null), new GeoPageCache(), false);
		// The root is created before open, so the root callback loads into it instead of creating
		// its own.
		if (root == null)
			root = Cluster2.create(this);
		open();
	}
	
	/**
	* Get the name of this dataset.  This is the name that must be used to
	* load data from this dataset.
	* @see #getLongName
	* @return dataset name
	*/
	public final String getName() {
		return name;
	}


	/**
	* Get the non-modified name of this dataset.  
	* @see #getName
	* @return dataset long name
	*/
	public final String getLongName() {
		return longName;
	}

	
	/**
	 * Return the database this dataset is registered with.
	 */
	public final GeoDatabase getDatabase() {
		return database;
	}
	
    /** Create a new GeoObject that corresponds to the RAVE type of the
     * dataset.
     * @return a new GeoObject
     */
    public final GeoObject createObject() {
        if (isSimpleDataset()) return new PolylineGeometry();
        else return new ServerGeoObject();
    }

    
	private final void signalLoadFailed(String message) {
		synchronized(lock) {
			loadState=2;
			errorMessage=message;
			lock.notifyAll();
		}
	}

	final void open() {
		// loadRoot returns loadState: 0 means loaded, and any other value means the open failed
		// with errorMessage.
		if(loadRoot()==0){
			if(root instanceof Tile){
			    ((Tile) root).hasChildEntries();
			    return;
			}
			// A non-Tile root leaves the dataset with bounds checking turned off. A Tile root
			// returns early with bounds checking left on.
			applyBoundsCheck=false;
			
		} else {
			log.error("Can not open dataset "+this.name+". "+errorMessage);
			throw new IllegalArgumentException("Can not open dataset "+this.name+". "+errorMessage);
		}
	}


	private int loadRoot() {
		int ret;
		synchronized(lock) {
			loadState=1;
			loader.loadRoot(name, new RootSetupCallback(this)
			);
			// The wait happens only if the callback has not already finished. The loader may call
			// back on this thread before returning, since the lock is reentrant. Waiting after
			// that would block forever.
			if(loadState==1) {
				try {
					// There is a single wait and no loop. If the wait is interrupted, loadState
					// stays at 1, so a nonzero value is returned and open throws.
					lock.wait();
				} catch (InterruptedException e) {
					log.error("Interrupted while waiting for tileLoader.getRoot()", e);
				}
			}
			ret=loadState;
		}
		return ret;
	}
	
    /**
     * Returns the JavaCluster or Tile that has id <code>id</code> as a
     * major id among its children
     */
    private GridNode getTileById(long id) throws RaveException {
    	GridNode node;
        // The id packs a node index and an offset. An id whose index matches no descendant throws,
        // whereas getTileAsync returns null for data that is not yet loaded.
        if((node=((GridNode)root).findDescendant(Cluster2.unpackIndex(id), 4))==null) throw new RaveException("Invalid id, tile not found");
        return node.getNodeByMajorId(Cluster2.unpackOffset(id));
    }
    
    
 	/**
 	 * Returns the JavaCluster that GeoObject id is a part of, or null if it is not loaded.
 	 */
 	public final GridNode getTileAsync(long id, int[] loadProgress) throws RaveException {
	    GridNode node;
	    if ((node=((GridNode)root).findWithin(Cluster2.unpackIndex(id), 4, loadProgress))==null) return null;
	    return node.getLoadedNode(Cluster2.unpackOffset(id));
    }
    
 	
 	/**
 	 * Returns the ClassObject with <code>id</code>.
 	 * @throws IndexOutOfBoundsException if <code>id</code> is out of bounds
 	 */
    public final ClassObject classObjectById(short id) throws IndexOutOfBoundsException {
    	// Nonnegative ids index this dataset's classes list. Negative ids are looked up in the
    	// global TypeRegistry, and an unknown one throws.
    	if(id>=0) return (ClassObject)classes.get(id);
    	ClassObject cl=TypeRegistry.getTypeById(id);
		if(cl==null) throw new IndexOutOfBoundsException();
		return cl;
    }
    
    
    /**
     * Returns the ClassObject with name <code>name</code>
     * @throws IllegalArgumentException if className is unknown
     */
    public final ClassObject classObjectByName(String className)
        throws IllegalArgumentException {
    	ClassObject co;
    	if((co=findClassByName(className))==null) throw new IllegalArgumentException(className);
    	return co;
    }
    
    
    /**
     * Returns the ClassObject at index <code>index</code>.
     * Note: internal objects (with ids less than <code>datasetInfoId+1</code> can not be
     * obtained with this method.
     * @throws IndexOutOfBoundsException if <code>index</code> is out of bounds
     */
    public final ClassObject classObjectByIndex(int index) throws IndexOutOfBoundsException {
        // Public indexes skip the internal classes. With the default datasetInfoId of 47, index 0
        // maps to class 48.
        if(index+(short)(datasetInfoId+1)>=classes.size()) throw new IndexOutOfBoundsException();
         return (ClassObject)classes.get(index+(short)(datasetInfoId+1));
    }
    
    
    
    /**
     * Returns the id of the ClassObject with name <code>name</code>.
	 * @return the class id
	 * @throws RaveException if no such class is found
     */
    public final short getClassIdByName(String className) throws RaveException {
    	ClassObject clazz;
    	if((clazz=classObjectByName(className))==null) throw new RaveException("Unknown class name "+className);
    	return clazz.getId();
    }
    
    
    /**
     * Parse the classes in the class table and fill property "classes"
     * @param table the ClassTable2 to read
     * @see ClassTable2
     */
    public final void readClassTable(ClassTable2 table) throws RaveException {
    	DataObject object, member, part;
		int nClasses;
		ClassObject cl;
     	for(int j=0; j<table.offsets[0]; j++){
			cl=null;
			object=DataObject.create(table, (short)0, root, j+1); // name
			String className = object.getString();
			boolean cache=false;
			// the leading internal classes of a Tile dataset are shared through classesByName
			if(j <= 47 && root instanceof Tile) {
			    // a shared class is only reused if its attribute count matches
			    if((cl = classesByName.get(className)) != null
			    && (j == datasetInfoId || j == metaDataId)) {
			    	part = DataObject.create(table, (short)3, root, j+1);
			    	if(part.getArraySize() != countAttributes(cl))
			    		cl = null;
			    }
			    if(cl != null)
			    	classes.add(cl);
			    cache = true;
			}
			if(cl == null){
				// The class id is its row index, so the classes list stays indexed by id.
				cl = new ClassObject(className, (short)j);
				classes.add(cl);
				// have to create class contents:
				object=DataObject.create(table, (short)2, root, j+1); // subclassOf
				short superClass;
				if((superClass=object.getShort())!=0) {
					// The superclass is resolved through classObjectById. A nonnegative id must
					// already have been read, meaning it has a lower index. A negative id comes
					// from TypeRegistry.
					cl.setParent(classObjectById(superClass));
				}
				
				object=DataObject.create(table, (short)3, root, j+1); // class members
				nClasses=object.getArraySize();
				byte attrKind;
				String attrName;
				for (int k=0; k<nClasses; k++) {
					member=object.getArrayValue(k);
					part=member.getSubobject(3); // kind
					attrKind=part.getByte();
					part=member.getSubobject(0); // attrName
					attrName=part.getString();
					part=member.getSubobject(2); // type
					ClassObject attrClass=classObjectById(decodeId(part.getShort()));
					if(attrKind==1){
						// An array-kind member whose element class has id -15 is stored as a plain
						// attribute of registry type -25.
						if(attrClass.getId() == -15){
							cl.addObjectAttribute(attrName, TypeRegistry.getTypeById((short)-25));
						} else {
							cl.addArrayAttribute(attrName, attrClass);
						}
					} else {
						cl.addObjectAttribute(attrName, attrClass);
					}
				}
				
				//optional link-section:
				object=DataObject.create(table, (short)8, root, j+1);
				nClasses=object.getArraySize();
				for(int k=0; k<nClasses; k++){
					cl.addLink(object.getArrayValue(k).getString());
				}			
		
        	    if(cache) {
        	        classesByName.put(className, cl);
        	    }
	        }
		}
     	// The raw class table values are dropped once parsed. assignRoles must run after this
     	// parsing, because it reads the classes list.
     	table.values=null;
		
		assignRoles();
    }

    private static int countAttributes(ClassObject cl) {
    	int n = 0;
    	short id = cl.firstAttributeId();
    	// Short.MAX_VALUE ends the attribute chain, so a class with no attributes counts as 0.
    	while(id != Short.MAX_VALUE) {
    		id = cl.nextAttributeId(id);
    		n++;
    	}
    	return n;
    }
    
    
	// version 5 ids are stored xor-ed with 0x153
	private short decodeId(short id) {
	    // This applies to major version 5 only. XOR is its own inverse, so the same operation
	    // encodes and decodes.
	    if(formatVersionMajor==5) return (short)(id^0x153);
	    else return id;
	}

	/**
	 * Returns true if this dataset supports paged access
	 * @return true if paged, false if not
	 */
	public final boolean isPaged() {
        if((datasetFlags&0x10000)!=0) return true;
    	return false;
	}

	
	/**
	 * Returns true if this dataset contains polylines
	 * @return true is polylines, false if not
	 */
	public final boolean isSimpleDataset() {
        if((datasetFlags&0x2000000)!=0) return true;
    	return false;
	}

	
	/**
	 * Returns true if this dataset contains dynamic polylines
	 * @return true is dynamic polylines, false if not
	 */
	public final boolean isDynamicDataset() {
        if((datasetFlags&0x4000000)!=0) return true;
    	return false;
	}
	
	/**
	 * Loads dynamic data given a set of properties that should be set on the resulting geometry
	 * @param names names of the properties to set
	 * @param values values of the properties to set
	 */
	public final void loadDynamicData(String[] names, String[] values, Object syncer, EventReceiver receiver) throws RaveException {
		if (!isDynamicDataset() || !loader.supportsDynamicData())
			throw new RaveException("Loading dynamic data only possible for remote datasets made for dynamic data, "+name);
		
		// Child 0 is detached before the request. The new data comes back through
		// DynamicLoadCallback as a pending root.
		Cluster2 top=root;
		Cluster2 child;
		if ((child = top.children[0]) != null)
			root.removeChild(child);
		DynamicLoadCallback callback = new DynamicLoadCallback(this);
		loader.loadDynamicData(name, callback, names, values, syncer, receiver);
	}
	
	private final synchronized void setPendingRoot(Cluster2 root) {
		pendingRoot = root;
	}

	/**
	 * The pending root is attached here, on the caller's thread, rather than on the loader's
	 * thread. Both this and setPendingRoot synchronize on the dataset.
	 */
	public final synchronized boolean checkAddDynamicData() {
		if (pendingRoot == null)
			return false;
		((GridNode)root).attachChild(pendingRoot, 0, null);
		pendingRoot = null;
		return true;
	}
	
	
	/**
	 * Returns the dataset version of this dataset.
	 * Updated datasets have a higher dataset version.
	 * The dataset version can be used to make sure that any cache
	 * can be reused with the loaded version of the dataset: If the
	 * cache dataset version and the dataset version do not match,
	 * any cache memory registered may have contents that need to be
	 * updated.
	 */
    public final int getDatasetVersion() {
    	return datasetVersion;
    }
    
  
    /**
     * Communicate configuration information through the public API.
     */
	public final void configure(int dim, int maxl, int[] fn, int[] fd, String name,int version) {
		longName = name;
		dimension = dim;
		maxLevel = maxl;
		factorNumerators = fn;
		factorDenominators = fd;
		datasetVersion = version;
	}

	
	/**
	 * Helper method for clients to compare version cache information with dataset
	 * information, or simply clear stale cache if everything not OK. Note that this
	 * method 1) finds the infoFileIdentifier cache entry and compares it with
	 * datasetVersionFromDataset, 2) if they are not equal, does a deleteWithPrefix(stalePrefix),
	 * 3) updates the cache entry with datasetVersionFromDataset.
	 * @param datasetName not used
	 */
	public static void prepareCacheForVersion(Cache cache, String datasetName,
			String stalePrefix, String infoFileIdentifier,
			String datasetVersionFromDataset) {
		invalidateStaleCache(cache, stalePrefix, infoFileIdentifier, datasetVersionFromDataset);
	}

	/**
	 * Deletes the entries with the given prefix if the info file entry is not found
	 * or holds another state, and then stores the state in the info file entry.
	 * @param prefix prefix of the cache entries to delete
	 * @param infoFile information file for the datasets that are treated as one
	 * @param stateStr state string required by the infoFile, if it's not found
	 */
	static void invalidateStaleCache(Cache cache, String prefix, String infoFile,
			String stateStr) {
	
		// The cached state is decoded with the platform default charset and compared ignoring
		// case. A missing entry counts as stale.
		byte[] response=cache.retrieve(infoFile);
		boolean hasValidCache=false;
		if(response==null) hasValidCache=false;
		else {
			String cachedState=new String(response);
			if(cachedState.equalsIgnoreCase(stateStr)) hasValidCache=true;
			else hasValidCache=false;
		}
	    if(hasValidCache==false) {
	     //delete the stale entries and record the new state
	                     try {
	                         cache.deleteWithPrefix(prefix);
	                         // An IOException is ignored. The old entries or the info entry may
	                         // then be left as they were.
	                         cache.store(infoFile,(byte)0,stateStr.getBytes());

	                     } catch(IOException e) {}
	    
	    }	
		
	}

	private ClassObject findClassByName(String name) {
		for (int index = 0; index < classes.size(); index++) {
			if (classes.get(index) != null &&
					((ClassObject)classes.get(index)).getName().equals(name))
				return (ClassObject)classes.get(index);
		}
		
		return TypeRegistry.getTypeByName(name);
	}


    // must happen after root cluster is loaded!
    private void assignRoles() throws RaveException {
		if(root instanceof Tile) {
	    	//File2 tree
			classObjectById((short)1).baseType = 1; //node
			classObjectById((short)3).baseType = 2; //array
			classObjectById((short)6).baseType = 3; //file

			// find xx Node classes, where xx is a type of node tile.
    		for(int index = 7; index < classes.size(); index++) {
    			if(((ClassObject)classes.get(index)).isA((short)7)) {
    				((ClassObject)classes.get(index)).baseType = 4; //node base
    			}
    			else if(((ClassObject)classes.get(index)).isA((short)8)) {
    				((ClassObject)classes.get(index)).baseType = 5; //array node base
    			}
    			else if(((ClassObject)classes.get(index)).isA((short)10)) {
    				((ClassObject)classes.get(index)).baseType = 6; //index node base
    			}
    		}
		}
    	else if(root instanceof GridNode) {
        	//"other" tree (not the file2 one)
    		datasetInfoItemId = -1; // no DatasetInfoItem
    		if(findClassByName("DatasetInfoItem") != null) {
    			datasetInfoItemId = getClassIdByName("DatasetInfoItem");
    		}
			
    		ClassObject coord = findClassByName("CoordinateSystem");
    		// Short.MAX_VALUE stands for "class absent". getCoordinateSystem and getMetaData then
    		// find no table for it and return an empty DataObject.
    		coordSystemId = (coord == null) ? Short.MAX_VALUE : coord.getId();
			
    		ClassObject metaData = findClassByName("MetaData");
    		metaDataId = (metaData == null) ? Short.MAX_VALUE : metaData.getId();
			
    		ClassObject datasetInfo = findClassByName("DatasetInfo");
    		// Without a DatasetInfo class, datasetInfoId takes the DatasetInfoItem id. That id may
    		// be -1.
    		datasetInfoId = (datasetInfo == null ? datasetInfoItemId : datasetInfo.getId());
			
    		ClassObject subInfo = findClassByName("SubtileInfo");
    		if(subInfo!=null) subtileInfoId=subInfo.getId();

        	
        	short coord2 = Short.MAX_VALUE;
        	short coord2Path = Short.MAX_VALUE;
        	short coord2Ring = Short.MAX_VALUE;
    		int nClasses = classes.size();
    		// look for Coord2, Coord2Path, and Coord2Ring
    		for(int index = 0; index < nClasses; index++) {
    			ClassObject clazz = (ClassObject)classes.get(index);
    			if(clazz.getName().equals("Coord2")) {
    				coord2 = clazz.getId();
    			}
    			else if(clazz.getName().equals("Coord2Path")) {
    				coord2Path = clazz.getId();
    			}
    			else if(clazz.getName().equals("Coord2Ring")) {
    				coord2Ring = clazz.getId();
    			}
    		}
    		// go through all classes, and see if any of their attributes contain coordinate classes
    		for(int index = 0; index < classes.size(); index++) {
    			ClassObject clazz = (ClassObject)classes.get(index);
    			if(clazz.isEnumeration() || clazz.isArray()) continue;
    			short attrId = clazz.firstAttributeId();
    			// Only the first attribute of a coordinate class type is used. It sets both the
    			// baseType and defaultGeometryId.
    			while(attrId != Short.MAX_VALUE) {
    				int coordType = clazz.getAttributeClass(attrId).getId();
    				if(coordType == coord2) {
    					clazz.baseType = 7; //coord
    					clazz.defaultGeometryId = attrId; //coord attr.
    					break;
    				}
    				else if(coordType == coord2Path) {
    					clazz.baseType = 8; //path
    					clazz.defaultGeometryId = attrId; //path attr
    					break;
    				}
    				else if(coordType == coord2Ring) {
    					clazz.baseType = 9; //ring
    					clazz.defaultGeometryId = attrId; //ring attr
    					break;
    				}
    				attrId = clazz.nextAttributeId(attrId);
    			}
    		}
    	}
   	}
    
    /**
     * Return the dimension of this dataset (number of coordinates).
     * @return the dimension of the dataset
     */
	public final int getDimension() {
		return dimension;
	}
    
    /**
     * A shortcut for getIteratorAsync + while(!GeoIterator.isFinal()){sleep()}
     * @param className name of the class to iterate
     * @param min lower bounds
     * @param max upper bounds
     * @param level level to load geometry at
     * @return the iterator requested, maybe with more detailed loaded data than requested
     * @throws RaveException
     */
    public final GeoIterator getIterator(String className, int[] min, int[] max, int level) throws RaveException {
    	GeoIterator iterator;
	    int lastCount = 0, count, timeout = 0, sleepTime = 5;
	    LoadJob ljob = new LoadJob();
	    // The same LoadJob is reused on every poll, so repeated requests refer to one job. The
	    // poll sleeps 5 ms until more than 50 ms have been counted, then 50 ms.
	    while (!(iterator = getIteratorAsync(className, min, max, level, ljob)).isFinal(level)) {
	    	// The timeout restarts whenever more clusters have arrived. The 20000 ms limit
	    	// therefore counts only sleep time without progress.
	    	if ((count = ((ClusterIterator)iterator).clusters.size()) > lastCount) {
	    		lastCount = count;
	    		timeout = 0;
	    	}
			if (timeout > 20000)
				throw new RaveException("Timeout in getIterator (level="+iterator.getLevel()+")");
			if (closed)
				throw new RaveException("Dataset closed");
	        try {
	            Thread.sleep(sleepTime);
	            if ((timeout += sleepTime) > 50)
	            	sleepTime = 50;
	        }catch(Exception e) {}
	    }
		
    	return iterator;
    }

    
    /**
     * Returns objects within a region
     * @param className name of the class to iterate
     * @param min lower bounds
     * @param max upper bounds
     * @param level level to load geometry at 
     * @return the geometry at specified level, covering the requested area
     * @throws RaveException
     * @see #getIterator
     */
    public final GeoIterator getIteratorAsync(String className, int[] min, int[] max, int level, LoadJob ljob) throws RaveException {
    	short id=getClassIdByName(className);
    	if (ljob == null)
    		ljob = new LoadJob();
		// The dataset-wide maxLevel limits the request only when bounds checking is off and the
		// dataset is not simple. Otherwise the limit is the class's own maxLevel, looked up by id
		// (a built-in type's id is negative).
		int t, clsMaxLevel = (!applyBoundsCheck && !isSimpleDataset()) ? maxLevel : classObjectById(id).maxLevel;
		boolean isLoaded = true;
		if (!skipLoading && !isDynamicDataset()) {
			// Dynamic datasets never request loads here. Their data arrives only through
			// loadDynamicData.
			isLoaded = ((GridNode)root).requestLoad(level, min, max, ljob);
		}
		if (isDynamicDataset())
			checkAddDynamicData();
		
    	ObjectArray nodes = new ObjectArray();
    	
		t = level;
    	int loadProgress[] = new int[1];
    	boolean overlap = ServerUtils.boxesOverlap(min, max,
    			((GridNode)root).getLowerBounds(),
    			((GridNode)root).getUpperBounds());
    	// No nodes are gathered when the level is above the limit or the box misses the dataset
    	// bounds. The iterator is then empty, with level t equal to the requested level.
    	if (level <= clsMaxLevel && overlap) {
	    	int cacheCalls = cache_.getCallCount();
	    	((GridNode)root).loadLevels(nodes, level, min, max, minLoadPercentage, cache_, loadProgress);
	    	if (nodes.size() != 0 && (!isLoaded || !isSimpleDataset())) {
	    		// t becomes the level of the first node actually found. This can differ from the
	    		// requested level.
	    		t = ((GridNode)nodes.get(0)).level2;
	    	}
			if (!isDynamicDataset()) {
				isLoaded = isLoaded || loadProgress[0] == 100;
				// The trim amount grows with the number of cache calls made during loadLevels. It
				// is scaled by 1.2 times 2 to the power of the level difference. For example, data
				// found two levels above the requested one gives 4.8 times the call count.
				float factor = 1.2f * (1 << (t - level));
				cache_.trim((int)(factor * (cache_.getCallCount() - cacheCalls)));
			}
    	}

    	return new ClusterIterator(nodes, id, t, this, min, max, isLoaded, applyBoundsCheck);
    }

    
    /**
     * Returns a GeoObject based on id and class id.
     */
    public final GeoObject getObject(short classId, long id) throws RaveException {
    	GeoObject go;
		GridNode node = getTileById(id);

		ClassTable2 ct;
		if ((ct = node.findTable(classId)) == null)
			throw new RaveException("Invalid class id");
			
		// Object indexes in the id are 1-based. 0 and values above the table's row count are
		// rejected, and the row used is index-1.
		int index = Cluster2.unpackSize(id);
		if (index <= 0 || index > ct.offsets[0])
			throw new RaveException("Invalid object id");
		
		go = createObject();
		go.assign(ct, node, (short)0, index - 1, (short)0, null);
		cache_.trim(1);
		return go;
    }
    
    /**
     * Returns a GeoObject based on id and class id if it's already in the cache.
     * Note that if the object is not cached, null will be returned, and no loading will be done.
     * @return the GeoObject or null, if it has not been loaded
     */
    public final GeoObject getObjectAsync(short classId, long id) throws RaveException {
    	GeoObject go;
    	
		GridNode node = getTileAsync(id, null);
		if (node == null)
			return null;

		ClassTable2 ct;
		if ((ct = node.findTable(classId)) == null)
			throw new RaveException("Invalid class id");
		
		int index = Cluster2.unpackSize(id);
		if (index <= 0 || index > ct.offsets[0])
			throw new RaveException("Invalid object id");
		
		go = createObject();
		go.assign(ct, node, (short)0, index - 1, (short)0, null);
		cache_.trim(1);
		return go;
    }


    /** Convert points from index points to "real coordinates", for instance
     * meters or degrees, depending on the spatial reference of
     * this dataset.
     */
    public final double getFactor(int index) throws IndexOutOfBoundsException {
        return (double)factorNumerators[index]/(double)factorDenominators[index];
    }
    
    /**
     * Returns the level of detail that corresponds to the distance given. 
     * @param distance the distance to convert
     * @return the level
     */
    public final int level(double distance)
    {
        int level;
        for(level=0; level<32; level++)
                if((int)(distance/baseResolution) >> level<=1) break;
        return level;
    }
    
    
    /**
     * Returns the max level at which geometry exists of a certain class.
     * @param className the name of the class
     * @return the maximum level (counting from level 0)
     * @throws IllegalArgumentException if you sent it the wrong className
     */
    public final int getClassMaxLevel(String className) throws IllegalArgumentException {
    	ClassObject cl;
    	cl=classObjectByName(className);
    	return cl.maxLevel;
    }
    
    
    /**
     * Retrieve the maximum level of detail at which any
     * geometry exists in this dataset.
     * @return the level
     */
    public final int getMaxLevel() {
    	return maxLevel;
    }
    
    /**
	 * Returns the file format major version of the dataset
	 * @return version number
	 */
    public final int getFormatVersionMajor(){
    	return formatVersionMajor;
    }
    
    
    /**
	 * Returns the file format minor version of the dataset
	 * @return version number
	 */
    public final int getFormatVersionMinor(){
    	return formatVersionMinor;
    }
  
    /**
     * Returns the number of classes in this dataset
     * Note: internal objects (with ids less than <code>datasetInfoId+1</code>)
     * will not be returned from classObjectByIndex.
     * @return the number of classes in the dataset
     */
    public final int nClasses() {
        // This subtracts the same internal offset used by classObjectByIndex. If datasetInfoId is
        // -1, nothing is subtracted.
        return classes.size()-(short)(datasetInfoId+1);
    }
    
    /**
     * Returns the min coordinate of the dataset.
     */
    public final int[] getMinPoint() {
    	return ((GridNode)root).getLowerBounds();
    }
    
    /**
     * Returns the max coordinate of the dataset.
     */
    public final int[] getMaxPoint() {
    	return ((GridNode)root).getUpperBounds();
    }


    /** Returns the resolution of geometry
     * at the level of detail you specify.
     * @see #getIterator
     * @param level the level of detail
	 * @return the resolution
     */
    public final double resolution(int level) {
        // The resolution doubles with each level. The int shift overflows from level 31 on.
        return baseResolution*(1<<level);
    }
    
    
	/**
	 * Get the coordinate system of this dataset (if set when writing the dataset)
	 * @return an empty DataObject if not CoordinateSystem object has been set with this name.
	 */
	public final DataObject getCoordinateSystem() {
		ClassTable2 ct;
		
		if ((ct = root.findTable(coordSystemId)) != null) {
		    DataObject metaData=new DataObject();
		    metaData.assign(ct, root, (short)0, 0, (short)0, null);
		    return metaData;
		}
		
		return new DataObject();
	}

	
	/**
	 * Get the unit and resolution of this dataset (if set when writing the dataset)
	 * @return an empty DataObject if not MetaData object has been set with this name.
	 */
	public final DataObject getMetaData() {
		ClassTable2 ct;
		
		if ((ct = root.findTable(metaDataId)) != null) {
		    DataObject coordSystem=new DataObject();
		    coordSystem.assign(ct, root, (short)0, 0, (short)0, null);
		    return coordSystem;
		}
		
		return new DataObject();		
	}


	/**
	 * For debugging or low-memory modes of operation:
	 * True if you do not want to load any data (except the root).
	 */
	public final boolean isSkipLoading() {
		return skipLoading;
	}

	
	/**
	 * For debugging or low-memory modes of operation:
	 * True if you do not want to load any data (except the root).
	 */
	public final void setSkipLoading(boolean skipLoading) {
		this.skipLoading = skipLoading;
	}

		
	/**
	* Get the level corresponding to the <code>GeoObject</code> object of this dataset.
	* This method is supposed to be a help method in cases where the actual level of objects
	* returned from a getIterator call is needed.
	* @param id long describing location of GeoObject
	* @return int the level corresponding to the <code>GeoObject</code> object.
	* @exception RaveException thrown if no such id is decoded.
	*/
	public final int levelFromId(long id) throws RaveException {
		return getTileById(id).level2;
	}

	/**
	* Closes the dataset and clears all its data from memory.
	*/ 
	public final void close() {
		// The capacity this dataset added is given back before its items are removed.
		if (maxCacheSize > 0) {
			cache_.setCapacity(cache_.getCapacity() - maxCacheSize);
		}
		clearCache(false);
		closed=true;
		if (database != null)
			database.datasets.removeElement(this);
	}

	/**
	 * Sets the minimum percentage you want to load at a request.
	 * The default setting value for GeoDataset is<br>
	 * {@link #setMinLoadPercentage setMinLoadPercentage}(20)
	 * but note that this setting is per dataset.
	 * @see #getIterator getIterator
	 * @see #getIteratorAsync getIteratorAsync
	 */
	public final void setMinLoadPercentage(int percent) {
		this.minLoadPercentage=percent;
	}
	

   /**
    * Returns the minimum load percentage setting used by this GeoDataset.
    * @return the minimum load percentage required
    * @see #setMinLoadPercentage setMinLoadPercentage
    */
	public final int getMinLoadPercentage(){
	      return minLoadPercentage;
	}


	/**
	 * Determines if this GeoDataset should check each geometry against the
	 * min or max level of the geometry objects. Such a setting will potentially
	 * make your main loop slower. Always false for simple datasets.
	 * @see #getIterator getIterator
	 */
	public final void setApplyBoundsCheck(boolean applyBoundsCheck) {
		// Simple datasets always keep bounds checking off, whatever is passed in.
		this.applyBoundsCheck = applyBoundsCheck && !isSimpleDataset();
	}
	

	/**
	 * Returns true if GeoDataset checks each geometry against the min and max level of detail
	 * boundaries.
	 * @see #getIterator getIterator
	 */
	public final boolean getApplyBoundsCheck() {
		return applyBoundsCheck;
	}
    
    
    /**
     * Returns the cache priority of this dataset. By default the priority is 3.
	 * @return the cache priority; 0, 1, 2 or 3
     */
    public final byte getCachePriority() {
        return cachePriority;
    }
    
    
    /**
     * Set the priority that this dataset has in the cache.
     * @see #getCachePriority
     * @param priority the desired priority; 0, 1, 2 or 3
     */
    public final void setCachePriority(byte priority) {
        cachePriority=priority;
    }
    
    
    /**
     * Clears cached data for this dataset. Does not close the dataset or flush the loaded root.
     * @param clearLocalCache set this to true to also remove the source from the loader.
     */
    public final void clearCache(boolean clearLocalCache) {
		cache_.removeDataset(this);//clear the items of this dataset
		if (!clearLocalCache)
			return;
    	
		// Only clearCache(true) removes the source from the loader. flushCache and close leave it
		// registered.
		loader.removeSource(name);
    }


    /** Sets the maximum additional size this dataset's data may take in the cache.
     * This value is added to the parent cache, and released again when the dataset is closed.
	 * @param maxCacheSize the maximum additional size the data will take in the cache.
     */
    public final void setMaxCacheSize(int maxCacheSize) {
    	// Only the change is applied to the shared cache. For example, setting 100 and then 150
    	// adds 50 more.
    	cache_.setCapacity(cache_.getCapacity() + maxCacheSize - this.maxCacheSize);
    	this.maxCacheSize=maxCacheSize;
    }

    
	/** Returns the maximum additional cache size of this dataset.
	 * @return size of the cache in bytes
	 */
    public final int getMaxCacheSize() {
    	return maxCacheSize;
    }

    
    /** Clears the cache for this dataset. Does not close the dataset.
     */
    public final void flushCache() {
    	cache_.removeDataset(this);
    }
    
    // callback for root node for a dataset
    static final class RootSetupCallback implements ReaderCallback
    {
		private final GeoDataset owner;

		public RootSetupCallback(GeoDataset owner)
        {
			super();
			this.owner = owner;
		}

		@Override
		public final void onSource(ByteSource stream)
        {
            GeoDataset self=owner;
            // The labelled block lets a failure jump past the line that sets loadState to 0. The
            // finally clause still runs, so a thread waiting in loadRoot is woken on every path.
            check:
            try {
                try{
                    BitReader2 br=new BitReader2();
                    stream.read(br, 12);// no class needed yet
                    int magic=br.readBits(32);
                    // The header is 12 bytes: a 32-bit magic value, 32 bits of dataset flags, then
                    // 16-bit major and 16-bit minor format versions. Any other magic value fails
                    // the load before any flags or versions are used.
                    if(magic!=0x65766172) throw new RaveException("Not a valid RAVE file!");
                    self.datasetFlags=br.readBits(32);
                    self.formatVersionMajor=(short)br.readBits(16);
                    self.formatVersionMinor=(short)br.readBits(16);
                    
                    boolean debug = DebugSettings.enabled;
                    // odd major versions above 1 are checked as the preceding version
                    boolean odd = self.formatVersionMajor>1 && ((self.formatVersionMajor/2)<<1)!=self.formatVersionMajor;
                    int major = self.formatVersionMajor;
                    if(odd) major--;
                    if(major <= 0
                    || major > 4
                    || self.formatVersionMinor < 0) {
                        throw new RaveException("Can not read this dataset version! Please upgrade to a newer version of the PriroTor Reader component.");
                    }
                }catch(RaveException e){
                    self.signalLoadFailed(e.getMessage());
                    break check;
                }
                if(self.root == null) {
					// Only a simple dataset gets a GridNode root; every other dataset gets a Tile
					// root. A root created earlier, for example by the file constructor, is kept.
					self.root = self.isSimpleDataset() ? GridNode.create2(self) : Tile.create3(self);
                }
                try {
                	self.root.load(self, stream);
                }
                catch (RaveException e) {
                    log.error("root cluster setup failed: " + e.getMessage());
                    self.signalLoadFailed(e.getMessage());
                    break check;
                }
                double res=0;
                // baseResolution is the mean of the per-axis factors. With the default factors of
                // 1/200000 on both axes, it is 0.000005.
                for(int i=0; i<self.getDimension(); i++) res+=self.getFactor(i);
                self.baseResolution=res/(double)self.getDimension();
                // loadState is set here without holding the lock. The notifyAll under the lock in
                // the finally clause is what makes the waiting thread see it.
                self.loadState=0;
            } finally {
                synchronized (self.lock) {
					self.lock.notifyAll();
                }
			}
		}

		@Override
		public final void onError(String message)
        {
			owner.signalLoadFailed(message);
		}
    }

    // callback for non-root data transmission
    static final class DynamicLoadCallback implements StreamProcessor
    {
		private final GeoDataset owner;

		public DynamicLoadCallback(GeoDataset owner)
        {
			super();
			this.owner = owner;
		}

		@Override
		public final void process(ByteSource stream) throws RaveException
        {
            // move loaded data to inter-thread buffer:
            owner.setPendingRoot(((GridNode)owner.root).getChild((short)0, stream, null));
        }
    }
}

/*
 * Holds one node of a spatial grid index tree built on Cluster, with the dataset's extents and
 * level configuration decoded onto the shared schema. readEntry decodes a dataset record or a grid
 * record into the schema and the root node, and onLoaded then binds the node table that the
 * position, level and intersection readers depend on. Per child, that table gives a 1-based child
 * index, a row offset whose row holds the upper corner and whose preceding row holds the lower
 * corner, and an optional stored level. requestTiles and collectTiles walk the tree under the
 * schema lock, queuing unloaded children that meet a tile range or gathering loaded tiles with a
 * load percentage.
 */
package prirotor.webmap.internal;

import prirotor.RaveException;

public class GridNode extends Cluster {

	/* specifies topmost level for the root node */
	int rootLevel;
	
	/* per-child node table: column 0 child index, 1 position offset,
	 * 2 and 3 x,y position, 4 stored level
	 */
	PrimitiveTable nodeTable;
	
	/**
	 * Per-dimension extent: sized to levelCount by the constructor, resized to the grid's
	 * dimension count in readEntry; getDimension reports the length of minCoords.
	 */
	protected int[] minCoords;
	protected int[] maxCoords;
	
	GridNode(GeoDataset schema, GridNode parent, short index){
		super(schema, parent, index);
		// Starts at the dataset level; a grid record, onLoaded or createChild may overwrite it.
		rootLevel = schema.level;
		
		minCoords = new int[schema.levelCount];
		maxCoords = new int[schema.levelCount];
	}
	
	static GridNode createRoot(GeoDataset schema){
		return new GridNode(schema, null, (short)0);
	}
	
	void readEntry(int column) throws RaveException{
		PrimitiveTable table = entries[column];
		Schema schema = table.info;
		
		/*handle dataset record */
		
		DataObject o;
		
		// Dataset records are only decoded when a spatial index exists, and the extents go to the
		// root node held in schema.clusters rather than to this node.
		if(schema.type==this.schema.datasetSchemaId && this.schema.hasSpatialIndex()){
			
			int[] values = (int[])table.values[0];
			
			// Values 0 and 2 are the minimum x and y, values 1 and 3 the maximum x and y, and
			// value 4 the index id, so fewer than five is rejected.
			if(table.counts[0] < 5){
				throw new RaveException("Data format error, missing dataset info items.");
			}
			
			/* read extents */
			((GridNode)this.schema.clusters).minCoords[0] = values[0];
			((GridNode)this.schema.clusters).minCoords[1] = values[2];
			((GridNode)this.schema.clusters).maxCoords[0] = values[1];
			((GridNode)this.schema.clusters).maxCoords[1] = values[3];
						
			/* index name is read but not used */
			Integer.toString(values[4]);
			
			// Nine or more values add origin (5, 6) and resolution (7, 8); a tenth gives the
			// version, which otherwise stays 0.
			if(table.counts[0] >= 9){

				int[] origin = new int[2];
				int[] resolution = new int[2];
				origin[0] = values[5];
				origin[1] = values[6];
				resolution[0] = values[7];
				resolution[1] = values[8];
				int version = 0;
				
				if(table.counts[0] > 9){
					version = values[9];
				}
				
				
				this.schema.setConfig(2, 0, origin, resolution, "", version);				
			}
			
			// Dropping the decoded values lets the table's data be released once the schema holds
			// them.
			table.values = null;					
			return;
		}
		
		/* handle grid cluster */
		if(schema.type==this.schema.gridSchemaId){

			Schema infoLevels;
			Schema level;
			int[] origin;
			int[] resolution;
			int dimensions;			
			String name;
			short val;
			int version = 0;
			
			infoLevels = this.schema.getClassAt(this.schema.gridSchemaId);

			/* top level of the grid */
			o = wrapField(table, infoLevels, "rootLevel");
			rootLevel = o.getShort();
			
			/* x,y dimensions */
			o = wrapField(table, infoLevels, "dimension");
			dimensions = o.getShort();
			
			// Replaces the levelCount-sized arrays from the constructor, so getDimension now
			// reflects the grid's dimension count.
			minCoords = new int[dimensions];
			maxCoords = new int[dimensions];
			
			/* resolution components for x,y */
			o = wrapField(table, infoLevels, "resolutionNumerator");
			DataObject td = wrapField(table, infoLevels, "resolutionDenominator");
			origin = new int[dimensions];
			resolution = new int[dimensions];
			for(short i=0; i<dimensions; i++){
				// Element i of each wrapped field gives that dimension's origin and resolution
				// component.
				origin[i] = o.getIntAt(i);
				resolution[i] = td.getIntAt(i);
			}

			/* name of the index to relate to other components */
			o = wrapField(table, infoLevels, "longName");
			name = o.getString();
			
			// val is the classMaxLevels field index; more than three fields after it means
			// properties and bounds are present, and val is reused below to read the per-class
			// levels.
			val = infoLevels.fieldIndex("classMaxLevels");
			if(infoLevels.fieldCount() > val+3){
				/* read metadata information */
				
				short propertiesIndex = infoLevels.fieldIndex("properties");
				o = DataObject.wrap(table, propertiesIndex, this, 1);
					
				// Properties are name/value pairs; only the "_dsver_" value is turned into the
				// version, and Integer.parseInt throws NumberFormatException if it is not numeric.
				if(o.isLinked()){
					int count = o.getLength();
					
					for(int i=0; i<count; i++){
						DataObject md = o.descend(i);
						String fieldName = md.getStringAt(md.getColumn().fieldIndex("name"));
						
						if(fieldName.equals("date")){
							fieldName = md.getStringAt(md.getColumn().fieldIndex("value"));
						}else if(fieldName.equals("_dsver_")){
							String numVal = md.getStringAt(md.getColumn().fieldIndex("value"));
							version = Integer.parseInt(numVal);
						}					
					}
				}
				
				
				
				if(infoLevels.fieldCount() > propertiesIndex+5){
					/* read the bounds, if applicable */
					o = wrapField(table, infoLevels, "bounds");

					// Bounds are a flat array with minimums in the first half and maximums in the
					// second: with length 4 at offset 0, min is p[0],p[1] and max is p[2],p[3].
					int[] p = (int[])o.getObject();
					int offset = o.getOffset();
					int length = o.getLength();
					
					((GridNode)this.schema.clusters).minCoords[0] = p[offset];
					((GridNode)this.schema.clusters).minCoords[1] = p[offset+1];
					((GridNode)this.schema.clusters).maxCoords[0] = p[offset+length/2];
					((GridNode)this.schema.clusters).maxCoords[1] = p[offset+length/2+1];
				}
			}
				
			// Configures the schema before the class levels are reset to schema.level below.
			this.schema.setConfig(dimensions, rootLevel, origin, resolution, name, version);

			/* initialize all class levels to the dataset level */
			
			for(int i=0; i<this.schema.levels.size; i++){
				// Every class first takes the dataset level, so classes absent from the list below
				// keep it.
				level = (Schema)this.schema.levels.elements[i];
				level.level = (short)this.schema.level;
			}
			
			/* apply the per-class maximum levels */
			o = DataObject.wrap(table, val, this, 1);
			
			for(int i=0; i<o.getLength(); i++){
				DataObject ld = o.descend(i);
				Schema levelInfo = this.schema.getClassAt(ld.findField("classId").getShort());
				// The stored maximum level is a byte widened to short.
				short maxLevel = (short)ld.findField("maxLevel").getByte();
				levelInfo.level = maxLevel;
			}
						
			table.values = null;
			return;
		}
		
	}

	private DataObject wrapField(PrimitiveTable table, Schema parent, String name){
		return DataObject.wrap(table, parent.fieldIndex(name), this, 1);
	}
	
	void onLoaded(){
		
		// Must run before readPosition, getLevel, intersects or collectNodes, which all read
		// nodeTable.
		this.nodeTable = findEntry(schema.nodeEntryIndex);
		
		// A spatially indexed root without a stored level becomes 99 when it has children, so any
		// requested level counts as below it; without children it stays 0.
		if(schema.hasSpatialIndex() && rootLevel==0){
			
			if(children.length > 0){
				rootLevel = 99;
			}else{
				rootLevel = 0;
			}			
		}

	}

	protected final void readPosition(int i, int[] position) {
	
		// Child i is at row i+1; its column 1 names the row whose columns 2 and 3 hold the child's
		// upper corner.
		int nodeOffset = nodeTable.getInt(i+1, (short)1);
		int x = nodeTable.getInt(nodeOffset, (short)2);
		int y = nodeTable.getInt(nodeOffset, (short)3);
		position[0] = x;
		position[1] = y;
	}
	
	protected final void readPreviousPosition(int i, int[] position) {
		
		// The row just before the child's offset row holds its lower corner.
		int nodeOffset = nodeTable.getInt(i+1, (short)1);
		int x = nodeTable.getInt(nodeOffset-1, (short)2);
		int y = nodeTable.getInt(nodeOffset-1, (short)3);
		position[0] = x;
		position[1] = y;
	}
	
	private final int getStoredLevel(int i){
		
		return nodeTable.getByte(i+1, (short)4);
	}
	
	public final int getLevel(int i){
		
		// Without stored levels every child is assumed one level below this node, for example 4
		// when rootLevel is 5.
		if(hasStoredLevels()){
			return nodeTable.getByte(i+1, (short)4);
		}else{
			return this.rootLevel-1;
		}
	}
	
	private boolean hasStoredLevels(){
		return (nodeTable!=null && nodeTable.length()>4);
	}
	
	public final int getDimension(){
		return minCoords.length;
	}
	
	private boolean collectNodes(int level, int[] minCoords, int[] maxCoords, ObjectList nodes){

		// A node at or below the requested level needs nothing finer, so it counts as fully
		// loaded.
		if(rootLevel <= level){
			return true;
		}
			
		/* store references to unloaded branches to be preloaded */
		boolean loaded = true;
		// True when the table lacks stored levels, in which case every child passes the level
		// test.
		boolean storedLevels = !hasStoredLevels();
		
		for(short i=0; i<children.length; i++){
			if(children[i]==null){
				if((storedLevels || getStoredLevel(i) >= level) && intersects(minCoords, maxCoords, i)){
					// Each missing child that meets the range is queued with its start, end and
					// index, and the result becomes false.
					nodes.add(new NodeRequest(this, getStart(i), getEnd(i), i));
					loaded = false;
				}
			}
		}
				
		/* check recursively for unloaded nodes */
		
		int minimumLoadedLevel = storedLevels ? this.rootLevel - 1: this.rootLevel;
			
		if(level < minimumLoadedLevel){
			GridNode node;
			short start;
			
			for(short i=0; i<children.length; i++){
				
				// Column 0 holds a 1-based child index.
				start = (short)nodeTable.getInt(i+1, (short)0);
				start--;
				
				if((storedLevels || getStoredLevel(i) >= level) && children[start]!=null && intersects(minCoords, maxCoords, i)){
					node = (GridNode)children[start];
					if(!node.collectNodes(level, minCoords, maxCoords, nodes)){
						loaded = false;
					}
				}
			}
		}

		return loaded;
	}
	
	public final int[] getMaxCoords() {
		return maxCoords;
	}
	
	public final int[] getMinCoords() {
		return minCoords;
	}

	protected void collectTiles(ObjectList ret, int level, int[] minimumTile, int[] maximumTile, int family, ClusterCache cache, int[] percentLoaded){
		
		// Leaves ret and percentLoaded untouched when the requested level is coarser than this
		// node.
		if(level > this.rootLevel){
			return;
		}
		
		// The schema lock serializes this with requestTiles; pending dataset jobs are dropped
		// before counting.
		synchronized(schema){
			
			/* purge pending dataset jobs */
			schema.tileLoader.removeDatasetJobs(schema);

			percentLoaded[0] = 100;
			
			int tiles = countTiles(ret, level, minimumTile, maximumTile, cache);
			// Loaded tiles over loaded plus missing: 3 collected and 1 missing give 75; nothing
			// missing gives 100.
			int percentage = tiles==0 ? 100 : 100*ret.size/(ret.size+tiles);
			percentLoaded[0] = percentage;
		}
		
		if(ret.size <= 1){
			return;
		}
		
		/* group tiles by level */
		int min = 31;
		int max = 0;
		
		GridNode tile;
		int level2;
		int size = ret.size;
		
		for(int i=0; i<size; i++){
			tile = (GridNode)ret.elements[i];
			level2 = tile.rootLevel;
			
			if(level2<31 && level2 > max){
				max = level2;
			}
			
			if(level2 < min){
				min = level2;
			}
		}
				
		// Moves tiles of each level from min to max to the front in turn, giving ascending
		// rootLevel order: levels 3,1,2 become 1,2,3.
		if(max > min){
			int pos = 0;
			for(int i=min; i<=max; i++){
				for(int j=pos; j<size; j++){
					tile = (GridNode)ret.elements[j];
					level2 = tile.rootLevel;
					
					if(level2==i){
						Object o1 = ret.elements[pos];
						Object o2 = ret.elements[j];
						ret.elements[pos] = o2;
						ret.elements[j] = o1;
						pos++;
					}
				}
			}
			
		}
	}
	
	private int countTiles(ObjectList ret, int level, int[] minimumTile, int[] maximumTile, ClusterCache cache){

		/* count missing tiles in the specified range */
		boolean isSet = false;
		int missing = 0;
		
		int minimumLoadedLevel = this.rootLevel;
		
		for(int i=0; i<this.entries.length; i++){				
			// Any entry typed past gridSchemaId marks this node as carrying data, so it is added
			// as a tile.
			if(this.entries[i].info.type >= (short)(this.schema.gridSchemaId+1)){				
				isSet = true;
				break;
			}
		}

		if(isSet){
			ret.add(this);
		}
		
		if(minimumLoadedLevel > level){
			short start;
			byte storedLevel;
			GridNode child;
			
			for(short i=0; i<this.children.length; i++){				
				
				start = (short)(nodeTable.getInt(i+1, (short)0) - 1);
				
				storedLevel = (byte)getLevel(i);
			
				child = (GridNode)this.children[start];
				
				if(storedLevel >= level && intersects(minimumTile, maximumTile, i)){
					// A missing child counts as 1<<(rootLevel-1-level) tiles: rootLevel 5 and
					// level 2 give 4.
					if(child!=null){					
						missing+=child.countTiles(ret, level, minimumTile, maximumTile, cache);
					}else{
						/* this block is missing */					
						missing+=1<<(minimumLoadedLevel-1-level);
					}
				}
			}
		}
		
		this.cacheNode = cache.removeNode(cacheNode);
		return missing;
	}

	final boolean requestTiles(int level, int[] minimumTile, int[] maximumTile, SpatialBlock block){

		ObjectList tiles = new ObjectList();
		
		boolean ret;
		synchronized(schema){
			
			/* purge pending dataset jobs */
			schema.tileLoader.removeDatasetJobs(schema);

			// Returns true only when no intersecting child at the level is missing; the loader
			// receives the list even when it is empty.
			ret = collectNodes(level, minimumTile, maximumTile, tiles);
			schema.tileLoader.request(tiles, level, minimumTile, maximumTile, block);			
		}
		return ret;

	}
	
	@Override
	Cluster createChild(short column) {
		GridNode node = new GridNode(schema, this, column);		
		node.depth = getStart(column);
		
		/* child starting at the same position as this node: initialize its range */
		if(node.depth==this.depth){
			// Only a child starting at this node's own depth takes baseOffset and stride from
			// computeRange.
			int[] coords = computeRange(column);
			node.baseOffset = coords[0];
			node.stride = coords[1];
		}
		
		// With stored levels the child uses its own level, otherwise it inherits this node's
		// rootLevel.
		if(hasStoredLevels()){
			int lev = getStoredLevel(column);
			node.rootLevel = lev;
		}else{
			node.rootLevel = rootLevel;
		}
		
		readPreviousPosition(column, node.minCoords);
		readPosition(column, node.maxCoords);
		
		return node;
	}

	protected final boolean intersects(int[] min, int[] max, int i) {
		/* tests whether the child's extent overlaps the requested range */
		
		int nodeOffset = nodeTable.getInt(i+1, (short)1);
		//lower corner of the child
		int px = nodeTable.getInt(nodeOffset-1, (short)2);
		int py = nodeTable.getInt(nodeOffset-1, (short)3);
		//upper corner of the child
		int x = nodeTable.getInt(nodeOffset, (short)2);
		int y = nodeTable.getInt(nodeOffset, (short)3);
		
		
		// Overlap needs px <= max and x > min on each axis: a child spanning x 10 to 20 misses a
		// range from 20 to 30, since x <= 20.
		if(px > max[0] || x <= min[0] || py > max[1] || y <= min[1]){
			return false;
		}
		return true;
	}

}

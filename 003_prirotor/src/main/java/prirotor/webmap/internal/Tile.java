/*
 * Reconstructs one tile of a tile tree from its parent tile: the rows a tile keeps are named by
 * 1-based parent ids in stored ranges, copied in runs, and the new positions are recorded in
 * per-parent-entry index maps. Edges are rebuilt by refining parent coordinates with detail
 * values, and faces or edges split from one parent row are linked into circular chains. The loader
 * drives beginEntry and readEntry for each entry and then onLoaded, which fills any layer still
 * missing and caches the vertex, edge and face tables. After loading, hasStoredLevels derives
 * per-edge boxes and per-face corner masks, and buildPoints and countTiles work on the loaded
 * tree.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.misc.PointFunctions;

/**
 * Fields such as parent, entries, children, schema, index, rootLevel, minCoords and maxCoords come
 * from GridNode; the casts of parent and children to Tile assume every node in the tree is a Tile.
 */
public final class Tile extends GridNode {

	private static final Logger LOG = Logger.get("prirotor.Tile");
	
	// midpoints of this tile
	int[] midpoints;

	/**
	 * Set in onLoaded from the entries of kind 1, 3 and 6; each stays null when the tile has no
	 * such entry.
	 */
	public PrimitiveTable vertices;
	public PrimitiveTable edges;
	public PrimitiveTable faces;

	/**
	 * Chains of edges rebuilt from the same parent edge; negative ids are reversed.
	 */
	private int[] flips;
	
	/**
	 * Chains of faces copied from the same parent face.
	 */
	private int[] ids;
	
	/**
	 * Index maps, one per entry of the parent tile.
	 */
	private IntList[] children2;
	public final IntList intList = new IntList();
	
	/**
	 * Per edge: the min coords followed by the max coords.
	 */
	private int[] index2;
	
	/**
	 * Per face: the corner bits of the tile that the face covers.
	 */
	private byte[] corners;
	
	/**
	 * Points on the border of the tile, ordered by keys.
	 */
	PointArray pointArray;
	/**
	 * Border offsets sorted ascending and parallel to pointArray, so key i belongs to point i;
	 * buildPoints starts both and addPoint keeps them in step.
	 */
	int[] keys;
	
	private Tile(GeoDataset schema, Tile parent, short index) {
		super(schema, parent, index);
		
		// Filled with the integer centre of the tile per dimension by createChild, or by readEntry
		// for the root.
		midpoints = new int[schema.levelCount];
	}
	
	static Tile create(GeoDataset schema) {
		// The root has no parent, so the parent-copying methods below return early for it.
		return new Tile(schema, null, (short) 0);
	}
        
	/**
	 * Slot i of children2 belongs to parent.entries[i], so the first map whose parent entry has
	 * the given kind is returned, or null. children2 must already be allocated by beginEntry or
	 * onLoaded.
	 */
	private IntList findMap(final short kind) {
		for(int i=0; i<children2.length; i++) {
			PrimitiveTable entry = parent.entries[i];
			Schema info = entry.info;
			
			if(info.kind == kind) {
				return children2[i];
			}
		}
		
		// no map!
		return null;
	}

	/**
	 * Reads the range of parent rows stored for the given kind.
	 */
	private OffsetIntArray findRange(final short kind) {
		// The root has nothing to inherit and gets an empty range. Values in a range are 1-based
		// parent row ids.
		if(parent == null) {
			return new OffsetIntArray(null, 0, 0);
		}
		
		PrimitiveTable table;
		short index;
		// In cluster mode the kind-26 table lives in the parent and rows are matched by this
		// tile's grid index; otherwise the tile's own table is searched with index 0.
		if(schema.isClusterEnabled()) {
			table = parent.findEntry((short) 26);
			index = this.index;
		} else {
			table = findEntry((short) 26);
			index = 0;
		}
		
		if(table != null) {
			// Table rows are 1-based, hence i + 1 below.
			for(short i=0; i<table.counts[0]; i++) {
				// record: kind, tile index, range
				DataObject entry = DataObject.forBlock(table, this, i + 1);
				if(entry.getShortAt((short)0) == kind && entry.getShortAt((short)1) == index) {
					int len = entry.getLengthAt(2);
					int off = entry.getOffsetAt(2);
					// The view shares the record's int array and covers only this record's slice;
					// no matching record gives an empty range.
					return new OffsetIntArray((int[]) entry.getObjectAt((short)2), off, len);
				}
			}
		}
		
		return new OffsetIntArray(null, 0, 0);
	}
	
	/**
	 * Copies the rows of the given kind that this tile keeps from the parent.
	 */
	private void fillLayer(final short kind) {
		
		// Runs only for a non-root tile whose parent holds rows of this kind; a missing target
		// table is created with the parent's schema so columns line up for copyRows.
		if (parent == null) return;
		
		PrimitiveTable sourceTable = parent.findEntry(kind);
		if(sourceTable == null || sourceTable.counts[0] == 0) {
			// empty, nothing to do
			return;
		}
		
		PrimitiveTable target = findEntry(kind);
		if(target == null) {
			target = addEntry(sourceTable.info);
		}
		
		Schema clazz = schema.getClassAt(kind);
		
		// next parent-record to copy
		OffsetIntArray range = findRange(kind);
		OffsetIntArray array = range;
		// Each value in range is a 1-based parent row id; len is 0 when no range record exists,
		// and then nothing is copied.
		int len = range.length;
		
		DataObject props = null;
		int propCount = 0;
		int clusterCount = 0;
		
		final int UNSET_OFFSET = Short.MAX_VALUE;
		int propOff = UNSET_OFFSET;
		
		int[] range2 = new int[1];
		
		// Option 10 takes records of kind 20 and copies a whole offset array per record; option 8
		// takes records of kind 23 and copies one int and one boolean. Without either, propCount
		// stays 0 and the plain run copy further down is used.
		if(target.info.hasOption((short) 10)) {
			props = findRecord((short) 20, kind, range2);
			propCount = clusterCount = range2[0];
			propOff = 0;
		} else if(target.info.hasOption((short) 8)) {
			props = findRecord((short) 23, kind, range2);
			propCount = range2[0];
			propOff = 0;
		}
		
		// Rows are copied in runs of consecutive parent ids, and a run is closed by the id held in
		// the next property record. Example: range [4,5,6,9] and next record id 6: at i=0 parentId
		// is 3, j grows to 2 and stops before 6, then 6 matches, so j becomes 3, parent rows 3..5
		// are copied and the record is attached; at i=3 parent row 8 is copied alone.
		if(propCount != 0) {
			int parentIndex = 0;
			int i = 0;
			
			while(i < len) {
				int parentId = array.get(i) - 1;
				
				int parentItem = 
					parentIndex < propCount ?
						props.descend(parentIndex).getIntAt((short)propOff)
						: Integer.MAX_VALUE;
						
				int j = 1;
				boolean hadLayerEntries = false;
				// single entry
				if(array.get(i) == parentItem) {
					hadLayerEntries = true;
				}
				// range
				else {
					while(i + j < len && 
							(array.get(i + j)-1) == parentId + j &&
							array.get(i + j) != parentItem) {
				    	j++;
					}
					
					if(i + j < len &&
						 (array.get(i + j)-1) == parentId + j &&
						 array.get(i + j) == parentItem) {
						hadLayerEntries = true;
						j++;
					}
				}
				
				// copyRows returns the last column it handled, so the next pass starts at the
				// following column and each column or column group is copied once.
				for(int entryIndex=0; 
						entryIndex<sourceTable.length();
						entryIndex = copyRows(sourceTable, entryIndex, parentId, j, clazz, target) + 1) {
		            ;
				}
				
				// i moves past the whole run, including the row that matched the record.
				i += j;
				if(hadLayerEntries) {
					if(clusterCount != 0) {
						// fillOffsets hands back the whole backing array and writes this node's
						// first index into data[0], so the source and the new tree are each read
						// from their own start.
						DataObject sourceTree = props.descend(parentIndex).offsetBy(1);

						// full offset array, not this node's.
						int[] data = new int[1];
						int[] array2 = sourceTree.fillOffsets((short) 0, data);
						int start = data[0];
						int lim = sourceTree.getLength();
						
						// new tree reference for this node
						DataObject dataTree = DataObject.wrap(target, (short)0, this, target.counts[0]);
					    dataTree.shift(lim);
					    
					    data = new int[1];
					    int[] array3 = dataTree.fillOffsets((short) 0, data);
					    int startIndex = data[0];
					    					    
					    for(int j2=0; j2<lim; j2++) {
					        array3[j2 + startIndex] = array2[j2 + start];
					    }
					}
					else {
						DataObject sourceTree = props.descend(parentIndex).offsetBy(1);

						// new tree reference for this node
						DataObject dataTree = DataObject.wrap(target, (short)0, this, target.counts[0]);
					    dataTree.offsetBy(0).setInt(sourceTree.getIntAt((short)0));
					    dataTree.offsetBy(1).setBoolean(sourceTree.getBooleanAt((short)1));
					}
					
					// Records are consumed strictly in order, so they are expected in the same
					// order as their ids appear in the range.
					parentIndex++;
				}
			}
			
			return;
		}
		
		// Plain path: maximal runs of consecutive ids go to copyRows in one call per column.
		// Example: range [2,3,4,7] copies parent rows 1..3 as one run of 3, then row 6 alone.
		for(int i=0; i<len; i++) {
			// parent-relative entry index to copy
			int entryIndex = array.get(i) - 1;
			int runLen = 1;
			
			while(i+ runLen < len && (array.get(i+runLen)-1) == entryIndex + runLen) {
				runLen++;
			}
			
			for(int j=0; j<sourceTable.length(); j = copyRows(sourceTable, j, entryIndex, runLen, clazz, target) + 1) {
	            ;
			}
			
			// The loop's own i++ supplies the last step past the run.
			i += (runLen - 1);
		}
	}
	
	/**
	 * Copies the vertices that this tile keeps from the parent.
	 */
	private void copyParent() {
		// Kept vertices are marked by nonzero values in the kind-1 range; the map goes from parent
		// vertex id to this tile's 1-based position i + 1. vCount starts from the rows the table
		// already holds.
		Tile source = (Tile) parent;
        if(source == null) return;
        
        IntList indexMap = findMap((short) 1);
        if(indexMap == null) return;
        
        PrimitiveTable parentBase = source.vertices;
        if(parentBase == null) return;
                
        PrimitiveTable vertexTable = findEntry((short) 1); 

        if(vertexTable == null) {
        	vertexTable = addEntry(schema.getClassAt((short) 1));
        }
                       
        int vertexCount = parentBase.counts[0];
        indexMap.ensureCapacity(vertexCount, false);
        
        int vCount = vertexTable.counts[0];
        OffsetIntArray offsets = findRange((short) 1);
        int offLen = offsets.length;
        
        // new nodes are marked in the offset map
        for(int i=0; i<offLen; i++) {
        	if(offsets.get(i) != 0) {
        		indexMap.values[offsets.get(i) - 1] = (i+1);
        		vCount++;
        	}
        }
        
        // Every column is grown to vCount; list columns (type 13) are padded with their last
        // offset so the new rows are empty lists, and their element columns are then skipped by
        // the element size.
        if(vCount != 0 || vertexTable.values[0] != null) {
	        for(short i=0; i<vertexTable.length(); i++) {
	        	int oldCount = vertexTable.counts[i];
	        	vertexTable.setLength(i, vCount);
	        	
	        	Schema valueClass = vertexTable.info;
	        	Column col;
	        	
	        	if((col = valueClass.columns[i]).type == 13) {
	        		int curOffset = 
	        			oldCount == 0 ?
	        				0 : ((int[]) vertexTable.values[i])[oldCount-1];
	        				        
	        		int[] array = ((int[]) vertexTable.values[i]);
	        		for(int j=oldCount; j<vCount; j++) {
	        			array[j] = curOffset;
	        		}
	        		
	        		valueClass = vertexTable.info;
	        		col = valueClass.columns[i+1];
	        		i += col.element.size();
	        	}
	        }
        }
	                
        // Coordinates are columns 1..dimension and column 0 holds flags; both are read from the
        // parent row that position j names.
        for(int i=0; i<getDimension(); i++) {
        	int[] parentValues = (int[]) parentBase.values[i + 1];
        	int[] values = (int[]) vertexTable.values[i + 1];
        	
        	for(int j=0; j<vCount; j++) {
        		values[j] = parentValues[offsets.get(j) - 1];
        	}
        }

        boolean[] parentFlags = (boolean[]) parentBase.values[0];
        boolean[] flags = (boolean[]) vertexTable.values[0];
        
        for(int i=0; i<vCount; i++) {
        	flags[i] = parentFlags[offsets.get(i) - 1];
        }
	}
	
	/**
	 * Rebuilds the coordinates of one edge from its parent edge and the stored detail values.
	 * oldCount is the first parent coordinate and vCount the signed number of parent coordinates,
	 * parentCount and vStart are the end vertices, lvl and detailCount select the detail values
	 * in vertexTable, and startLevels holds the offsets added to the parent values.
	 */
	private void interpolateRows(final int oldCount, final int vCount, 	
			final PrimitiveTable parentBase, final int parentCount, 
			final int vStart, final int lvl, final int detailCount, final PrimitiveTable vertexTable,
			final PrimitiveTable childTable, final int[] startLevels) {

		// The new edge gets end coordinates per dimension: the parent coordinates it spans plus
		// its detail values.
		int end = Math.abs(vCount) + detailCount;
	    
	    childTable.computeOffsets();
	    
	    // New coordinates are appended at the current length of the first coordinate column, the
	    // same start for every dimension.
	    int childLimit = childTable.counts[3];
	    DataObject tableAccess = DataObject.wrap(childTable, (short)2, this, childTable.counts[0]);
	    tableAccess.shift(end);
	    
	    ((int[]) childTable.values[0])[childTable.counts[0] - 1] = parentCount;
	    ((int[]) childTable.values[1])[childTable.counts[1] - 1] = vStart;
	    
		// Three cases per dimension: with no detail values each parent value is averaged with
		// startLevels[j], walking backwards when vCount is negative; with no parent values the
		// detail values are copied; otherwise the edge is refined over several levels.
		for(int j=0; j<getDimension(); j++) {
			
			int[] parentVals = (int[]) parentBase.values[3 + j];
			int leftIndex = oldCount;
			int rightIndex = oldCount + vCount;

			int[] childVals = (int[]) vertexTable.values[1 + j];
			int detailStart = lvl;
			int detailEnd = lvl + detailCount;

			int[] childVals2 = (int[]) childTable.values[3 + j];
			int childPos = childLimit; // init to previous position
			
			int leftValue = startLevels[j];
			
			if(detailEnd - detailStart == 0) {
				if (rightIndex < leftIndex) {
					for (int p = leftIndex; p>rightIndex; p--) {
						childVals2[childPos++] = (parentVals[p] + leftValue) / 2;
					}
				} else {
					for (int p = leftIndex; p<rightIndex; p++) {
						childVals2[childPos++] = (parentVals[p] + leftValue) / 2;
					}
				}
				
			} else if(rightIndex - leftIndex == 0) {
				// just copy verbatim
				System.arraycopy(childVals, detailStart, childVals2, childPos, detailEnd - detailStart);
			} else {
				int count = Math.abs(rightIndex - leftIndex);
				int dimSize = count + detailEnd - detailStart;
				int log2;
				
				{
					// log2 is the smallest value of at least 1 with count << log2 >= count +
					// details. Example: 3 parent values and 5 detail values give limit 8; 3<<1 = 6
					// is short and 3<<2 = 12 is enough, so there are 2 levels.
					long l0 = count;
					long l1 = detailEnd - detailStart;
					if (l0 == 0) {
						log2 = 0;
					} else {
						log2 = 1;
						long limit = l1 + l0;
						
						while(l0 << log2 < limit) {
							log2++;
						}
					}
				}
				
				int levels = log2;
				int mark = levels;
				
				int from = leftIndex;
				int to = rightIndex;
				int detailPos = detailStart;
				int[] last = parentVals;
				
				while(levels > 0) {
			        // cdiff is dimSize halved, rounding up, once per remaining level. Example:
			        // dimSize 8 and 2 levels give cdiff 4 first, so 1 detail value is used and
			        // cRight = childPos + 4; on the last level cdiff 8 uses 4 detail values and
			        // cRight = childPos.
			        int cdiff = dimSize;
			        
			        for(int i=0; i<levels - 1; i++) {
			            cdiff = (cdiff+1)/2;
			        }
			        
			        // detail values used on this level
			        int firstRange = cdiff - count;
			        int detailLimit = detailPos + firstRange;
			        int cRight = childPos + dimSize - count - firstRange;
			        
			        if(to < from) {
				        int p = from;
				        int c = cRight;
				        
			            for(int i=detailPos; i != detailLimit; i++) {
			                // top - delta and top + delta are both even, since delta has the
			                // parity of top, so the two halves always sum back to top. Example:
			                // top 11, detail 3 gives delta 7 and halves 2 and 9.
			                int top = last[p] + leftValue;
			                int delta = (childVals[i] << 1) + Math.abs(top % 2);

			                childVals2[c++] = (top - delta)/2;
			                childVals2[c++] = (top + delta)/2;
			                
			                p--;
			            }
			            
			            if(p != to) {
			            	childVals2[c] = (last[p] + leftValue)/2;
			            }
			        } else {
			            int p = from;
			            int c = cRight;
			            
			            for(int i=detailPos; i != detailLimit; i++) {
			                int top = last[p] + leftValue;
			                int delta = (childVals[i] << 1) + Math.abs(top % 2);

			                childVals2[c++] = (top - delta)/2;
			                childVals2[c++] = (top + delta)/2;
			                
			                p++;
			            }
			            
			            if(p != to) {
			            	childVals2[c] = (last[p] + leftValue)/2;
			            }
			        }
			        
			        // Values written on every level after the first are doubled.
			        if(levels != mark) {
			        	for(int i=cRight; i<childPos + dimSize; i++) {
			        		childVals2[i] <<= 1;
			        	}
			        }

			        levels--;
			        
			        // The next level reads the values just written, starting at cRight; leftValue
			        // drops to 0 because the offset was already added once.
			        if(levels > 0) {
			            // the values just written are the parents of the next level
			            from = cRight;
			            to = cRight + count + firstRange;
			            last = childVals2;
			            detailPos += firstRange;
			            count += firstRange;
			            leftValue = 0;
			        }
				}
			}
		}
	}
	
	/**
	 * Copies count rows from start of the column at index, with the columns that
	 * belong to it, from the source table into the target table.
	 * 
	 * @return the last column handled
	 */
	private int copyRows(final PrimitiveTable sourceTable, final int index, final int start, final int count,
			final Schema clazz, final PrimitiveTable target) {

		// Ring column group: offsets, then ids, then directions. Ids are mapped into this tile and
		// ids the map lacks are dropped, so rings can shrink; off counts the ids actually appended
		// and the offsets stay cumulative.
		if (clazz.columns[(short)index].element.kind == 5) {
			// ring: offsets, ids and directions
			IntList map = findMap(clazz.columns[(short)(index + 1)].schema.kind);
			int[] array = (int[]) sourceTable.values[index];
			
			final int oldCount = target.counts[index];
			target.setLength(index, oldCount + count);

			int[] cur = (int[]) sourceTable.values[index+1];
			boolean[] deg = (boolean[]) sourceTable.values[index+2];

			for (int i = 0; i < count; i++) {
				int parentIndex = 
					(i + start == 0) ? 0 : array[i + start - 1];

				int vEnd = array[i + start];

				int off = 0;

				if (map != null && map.size != 0) {
					for (int j = parentIndex; j < vEnd; j++) {
						if (cur[j] != 0 && map.values[cur[j] - 1] != 0) {
							int oid = map.values[(cur[j] - 1)];
							
							// neighbour alignment flipping
							if (flips != null && flips.length != 0 && flips[oid-1] != 0) {
								oid = flips[oid - 1];
							}
							
							boolean filp = oid < 0;
							oid = Math.abs(oid);
							
							int start2 = target.counts[index+1];
							target.increment(index+1);
							target.setLastInt(index+1, oid);
							
							target.increment(index+2);
							
							if(filp) {
								target.setLastBoolean(index+2, !deg[j]);
							} else {
								target.setLastBoolean(index+2, deg[j]);
							}
							
							off++;
							
							// flip chains
							if (flips != null && flips.length != 0 && flips[oid-1] != 0) {
								int id3 = flips[oid-1];
								while (Math.abs(id3) != oid) {
									filp = id3 < 0;
									int next = Math.abs(id3);
									
									target.increment(index + 1);
									target.setLastInt(index + 1, next);
									target.increment(index + 2);
						
									if(filp) {
										target.setLastBoolean(index + 2, !deg[j]);
									} else {
										target.setLastBoolean(index + 2, deg[j]);
									}
										
									id3 = flips[next - 1];
			
									off++;
								}
								
								// reverse the added ids and directions
								if(deg[j]) {
									int end = target.counts[index + 1];
									int[] newIds = ((int[]) target.values[index + 1]);

									for(int s=start2, e=end-1; s<e; s++, e--) {
										int temp = newIds[s];
										newIds[s] = newIds[e];
										newIds[e] = temp;
									}
									
									boolean tempB;
									boolean[] degs = ((boolean[]) target.values[index + 2]);
									
									for(int s=start2, e=end-1; s<e; s++, e--) {
										tempB = degs[s];
										degs[s] = degs[e];
										degs[e] = tempB;
									}
								}
							}
						}
					}
				}

				int[] offsets = (int[]) target.values[index];
				offsets[oldCount + i] =
					(oldCount + i == 0) ?
							off : offsets[oldCount + i - 1] + off;
			}
			
			// The last column of the group is returned so the caller's loop resumes after it.
			return index + 2;
		} else if (clazz.columns[(short)index].element.kind == 4) {
			// Single id with a direction column: ids are mapped, and 0 stays 0 as no reference.
			IntList map = findMap(clazz.columns[(short)index].schema.kind);

			final int oldCount = target.counts[index];
			target.setLength(index, oldCount + count);

			boolean[] deg = (boolean[]) sourceTable.values[index + 1];
			target.setLength(index + 1, oldCount + count);
			boolean[] newDeg = (boolean[]) target.values[index + 1];

			int[] newArray = (int[]) target.values[index];

			int vEnd;

			for (int i = 0; i < count; i++) {
				vEnd = ((int[]) sourceTable.values[index])[i + start];

				if (vEnd != 0) {
					vEnd = map.values[vEnd - 1];
				}

				newArray[oldCount + i] = vEnd;
				newDeg[oldCount + i] = deg[i + start];
			}

			return index + 1;
		} else if (clazz.columns[(short)index].type == 13 && clazz.getArity((short)index) == 1 && clazz.columns[(short)(index + 1)].hasChildren()) {
			// LIST, one level, with a child.
			IntList vmap = findMap(clazz.columns[(short)(index + 1)].schema.kind);
			int[] array = (int[]) sourceTable.values[index + 1];

			int pStart = (start == 0) ? 0 : (((int[]) sourceTable.values[index])[start - 1]);

			for (int i = start; i < start + count; i++) {
				int vEnd = ((int[]) sourceTable.values[index])[i];

				for (int j = pStart; j < vEnd; j++) {
					int id = array[j];
					if (id != 0 && vmap != null && vmap.size != 0 && vmap.values[id - 1] != 0) {
						target.increment(index + 1);
						target.setLastInt(index + 1, vmap.values[id - 1]);
					}
				}

				target.increment(index);
				target.setLastInt(index, target.counts[index + 1]);
				pStart = vEnd;
			}
			return index + 1;
		}
		else if (clazz.columns[(short)index].type == 13) {
			// list: copy the rows of the child columns, then the offsets
			int arity = clazz.getArity((short)index);

			int curOffset;
			
			if(start == 0) {
				curOffset = 0;
			} else {
				curOffset = (((int[]) sourceTable.values[index])[start-1]);
			}

			int vEnd = ((int[]) sourceTable.values[index])[start + count - 1];
			int vIndex;

			for (vIndex = index;
					vIndex + 1 <= index + arity && vEnd - curOffset >= 0;
					vIndex = copyRows(sourceTable, vIndex + 1, curOffset, vEnd - curOffset, clazz, target)) {
				;
			}

			int previous = (start == 0) ? 0 : (((int[]) sourceTable.values[index])[start - 1]);
			int offset = (target.counts[index] == 0 ? 0 : (((int[]) target.values[index])[target.counts[index] - 1]));

			for (int i = start; i < start + count; i++) {
				target.increment(index);
				int next = ((int[]) sourceTable.values[index])[i];
				offset += next - previous;
				target.setLastInt(index, offset);
				previous = next;
			}

			return vIndex;
		}
		else if (clazz.columns[(short)index].hasChildren()) {
			// Single id column: ids are mapped into this tile and 0 is kept as 0.
			IntList vmap = findMap(clazz.columns[(short)index].schema.kind);

			int sourceLen = target.counts[index];
			target.setLength(index, sourceLen + count);

			for (int i = 0; i < count; i++) {
				int vEnd = (((int[]) sourceTable.values[index])[i + start]);

				if (vEnd != 0) {
					vEnd = (vmap.values[vEnd - 1]);
				}
				((int[]) target.values[index])[sourceLen + i] = vEnd;
			}

			return index;
		} else {

			// Plain values are copied verbatim; an exception from arraycopy is logged and the
			// grown length stays.
			int sourceLen = target.counts[index];
			target.setLength(index, sourceLen + count);
			try {
				if(count > 0) {
					System.arraycopy(sourceTable.values[index], start, target.values[index], sourceLen, count);
				}
			} catch(Exception e) { LOG.error(e.toString()); }
		
			return index;
		}
	}
	
	/**
	 * Adds the faces that this tile keeps from the parent.
	 */
	private void propagateIslands() {
		// Faces follow the same run scheme as fillLayer, using records of kind 17, but the map is
		// filled first so that every parent face id points to its last local position.
		Tile parent = (Tile) this.parent;
		if(parent == null) {
			return;
		}
			
		PrimitiveTable baseFaces = parent.faces;
		if(baseFaces == null || baseFaces.counts[0] == 0) {
			// nothing to copy, no islands
			return;
		}
		PrimitiveTable linkTable = findEntry((short) 6);
		
		if(linkTable == null) {
			linkTable = addEntry(baseFaces.info);
		}
		
		Schema clazz = schema.getClassAt((short) 6);
		int[] range2 = new int[1];
		DataObject props = findRecord((short) 17, (short) 0, range2);
		int propCount = range2[0];
		
		OffsetIntArray array = findRange((short) 6);
		int offLen = array.length;
		
		int propIndex = 0;
		
		IntList indexMap = findMap((short) 6);
		
		if(indexMap == null) {
			System.out.println("That strange favourite island bug again..");
			indexMap = new IntList();
		}
		
		indexMap.ensureCapacity(baseFaces.counts[0], false);
				
		// faces copied from the same parent face are chained
		for(int i=0; i<offLen; i++) {
			if(propCount != 0) {
				int previous = indexMap.values[array.get(i)-1];
				int offIndex = i+1;
				
				// Faces copied from one parent face form a circular chain in ids. Example: parent
				// face 4 at positions 2 and 5: the first gives ids[1] = 2, a self loop; the second
				// finds 2 and sets ids[1] = 5 and ids[4] = 2, so the chain is 2 -> 5 -> 2.
				if(ids == null || ids.length == 0) {
					ids = new int[findRange((short) 6).length];
				}
				
				if (previous != 0 && ids[previous - 1] != 0) {
					int replacedSlot = ids[previous - 1];

					ids[previous - 1] = offIndex;
					ids[offIndex - 1] = replacedSlot;
				} else {
					ids[offIndex - 1] = offIndex;
				}
			}
			indexMap.values[array.get(i) - 1] = (i+1);
		}

		int i = 0;
		while(i < offLen) {
			int parentId = array.get(i) - 1;
			
			int parentItem = 
				propIndex < propCount ?
					props.descend(propIndex).getIntAt((short)0) : Integer.MAX_VALUE;
					
			boolean hasRange = false;

			// range start
			int j = 1;

			// single entry
			if(array.get(i) == parentItem) {
				hasRange = true;
			}
			// range
			else {
				while(i+j < offLen && 
						(array.get(i + j)-1) == parentId + j &&
						array.get(i + j) != parentItem) {
			    	j++;
				}
				
				if(i+j < offLen &&
					 (array.get(i + j)-1) == parentId + j &&
					 array.get(i + j) == parentItem) {
					hasRange = true;
					j++;
				}
			}
			
			// The row matching the record is left out of the bulk copy; the record branch below
			// handles it and moves i past it.
			if(hasRange) {
				j--;
			}
			
			if(j > 0) {
				// copy n rows as one shot.
				for(int k=0; 
						k<baseFaces.length(); 
						k = copyRows(baseFaces, k, parentId, j, clazz, linkTable) + 1) {
					;
				}
				i += j;
			}

			if(hasRange) {
				DataObject offTree = props.descend(propIndex).offsetBy(1);

				int[] data = new int[1];
				
				// full offset array, not this node's.
				int[] array2 = offTree.fillOffsets((short) 0, data);
				int curShift = data[0];
						
				data = new int[1];
				boolean[] flags = offTree.fillFlags((short) 1, data);
				int curFlags = data[0];
				
				int lim = offTree.getLength();
				
				// Offsets are computed before the new tree is wrapped on the last row of
				// linkTable.
				linkTable.computeOffsets();
				
				// new tree reference for this node
				DataObject dataTree = DataObject.wrap(linkTable, (short)0, this, linkTable.counts[0]);
			    dataTree.shift(lim);
			    
			    data = new int[1];
			    int[] array3 = dataTree.fillOffsets((short) 0, data);
			    int startIndex = data[0];
			    
			    data = new int[1];
			    boolean[] flags2 = dataTree.fillFlags((short) 1, data);
			    int startFlags = data[0];
			    
			    for(int j2=0; j2<lim; j2++) {
			        array3[startIndex + j2] = array2[curShift + j2];
			        flags2[startFlags + j2] = flags[curFlags + j2];
			    }
				
				propIndex++;
				i++;
			}
		}
	}

	/**
	 * Builds the missing tables that the columns of the given class link to.
	 */
	private void buildDependencies(Schema clazz) {
		// Only tables this tile lacks are built, so a layer is never filled twice here; faces need
		// propagateIslands because of their chains.
		for(int i=0; i<clazz.getColumnCount(); i++) {
			Column col = clazz.columns[(short)i];
			if(col.hasChildren()) {
				Schema class2 = col.schema;
				
				short kind = class2.kind;
				PrimitiveTable table = findEntry(kind);
				
				if(table == null) {
					if(kind == 6) {
						// rebuild island ids in new areas
						propagateIslands();
					} else {
						fillLayer(kind);
					}
				}
			}
		}
	}

	/**
	 * Finds the record of the given kind that belongs to this tile and, unless
	 * parent is 0, to the given parent kind. size[0] gets the record length.
	 */
	private DataObject findRecord(final short kind, final short parent, final int[] size) {
		// The root returns null and leaves size untouched. In cluster mode the parent's table is
		// searched with this tile's index. Rows are 1-based; column 0 holds the tile index and
		// column 5 the parent kind, and a parent kind of 0 matches any row.
		if(this.parent == null) {
			return null;
		}
		
		PrimitiveTable entry;
		short index;
		
		if(schema.isClusterEnabled()) {
			entry = this.parent.findEntry(kind);
			index = this.index;
		} else {
			entry = findEntry(kind);
			index = 0;
		}
		
		DataObject result = null;
		short entryIndex = 1;
		
		if(entry != null) {
			for(int i=0; i<entry.counts[0]; i++) {
				short parentIndex = entry.getShort(i + 1, (short) 0);
				if(parentIndex == index &&
						(parent == 0 || (parent != 0 && parent == entry.getShort(i + 1, (short) 5)))) {
					
					result = DataObject.wrap(entry, entryIndex, this, i + 1);
					break;
				}
			}
		}
		
		// size[0] is 0 when no record matches.
		size[0] = result != null ? result.getLength() : 0;
		return result;
	}
	
	/**
	 * Creates the child tile at the given grid index.
	 */
	final TreeNode createChild(final short gridIndex) {
		Tile child;
		(child = new Tile(schema, this, gridIndex)).depth = getStart(gridIndex);

		// Only a child at this tile's own depth takes its base offset and stride from
		// computeRange.
		if(child.depth == depth) {
			int[] range = computeRange(gridIndex);
			child.baseOffset = range[0];
			child.stride = range[1];
		}
		
		child.rootLevel = rootLevel - 1;

		int[] minPoint = child.getMinCoords();
		int[] maxPoint = child.getMaxCoords();
		int[] mids = child.midpoints;
		
		readChildMin(gridIndex, minPoint);
		readChildMax(gridIndex, maxPoint);
		
		// Midpoints use integer division. Example: min 10 and max 15 give 12.
		for(int i=0; i<minPoint.length; i++) {
			mids[i] = (maxPoint[i] + minPoint[i]) / 2;
		}

		return child;
	}
	
	private boolean isBeyondLevel(final short kind) {
		// True only for kinds above classCount.
		if(kind >= (short) (schema.classCount + 1)) {
			return true;
		}
		return false;
	}

	final void beginEntry(final int entity) {

		// On the first call for a non-root tile one map per parent entry is created; in cluster
		// mode the parent vertices are copied at once because findRange reads the parent's range
		// table.
		if(children2 == null && parent != null) {
			children2 = new IntList[parent.entries.length];
			
			for(int i=0; i<parent.entries.length; i++) {
				children2[i] = new IntList();
			}
		
			if(schema.isClusterEnabled()) {
				copyParent();
			}
		}

		PrimitiveTable table = entries[entity];
		Schema info = table.info;
		
		short kind = info.kind;

		// Vertices and edges are not filled here: vertices come from copyParent and edges are
		// rebuilt when kind 14 is read.
		switch(kind) {
		case 1:
		case 3:
			return;
		case 6:
			propagateIslands();
			return;
		}
		
		if(isBeyondLevel(kind)) {
			buildDependencies(info);
			
			fillLayer(kind);
		}
	}
	
	final void readEntry(final int entry) throws RaveException {
		super.readEntry(entry);
		
		PrimitiveTable table = entries[entry];
		Schema info = table.info;
		
		short kind = info.kind;
		
		if(kind == 1) {
			// For the root tile the last two vertex rows give the bounds, at 1-based rows len - 1
			// and len.
			if(parent == null) {
				// the last two vertices hold the bounds of the tile
				int[] minB = getMinCoords();
				int[] maxB = getMaxCoords();
				int[] mids = midpoints;
				
				PrimitiveTable vertexTable = findEntry((short) 1);
				PrimitiveTable data = vertexTable;
				
				int len = vertexTable.counts[0];
				for(int j=0; j<minB.length; j++) {
					minB[j] = data.getInt(len - 1, (short) (j+1));
					maxB[j] = data.getInt(len, (short) (j+1));
					mids[j] = (maxB[j] + minB[j]) / 2;
				}
			}
		} else if(kind == 14) {
			if(findEntry((short) 14) != null) {
				// Column 3 is the first coordinate column of the edge table; columns 0 and 1 are
				// the end vertices and column 2 the coordinate offsets.
				final int E = 3;

				/*
				 * Rebuilds the edges from the edges of the parent and the
				 * detail values read for this tile.
				 */
				if(findEntry((short) 3) == null) {
					addEntry(schema.getClassAt((short) 3));
				}
				
				PrimitiveTable k0 = findEntry((short) 14);
				PrimitiveTable k1 = findEntry((short) 3);
				
				PrimitiveTable parentTable = ((Tile) parent).edges;
				
				int lastCount = k1.counts[0] + k0.counts[0];
				
				// propagate arrays
				if(k1.counts[0] < lastCount) {
					for(short k=0; k<k1.length(); k++) {
						k1.ensureCapacity(k, lastCount);
						
						Schema target = k1.info;
						Column col;
						if((col = target.columns[k]).type == 13) {
							target = k1.info;
							col = target.columns[(short)(k+1)];
							
							k += col.element.size();
						}
					}
				}

				int base = k1.counts[E];
				
				// A parent with one child lets the whole parent coordinate set plus its end-vertex
				// count be reserved; otherwise three slots per count of the detail table's column
				// 1 are reserved.
				if((short) parent.children.length == 1) {
					base += parentTable.counts[E] + parentTable.counts[1];
				} else {
					base += k0.counts[1] * 3;
				}
				
				for(int j=0; j<getDimension(); j++) {
					k1.ensureCapacity(E + j, base);
				}
				
				// split records of the parent edges
				int[] recordCount = new int[1];
				// Records of kind 13 describe parent edges split for this tile: parent edge id,
				// shift, signed coordinate count and the two end vertices.
				DataObject records = findRecord((short) 13, (short) 0, recordCount);
				int recordTotal = recordCount[0];
				
				IntList vertexMap = findMap((short) 1);
				OffsetIntArray range = findRange((short) 3);
				IntList map = findMap((short) 3);
				
				map.ensureCapacity(parentTable.counts[0], false);
				
				int record = 0;
				int edge = 1;
				int edgeCount = k0.counts[0];
				
				int[] parentOffsets = (int[]) parentTable.values[2];
				int[] parentStarts = (int[]) parentTable.values[0];
				int[] parentEnds = (int[]) parentTable.values[1];
				int[] detailOffsets = (int[]) k0.values[0];
				
				// parent space to mid space
				int[] mids2 = 
						PointFunctions.sub(((Tile) parent).midpoints, midpoints);
				// The offset from this tile's centre to the parent's centre, scaled by
				// 2^(rootLevel + 1), is passed as startLevels and added to parent values before
				// halving.
				int[] midEnd = PointFunctions.mult(mids2, 1 << (rootLevel + 1));
		
				while(edge <= edgeCount) {
					int parentEdge = range.get(edge - 1);

					int nextEdgeLevel = record < recordTotal ? 
							records.descend(record).getIntAt((short) 0) : Integer.MAX_VALUE;
					
					if(parentEdge == nextEdgeLevel) {
						DataObject split = records.descend(record);
						int shift = split.getIntAt((short) 1);
						int parentStart = (parentEdge == 1 ? 0 : parentOffsets[parentEdge - 2]) + shift;
						int parentCount = split.getIntAt((short) 2);
						int p1 = split.getIntAt((short) 3);
						int p2 = split.getIntAt((short) 4);
					
						if(schema.isClusterEnabled()) {
							p1 = vertexMap.values[p1 - 1];
							p2 = vertexMap.values[p2 - 1];
						}
						
						int detailStart = edge == 1 ? 0 : ((int[]) k0.values[0])[edge - 2];
						interpolateRows(parentStart, parentCount, parentTable, p1, p2, detailStart,
								((int[]) k0.values[0])[edge - 1] - detailStart, k0, k1, midEnd);
						
						int previous = map.values[parentEdge - 1];
						// The rebuilt edge runs backwards when its count is negative, or zero with
						// shift 1; flips then chains every edge rebuilt from one parent edge, as
						// ids does for faces.
						boolean flipRing = !(parentCount >= 0 && (parentCount != 0 || shift != 1));
						
						if(flips == null || flips.length == 0) {
							flips = new int[findRange((short) 3).length];
						}

						if(previous != 0) {
							int existingF = flips[previous - 1];
							flips[previous - 1] = flipRing ? -edge : edge;
							flips[edge - 1] = existingF;
						} else {
							flips[edge - 1] = flipRing ? -edge : edge;
						}
						
						map.values[parentEdge - 1] = edge;
						edge++;
						record++;
						continue;
					}
					
					// edges kept whole from the parent
					int keptEdge;
					// Edges up to the next split record are kept whole: the full parent coordinate
					// run is refined and the end vertices are mapped through the vertex map.
					for(; edge <= edgeCount && (keptEdge = range.get(edge - 1)) != nextEdgeLevel; edge++) {
						int parentStart = keptEdge == 1 ? 0 : parentOffsets[keptEdge - 2];
						int parentCount = parentOffsets[keptEdge - 1] - parentStart;
						int detailStart = edge == 1 ? 0 : detailOffsets[edge - 2];
						int detailCount = detailOffsets[edge - 1] - detailStart;
						
						interpolateRows(parentStart, parentCount, parentTable,
								vertexMap.values[parentStarts[keptEdge - 1] - 1],
								vertexMap.values[parentEnds[keptEdge - 1] - 1],
								detailStart, detailCount, k0, k1, midEnd);
						
						map.values[keptEdge - 1] = edge;
					}
				}
				
				// The detail values are no longer needed once every edge is rebuilt.
				k0.values = null;
			}
			return;
		} else if(kind == schema.classCount) {
			// The midpoints are replaced by a new zero-filled array.
			midpoints = new int[schema.levelCount];
		} else if(kind == 26) {
			// Outside cluster mode findRange reads this tile's own kind-26 table, so copyParent
			// can run only after that table has been read.
			if(!schema.isClusterEnabled()) {
				copyParent();
			}
		}
	}
	
	final void onLoaded() {
		super.onLoaded();
		
		// Layers the entries never reached are still filled from the parent, together with the
		// tables they link to.
		if(parent != null) {
			if(children2 == null || children2.length == 0) {
				children2 = new IntList[parent.entries.length];
			}
			
			// verify all map arrays exist at this point.
			for(int i=0; i<parent.entries.length; i++) {
				PrimitiveTable table =
					parent.entries[i];
				
				Schema info = table.info;
				
				short kind;
				
				if(isBeyondLevel((kind = info.kind)) && 
						findEntry(kind) == null) {
					
					buildDependencies(table.info);
					fillLayer(kind);
				}
			}
		}
		
		vertices = findEntry((short) 1);
		edges = findEntry((short) 3);
		faces = findEntry((short) 6);
		
		// The chains are only used while tables are being built.
		flips = null;
		ids = null;
		
		if(schema.isClusterEnabled()) {
		   return;	
		}
		
		// Outside cluster mode the values of kinds 15, 21 and 18 are released after loading.
		for(int i=0; i<entries.length; i++) {
			if(entries[i] == null) continue;
			
			PrimitiveTable table = entries[i];
			Schema info = table.info;
			
			short kind = info.kind;
			
			if(kind == 15 
					|| kind == 21
							|| kind == 18) {
				((entries[i])).values = null;
			}
		}
	}
	
	public final void getBounds(final int entry, final int[] bounds) {
		// entry is a 1-based vertex row.
		readBounds(DataObject.forBlock(vertices, this, entry), bounds);
	}
	
	public final void readBounds(final DataObject data, final int[] bounds) {
		// Coordinates sit in columns 1..dimension.
		for(short i=0; i<getDimension(); i++) {
			bounds[i] = data.getIntAt((short) (i + 1));
		}
	}
	
	final void hasStoredLevels() {
		// index2 is computed once; the check is repeated inside the lock so two threads do not
		// both build it.
		if(this.edges == null || index2 != null) {
			return;
		}
		
		synchronized(this) {
			if(index2 != null) {
				return;
			}

			int dim = getDimension();
			int count;
			int stride = (dim << 1);
			
			int[] output = new int[(count = edges.counts[0]) * stride];
			
			int[] edgesKPos = (int[]) edges.values[0];
			int[] edgesKimg = (int[]) edges.values[1];
			int[] edgesDeg = (int[]) edges.values[2];

			int[][] dimFoci = new int[getDimension()][];
			int[][] parentPoints = new int[getDimension()][];

			for(int i=0; i<dim; i++) {
				dimFoci[i] = (int[]) edges.values[i + 3];
				parentPoints[i] = (int[]) vertices.values[i + 1];
			}

			for(int i=0; i<edges.counts[0]; i++) {
				// Each edge takes stride ints: min per dimension, then max. Example: with 2
				// dimensions edge row 3 (i = 2) uses 8..11 as minX, minY, maxX, maxY.
				int baseOff = stride*i;
				int max     = baseOff + dim;

				int i1 = edgesKPos[i+1-1];
				int i2 = edgesKimg[i+1-1];

				for(int j=0; j<dim; j++) {
					output[baseOff + j] = 
							Math.min(
								parentPoints[j][i1 - 1],
								parentPoints[j][i2 - 1]);

					output[max + j] =
							Math.max(
							    parentPoints[j][i1 - 1],
							    parentPoints[j][i2 - 1]);
				}

				int startPoint = i == 0 ? 0 : edgesDeg[i-1];
				int endPoint   = edgesDeg[i];

				// expand by the points of the edge
				for(int j=startPoint; j<endPoint; j++) {
					for(int i3=0; i3<dim; i3++) {
						int offset  = midpoints[i3];
						// Stored coordinates are shifted right by rootLevel and moved by the tile
						// centre before widening the box.
						int point   = (dimFoci[i3][j] >> rootLevel) + offset;

						if(point < output[baseOff + i3]) {
							output[baseOff + i3] = point;
						}

						if(point > output[max + i3]) {
							output[max + i3] = point;
						}
					}
				}
			}
			
			// compute corners
			if(faces != null && corners == null) {
				corners = new byte[faces.counts[0]];
				
				int[] offsets = (int[]) faces.values[0];
				int[] faceEdges = (int[]) faces.values[1];
				boolean[] sides = (boolean[]) faces.values[2];
				
				for(int i=0; i<faces.counts[0]; i++) {
				    int start = (i == 0) ? 0 : offsets[i - 1];
				    int end = offsets[i];
				
				    // A face without edges is marked with all four corner bits.
				    if(end - start == 0) {
				    	// full
				        corners[i] = (byte) 0xF;
				    } else {
				    	corners[i] = 0;
				    	int ox = 0, cx = 0;
				    	
				        for(int j=start; j<end; j++) {
				            int id = faceEdges[j];
				            int p1 = 
				            	   edgesKPos[id - 1];
				            int p2 = 
				               edgesKimg[id - 1];
				            
				            int x1 = p1;
				            int x2 = p2;
				            
				            // A reversed side swaps the edge's ends so x1 is where the face enters
				            // it.
				            if(sides[j]) {
				            	x1 = p2;
					            x2 = p1;
				            }
				
				            // ox is 0 only before the first edge, as vertex ids are 1-based; any
				            // jump between one edge's end and the next edge's start adds direction
				            // bits for that gap.
				            if(x1 != ox && ox != 0) {
				                // gap between two edges
				                corners[i] |= WebMapUtils.getDirectionMask(this, ox, x1);
				            }
				            
				            ox = x2;
				            
				            if(j == start) {
				                cx = x1;
				            }
				        } 
				
				        if(cx != ox) {
				        	// ring not closed
				        	corners[i] |= WebMapUtils.getDirectionMask(this, ox, cx);
				        }
				    }
				}
			}
			
			index2 = output;
		}
	}

	/**
	 * Needs hasStoredLevels to have run; node is a 1-based edge row.
	 */
	final void readRange(final int node, final int[] minCoords, final int[] maxCoords) {
		int dim = getDimension();
		int start = ((node - 1)*(dim << 1));
		int sx = start + (dim);
		
		for(int i=0; i<dim; i++) {
			minCoords[i] = index2[start + i];
			maxCoords[i] = index2[sx + i];
		}
	}
	
	/**
	 * Like readRange, but only widens the given box.
	 */
	final void widenBounds(final int node, final int[] minCoords, final int[] maxCoords) {
		int dim = getDimension();
		int start = ((node - 1)*(dim << 1));
		int sx = start + (dim);
		
		for(int i=0; i<dim; i++) {
			if(index2[start + i] < minCoords[i]) {
				minCoords[i] = index2[start + i];
			}
			
			if(index2[sx + i] > maxCoords[i]) {
				maxCoords[i] = index2[sx + i];
			}
		}
	}
	
	/**
	 * Each bit moves the box out to one tile corner: 0x01 max x/min y, 0x02 max x/max y, 0x04 min
	 * x/max y, 0x08 min x/min y. Only the first two dimensions are touched.
	 */
	final void fillCorners(final int node, final int[] minCoords, final int[] maxCoords) {
		byte section = 0;
		
		if((section = corners[node - 1]) != 0) {
			if((section & 0x01) != 0) {
				maxCoords[0] = getMaxCoords()[0];
				minCoords[1] = getMinCoords()[1];
			}
			
			if((section & 0x02) != 0) {
				maxCoords[0] = getMaxCoords()[0];
				maxCoords[1] = getMaxCoords()[1];
			}
			
			if((section & 0x04) != 0) {
				minCoords[0] = getMinCoords()[0];
				maxCoords[1] = getMaxCoords()[1];
			}
			
			if((section & 0x08) != 0) {
				minCoords[0] = getMinCoords()[0];
				minCoords[1] = getMinCoords()[1];
			}
		}
	}
	
	private final void addPoint(final int point, final int high) {
		// key of the point along the border
		int offset = WebMapUtils.getSideOffset(point, high, minCoords, maxCoords);
		int pos = keys.length;
		int len = pos;
		
		for(int i=0; i<len; i++) {
			if(offset == keys[i]) {
				return;
			} else if(offset < keys[i]) {
				pos = i;
				break;
			}
		}
		
		pointArray.expand();
		
		int[] result = new int[len + 1];
		
		if(pos != 0) {
			System.arraycopy(keys, 0, result, 0, pos);
		}
		
		// Coordinates from pos on move up by one point, and keys is rebuilt one longer with a gap
		// at pos for the new offset.
		if(pos != len) {
			System.arraycopy(pointArray.coords, pointArray.dimension * pos,
					pointArray.coords, pointArray.dimension * (pos + 1), (len - pos) * pointArray.dimension);
			System.arraycopy(keys, pos, result, pos + 1, len - pos);
		}
		
		pointArray.setX(pos, point);
		pointArray.setY(pos, high);
		
		keys = result;
		keys[pos] = offset;
	}
	
	private void addCrossing(final int level, final int p1, final int p2, final int ptValue,
														   final boolean xAxis, final boolean outBound, final Tile mid) {

		// At the target level the crossing runs both ways: the segment ends p1 and p2 go into this
		// tile, and this tile's own ends go into mid; the strict comparisons keep points exactly
		// on corners out.
		if(rootLevel == level) {
			// add to this and the midpoint set.
			
			// points on the corners are not added
			// x edge
			if(xAxis) {
				if(minCoords[0] < p1 && maxCoords[0] > p1) {
					addPoint(p1, ptValue);
				}
				
				if(minCoords[0] < p2 && maxCoords[0] > p2) {
					addPoint(p2, ptValue);
				}
			}
				
			// y axis
			else {
				if(minCoords[1] < p1 && maxCoords[1] > p1) {
					addPoint(ptValue, p1);
				}
				
				if(minCoords[1] < p2 && maxCoords[1] > p2) {
					addPoint(ptValue, p2);
				}
			}
			
			if(xAxis) {
				int min = minCoords[0];
				int max = maxCoords[0];
				
				// x edge
				if(mid.minCoords[0] < min && mid.maxCoords[0] > min) {
					mid.addPoint(min, ptValue);
				}
				
				if(mid.minCoords[0] < max && mid.maxCoords[0] > max) {
					mid.addPoint(max, ptValue);
				}
			}
			else {
				int min = minCoords[1];
				int max = maxCoords[1];
				
				// y edge
				if(mid.minCoords[1] < min && mid.maxCoords[1] > min) {
					mid.addPoint(ptValue, min);
				}
				
				if(mid.minCoords[1] < max && mid.maxCoords[1] > max) {
					mid.addPoint(ptValue, max);
				}
			}
			
			return;
		}
		

		// Only children that overlap the span p1..p2 and touch the line ptValue from the side
		// given by outBound are visited.
		for(short i=0; i<children.length; i++) {
			if(children[i] != null) {
				Tile child = (Tile) children[i];
				
				if(xAxis) {
					if(child.minCoords[0] < p2 && child.maxCoords[0] > p1 && ((outBound && child.minCoords[1] == ptValue) || (!outBound && child.maxCoords[1] == ptValue))) {
						child.addCrossing(level, p1, p2, ptValue, xAxis, outBound, mid);
					}
				} else if(child.minCoords[1] < p2 && child.maxCoords[1] > p1 && ((outBound && child.minCoords[0] == ptValue) || (!outBound && child.maxCoords[0] == ptValue))) {
					child.addCrossing(level, p1, p2, ptValue, xAxis, outBound, mid);
				}
			}
		}
	}
	
	// add the corners
	public final void buildPoints() {
		// Corner keys are ascending in the order min/min, max/min, max/max, min/max, so later
		// border points sort between them.
		pointArray = new PointArray(2, 4);
		keys = new int[4];
		
		// min x, min y
		pointArray.setX(0, minCoords[0]);
		pointArray.setY(0, minCoords[1]);
		keys[0] = 0;
		
		// max x, min y
		pointArray.setX(1, maxCoords[0]);
		pointArray.setY(1, minCoords[1]);
		keys[1] = 0x20000000;
		
		// max x, max y
		pointArray.setX(2, maxCoords[0]);
		pointArray.setY(2, maxCoords[1]);
		keys[2] = 0x40000000;
		
		// min x, max y
		pointArray.setX(3, minCoords[0]);
		pointArray.setY(3, maxCoords[1]);
		keys[3] = 0x60000000;
		
		// test if any parents have corners at this x
		Tile p = (Tile) parent;
		
		// Ancestors sharing this side have it on their own outer border, so the climb stops at the
		// first one that does not; the neighbours across the side lie inside it. outBound picks
		// the children whose far edge (false) or near edge (true) lies on the line.
		while(p != null && p.minCoords[0] == minCoords[0]) {
			p = (Tile) p.parent;
		}
		
		if(p != null) {
			p.addCrossing(rootLevel, minCoords[1], maxCoords[1], minCoords[0], false, false, this);
		}
		
		p = (Tile) parent;
		
		// ... by max x
		while(p != null && p.maxCoords[0] == maxCoords[0]) {
			p = (Tile) p.parent;
		}
		
		if(p != null) {
			p.addCrossing(rootLevel, minCoords[1], maxCoords[1], maxCoords[0], false, true, this);
		}

		// test if any parents have corners at this y
		p = (Tile) parent;
		
		while(p != null && p.minCoords[1] == minCoords[1]) {
			p = (Tile) p.parent;
		}
		
		if(p != null) {
			p.addCrossing(rootLevel, minCoords[0], maxCoords[0], minCoords[1], true, false, this);
		}
		
		p = (Tile) parent;
		
		// ... by max y
		while(p != null && p.maxCoords[1] == maxCoords[1]) {
			p = (Tile) p.parent;
		}
		
		if(p != null) {
			p.addCrossing(rootLevel, minCoords[0], maxCoords[0], maxCoords[1], true, true, this);
		}
	}
	
	/**
	 * Returns the border key of the given vertex.
	 */
	public final int getStoredLevel(final int entryPoint) {
		// Columns 1 and 2 of the vertex row are read as x and y.
		int x = vertices.getInt(entryPoint, (short) 1);
		int y = vertices.getInt(entryPoint, (short) 2);
		
		return WebMapUtils.getSideOffset(x,y, minCoords, maxCoords);
	}

	/**
	 * Collects the tiles of the first level from lvl on whose loaded share
	 * reaches maxMem, else those of the level with the best share.
	 * memLoad[0] gets the share in percent.
	 */
	protected final void countTiles(final ObjectList tiles, final int lvl, final int[] highest,
										                                    final int[] lowest, final int maxMem, ClusterCache cacheTable, 
										                                    final int[] memLoad) {
		// Levels deeper than rootLevel have no tiles under this node.
		if(lvl > rootLevel) {
			return;
		}
		
		synchronized (schema) {
			schema.tileLoader.removeDatasetJobs(schema);
			int lowMark = lvl;
			int bestCost = 0;
			
			for(int i=lvl; i<=rootLevel; i++) {
				memLoad[0] = collectTiles(tiles, i, highest, lowest, cacheTable);
				
				{
					// Share of loaded tiles in percent, or 100 when none are missing. Example: 6
					// loaded and 2 missing give 100*6/8 = 75.
					int memCount = memLoad[0] == 0 ? 100 : 100*tiles.size/(memLoad[0] + tiles.size);
					memLoad[0] = memCount;
				}
				
				if(memLoad[0] >= maxMem) {
					return;
				}
				
				tiles.clear();
				
				// Only a strictly higher share moves lowMark, so the earliest level wins ties and
				// lvl stays the choice when every share is 0.
				if(memLoad[0] > bestCost) {
					bestCost = memLoad[0];
					lowMark = i;
				}
				
				// Only the first collection receives the cache table; later passes and the final
				// collection get null.
				cacheTable = null;
			}
			LOG.debug("Returning best level "+lowMark);
			
			int memCount = collectTiles(tiles, lowMark, highest, lowest, cacheTable);
	
			{
				int memCount2 = memCount == 0 ? 100 : 100*tiles.size/(memCount + tiles.size);
				memLoad[0] = memCount2;
			}

			return;
		}
	}
	
	/**
	 * Adds the loaded tiles of the given level to the list and returns the
	 * number of tiles that are missing on it.
	 */
	private int collectTiles(final ObjectList tiles, final int l, final int[] highest, 
			final int[] lowest, final ClusterCache cacheTable) {
		int count = 0;
		
		// A tile at the requested level adds itself; deeper levels are reached through its
		// children.
		if(this.rootLevel == l) {
			tiles.add(this);
		}
		
		if(this.rootLevel > l) {
			short len = (short) children.length;
			for(int i=0; i<len; i++) {
				// Children are visited in the order of nodeTable column 0, which holds a 1-based
				// slot in children, while intersects is tested with the loop position.
				short refIx = (short) (nodeTable.getInt(i + 1, (short) 0) - 1);
				Tile child = (Tile) children[refIx];
				if(intersects(highest, lowest, i)) {
					if(child != null) {
						count += child.collectTiles(tiles, l, highest, lowest, cacheTable);
					} else {
						// A missing child counts every tile it would hold at level l. Example:
						// rootLevel 5 and l 3 count 1 << 1 = 2.
						count += 1 << (this.rootLevel - 1 - l);
					}
				}
			}
		}
		
		if(cacheTable != null) {
			// The node keeps the cache node that removeNode returns.
			cacheNode = cacheTable.removeNode(cacheNode);
		}
		
		return count;
	}
}

/*
 * Answers geometry queries (point, line, multi-ring outline, bounds, completeness and links
 * between resolution levels) for a feature stored in a tile of a grid hierarchy. Each query
 * branches on the class base type (1 to 6) and reads the object's subobjects, referenced objects
 * and the tile's node, edge and boundary tables. Outlines are assembled by appending edge runs:
 * appendOutline walks a ring's edges through appendSegment and appendRun, and uses
 * addBoundaryPoints to insert tile boundary points wherever consecutive edges do not share a node.
 * When the object has an owner cluster, line, ring and bounds queries go to that cluster's ring
 * vertices instead.
 */
package prirotor.server.impl;

import prirotor.ClassObject;
import prirotor.DataObject;
import prirotor.GeoDataset;
import prirotor.GeoIterator;
import prirotor.GeoObject;
import prirotor.IntArray;
import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.RaveGeometryException;
import prirotor.misc.ObjectArray;
import prirotor.misc.PointFunctions;

/** Implements geometric properties of a GeoObject within a GeoCell. @see GeoObject */
public final class ServerGeoObject extends GeoObject {

	////////////////////////////////////////////////////////////////////
	//
	//  GEOMETRY
	//
	////////////////////////////////////////////////////////////////////
	
	@Override
	public final void pointGeometry(int[] coord) throws RaveGeometryException {
		DataObject dObj;
		// Types 1, 2, 3, 5 and 6 pick the object that holds the point and fall through to the
		// shared read after the switch. Type 4 and the empty cases write coord themselves and
		// return.
		switch (getClassObject().getBaseType()) {
		case 1:
			dObj = this;
			break;
		case 2:
			dObj = getObjectAt((short)0, new ServerGeoObject());
			break;
		case 3: {
			DataObject geomObj = getSubobject(0);
			// An empty edge list yields the cell centre. For example, lower {0,0} and upper
			// {10,20} give {5,10}.
			if (geomObj.getArraySize() == 0) {
				// no geometry: use the center of the cell
				int[] lower = ((GridNode)getStore()).getLowerBounds();
				int[] center = PointFunctions.div(PointFunctions.add(lower, ((GridNode)getStore()).getUpperBounds()), 2);
				for (int i = 0; i < center.length; i++) {
					coord[i] = center[i];
				}
				return;
			}
			dObj = geomObj.getArrayValue(0).getObjectInto(new ServerGeoObject()).getObjectAt((short)0, new ServerGeoObject());
			break;
		}
		case 4: {
			int position = getInt();
			// Position 0 means no node, and coord is left exactly as the caller passed it.
			if (position == 0) {
				return;
			}
			ClassTable2 meta = ((Tile)getStore()).data;
			for (short d = 0; d < ((GridNode)getStore()).getDimension2(); d++) {
				// Node table column 0 is not a coordinate, so dimension d reads column d+1, and
				// the 1-based position indexes row position-1.
				coord[d] = ((int[])meta.values[d + 1])[position - 1];
			}
			return;
		}
		case 5: {
			DataObject segObj = getObjectAt((short)0, new ServerGeoObject());
			if (segObj != null) {
				dObj = segObj.getObjectAt((short)0, new ServerGeoObject());
				break;
			}
			for (int d = 0; d < ((GridNode)getStore()).getDimension2(); d++) {
				// Integer.MIN_VALUE in every dimension marks a missing geometry; getBounds uses
				// the same marker.
				coord[d] = Integer.MIN_VALUE;
			}
			return;
		}
		case 6: {
			DataObject geomObj = getSubobject(0);
			ServerGeoObject subregObj = new ServerGeoObject();
			if (geomObj.getArraySize() > 0) {
				DataObject ringObj = geomObj.getArrayValue(0).getObjectInto(subregObj);
				DataObject edgesObj = ringObj.getSubobject(0);
				if (edgesObj.getArraySize() == 0) {
					// no geometry: use the center of the cell
					int[] lower = ((GridNode)getStore()).getLowerBounds();
					int[] center = PointFunctions.div(PointFunctions.add(lower, ((GridNode)getStore()).getUpperBounds()), 2);
					for (int i = 0; i < center.length; i++) {
						coord[i] = center[i];
					}
					return;
				}
				dObj = edgesObj.getArrayValue(0).getObjectInto(subregObj).getObjectAt((short)0, subregObj);
				break;
			}
			for (int d = 0; d < ((GridNode)getStore()).getDimension2(); d++) {
				coord[d] = Integer.MIN_VALUE;
			}
			return;
		}
		default:
			throw new RaveGeometryException();
		}
		// Subobject 1 of the chosen object holds one int per dimension.
		DataObject pointObj = dObj.getSubobject(1);
		for (short d = 0; d < ((GridNode)getStore()).getDimension2(); d++) {
			coord[d] = pointObj.getInt(d);
		}
	}

	@Override
	public final void lineGeometry(PointArray pointArr) throws RaveGeometryException {
		pointArr.setDimension(((GridNode)getStore()).getDimension2());
		// With an owner cluster, the points come from GeometryHelpers and the stored subobjects
		// are not read.
		if (owner != null) {
			if (getClassObject().getBaseType() == 3 || getClassObject().getBaseType() == 6) {
				GeometryHelpers.getRingPoints(this, pointArr);
			}
			else {
				GeometryHelpers.getPoints(this, pointArr);
			}
			return;
		}
		switch (getClassObject().getBaseType()) {
		case 1: {
			pointArr.resize(1);
			int[] coord = new int[pointArr.getDimension()];
			DataObject pointObj = getSubobject(1);
			for (short d = 0; d < coord.length; d++) {
				coord[d] = pointObj.getInt(d);
			}
			pointArr.set(0, coord);
			break;
		}
		case 2:
			pointArr.resize(0);
			appendSegment(pointArr, (Tile)getStore(), this, false, false);
			break;
		case 3:
			pointArr.resize(0);
			appendOutline(pointArr, this, (Tile)getStore());
			break;
		case 4: {
			pointArr.resize(1);
			int[] coord = new int[pointArr.getDimension()];
			pointGeometry(coord);
			pointArr.set(0, coord);
			break;
		}
		case 5: {
			pointArr.resize(0);
			DataObject segObj = getObjectAt((short)0, new ServerGeoObject());
			if (segObj != null) {
				boolean swapped = getBoolean((short)1);
				appendSegment(pointArr, (Tile)getStore(), segObj, swapped, false);
			}
			break;
		}
		case 6: {
			pointArr.resize(0);
			DataObject geomObj = getSubobject(0);
			if (geomObj.getArraySize() > 0) {
				DataObject ringObj = geomObj.getArrayValue(0).getObjectInto(new ServerGeoObject());
				appendOutline(pointArr, ringObj, (Tile)getStore());
			}
			break;
		}
		default:
			throw new RaveGeometryException();
		}
	}

	/**
	 * Corners 0 to 3 are (upper x, lower y), (upper x, upper y), (lower x, upper y), (lower x,
	 * lower y). Only x and y are set, so this assumes a 2-D array.
	 */
	private static void appendCorner(int position, int[] lower, int[] upper, PointArray pointArr) {
		pointArr.addSlot();
		if (position < 2) {
			pointArr.setX(pointArr.size() - 1, upper[0]);
		}
		else {
			pointArr.setX(pointArr.size() - 1, lower[0]);
		}
		if (position > 0 && position < 3) {
			pointArr.setY(pointArr.size() - 1, upper[1]);
		}
		else {
			pointArr.setY(pointArr.size() - 1, lower[1]);
		}
	}

	private static void addBoundaryPoints(PointArray pointArr, Tile tile, int start,
			int end) {
		// Node 0 means there is no node, so no boundary path can be built.
		if ((start == 0) || (end == 0)) {
			return;
		}
		// An Integer.MAX_VALUE level from levelOf means the node cannot be placed on the sorted
		// boundary keys, so nothing is inserted.
		int startType = tile.levelOf(start);
		int endType = tile.levelOf(end);
		if (startType == Integer.MAX_VALUE || endType == Integer.MAX_VALUE) {
			return;
		}
		int[] keys = tile.sortedKeys;
		int first = 0;
		int last = 0;
		int len = keys.length;
		int i;
		// first is the boundary point after the start node's span. If the end node lies later in
		// that same span, the two nodes are joined directly with no corner between them.
		for (i = 1; i < len; i++) {
			if (startType < keys[i]) {
				first = i;
				if (i > 0) {
					if ((endType >= startType) && (endType < keys[i]) && (endType > keys[i - 1])) {
						return;
					}
				}
				break;
			}
		}
		for (i = 1; i < len; i++) {
			if (endType < keys[i]) {
				last = i;
				break;
			}
		}
		// When both nodes fall in one span but the end lies before the start, last is pushed past
		// len, so the loop below never breaks and adds all len boundary points.
		if (first == last) {
			if (endType >= startType) {
				return;
			}
			last += len;
		}
		PointArray pArray = tile.points;
		// Boundary points are walked cyclically from first up to, but not including, last. For
		// example, with keys {0,10,20,30}, start level 25 and end level 5 give first 3 and last 1,
		// so points 3 and 0 are added.
		for (i = 0; i < len; i++) {
			int next = (first + i) % len;
			if (next == last) break;
			pointArr.add (pArray.getX(next), pArray.getY(next));
		}
	}

	private static void appendOutline(PointArray pointArr, DataObject ringObj, Tile tile) {
		DataObject dataObj = ringObj.getSubobject(0);
		int size = dataObj.getArraySize();
		if (size == 0) {
			// no edges: outline the whole cell
			appendCorner(0, tile.getLowerBounds(), tile.getUpperBounds(), pointArr);
			appendCorner(1, tile.getLowerBounds(), tile.getUpperBounds(), pointArr);
			appendCorner(2, tile.getLowerBounds(), tile.getUpperBounds(), pointArr);
			appendCorner(3, tile.getLowerBounds(), tile.getUpperBounds(), pointArr);
			return;
		}
		// Column 0 holds 1-based edge indexes and column 1 holds a parallel reversed flag. Both
		// are read from the same array offset.
		int[] entries = (int[])(dataObj.getArrayData());
		int offset = dataObj.getArrayStart();
		boolean[] reversed = (boolean[])(dataObj.getArrayData((short)1));
		
		int leadNode = 0;
		int initNode = 0;
		
		DataObject seg = new DataObject();
		for (int i = 0; i < size; i += 1) {
			
			// append each segment
			seg.init(tile.edgeData, tile, entries[offset + i] - 1);
			// Edge columns 0 and 1 are its start and end nodes. They are swapped for a reversed
			// edge so that start and end follow the ring's direction.
			int start = seg.getInt ((short)0);
			int end = seg.getInt ((short)1);
			if (reversed[offset + i]) {
				int tmp = start;
				start = end;
				end = tmp;
			}
			boolean firstNode = true;
			// If this edge does not start where the previous one ended, the gap is filled along
			// the tile boundary. Otherwise firstNode lets appendRun drop the shared node so it is
			// not written twice.
			if (start != leadNode) {
				firstNode = false;
				if (leadNode != 0) {
					addBoundaryPoints(pointArr, tile, leadNode, start);
				}
			}
			appendSegment(pointArr, tile, seg, reversed[offset + i], firstNode);
			
			if (i == 0) {
				initNode = start;
			}
			leadNode = end;
		}
		// The ring is closed by a boundary path from the last end node back to the first start
		// node.
		if (initNode != leadNode) {
			addBoundaryPoints(pointArr, tile, leadNode, initNode);
		}
	}

	private static void appendRun(PointArray pointArr, Tile tile, DataObject nodeObj,
			boolean reversed, boolean includeEnd, int startNode, int endNode) {
		// Column 2 of the segment is the interior node array; its length gives the number of
		// points between the two end nodes.
		int nodes = nodeObj.getArraySizeAt(2);
		int firstIdx = pointArr.size();
		int startIdx = firstIdx;
		// Without includeEnd both end nodes are written (+2); with it, one end node is dropped
		// (+1).
		int newLen = pointArr.size() + nodes + ((includeEnd ? 1 : 2));
		// Capacity grows to roughly 1.5 times the needed length plus 3. The following check falls
		// back to newLen if the multiplication overflows.
		int min = ((newLen * 3) / 2) + 3;
		if (min < newLen) {
			min = newLen;
		}
		if (newLen * pointArr.dimension > pointArr.coordinates.length) {
			pointArr.resize(min);
		}
		pointArr.count = newLen;

		int[] coord = new int[tile.getDimension2()];
		// With includeEnd, the node that comes first in travel order is skipped. For a forward
		// edge that is the start node; for a reversed edge it is the end node, which the later
		// swap moves to the front.
		if (includeEnd && !reversed) {}
		else {
			fillCoordinates(startNode, tile, coord);
			pointArr.set(startIdx++, coord);
		}
		int tLen = tile.getDimension2();
		int[] tPos = tile.center;
		int preShift = tile.level;
		int center = nodeObj.getArrayStartAt(2);
		for (short d = 0; d < tLen; d += 1) {
			int[] nPos = (int[])(nodeObj.getArrayData ((short)(2 + d)));
			int pos = tPos[d];
			for (int i = 0; i < nodes; i += 1) {
				// Interior coordinates are stored relative to the tile centre and scaled by the
				// tile level. For example, a stored 64 at level 2 with centre 1000 gives 16 + 1000
				// = 1016.
				pointArr.set(startIdx + i, d, (nPos[center + i] >> preShift) + pos);
			}
		}

		if (includeEnd && reversed) {}
		else {
			fillCoordinates(endNode, tile, coord);
			pointArr.set(pointArr.size() - 1, coord);
		}
		// The run was written in stored order, so for a reversed edge the whole appended run is
		// swapped in place, one whole point at a time.
		if (reversed) {
			int poly = pointArr.size() - firstIdx;
			for (int i = 0; i < poly/2; i++) {
				int dst = (firstIdx + i) * pointArr.dimension;
				int src = (firstIdx + poly - 1 - i) * pointArr.dimension;
				for (int d = 0; d < pointArr.dimension; d += 1) {
					int tmp = pointArr.coordinates[dst];
					pointArr.coordinates[dst] = pointArr.coordinates[src];
					pointArr.coordinates[src] = tmp;
					dst++;
					src++;
				}
			}
		}
	}

	static void appendSegment(PointArray pointArr, Tile tile, DataObject segmentObj,
			boolean reversed, boolean strict) {
		int leadNode = segmentObj.getInt((short)0);
		int lastNode = segmentObj.getInt((short)1);
		appendRun(pointArr, tile, segmentObj, reversed, strict, leadNode, lastNode);
	}

	/**
	 * position is a 1-based node row, with the same column layout that pointGeometry uses for type
	 * 4.
	 */
	private static void fillCoordinates(int position, Tile tile, int[] coord) {
		ClassTable2 mData = tile.data;
		int val;
		for (short d = 0; d < coord.length; d += 1) {
			val = ((int[])mData.values[d+1])[position-1];
			coord[d] = (val);
		}
	}

	@Override
	public final void complexGeometry(PointArray pointArr, IntArray countArr) throws RaveGeometryException {
		pointArr.setDimension(((Tile)getStore()).getDimension2());
		if (getClassObject().getBaseType() == 6) {
			ConnectedCluster connector = owner;
			// Bit 2 of the owner's kind sends ring building to GeometryHelpers.
			if (connector != null && (connector.kind & 2) > 0) {
				GeometryHelpers.buildRings(this, connector, pointArr, countArr);
				return;
			}

			pointArr.resize(0);
			DataObject multiObj = getSubobject(0);
			int numSeg = multiObj.getArraySize();
			countArr.resize(numSeg);
			ServerGeoObject ringObj = new ServerGeoObject();
			// countArr receives the running point total after each ring, so entries are end
			// offsets. For example, rings of 5 and 4 points give {5,9}.
			for (int i = 0; i < numSeg; i++) {
				DataObject dataObj = multiObj.fillArrayValue(i, ringObj);
				dataObj = dataObj.getObjectInto(ringObj);
				// If any ring lacks its data block, the whole result is cleared to no points with
				// a single count of 0.
				if (!dataObj.hasBlock()) {
					pointArr.resize(0);
					countArr.resize(1);
					countArr.set(0, 0);
					return;
				}
				appendOutline(pointArr, dataObj, (Tile)getStore());
				countArr.set(i, pointArr.size());
			}
		}
		else {
			lineGeometry(pointArr);
			countArr.resize(1);
			countArr.set(0, pointArr.size());
		}
	}

	/** Fetches a lower-resolution version of the current object from the dataset.
	@param retObj an object to hold the lower-resolution object
	@return true if the lower-resolution object exists. */
	@Override
	public final boolean getLowerResVersion(GeoObject retObj) {
		boolean exists = false;
		IntSlice refTables = ((Tile)getStore()).getChild(getClassObject().getId());
		// position is 0-based, so a position of -1 becomes 0 and is rejected. The table entry at
		// position is a 1-based row in the parent tile, where 0 means no lower-resolution version.
		int objectPos = position + 1;
		int ref = 0;
		if (objectPos != 0 && refTables.length != 0 && objectPos - 1 < refTables.length) {
			ref = refTables.get(objectPos - 1);
		}
		if (ref != 0) {
			retObj.assign(getStore().parent.findTable(getClassObject().getId()),
					(Tile)getStore().parent, (short)0, ref - 1,
					(short)0, null);
			exists = true;
		}

		return exists;
	}
	
	/** Performs a query of the cell store to construct an array of higher-resolution
	features that map to this lower-resolution object. */
	@Override
	public final GeoIterator getHigherResVersions() throws RaveException {
		// A level below 0 means there is no finer level to search.
		int lowLevel = ((GridNode)getStore()).level2 - 1;
		if (lowLevel < 0) {
			return null;
		}
		int[] min = new int[((GridNode)getStore()).getDimension2()];
		int[] max = new int[min.length];
		getBounds(min, max);
		GeoDataset dataset = getStore().dataset;
		String className = ((ClassObject)dataset.classes.get(0)).getName();
		GeoIterator subcells = dataset.getIterator(className, min, max, lowLevel);
		// The iterator is used only to confirm that the dataset serves the requested level; the
		// matches themselves come from this tile's children.
		if (subcells.getLevel() != lowLevel) {
			return null;
		}

		ObjectArray refArray = new ObjectArray();
		Cluster2 aCell = (Tile)getStore();
		short classIndex = getClassObject().getId();
		int objectPos = position + 1;

		for (short q = 0; q < (short)aCell.children.length; q++) {
			Tile child = (Tile)aCell.children[q];
			if (child != null) {
				IntSlice subCodes = child.getChild(classIndex);
				int iMax = subCodes.length;
				if (iMax > 0) {
					for (int i = 0; i < iMax; i++) {
						// Each child row stores the 1-based row of its parent object, so any row
						// that equals this object's position links to it.
						if (subCodes.get(i) == objectPos) {
							refArray.add(new TileRef(child, i + 1));
						}
					}
				}
			}
		}

		return new ObjectArrayIterator(refArray, getClassObject().getId(), lowLevel, getStore().dataset);
	}

	////////////////////////////////////////////////////////////////////
	//
	//  BOUNDING GEOMETRY
	//
	////////////////////////////////////////////////////////////////////

	private static void computeBounds(DataObject geoObject, int[] min, int[] max) {
		// Column 0 lists the edge offsets. The box starts from the first edge, grows to cover the
		// rest, and then takes in this object's own edge bounds.
		int[] offsets = (int[])(geoObject.getArrayData ((short)0));
		int ring = geoObject.getArrayStartAt(0);
		int length = geoObject.getArraySizeAt(0);
		Tile clust = (Tile)geoObject.getStore ();
		if (length > 0) {
			clust.getBounds(offsets[ring], min, max);
			for (int i = 1; i < length; i++) {
				clust.expandBounds(offsets[ring + i], min, max);
			}
			clust.getEdgeBounds(geoObject.position + 1, min, max);
		}
		else {
			// arrays are missing. Assume that the full cell needs display.
			for (int i = 0; i < min.length; i += 1) {
				min[i] = clust.getLowerBounds()[i];
				max[i] = clust.getUpperBounds()[i];
			}
		}
	}

	private static void copyBounds(DataObject geoObject, int[] min, int[] max) {
		((Tile)geoObject.getStore ()).readInts(geoObject, min);
		for (int i = 0; i < max.length; i += 1) {
			max[i] = min[i];
		}
	}

	@Override
	public final void getBounds(int[] min, int[] max) {

		if (owner != null) {
			ConnectedCluster connector = owner;
			ObjectArray ringList = connector.objects;
			if (ringList.size() == 0) {
				// A cluster with no ring vertices takes its bounds from the connection index.
				System.arraycopy(connector.connector.connectionIndex.items, 0, min, 0, min.length);
				System.arraycopy(connector.connector.connectionIndex.maxBounds, 0, max, 0, max.length);
				return;
			}
			GeometryHelpers.RingVertex vertex = (GeometryHelpers.RingVertex)ringList.get(0);
			// Each ring's bounds are computed before they are read, and the box grows to cover
			// every vertex's ring.
			vertex.ring.computeBounds();
			vertex.ring.getBounds(vertex.index, min, max);
			for (int i = 1; i < ringList.size(); i++) {
				vertex = (GeometryHelpers.RingVertex)ringList.get(i);
				vertex.ring.computeBounds();
				vertex.ring.expandBounds(vertex.index, min, max);
			}
			return;
		}

		DataObject dataObj;
		((Tile)getStore()).computeBounds();
		switch (getClassObject().getBaseType()) {
		case 1:
			copyBounds(this, min, max);
			break;
		case 2:
			((Tile)getStore()).getBounds(position + 1, min, max);
			break;
		case 3:
			computeBounds(this, min, max);
			break;
		case 4:
			dataObj = getObjectAt((short)0, new PolylineGeometry());
			copyBounds(dataObj, min, max);
			break;
		case 5:
			dataObj = getObjectAt((short)0, new PolylineGeometry());
			if (dataObj != null) {
				((Tile)getStore()).getBounds(dataObj.position + 1, min, max);
			} else {
				for (int i = 0; i < ((GridNode)getStore()).getDimension2(); i += 1) {
					min[i] = Integer.MIN_VALUE;
					max[i] = Integer.MIN_VALUE;
				}
			}
			break;
		case 6:
			dataObj = getSubobjectInto(0, new ServerGeoObject());
			if (dataObj.getArraySize() > 0) {
				// Only the first ring sets the box; the same object is reused as the holder at
				// each step.
				dataObj = dataObj.fillArrayValue(0, dataObj);
				dataObj = dataObj.getObjectInto(dataObj);
				computeBounds(dataObj, min, max);
			} else {
				for (int i = 0; i < ((GridNode)getStore()).getDimension2(); i += 1) {
					min[i] = Integer.MIN_VALUE;
					max[i] = Integer.MIN_VALUE;
				}
			}
			break;
		default:
			throw new RaveGeometryException();
		}
	}

	/**
	 * Every ring must pass isCellValid; an empty ring list counts as complete.
	 */
	private static boolean allComplete(DataObject geoObject) {
		DataObject dataObj = geoObject.getSubobject(0);
		int length = dataObj.getArraySize();
		ServerGeoObject subobj = new ServerGeoObject();
		for (int i = 0; i < length; i += 1) {
			DataObject ringObj = dataObj.fillArrayValue(i, subobj);
			ringObj = ringObj.getObjectInto(subobj);
			if (!isCellValid(ringObj)) {
				return false;
			}
		}
		return true;
	}

	private static boolean isCellValid(DataObject geoObject) {
		DataObject dataObj = geoObject.getObject((short)0);
		// A set flag on either end node (slots 0 and 1) makes the object incomplete.
		if (dataObj.getBoolean((short)0)) {
			return false;
		}
		dataObj = geoObject.getObject((short)1);
		if (dataObj.getBoolean((short)0)) {
			return false;
		}
		return true;
	}

	@Override
	public final boolean isComplete() {
		 
		DataObject geoObject;
		if (owner != null) {
			ConnectedCluster connector = owner;

			ObjectArray ringList = connector.objects;
			int ringCount = ringList.size();
			// An owner cluster with no ring vertices is never complete.
			if (ringCount == 0) {
				return false;
			}
			GeometryHelpers.RingVertex ref1 = (GeometryHelpers.RingVertex)ringList.get(0);
			geoObject = DataObject.ofSession(ref1.ring, ref1.index);
			DataObject dataObj;
			// Only the start of the first ring vertex and the end of the last one are checked.
			// reversed swaps which stored node slot is the start.
			if (ref1.reversed) {
				dataObj = geoObject.getObject((short)1);
			}
			else {
				dataObj = geoObject.getObject((short)0);
			}
			if (dataObj.getBoolean((short)0)) {
				return false;
			}
			ref1 = (GeometryHelpers.RingVertex)ringList.get(ringList.size() - 1);
			geoObject = DataObject.ofSession(ref1.ring, ref1.index);
			if (ref1.reversed) {
				dataObj = geoObject.getObject((short)0);
			}
			else {
				dataObj = geoObject.getObject((short)1);
			}
			if (dataObj.getBoolean((short)0)) {
				return false;
			}
			return true;

		}

		switch (getClassObject().getBaseType()) {
		case 1:
			return true;
		case 2:
			return isCellValid(this);
		case 3:
			return allComplete(this);
		case 4:
			return true;
		case 5:
			geoObject = getObjectAt((short)0, new ServerGeoObject());
			return isCellValid(geoObject);
		case 6:
			DataObject dataObj = getSubobject(0);
			if (dataObj.getArraySize() > 0) {
				dataObj = dataObj.fillArrayValue(0, new ServerGeoObject());
				dataObj = dataObj.getObjectInto(new ServerGeoObject());
				return allComplete(dataObj);
			}
			else {
				return true;
			}
		default:
			throw new RaveGeometryException();
		}
	}
}

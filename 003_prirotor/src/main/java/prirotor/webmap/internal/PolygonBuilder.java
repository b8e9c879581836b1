/*
 * Reads the geometry of an object stored in a tile as integer coordinates, choosing its path by
 * getSchema().kind, which takes values 1 to 6. fillInts yields one point, fillPoints a point
 * sequence, fillPointsWith a sequence of rings with end marks, and fillRange a bounding box. When
 * link is set, points and ranges come from GeometryHelpers or the linked rings rather than from
 * tile data. Rings are built by appendSpans: it adds each edge with appendStrip and uses
 * connectSpan to insert tile corners wherever consecutive edges do not share a vertex.
 */
package prirotor.webmap.internal;

import prirotor.PointArray;
import prirotor.misc.PointFunctions;

final class PolygonBuilder extends GeometrySink {

	/**
	 * Writes getHeader().getDimension() coordinates into 'into', which must be at least that long.
	 * Kinds 1, 2, 3, 5 and 6 each move to some object d and read the coordinates from d's
	 * descriptor 1 at the end; other paths return early.
	 */
	public final void fillInts(int[] into) {
		DataObject d = this;

		switch(getSchema().kind) {
			case 1:
				break;

			case 2:
				// Kind 2 reads its point from the object referenced at slot 0.
				d = enterIntoAt((short)0, new PolygonBuilder());
				break;

			case 3: {
				DataObject body = getDescriptor(0);

				if(body.getLength() == 0) {
					// no body: use the centre of the node's bounds
					int[] min = getHeader().getMinCoords();
					int[] max = getHeader().getMaxCoords();

					int[] sum = PointFunctions.add(min, max);
					// For example, min {0,10} and max {4,20} give a sum of {4,30} and a midpoint
					// of {2,15}.
					int[] mid = PointFunctions.div(sum, 2);

					for(int i=0; i<mid.length; i++) into[i] = mid[i];

					return;
				}

				// Steps into part 0, then into its content, then to the object referenced at slot
				// 0 of that.
				d = body.descend(0).enterInto(new PolygonBuilder()).enterIntoAt((short)0, new PolygonBuilder());
				break;
			}

			case 4: {
				int vertexId = getPosition();
				// Vertex ids are 1-based, so a position of 0 returns and leaves 'into' unchanged;
				// otherwise vertexId-1 indexes each column.
				if(vertexId == 0) return;

				Tile lotData = (Tile)node;
				PrimitiveTable unpackedPoint = lotData.vertices;

				for(short i=0; i<getHeader().getDimension(); ++i) {
					// vertex tables hold one column per dimension, starting at index 1
					into[i] = ((int[])unpackedPoint.values[i+1])[vertexId-1];
				}

				return;
			}

			case 5: {
				DataObject srcId = enterIntoAt((short)0, new PolygonBuilder());

				// With no referenced source, every coordinate is set to Integer.MIN_VALUE.
				if(srcId == null) {
					for(int i=0; i<getHeader().getDimension(); ++i) {
						into[i] = Integer.MIN_VALUE;
					}

					return;
				}

				d = srcId.enterIntoAt((short)0, new PolygonBuilder());
				break;
			}

			case 6: {
				DataObject body = getDescriptor(0);
				// One builder is reused for every step into the first part and its ring.
				PolygonBuilder builder = new PolygonBuilder();

				if(body.getLength() > 0) {
					DataObject ring = body.descend(0).enterInto(builder).getDescriptor(0);

					if(ring.getLength() == 0) {
						// no ring: use the centre of the node's bounds
						int[] min = getHeader().getMinCoords();
						int[] max = getHeader().getMaxCoords();

						int[] sum = PointFunctions.add(min, max);
						int[] mid = PointFunctions.div(sum, 2);

						for(int i=0; i<mid.length; i++) into[i] = mid[i];

						return;
					}

					d = ring.descend(0).enterInto(builder).enterIntoAt((short)0, builder);
					break;
				}

				for(int i=0; i<getHeader().getDimension(); ++i) {
					into[i] = Integer.MIN_VALUE;
				}

				return;
			}

			default:
				throw new UnsupportedTypeException();
		}

		// Descriptor 1 holds the coordinate row, with one int per dimension.
		d = d.getDescriptor(1);

		for(short n=0; n<getHeader().getDimension(); ++n) {
			into[n] = d.getIntAt(n);
		}
	}

	/**
	 * Both accessors cast the same node, so node must be a Tile for the first and a GridNode for
	 * the second.
	 */
	private Tile getBlockData() { return (Tile)node; }
	private GridNode getHeader() { return (GridNode)node; }

	public final void fillPoints(PointArray into) {
		into.setDimension(getHeader().getDimension());

		// Linked objects of kinds 3 and 6 are filled as ring points; all other kinds are filled as
		// segments.
		if(link != null) {
			if(getSchema().kind != 3 && getSchema().kind != 6) {
				GeometryHelpers.fillSegments(this, into);
			}
			else {
				GeometryHelpers.fillRingPoints(this, into);
			}

			return;
		}

		switch(getSchema().kind) {
			case 1:
				into.resize(1);
				int[] values = new int[into.getDimension()];
				DataObject row = getDescriptor(1);

				for(short n=0; n<values.length; ++n) {
					values[n] = row.getIntAt(n);
				}

				into.set(0, values);
				return;

			case 2:
				into.resize(0);
				// Kind 2 is itself an edge: it is walked forward and both end vertices are
				// written.
				appendStrip(into, getBlockData(), this, false, false);
				return;

			case 3:
				into.resize(0);
				appendSpans(into, this, getBlockData());
				return;

			case 4:
				into.resize(1);
				int[] point = new int[into.getDimension()];
				// A new array starts as zeros, so a vertex position of 0 stores the origin point.
				fillInts(point);
				into.set(0, point);
				return;

			case 5:
				into.resize(0);
				DataObject srcObjId = enterIntoAt((short)0, new PolygonBuilder());

				if(srcObjId != null) {
					// The flag at slot 1 decides whether the source edge is walked from tip to
					// root.
					boolean isReversed = isReversed((short)1);

					appendStrip(into, getBlockData(), srcObjId, isReversed, false);
				}

				return;

			case 6:
				into.resize(0);
				DataObject binding = getDescriptor(0);

				if(binding.getLength() > 0) {
					// Only part 0 is written here; fillPointsWith walks every part.
					appendSpans(into, binding.descend(0).enterInto(new PolygonBuilder()), getBlockData());
				}
				return;

			default:
				throw new UnsupportedTypeException();
		}
	}

	/**
	 * Appends one point and sets only X and Y: 0 gives (maxX,minY), 1 gives (maxX,maxY), 2 gives
	 * (minX,maxY) and 3 gives (minX,minY).
	 */
	private static void writeCorner(int which, int[] min, int[] max, PointArray to) {
		to.append();

		if(which < 2) to.setX(to.size()-1, max[0]);
		else to.setX(to.size()-1, min[0]);

		if(which > 0 && which < 3) to.setY(to.size()-1, max[1]);
		else to.setY(to.size()-1, min[1]);
	}

	// inserts the tile corners passed when going from one edge end to the next
	private static void connectSpan(PointArray output, Tile lotData, int lastEdgeId, int nextEdgeId) {
		// A vertex id of 0 means there is no previous or next vertex, so no corners are added.
		if(lastEdgeId == 0) return;
		if(nextEdgeId == 0) return;

		int rootFace = lotData.getStoredLevel(lastEdgeId);
		int nextFace = lotData.getStoredLevel(nextEdgeId);

		// When getStoredLevel returns Integer.MAX_VALUE for either end, no corners are added.
		if(rootFace == Integer.MAX_VALUE) return;
		if(nextFace == Integer.MAX_VALUE) return;

		//start corner
		int[] levels = lotData.keys;
		int n;
		int startFace = 0;
		int target = 0;

		// startFace is the first index n at which rootFace is below levels[n].
		for(n=1; n<levels.length; ++n) {
			if(rootFace < levels[n]) {
				startFace = n;

				// both ends lie on the same side, in order: no corner between them
				if(n > 0 && nextFace >= rootFace && nextFace < levels[n] && nextFace > levels[n-1]) {
					return;
				}

				break;
			}
		}

		// target is found in the same way for nextFace.
		for(n=1; n<levels.length; ++n) {
			if(nextFace < levels[n]) {
				target = n;
				break;
			}
		}

		// If both ends fall in the same slot and nextFace lies behind rootFace, target moves past
		// the length. The loop below then never matches and writes all levels.length corners,
		// starting at startFace.
		if(startFace == target) {
			if(nextFace < rootFace) target += levels.length;
			else return;
		}

		PointArray unpacked = lotData.pointArray;

		// Writes corners from startFace onward, modulo the length, until it reaches target. For
		// example, with 4 levels, startFace 1 and target 3, it writes corners 1 and 2.
		for(int which=0; which<levels.length; ++which) {
			int wrap = which + startFace;
			if(wrap % levels.length == target) break;

			int dx = unpacked.getX(wrap % levels.length);
			int dy = unpacked.getY(wrap % levels.length);

			output.append();
			output.setX(output.size()-1, dx);
			output.setY(output.size()-1, dy);
		}
	}

	/**
	 * Appends one ring made from the edge list referenced by recordId, in the stored order and
	 * direction.
	 */
	private static void appendSpans(PointArray into, DataObject recordId, Tile lotData) {
		DataObject ledIn = recordId.offsetInto(0, recordId);

		int entryCount = ledIn.getLength();

		// An empty edge list produces the whole tile rectangle as four corners.
		if(entryCount == 0) {
			writeCorner(0, lotData.getMinCoords(), lotData.getMaxCoords(), into);
			writeCorner(1, lotData.getMinCoords(), lotData.getMaxCoords(), into);
			writeCorner(2, lotData.getMinCoords(), lotData.getMaxCoords(), into);
			writeCorner(3, lotData.getMinCoords(), lotData.getMaxCoords(), into);
			return;
		}

		int[] edgeIds = (int[])ledIn.getObject();
		// The edge ids and the reversed flags share the same offset.
		int edPtr = ledIn.getOffset();
		boolean[] edRevs = (boolean[])ledIn.getObjectAt((short)1);    //reversed flag per edge
		int risePtr = edPtr;
		int lastEdgeNext = 0;
		int ger = 0;

		DataObject destEdge = new DataObject();

		for(int n=0; n<entryCount; ++n) {
			// Edge ids are 1-based, so the row index is id-1.
			destEdge.init(lotData.edges, lotData, edgeIds[edPtr+n]-1);

			int root = destEdge.getIntAt((short)0);
			int tip = destEdge.getIntAt((short)1);

			int srcEdgePin = root;
			int dstEdgePin = tip;

			// reverse edge condition
			if(edRevs[risePtr+n]) {
				srcEdgePin = tip;
				dstEdgePin = root;
			}

			// con stays true only when this edge starts where the previous edge ended; appendStrip
			// then skips the shared joint.
			boolean con = true;

			if(srcEdgePin != lastEdgeNext) {
				con = false;

				if(lastEdgeNext != 0) {
					connectSpan(into, lotData, lastEdgeNext, srcEdgePin);
				}
			}

			// ger keeps the start vertex of the first edge so the ring can be closed after the
			// loop.
			if(n == 0) ger = srcEdgePin;

			appendStrip(into, lotData, destEdge, edRevs[risePtr+n], con);

			lastEdgeNext = dstEdgePin;
		}

		// close the ring back to the start of the first edge
		if(ger != lastEdgeNext) {
			connectSpan(into, lotData, lastEdgeNext, ger);
		}
	}

	// appends the points of one edge; 'reverse' walks it from tip to root,
	// 'swallow' leaves out the joint already written by the previous edge
	static void appendStrip(PointArray into, Tile lotData, DataObject lodging, boolean reverse, boolean swallow) {
		int edRoot = lodging.getIntAt((short)0);
		int edTip = lodging.getIntAt((short)1);

		// Slot 2 onward holds the inner points, one column per dimension, each with the same
		// length and offset.
		int length = lodging.getLengthAt(2);

		int origin = into.size();
		int cursor = origin;

		// grow the array for the inner points plus one or two end points
		int newSize = into.size() + length + (swallow ? 1 : 2);
		// For example, a newSize of 10 gives a capacity of 10*3/2+3 = 18.
		int capacity = newSize * 3 / 2 + 3;

		if(capacity < newSize) capacity = newSize;

		if(newSize * into.stride > into.data.length) into.resize(capacity);

		// count is set after any resize, so size() reports newSize from here on.
		into.count = newSize;

		int[] stash = new int[lotData.getDimension()];

		// When reverse is set, the root ends up last after the flip, so the root is kept and the
		// tip is left out instead. The previous edge has already written that tip.
		if (!swallow || reverse) {
			copyRow(edRoot, lotData, stash);
			cursor++;
			into.set(origin, stash);
		}

		int zones = lotData.getDimension();

		int[] midpoints = lotData.midpoints;
		int unit = lotData.rootLevel;

		int ptr = lodging.getOffsetAt(2);

		// inner points are stored shifted and relative to the tile's offsets
		for (short c = 0; c < zones; ++c) {
			int pinDown = midpoints[c];

			int[] sheet = (int[])lodging.getObjectAt((short)(2 + c));

			for (int s = 0; s < length; ++s) {
				int push = sheet[ptr+s];
				// For example, with push 40, unit 2 and pinDown 100, the stored value is
				// (40>>2)+100 = 110.
				into.set(s+cursor, c, (push>>unit) + pinDown);
			}
		}

		if (!swallow || !reverse) {
			copyRow(edTip, lotData, stash);
			// The tip fills the last slot reserved by newSize.
			into.set(into.size() - 1, stash);
		}

		if(reverse) {
			int run = into.size() - origin;

			// reverse the order of the points written by this call
			int tip = origin;

			// Swaps whole rows of stride ints between the two ends; if run is odd, the middle row
			// stays in place.
			for(int c=0; c<run/2; ++c) {
				int head = (tip + c) * into.stride;
				int tail = (tip + run - 1 - c) * into.stride;

				for(int s=0; s<into.stride; ++s) {
					int swap = into.data[head]; into.data[head] = into.data[tail]; into.data[tail] = swap;

					++head;
					++tail;
				}
			}
		}
	}

	/**
	 * Copies one vertex row. Column 0 of the vertex table is skipped, and vertex ids are 1-based.
	 */
	private static void copyRow(int root, Tile tile, int[] stash) {
		PrimitiveTable unpackedPoint = tile.vertices;

		for (short n = 0; n < stash.length; ++n) {
			stash[n] = ((int[])unpackedPoint.values[n + 1])[root - 1];
		}
	}

	/**
	 * marks.values[n] receives the output size after ring n. For example, rings of 5 and 4 points
	 * give marks 5 and 9.
	 */
	public final void fillPointsWith(PointArray output, IntList marks) {
		output.setDimension(getBlockData().getDimension());

		if (getSchema().kind == 6) {
			// Linked objects whose link has flag bit 2 set are filled by GeometryHelpers.
			if(link != null && (link.flags & 2) > 0) {
				GeometryHelpers.fillPolygon(this, link, output, marks);
				return;
			}

			output.resize(0);

			DataObject record = getDescriptor(0);

			int partCount = record.getLength();

			marks.ensureCapacity(partCount, false);

			PolygonBuilder builder = new PolygonBuilder();

			for(int n=0; n<partCount; ++n) {
				DataObject modes = record.descendInto(n, builder);
				DataObject ring = modes.enterInto(builder);

				// If any ring is not linked, the whole output is emptied and a single mark of 0 is
				// stored.
				if(ring.isLinked()) {
					appendSpans(output, ring, getBlockData());
					marks.values[n] = output.size();
				}
				else {
					output.resize(0);
					marks.ensureCapacity(1, false);
					marks.values[0] = 0;
					return;
				}
			}

			return;
		}

		// All other kinds give a single run with one mark at its end.
		fillPoints(output);

		marks.ensureCapacity(1, false);
		marks.values[0] = output.size();
	}

	/**
	 * Starts from the range of the first edge and widens it with each later edge, then applies
	 * fillCorners for this ring. An empty edge list gives the tile's own bounds.
	 */
	private static void fillFromEdges(DataObject lodging, int[] min, int[] max) {
		int[] edgeIds = (int[])lodging.getObjectAt((short)0);
		int ptr = lodging.getOffsetAt(0);
		int length = lodging.getLengthAt(0);

		Tile tile = (Tile)lodging.node;

		if(length > 0) {
			tile.readRange(edgeIds[ptr], min, max);

			for(int n=1; n<length; ++n) {
				tile.widenBounds(edgeIds[ptr+n], min, max);
			}

			tile.fillCorners(lodging.index+1, min, max);
		}
		else for(int c=0; c<min.length; ++c) {
			min[c] = tile.getMinCoords()[c];
			max[c] = tile.getMaxCoords()[c];
		}
	}

	/**
	 * Reads a single point, so the box is degenerate, with max equal to min.
	 */
	private static void fillFromSpan(DataObject record, int[] min, int[] max) {
		((Tile)record.node).readBounds(record, min);

		for(int c=0; c<max.length; ++c) max[c] = min[c];
	}

	public final void fillRange(int[] min, int[] max) {
		// Linked objects use the union of all ring ranges; with no rings, the source state's
		// bounds are copied.
		if (link != null) {
			LinkCursor attr = link;
			ObjectList rings = attr.target;

			if (rings.size == 0) {
				System.arraycopy(attr.source.state.min, 0, min, 0, min.length);
				System.arraycopy(attr.source.state.max, 0, max, 0, max.length);

				return;
			}

			RingRef probe = (RingRef)rings.elements[0];
			probe.ring.hasStoredLevels();

			probe.ring.readRange(probe.index, min, max);

			for (int i = 1; i < rings.size; ++i) {
				probe = (RingRef)rings.elements[i];
				probe.ring.hasStoredLevels();

				probe.ring.widenBounds(probe.index, min, max);
			}

			return;
		}

		getBlockData().hasStoredLevels();

		switch (getSchema().kind) {
			case 1:
				fillFromSpan(this, min, max);
				return;

			case 2:
				// The object's index is 0-based, but readRange takes a 1-based id.
				getBlockData().readRange(index+1, min, max);
				return;

			case 3:
				fillFromEdges(this, min, max);
				return;

			case 4:
				DataObject value = enterIntoAt((short) 0, new PointReader());

				fillFromSpan(value, min, max);
				return;

			case 5:
				value = enterIntoAt((short) 0, new PointReader());

				if (value != null) {
					getBlockData().readRange(value.index + 1, min, max);
					return;
				} else
					for (int n = 0; n < getHeader().getDimension(); ++n) {
						min[n] = Integer.MIN_VALUE;
						max[n] = Integer.MIN_VALUE;
					}

				return;

			case 6:
				DataObject parts = offsetInto(0, new PolygonBuilder());

				if (parts.getLength() > 0) {
					// Only the ring of part 0 supplies the range.
					fillFromEdges(parts.descendInto(0, parts).enterInto(parts), min, max);
					return;
				} else
					for (int n = 0; n < getHeader().getDimension(); ++n) {
						min[n] = Integer.MIN_VALUE;
						max[n] = Integer.MIN_VALUE;
					}

				return;

			default:
				throw new UnsupportedTypeException();
		}
	}
}

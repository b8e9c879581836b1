/*
 * Turns ring references collected from tiles into point lists. fillPolygon clears offsets and
 * writes the outer ring through fillRingPoints. Then, for each RingKey, it finds the owner row
 * whose first int is the ring id, appends one ring per routable link, and records the running
 * point count after each ring. addPolygon joins strips end to end and bridges gaps between
 * unrelated ends by walking rectangle corners through addEdge; fillSegments only concatenates
 * strips.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import prirotor.PointArray;

// Methods used to extract geometries
final class GeometryHelpers {
	private static final Logger log = Logger.get("prirotor.GeometryHelpers");

	/**
	 * Integer y on the line through (ax, ay) and (bx, by) at x, truncated: (0,0) to (10,20) at x =
	 * 5 gives 10; equal ax and bx divide by zero.
	 */
	private static int interpolate(final int ax, final int ay, final int bx, final int by, final int x) {
		final int i = (by - ay) * (x - ax) / (bx - ax) + ay;
		return i;
	}

	/**
	 * coords and coords2 are one-element boxes for x and y, changed in place. A point outside the
	 * rectangle pt3..pt4 gets at most one coordinate snapped onto the rectangle pt..pt2. In corner
	 * zones, interpolate tests against the lines joining matching corners of the two rectangles
	 * decide whether y or x snaps. A point inside pt3..pt4 is left alone.
	 */
	static final void clipEdge(final int coords[], final int coords2[], final int pt[], final int pt2[], final int pt3[], final int pt4[]) {
		boolean above = false;
		boolean below = false;
		boolean left = false;
		boolean right = false;
		if (coords[0] < pt3[0]) left = true;
		else if (coords[0] > pt4[0]) right = true;
		if (coords2[0] < pt3[1]) below = true;
		else if (coords2[0] > pt4[1]) above = true;
		if (below && (!left || coords2[0] <= interpolate(pt[0], pt[1], pt3[0], pt3[1], coords[0])) && (!right || coords2[0] <= interpolate(pt2[0], pt[1], pt4[0], pt3[1], coords[0]))) coords2[0] = pt[1];
		else if (above && (!left || coords2[0] >= interpolate(pt3[0], pt4[1], pt[0], pt2[1], coords[0])) && (!right || coords2[0] >= interpolate(pt4[0], pt4[1], pt2[0], pt2[1], coords[0]))) coords2[0] = pt2[1];
		else if (left && (!below || coords2[0] > interpolate(pt[0], pt[1], pt3[0], pt3[1], coords[0])) && (!above || coords2[0] < interpolate(pt3[0], pt4[1], pt[0], pt2[1], coords[0]))) coords[0] = pt[0];
		else if (right && (!below || coords2[0] > interpolate(pt2[0], pt[1], pt4[0], pt3[1], coords[0])) && (!above || coords2[0] < interpolate(pt4[0], pt4[1], pt2[0], pt2[1], coords[0]))) coords[0] = pt2[0];
	}

	/**
	 * Clears points and builds one ring from the holder's path, bounded by its NetworkBuilder
	 * rectangle.
	 */
	static void fillRingPoints(final GeometrySink their, final PointArray points) {
		final ObjectList result = their.holder.target;
		points.resize(0);
		addPolygon(result, their.holder, points);
	}

	/**
	 * Corner 0 is (max x, min y), 1 (max x, max y), 2 (min x, max y), 3 (min x, min y), so 0 to 3
	 * goes once around.
	 */
	private static final void addCorner(final int corner, final int min[], final int max[], final PointArray points) {
		points.append();
		if (corner < 2) points.setX(points.size() - 1, max[0]);
		else points.setX(points.size() - 1, min[0]);
		if (corner > 0 && corner < 3) points.setY(points.size() - 1, max[1]);
		else points.setY(points.size() - 1, min[1]);
	}

	private static void addPolygon(final ObjectList path, final LinkCursor cursor, final PointArray points) {
		int checkC = 0;
		int checkA = 0;
		int prev = 0;
		final NetworkBuilder state = cursor.source.state;
		final int count = path.size;
		// An empty path becomes the whole rectangle as its four corners.
		if (count == 0) {
			addCorner(0, state.min, state.max, points);
			addCorner(1, state.min, state.max, points);
			addCorner(2, state.min, state.max, points);
			addCorner(3, state.min, state.max, points);
			return;
		}
		final RingRef first = (RingRef)path.items[checkA];
		RingRef rr1 = null;
		RingRef rr2 = null;
		int i;
		for (i = 0; i < count; ++i) {
			rr2 = (RingRef)path.items[i];
			if (i - 1 >= 0) rr1 = (RingRef)path.items[i - 1];
			final DataObject strip = DataObject.forRoot(rr2.ring, rr2.index);
			// Slots 0 and 1 hold the strip's start and end corner ids; reversed strips swap them.
			int k = strip.getIntAt((short)0);
			int next = strip.getIntAt((short)1);
			if (rr2.reversed) {
				int tmp = k;
				k = next;
				next = tmp;
			}
			boolean swap = true;
			// prev is 0 only before the first strip. A strip starting where the previous one ended
			// in the same tile is appended with swap true; other gaps after the first strip are
			// bridged along the rectangle.
			if (k != prev || rr1.ring != rr2.ring) {
				swap = false;
				if (prev != 0) {
					final int[] fromCoords = new int[2];
					final int[] toCoords = new int[2];
					getCornerCoords(prev, rr1.ring, fromCoords);
					getCornerCoords(k, rr2.ring, toCoords);
					addEdge(points, state.min, state.max, state.span, state.scratch, fromCoords, toCoords);
				}
			}
			PolygonBuilder.appendStrip(points, rr2.ring, strip, rr2.reversed, swap);
			prev = next;
			if (i == 0) checkC = k;
		}
		// Closes the ring from the last strip's end back to the first strip's start when they
		// differ.
		i = i - 1;
		rr2 = (RingRef)path.items[i];
		if (checkC != prev || rr2.ring != first.ring) {
			int[] fromCoords = new int[2];
			int[] toCoords = new int[2];
			getCornerCoords(prev, rr2.ring, fromCoords);
			getCornerCoords(checkC, first.ring, toCoords);
			addEdge(points, state.min, state.max, state.span, state.scratch, fromCoords, toCoords);
		}
		return;
	}

	/**
	 * Reads int slots 1 and 2 of vertex row corner as x and y.
	 */
	private static final void getCornerCoords(final int corner, final Tile tile, final int coords[]) {
		final int x = tile.vertices.getIntAt(corner, (short)1);
		final int y = tile.vertices.getIntAt(corner, (short)2);
		coords[0] = x;
		coords[1] = y;
	}

	/**
	 * Identical ends add nothing. Both ends are clipped in place, then swapAt gives each a
	 * boundary code whose top three bits are the side. Integer.MAX_VALUE for either end adds
	 * nothing. Corners run from the start side up to, not including, the end side (1 to 3 adds 1
	 * and 2). On the same side with the larger start code, all four are added.
	 */
	private static void addEdge(final PointArray result, final int min[], final int max[], final int span[], final int tmp[], final int from[], final int to[]) {
		if (from[0] != to[0] || from[1] != to[1]) {
			final int[] b = new int[1];
			final int[] c = new int[1];
			b[0] = from[0];
			c[0] = from[1];
			clipEdge(b, c, min, max, span, tmp);
			from[0] = b[0];
			from[1] = c[0];
			b[0] = to[0];
			c[0] = to[1];
			clipEdge(b, c, min, max, span, tmp);
			to[0] = b[0];
			to[1] = c[0];
			final int side = WebMapUtils.swapAt(from[0], from[1], min, max);
			final int side2 = WebMapUtils.swapAt(to[0], to[1], min, max);
			if (side == Integer.MAX_VALUE || side2 == Integer.MAX_VALUE) return;
			int i = side >> 29;
			final int sideEnd = side2 >> 29;
			if (i == sideEnd && side > side2) for (int a = i; a < i + 4; a++)
				addCorner(a % 4, min, max, result);
			else for (; i != sideEnd; i = (i + 1) % 4)
				addCorner(i, min, max, result);
		}
	}

	/**
	 * Appends each referenced ring's edge block in order, with no corners between them.
	 */
	static void fillSegments(final GeometrySink their, final PointArray points) {
		final ObjectList result = their.holder.target;
		points.resize(0);
		for (int i = 0; i < result.size; i++) {
			final RingRef r = (RingRef)result.items[i];
			final PrimitiveTable arcs = r.ring.edges;
			final DataObject segment = DataObject.forBlock(arcs, their.owner, r.index);
			PolygonBuilder.appendStrip(points, r.ring, segment, r.reversed, false);
		}
	}

	public static void fillPolygon(final PolygonBuilder self, final LinkCursor cursor, final PointArray points, final IntList offsets) {
		// Capacity 0 sets size to 0, emptying offsets but keeping its array.
		offsets.ensureCapacity(0, false);
		fillRingPoints(self, points);
		// Running totals: an outer ring of 5 points and a hole of 4 give 5 and 9.
		offsets.add(points.size());
		final Connector connector = ((LinkRefCursor)cursor).source;
		ObjectList refs = ((LinkRefCursor)cursor).linkSource;
		final ObjectList result = new ObjectList();
		for (int i = 0; i < refs.size; i++) {
			final RingKey key = (RingKey)refs.items[i];
			final Tile tile = key.ring;
			final int ringId = key.index;
			final PrimitiveTable set = self.getPrimitives();
			final short id = set.info.code;
			PrimitiveTable sub;
			DataObject owner;
			if ((sub = tile.findEntry(id)) != null) {
				int j = 0;
				// Rows 1 to counts[0] are scanned for a first int equal to ringId; with no match,
				// the owner stays unlinked, which is logged and skipped.
				while (true) {
					if (j >= sub.counts[0]) {
						owner = new DataObject();
						break;
					}
					final DataObject q = DataObject.wrap(sub, (short)0, tile, j + 1);
					if (q.getLength() != 0 && ((int[])q.getObject())[q.getOffset()] == ringId) {
						owner = DataObject.forBlock(sub, tile, j + 1);
						break;
					}
					j++;
				}
			} else owner = new DataObject();
			if (!owner.isLinked()) log.error("Polygon that references ring not found");
			else {
				owner = owner.offsetBy(0);
				// Entry 0 holds the ring id, so links start at 1; each link with a found route
				// adds one ring.
				for (int j = 1; j < owner.getLength(); j++) {
					result.resize(0, false);
					final int linkId = owner.descend(j).getInt();
					if (connector.state.findRoute(key.ring, linkId, result, new ObjectList(), connector.output)) {
						addPolygon(result, cursor, points);
						offsets.add(points.size());
					}
				}
			}
		}
	}
}

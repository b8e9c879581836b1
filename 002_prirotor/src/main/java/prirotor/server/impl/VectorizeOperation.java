package prirotor.server.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.algorithm.PointLocation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.simplify.TopologyPreservingSimplifier;

import prirotor.map.TextAccessors;
import prirotor.misc.ConfigNode;

/**
 * Turns the category raster of its source into polygons, tile by tile: the cells of each
 * category are traced into rings (outer rings counter-clockwise, holes clockwise), simplified
 * within the tolerance, and each polygon is written to the tile stores under its category and
 * the tile's name. The raster itself is passed on unchanged; a tile that its source skips as
 * lying wholly in one category is written as one box of that category.
 */
public final class VectorizeOperation extends BaseReader {

	private static final Logger log = LogManager.getLogger("com.mivalor.areafiltering.Vectorizer");

	/** Directions of the cell sides, counter-clockwise: east, north, west, south. */
	private static final int[] DX = { 1, 0, -1, 0 };
	/**
	 * DX and DY are indexed by direction d, as are the bits of the edge table in trace; (d + 1) %
	 * 4 turns left.
	 */
	private static final int[] DY = { 0, 1, 0, -1 };

	/**
	 * A traced ring, kept for a viewer when recordLines is set.
	 */
	public static final class Polyline {
		private final double[] xs;
		private final double[] ys;
		private final int colorIndex;

		Polyline(double[] xs, double[] ys, int colorIndex) {
			this.xs = xs;
			this.ys = ys;
			this.colorIndex = colorIndex;
		}

		/** The x and y coordinates; closed repeats the first point at the end. */
		public final double[][] getCoordinates(boolean closed) {
			// The points from addRing end with a repeat of the first, so open drops that last
			// point.
			final int n = closed ? this.xs.length : this.xs.length - 1;
			final double[] x = new double[n];
			final double[] y = new double[n];
			System.arraycopy(this.xs, 0, x, 0, n);
			System.arraycopy(this.ys, 0, y, 0, n);
			return new double[][] { x, y };
		}

		/** The category value inside the ring. */
		public final int getColorIndex() {
			return this.colorIndex;
		}

		/** The category outside the ring, which varies along it, so none. */
		public final int getSecondColorIndex() {
			// Cell values run from 0 to 255, so Integer.MIN_VALUE never matches a category.
			return Integer.MIN_VALUE;
		}
	}

	/** When set, the rings of the last tile are kept in lines. */
	public boolean recordLines = false;
	public final ArrayList<Polyline> lines = new ArrayList<>();

	private final double tolerance;
	private final TileStore[] stores;

	public VectorizeOperation(String name, BaseReader source, double tolerance, TileStore[] stores) {
		super(name, source);
		this.tolerance = tolerance;
		this.stores = stores;
	}

	/**
	 * From a filter configuration: name, input (the previous filter by default), tolerance, and
	 * the stores as XmlDirectoryExporter and SqlGeometryStore sub-nodes.
	 */
	public VectorizeOperation(ConfigNode config, Map<String, Object> context) throws ConfigException2 {
		super(config.getValue("name", "unnamed"), (BaseReader) context.get(config.getValue("input", "_prev_")));
		// Registered under its own name, so a later filter can give that name as its input.
		context.put(getName(), this);
		// A tolerance of 0, the default, turns simplification off.
		this.tolerance = config.getValue("tolerance", 0.0);
		final ArrayList<TileStore> stores = new ArrayList<>();
		for (ConfigNode node : config.getSubNodes("XmlDirectoryExporter"))
			stores.add(new XmlDirectoryExporter(node));
		for (ConfigNode node : config.getSubNodes("SqlGeometryStore"))
			stores.add(new SqlGeometryStore(node));
		this.stores = stores.toArray(new TileStore[stores.size()]);
	}

	@Override
	public final TextAccessors createAccessors(Envelope2 box, int width, int height, String identifier) throws ConfigException2 {
		final TextAccessors raster;
		try {
			raster = getParent().createAccessors(box, width, height, identifier);
		} catch (SkipException skip) {
			// The tile lies wholly in one category: its box is that category's polygon.
			final double[] x = { box.x, box.getMaxX(), box.getMaxX(), box.x, box.x };
			final double[] y = { box.y, box.y, box.getMaxY(), box.getMaxY(), box.y };
			for (TileStore store : this.stores) {
				final TileStore.TileWriter writer = store.openWriter(identifier);
				final ArrayList<double[]> xs = new ArrayList<>();
				final ArrayList<double[]> ys = new ArrayList<>();
				xs.add(x);
				ys.add(y);
				writer.write(xs, ys, skip.category, identifier);
				writer.close();
			}
			// Rethrown so that the filters after this one also treat the tile as skipped.
			throw skip;
		}
		// The time measured covers tracing and writing, not the source's work.
		final long start = System.currentTimeMillis();
		final HashMap<Integer, ArrayList<Polygon>> polygons = trace(raster, box);
		// Only the rings of the tile being done are kept.
		if (this.recordLines)
			this.lines.clear();
		for (TileStore store : this.stores) {
			final TileStore.TileWriter writer = store.openWriter(identifier);
			for (Map.Entry<Integer, ArrayList<Polygon>> category : polygons.entrySet()) {
				// The key is a cell value from 0 to 255, used as an index into the raster's
				// strings; a category with no name is not written.
				final String name = raster.cache.strings[category.getKey()];
				if (name == null)
					continue;
				for (Polygon polygon : category.getValue()) {
					final ArrayList<double[]> xs = new ArrayList<>();
					final ArrayList<double[]> ys = new ArrayList<>();
					addRing(polygon.getExteriorRing(), xs, ys);
					for (int i = 0; i < polygon.getNumInteriorRing(); i++)
						addRing(polygon.getInteriorRingN(i), xs, ys);
					writer.write(xs, ys, name, identifier);
				}
			}
			writer.close();
		}
		if (this.recordLines)
			for (Map.Entry<Integer, ArrayList<Polygon>> category : polygons.entrySet())
				for (Polygon polygon : category.getValue()) {
					final ArrayList<double[]> xs = new ArrayList<>();
					final ArrayList<double[]> ys = new ArrayList<>();
					addRing(polygon.getExteriorRing(), xs, ys);
					// Only the outer ring of each polygon is recorded.
					this.lines.add(new Polyline(xs.get(0), ys.get(0), category.getKey()));
				}
		log.trace("Vectorizer " + getName() + ", " + (System.currentTimeMillis() - start) + "ms");
		return raster;
	}

	/**
	 * A tile that is done again is first cleaned from the stores.
	 */
	@Override
	public final void forward(String message) {
		// The stores drop the tile before the message goes on, so a tile done again does not keep
		// its old polygons.
		for (TileStore store : this.stores)
			store.cleanTile(message);
		super.forward(message);
	}

	private static void addRing(org.locationtech.jts.geom.LineString ring, ArrayList<double[]> xs, ArrayList<double[]> ys) {
		final Coordinate[] coordinates = ring.getCoordinates();
		final double[] x = new double[coordinates.length];
		final double[] y = new double[coordinates.length];
		for (int i = 0; i < coordinates.length; i++) {
			x[i] = coordinates[i].x;
			y[i] = coordinates[i].y;
		}
		xs.add(x);
		ys.add(y);
	}

	/**
	 * Traces the polygons of every category of the raster. Row 0 of the raster is the lowest (the
	 * south edge of the box). Each side between two cells of different categories, or at the
	 * raster's edge, is an edge directed so that its cell lies on its left; edges are followed
	 * into rings taking, at every grid vertex, the leftmost turn of the same category, so cells
	 * that touch only at a corner get rings of their own.
	 */
	private HashMap<Integer, ArrayList<Polygon>> trace(TextAccessors raster, Envelope2 box) {
		final int w = raster.getWidth();
		final int h = raster.getHeight();
		final HashMap<Integer, ArrayList<Polygon>> result = new HashMap<>();
		// An empty raster yields no polygons.
		if (w == 0 || h == 0)
			return result;
		// Vertices form a (w + 1) by (h + 1) grid, vertex (x, y) at index y * stride + x.
		final int stride = w + 1;
		// bit d: an edge leaves the vertex in direction d
		final byte[] edges = new byte[stride * (h + 1)];
		// Marks the edges already followed, so each edge ends up in exactly one ring.
		final byte[] used = new byte[stride * (h + 1)];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				final int v = cell(raster, x, y);
				// Each side is added as an edge only where the neighbour differs or the raster
				// ends, directed so that this cell lies on its left.
				if (y == 0 || cell(raster, x, y - 1) != v)
					edges[y * stride + x] |= 1; // bottom side, east
				if (x == w - 1 || cell(raster, x + 1, y) != v)
					edges[y * stride + x + 1] |= 2; // right side, north
				if (y == h - 1 || cell(raster, x, y + 1) != v)
					edges[(y + 1) * stride + x + 1] |= 4; // top side, west
				if (x == 0 || cell(raster, x - 1, y) != v)
					edges[(y + 1) * stride + x] |= 8; // left side, south
			}
		}
		// For example, a box 100 wide over 50 cells gives a cell width of 2.
		final double cellWidth = box.width / w;
		final double cellHeight = box.height / h;
		final HashMap<Integer, ArrayList<Coordinate[]>> shells = new HashMap<>();
		final HashMap<Integer, ArrayList<Coordinate[]>> holes = new HashMap<>();
		for (int vertex = 0; vertex < edges.length; vertex++) {
			for (int d = 0; d < 4; d++) {
				if ((edges[vertex] & (1 << d)) == 0 || (used[vertex] & (1 << d)) != 0)
					continue;
				// Every edge of the ring keeps this category on its left.
				final int category = leftCell(raster, vertex % stride, vertex / stride, d);
				final ArrayList<Coordinate> ring = new ArrayList<>();
				int at = vertex;
				int dir = d;
				int previous = -1;
				do {
					used[at] |= 1 << dir;
					// A vertex is added only where the direction changes, so straight runs of
					// sides give one segment.
					if (dir != previous)
						ring.add(new Coordinate(box.x + (at % stride) * cellWidth, box.y + (at / stride) * cellHeight));
					previous = dir;
					final int x = at % stride + DX[dir];
					final int y = at / stride + DY[dir];
					at = y * stride + x;
					dir = nextDirection(raster, edges, at, x, y, dir, category);
				} while (at != vertex || dir != d);
				// The ring closed in the direction it started in, so its first vertex lies inside
				// a straight run and is dropped.
				if (dir == previous)
					ring.remove(0);
				// The first point is repeated at the end, as a JTS ring requires.
				ring.add(new Coordinate(ring.get(0)));
				final Coordinate[] coordinates = ring.toArray(new Coordinate[ring.size()]);
				(Orientation.isCCW(coordinates) ? shells : holes).computeIfAbsent(category, k -> new ArrayList<>()).add(coordinates);
			}
		}
		for (Map.Entry<Integer, ArrayList<Coordinate[]>> category : shells.entrySet())
			result.put(category.getKey(), toPolygons(category.getValue(), holes.get(category.getKey()), cellWidth, cellHeight));
		return result;
	}

	/** The next edge of the category: the leftmost turn, else straight on, else right. */
	private static int nextDirection(TextAccessors raster, byte[] edges, int vertex, int x, int y, int dir, int category) {
		// Turns 1, 0 and 3 are left, straight on and right; the way back is never taken.
		for (int turn : new int[] { 1, 0, 3 }) {
			final int next = (dir + turn) % 4;
			if ((edges[vertex] & (1 << next)) != 0 && leftCell(raster, x, y, next) == category)
				return next;
		}
		// Reached only when no edge of the category leaves the vertex.
		throw new IllegalStateException("Open ring at " + x + "," + y);
	}

	/** The category of the cell on the left of the edge leaving vertex (x, y) in direction d. */
	private static int leftCell(TextAccessors raster, int x, int y, int d) {
		// Only called for an edge that exists, whose left cell always lies inside the raster.
		switch (d) {
		case 0:
			return cell(raster, x, y);
		case 1:
			return cell(raster, x - 1, y);
		case 2:
			return cell(raster, x - 1, y - 1);
		default:
			return cell(raster, x, y - 1);
		}
	}

	private static int cell(TextAccessors raster, int x, int y) {
		// Cells are read as unsigned values from 0 to 255.
		return raster.getCell(x, y) & 0xff;
	}

	/**
	 * Puts each hole into the smallest outer ring around it and simplifies the polygons.
	 */
	private ArrayList<Polygon> toPolygons(ArrayList<Coordinate[]> shells, ArrayList<Coordinate[]> holes, double cellWidth, double cellHeight) {
		final ArrayList<ArrayList<LinearRing>> shellHoles = new ArrayList<>();
		for (int i = 0; i < shells.size(); i++)
			shellHoles.add(new ArrayList<LinearRing>());
		if (holes != null) {
			for (Coordinate[] hole : holes) {
				// a point inside the hole: a quarter cell to the right of its first edge
				final Coordinate a = hole[0];
				final Coordinate b = hole[1];
				final double length = Math.hypot(b.x - a.x, b.y - a.y);
				final Coordinate inside = new Coordinate((a.x + b.x) / 2 + (b.y - a.y) / length * cellWidth / 4,
						(a.y + b.y) / 2 - (b.x - a.x) / length * cellHeight / 4);
				int best = -1;
				double bestArea = Double.MAX_VALUE;
				for (int i = 0; i < shells.size(); i++) {
					if (!PointLocation.isInRing(inside, shells.get(i)))
						continue;
					final double area = Math.abs(org.locationtech.jts.algorithm.Area.ofRing(shells.get(i)));
					// The smallest outer ring around the point is the innermost one where outer
					// rings of a category nest.
					if (area < bestArea) {
						bestArea = area;
						best = i;
					}
				}
				// A hole that no outer ring contains is left out.
				if (best >= 0)
					shellHoles.get(best).add(GeometryFactoryHolder.geometryFactory.createLinearRing(hole));
			}
		}
		final ArrayList<Polygon> polygons = new ArrayList<>();
		for (int i = 0; i < shells.size(); i++) {
			final ArrayList<LinearRing> inner = shellHoles.get(i);
			Polygon polygon = GeometryFactoryHolder.geometryFactory.createPolygon(
					GeometryFactoryHolder.geometryFactory.createLinearRing(shells.get(i)), inner.toArray(new LinearRing[inner.size()]));
			if (this.tolerance > 0) {
				final Geometry simplified = TopologyPreservingSimplifier.simplify(polygon, this.tolerance);
				// The simplified geometry is used only if it is still a non-empty polygon;
				// otherwise the traced one stays.
				if (simplified instanceof Polygon && !simplified.isEmpty())
					polygon = (Polygon) simplified;
			}
			polygons.add(polygon);
		}
		return polygons;
	}
}

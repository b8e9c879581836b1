/*
 * Loads the routing graph tiles of one level on demand from a geo database, keeps them in an id
 * map, a spatial grid and a size-weighted LRU list, links each new tile to its neighbours, and
 * evicts unreferenced tiles once the size limit is passed. loadTile and loadTilesAround read Node,
 * Link and link-class objects outside any lock, then build, connect and register tiles while
 * holding the lock on this object. Each tile handed to a cache is retained, and callers hand it
 * back through releaseTiles, which lowers reference counts and drives eviction. Every database
 * read is made while holding the lock on the database object. The class also finds the nearest
 * accessible link, rebuilds link geometry across resolutions, simplifies lines and computes route
 * headings.
 */
package prirotor.server.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import prirotor.ClassObject;
import prirotor.DataObject;
import prirotor.GeoDatabase;
import prirotor.GeoDataset;
import prirotor.GeoIterator;
import prirotor.GeoObject;
import prirotor.LoadJob;
import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.SharedResources;
import prirotor.TileArray;
import prirotor.misc.ConfigNode;
import prirotor.misc.PointFunctions;

public final class RouteGraphTiles {
	private static final Logger LOG;
	
	GeoDatabase database;
	GeoDataset dataset;
	private String className;
	int level;
	private int resolution;
	int levelCount;
	private short nodeClassId;
	/**
	 * Per-axis coordinate factors of the dataset; computeDirections uses them to weight x and y
	 * deltas before taking angles.
	 */
	double xScale, yScale;
	/**
	 * 1 for the degree unit codes and 0 for the metre code; an unknown code is logged and leaves
	 * the default 0.
	 */
	int lengthUnit;

	/**
	 * Turn-restriction libraries indexed by the library index unpacked from a tile id; null slots
	 * stand for libraries not yet opened.
	 */
	private final List<DatasetOpener> libraries;
	/**
	 * Loaded tiles by tile id, always changed together with tileIndex and only while holding the
	 * lock on this object.
	 */
	private final Map<Long, RouteTile> tiles;
	/**
	 * Grid cell size grows with the level: level 0 gives 8000, level 2 gives 8000 << 2 = 32000.
	 */
	private final SpatialGrid2 tileIndex;
	RoutingScheme settings;
	final LruList lruList;

	public RouteGraphTiles(final ConfigNode config, final int level, final int resolution, final int levelCount, final RoutingScheme settings, final SharedResources resources) throws Exception {
		this.libraries = new ArrayList<>();
		this.tiles = new HashMap<>();
		this.lruList = new LruList();
		this.settings = settings;
		final String databasePath = config.absolutePath(config.getValue("database"));
		final String key = config.getValue("key", "");
		final String datasetName = config.getValue("dataset");
		final String linkClassName = config.getValue("class");
		// The key carries the level, so level 1 reads "graphCacheSize1" and otherwise falls back
		// to the scheme's value for that level.
		final int graphCacheSize = config.getValue("graphCacheSize" + level, settings.graphCacheSizes[level]);
		final int dbCacheSize = config.getValue("dbCacheSize" + level, settings.dbCacheSizes[level]);
		this.tileIndex = new SpatialGrid2(8000 << level);
		this.level = level;
		this.resolution = resolution;
		this.levelCount = levelCount;
		this.className = linkClassName;
		this.database = GeoDatabase.create(databasePath, key, null, resources);
		this.dataset = this.database.getDataset(datasetName, true);
		final ClassObject nodeClass = this.dataset.classObjectByName("Node");
		this.nodeClassId = nodeClass.getId();
		// The limit is in size units of estimateSize, so 500 becomes 500000; without a positive
		// value LruList keeps its own default.
		if(graphCacheSize > 0) {
			this.lruList.maxSize = graphCacheSize * 1000;
		}

		if(dbCacheSize > 0) {
			this.dataset.setMaxCacheSize(dbCacheSize);
		}

		this.xScale = this.dataset.getFactor(0);
		this.yScale = this.dataset.getFactor(1);
		final DataObject coordinateSystem;
		final String unitCode;
		// EPSG unit codes: 9102 and 9122 are degrees, 9001 is metre
		if(!(unitCode = (coordinateSystem = this.dataset.getCoordinateSystem()).getSubobject("units").getArrayValue(0).getSubobject("code").getString()).equals("9102") && !unitCode.equals("9122")) {
			if(unitCode.equals("9001")) {
				this.lengthUnit = 0;
			} else {
				RouteGraphTiles.LOG.warn("Can not decode length unit code=" + unitCode);
			}
		} else {
			this.lengthUnit = 1;
		}
	}

	/**
	 * Returns null when no restriction directory is configured or the file cannot be opened; a
	 * failed open is not cached, so a later call tries again.
	 */
	private synchronized DatasetOpener getLibrary(final long tileId) throws Exception {
		if(this.settings.restrictionDir == null) {
			return null;
		}
		final int libraryIndex = Cluster2.unpackIndex(tileId);
		// 1 if some library was already opened before this call, else 0.
		final int hadLibraries = Collections.frequency(this.libraries, null) < this.libraries.size()?1:0;

		// Pads with null slots so the index can be set; index 3 on an empty list adds four nulls.
		while(this.libraries.size() < libraryIndex + 1) {
			this.libraries.add(null);
		}

		DatasetOpener library;
		if((library = this.libraries.get(libraryIndex)) == null) {
			try {
				final String fileName = libraryIndex + this.settings.restrictionName + this.level;
				final File file = new File(this.settings.restrictionDir, fileName);
				library = new DatasetOpener(file.getAbsolutePath());
			} catch (Exception e) {
				RouteGraphTiles.LOG.info("No restrictions found for library " + libraryIndex + " level " + this.level);
				return null;
			}

			this.libraries.set(libraryIndex, library);
		}

		// The profile access mappers are built only on the call that finds no library opened yet,
		// using the restriction class of the library opened then.
		if(hadLibraries == 0) {
			final ClassObject restrictionClass = library.getTableClass().getArrayItemClass();

			for(int profile = 0; profile < this.settings.transportationTypes.length; ++profile) {
				this.settings.transportationTypes[profile].access = new AttributeMapper(this.settings.transportationTypes[profile].config.getSubNode("restrictionAccess"), restrictionClass);
			}
		}

		return library;
	}

	/**
	 * Fast path: an already loaded tile is retained, moved to the LRU head and attached to the
	 * cache under the lock; otherwise the tile's node point seeds loadTilesAround, which does the
	 * attaching.
	 */
	final void loadTile(final long tileId, final TileCache cache) throws Exception {
		System.currentTimeMillis();
		RouteTile tile;
		synchronized(this) {
			System.currentTimeMillis();
			if((tile = this.tiles.get(tileId)) != null) {
				tile.retain();
				this.lruList.touch(tile);
				new TileNode(tile, cache);
			}
		}

		if(tile == null) {
			final int[] point = new int[this.dataset.getDimension()];
			final GeoObject node;
			(node = getObjectWithRetry(this.dataset, this.nodeClassId, ServerUtils.packWithShift(tileId, 1), this.database)).pointGeometry(point);
			this.loadTilesAround(point[0], point[1], cache, (RouteTile)null);
			System.currentTimeMillis();
			synchronized(this) {
				System.currentTimeMillis();
				// loadTilesAround may not produce the requested tile, so the map is checked again
				// under the lock.
				if((tile = this.tiles.get(tileId)) == null) {
					throw new Exception("Tile " + tileId + " could not be loaded");
				}
			}
		}
	}

	/**
	 * The query box is x±1, y±1, widened to ±9 when connectTile is given so that neighbours it may
	 * link to are included.
	 */
	final void loadTilesAround(final int x, final int y, final TileCache cache, final RouteTile connectTile) throws Exception {
		final int[] min = new int[]{x - 1, y - 1};
		final int[] max = new int[]{x + 1, y + 1};
		if(connectTile != null) {
			min[0] -= 8;
			min[1] -= 8;
			max[0] += 8;
			max[1] += 8;
		}

		// The three tile arrays are paired by position: index i of each is used for the same tile
		// below.
		final GeoIterator nodeIterator = getIteratorWithRetry(this.dataset, "Node", min, max, this.resolution, this.database);
		final TileArray nodeTiles = new TileArray(nodeIterator);
		GeoIterator iterator = getIteratorWithRetry(this.dataset, "Link", min, max, this.resolution, this.database);
		final TileArray linkTiles = new TileArray(iterator);
		iterator = getIteratorWithRetry(this.dataset, this.className, min, max, this.resolution, this.database);
		final TileArray classTiles = new TileArray(iterator);
		System.currentTimeMillis();
		// Only the shared tile state is changed under this lock; the slow database reads above run
		// without it.
		synchronized(this) {
			System.currentTimeMillis();
			final List<RouteTile> newTiles = new ArrayList<>();
			System.currentTimeMillis();
			System.currentTimeMillis();

			for(int index = 0; index < nodeTiles.size(); ++index) {
				final Long id;
				// A tile already loaded is reused; it is retained for the cache only if the cache
				// does not hold it yet, so each cache holds one reference per tile.
				if(this.tiles.containsKey(id = nodeTiles.getTileId(index))) {
					if(connectTile != null) {
						connectTile.tryConnectNeighbours(this.tiles.get(id), x, y);
					}

					if(cache != null && !cache.hasTile(id)) {
						final RouteTile existing;
						(existing = this.tiles.get(id)).retain();
						this.lruList.touch(existing);
						new TileNode(existing, cache);
					}
				} else {
					newTiles.add(new RouteTile(nodeTiles.getTileIterator(index), linkTiles.getTileIterator(index), classTiles.getTileIterator(index), nodeTiles.getTileMinPoint(index), nodeTiles.getTileMaxPoint(index), nodeTiles.getTileId(index), this));
				}
			}

			// Connecting before registerTile keeps the new tile out of its own grid query in
			// connectNeighbors.
			for(final RouteTile tile : newTiles) {
				// A null library is passed on when no restrictions exist for this tile's library.
				tile.loadTurnRestrictions(this.getLibrary(tile.tileId));
				if(this.level > 0) {
					tile.aggregateLinks();
				}

				this.connectNeighbors(tile);
				if(connectTile != null && connectTile.tryConnectNeighbours(tile, x, y) && RouteGraphTiles.LOG.isDebugEnabled()) {
					RouteGraphTiles.LOG.debug("Connect fix done at " + x + ", " + y);
				}

				this.registerTile(tile);
				// touch adds the tile's estimated size to the LRU total on its first insertion.
				this.lruList.touch(tile);
				if(cache != null) {
					tile.retain();
					new TileNode(tile, cache);
				}
			}
		}
	}

	/**
	 * Links the tile to grid neighbours of the same library whose edge meets its own; a tile
	 * spanning x 0..8000 and another starting at x 8000 are joined at x = 8000.
	 */
	private void connectNeighbors(final RouteTile tile) {
		final int[] min = tile.minBounds;
		final int[] max = tile.maxBounds;
		final List candidates;
		if((candidates = this.tileIndex.query(min[0], min[1], max[0], max[1])) == null) {
			return;
		} else {
			final Iterator iterator = candidates.iterator();

			while(iterator.hasNext()) {
				final RouteTile other = (RouteTile)iterator.next();
				// Tiles from different libraries are never connected.
				if(Cluster2.unpackIndex(other.tileId) == Cluster2.unpackIndex(tile.tileId)) {
					if(other.minBounds[0] == max[0]) {
						tile.connectAtX(other, max[0]);
					}

					if(other.maxBounds[0] == min[0]) {
						tile.connectAtX(other, min[0]);
					}

					if(other.minBounds[1] == max[1]) {
						tile.connectAtY(other, max[1]);
					}

					if(other.maxBounds[1] == min[1]) {
						tile.connectAtY(other, min[1]);
					}
				}
			}

		}
	}

	/**
	 * Map and grid must be updated together; removeTile undoes both.
	 */
	private void registerTile(final RouteTile tile) {
		this.tiles.put(tile.tileId, tile);
		this.tileIndex.insert(tile);
	}

	/**
	 * Recomputes the grid cells the tile covers with the same integer division used for insertion;
	 * with cell size 8000, x 7999..16000 covers columns 0..2.
	 */
	final void removeTile(final RouteTile tile) {
		this.tiles.remove(tile.tileId);
		final SpatialGrid2 grid = this.tileIndex;
		final Bounded bounds = tile;
		final int minColumn = bounds.getMin()[0] / grid.cellSize;
		final int maxColumn = bounds.getMax()[0] / grid.cellSize;
		final int minRow = bounds.getMin()[1] / grid.cellSize;
		final int maxRow = bounds.getMax()[1] / grid.cellSize;

		for(int row = minRow; row <= maxRow; ++row) {
			for(int column = minColumn; column <= maxColumn; ++column) {
				// cell key: row in the upper 16 bits, column in the lower 16 bits
				grid.cells.remove((row & 0xffff) << 16 | column & 0xffff, bounds);
			}
		}
	}

	/**
	 * Scans link-class objects in a square of half-width radius and keeps the closest one passable
	 * in at least one direction for the profile. Returns the packed id combined with the link
	 * attribute and writes the segment into segmentIndex[0]; with no match it returns
	 * packWithShift(0, 0) and leaves segmentIndex unchanged.
	 */
	public final long findNearestLink(final int x, final int y, final int radius, final int profile, final int[] segmentIndex) throws RaveException {
		final int[] min = new int[]{x - radius, y - radius};
		final int[] max = new int[]{x + radius, y + radius};
		final GeoIterator iterator = getIteratorWithRetry(this.dataset, this.className, min, max, this.resolution, this.database);
		int bestDistance = Integer.MAX_VALUE;
		long linkId = 0L;
		int linkValue = 0;
		final int[] point = new int[]{x, y};
		final int[] segment = new int[1];
		final GeoObject object = iterator.createGeoObject();
		final PointArray line = new PointArray();
		final AttributeMapper forwardAccess = this.settings.transportationTypes[profile].accessFwd;
		final AttributeMapper reverseAccess = this.settings.transportationTypes[profile].accessRev;
		final AttributeMapper travelDirection = this.settings.dirTravel;
		final boolean[] flags = new boolean[]{true};
		System.currentTimeMillis();
		System.currentTimeMillis();
		final short linkAttribute = iterator.getClassObject().getAttributeId("link");

		while(true) {
			while(iterator.next(object)) {
				final int direction = travelDirection.mapValue(object);
				// Forward use needs forward access and a direction other than 1 or 3; reverse use
				// needs reverse access and a direction other than 0 or 3.
				if(forwardAccess.mapValue(object) != 0 && direction != 1 && direction != 3 || reverseAccess.mapValue(object) != 0 && direction != 0 && direction != 3) {
					object.lineGeometry(line);
					final int distance;
					// A negative distance means no point within radius; ties keep the first link
					// found.
					if((distance = PointFunctions.closestPointOnLine(line, point, radius, new int[2], segment, flags)) >= 0 && distance < bestDistance) {
						bestDistance = distance;
						linkId = ServerUtils.packCoordinates(object.getId());
						linkValue = object.getInt(linkAttribute);
						segmentIndex[0] = segment[0];
					}
				}
			}

			return ServerUtils.packWithShift(linkId, linkValue);
		}
	}

	/**
	 * Descends depth - targetDepth levels through higher-resolution versions, placing the first
	 * version's geometry in result and stitching the rest on by shared end points. The passed
	 * object is reused and overwritten by each iterator step.
	 */
	void collectGeometry(final GeoObject object, final int depth, final int targetDepth, final PointArray result) throws RaveException {
		PointArray piece;
		if(depth <= targetDepth) {
			object.lineGeometry(result);
		} else {
			final GeoIterator higherResVersions;
			synchronized(this.database) {
				higherResVersions = object.getHigherResVersions();
			}

			higherResVersions.next(object);
			this.collectGeometry(object, depth - 1, targetDepth, result);
			List pieces = null;

			while(higherResVersions.next(object)) {
				if(pieces == null) {
					pieces = new ArrayList();
				}

				piece = new PointArray();
				this.collectGeometry(object, depth - 1, targetDepth, piece);
				pieces.add(piece);
			}

			if(pieces != null) {
				// join the pieces onto either end of the result until none is left
				while(pieces.size() > 0) {
					final int remaining = pieces.size();

					for(int index = 0; index < pieces.size(); ++index) {
						piece = (PointArray)pieces.get(index);
						// Appending drops the shared joint: result (0,0)-(5,0) plus piece
						// (5,0)-(9,0) gives (0,0),(5,0),(9,0).
						if(piece.getX(0) == result.getX(result.size() - 1) && piece.getY(0) == result.getY(result.size() - 1)) {
							final int oldSize = result.size();
							result.resize(result.size() + piece.size() - 1);

							for(int point = 1; point < piece.size(); ++point) {
								result.setX(point - 1 + oldSize, piece.getX(point));
								result.setY(point - 1 + oldSize, piece.getY(point));
							}

							pieces.remove(piece);
						} else if(piece.getX(piece.size() - 1) == result.getX(0) && piece.getY(piece.size() - 1) == result.getY(0)) {
							final int oldSize = piece.size();
							// Prepending grows the piece by the result minus its first point, then
							// copies the whole piece back into result.
							piece.resize(result.size() + piece.size() - 1);

							int point;
							for(point = 1; point < result.size(); ++point) {
								piece.setX(point - 1 + oldSize, result.getX(point));
								piece.setY(point - 1 + oldSize, result.getY(point));
							}

							result.resize(piece.size());

							for(point = 0; point < piece.size(); ++point) {
								result.setX(point, piece.getX(point));
								result.setY(point, piece.getY(point));
							}

							pieces.remove(piece);
						}
					}

					// A pass that joined nothing means the rest cannot attach, so it warns and
					// returns with the partial line.
					if(pieces.size() == remaining) {
						RouteGraphTiles.LOG.warn("Subobjects not connected near " + result.getX(0) + " " + result.getY(0));
						return;
					}
				}
			}

		}
	}

	/**
	 * Polls the asynchronous lookup, pausing 50 ms after each miss and holding the database lock
	 * only per call; after 101 misses (about five seconds) it falls back to a blocking read. An
	 * interrupt is printed and polling goes on.
	 */
	static GeoObject getObjectWithRetry(final GeoDataset dataset, final short classId, final long id, final GeoDatabase database) throws RaveException {
		int attempts = 0;

		while(true) {
			final GeoObject object;
			System.currentTimeMillis();
			synchronized(database) {
				System.currentTimeMillis();
				object = dataset.getObjectAsync(classId, id);
			}

			if(object != null) {
				return object;
			}

			if(++attempts > 100) {
				synchronized(database) {
					return dataset.getObject(classId, id);
				}
			}

			try {
				Thread.sleep(50L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same polling scheme as getObjectWithRetry, but an iterator counts only once it is final at
	 * the wanted resolution; one LoadJob is reused across attempts.
	 */
	private static GeoIterator getIteratorWithRetry(final GeoDataset dataset, final String className, final int[] min, final int[] max, final int resolution, final GeoDatabase database) throws RaveException {
		GeoIterator iterator = null;
		int attempts = 0;
		final LoadJob job = new LoadJob();

		while(iterator == null || !iterator.isFinal(resolution)) {
			System.currentTimeMillis();
			synchronized(database) {
				System.currentTimeMillis();
				iterator = dataset.getIteratorAsync(className, min, max, resolution, job);
				new StringBuilder("getIteratorShortLock GeoDatabase ").append(attempts);
			}

			if(iterator != null && iterator.isFinal(resolution)) {
				return iterator;
			}

			if(++attempts > 100) {
				if(RouteGraphTiles.LOG.isDebugEnabled()) {
					RouteGraphTiles.LOG.debug("Reading synchronous, too many retries. " + className + " " + resolution + " " + min[0] + " " + min[1] + " " + max[0] + " " + max[1]);
				}

				synchronized(database) {
					iterator = dataset.getIterator(className, min, max, resolution);
					break;
				}
			}

			try {
				Thread.sleep(50L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		return iterator;
	}

	/**
	 * Needs at least one point, since both ends are always marked kept; kept points are then moved
	 * to the front in order and the array is shrunk, so keep flags T,F,T,F,T turn 5 points into 3.
	 */
	static void simplifyLine(final PointArray points, final int tolerance) {
		final boolean[] keep;
		Arrays.fill(keep = new boolean[points.size()], false);
		keep[0] = true;
		keep[keep.length - 1] = true;
		simplifyRange(points, tolerance, 0, points.size() - 1, keep);
		int count = 0;

		for(int index = 0; index < keep.length; ++index) {
			if(keep[index]) {
				points.setX(count, points.getX(index));
				points.setY(count, points.getY(index));
				++count;
			}
		}

		points.resize(count);
	}

	// Douglas-Peucker: marks the points that lie farther than the tolerance from the chord
	private static void simplifyRange(final PointArray points, final int tolerance, int from, final int to, final boolean[] keep) {
		// The right half is handled by this loop and the left half by recursion; distances are
		// squared, so tolerance 3 keeps points whose squared distance exceeds 9.
		while(to > from + 1) {
			int maxDistance = 0;
			int split = from;
			// The distance test runs only when the chord spans at most 16384 on both axes.
			if(Math.abs(points.getX(from) - points.getX(to)) <= 16384 && Math.abs(points.getY(from) - points.getY(to)) <= 16384) {
				for(int index = from + 1; index < to; ++index) {
					final int distance;
					if((distance = PointFunctions.pointDistance2ToSegment(points.getX(index), points.getY(index), points.getX(from), points.getY(from), points.getX(to), points.getY(to))) > maxDistance) {
						maxDistance = distance;
						split = index;
					}
				}
			} else {
				// long chords are always split in the middle
				maxDistance = tolerance * tolerance + 1;
				// From 0 to 10 splits at index 5.
				split = (from + 1 + to) / 2;
			}

			if(maxDistance <= tolerance * tolerance) {
				return;
			}

			keep[split] = true;
			simplifyRange(points, tolerance, from, split, keep);
			from = split;
		}

	}

	/**
	 * Sets heading from the first point to the first distinct later point and backHeading from the
	 * last distinct earlier point to the last point, in degrees as 90 minus the atan2 angle: a
	 * step along +x gives 90, along +y gives 0. Fewer than two via points give 0 for both.
	 */
	public final void computeDirections(final ReversibleRoute route, final ReversibleRoute endNeighbour, final ReversibleRoute startNeighbour) {
		final ReversibleRoute current = route;
		if(route.viaPoints.size() > 1) {
			double xFactor = this.xScale;
			double yFactor = this.yScale;
			final int startX = current.viaPoints.getX(0);
			final int startY = current.viaPoints.getY(0);
			if(this.lengthUnit == 1) {
				// angular units: scale to a rough metric length, shrinking x with the latitude
				yFactor *= 100000.0D;
				// Takes startY * yScale as a latitude in degrees to shrink x.
				xFactor *= 100000.0D * Math.cos((double)startY * this.yScale * 3.141592653589793D / 180.0D);
			}

			int nextX = current.viaPoints.getX(1);
			int nextY = current.viaPoints.getY(1);
			int index = 1;

			while(startX == nextX && startY == nextY && index < current.viaPoints.size() - 1) {
				++index;
				nextX = current.viaPoints.getX(index);
				nextY = current.viaPoints.getY(index);
			}

			// When all of this route's points coincide, later points are taken from the start of
			// startNeighbour.
			if(startX == nextX && startY == nextY && startNeighbour != null) {
				int neighbourIndex = 0;

				while(startX == nextX && startY == nextY && neighbourIndex < startNeighbour.viaPoints.size() - 1) {
					++neighbourIndex;
					nextX = startNeighbour.viaPoints.getX(neighbourIndex);
					nextY = startNeighbour.viaPoints.getY(neighbourIndex);
				}
			}

			current.heading = (short)((int)(90.0D - Math.atan2((double)(nextY - startY) * yFactor, (double)(nextX - startX) * xFactor) * 180.0D / 3.141592653589793D));
			final boolean startDegenerate = startX == nextX && startY == nextY;

			int lastX = current.viaPoints.getX(current.viaPoints.size() - 1);
			int lastY = current.viaPoints.getY(current.viaPoints.size() - 1);
			int endIndex = current.viaPoints.size() - 2;
			int beforeLastX = current.viaPoints.getX(endIndex);
			int beforeLastY = current.viaPoints.getY(endIndex);

			while(beforeLastX == lastX && beforeLastY == lastY && endIndex > 0) {
				--endIndex;
				beforeLastX = current.viaPoints.getX(endIndex);
				beforeLastY = current.viaPoints.getY(endIndex);
			}

			// When all points coincide, earlier points are taken from the end of endNeighbour.
			if(beforeLastX == lastX && beforeLastY == lastY && endNeighbour != null) {
				int neighbourIndex = endNeighbour.viaPoints.size() - 1;

				while(beforeLastX == lastX && beforeLastY == lastY && neighbourIndex > 0) {
					--neighbourIndex;
					beforeLastX = endNeighbour.viaPoints.getX(neighbourIndex);
					beforeLastY = endNeighbour.viaPoints.getY(neighbourIndex);
				}
			}

			if(beforeLastX == lastX && beforeLastY == lastY) {
				// A missing end direction mirrors the heading: 90 becomes 270, wrapped to -90.
				current.backHeading = (short)(current.heading + 180);
				if(current.backHeading > 180) {
					current.backHeading = (short)(current.backHeading - 360);
				}
			} else {
				current.backHeading = (short)((int)(90.0D - Math.atan2((double)(lastY - beforeLastY) * yFactor, (double)(lastX - beforeLastX) * xFactor) * 180.0D / 3.141592653589793D));
			}

			// A degenerate start mirrors backHeading the same way.
			if(startDegenerate) {
				current.heading = (short)(current.backHeading + 180);
				if(current.heading > 180) {
					current.heading = (short)(current.heading - 360);
				}
			}

		} else {
			current.heading = 0;
			current.backHeading = 0;
		}
	}

	/**
	 * Lowers the reference count of each released tile and moves tiles reaching zero to the LRU
	 * tail. If the total size then exceeds the limit, it evicts from the tail down to 90% of it,
	 * so a limit of 1000000 evicts to 900000.
	 */
	public final synchronized void releaseTiles(final Iterator<TileNode> nodes) {
		while(nodes.hasNext()) {
			final TileNode node = nodes.next();
			final RouteTile tile = node.definition;
			--tile.refCount;
			if(tile.refCount == 0) {
				tile.context.lruList.unlink(tile);
			}
		}

		final LruList lru;
		if((lru = this.lruList).totalSize > lru.maxSize) {
			// evict unreferenced tiles until 90% of the limit is reached
			final int targetSize = (int)((float)lru.maxSize * 0.9F);

			// size() returns the accumulated size, so this checks that some tile weight is left.
			while(lru.totalSize > targetSize && lru.size() > 0) {
				final RouteTile last = (RouteTile)lru.getLast();
				// A referenced tile at the tail ends eviction for this call, even if more space is
				// needed.
				if(last.refCount > 0) {
					return;
				}

				lru.totalSize -= last.estimateSize();
				final List<RouteTile> detached = new ArrayList<>();
				final RouteTile[] neighbours;
				final int count = (neighbours = last.neighbours).length;

				for(int index = 0; index < count; ++index) {
					final RouteTile neighbour;
					// The detached list keeps a neighbour that fills several slots from being
					// detached twice.
					if((neighbour = neighbours[index]) != null && !detached.contains(neighbour)) {
						neighbour.replaceNeighbour(last);
						detached.add(neighbour);
					}
				}

				// Removing from map and grid before removeLast keeps the evicted tile unreachable
				// by later lookups.
				last.context.removeTile(last);
				lru.removeLast();
			}
		}

	}

	/**
	 * Returns the grid entries whose cells cover the point, or null when none do.
	 */
	public final synchronized List<Bounded> getTileLinks(final int x, final int y) {
		return this.tileIndex.query(x, y, x, y);
	}

	/**
	 * Calls DatasetOpener.shutDownAll once for each opened library slot, then closes the database.
	 */
	public final synchronized void close() {
		final Iterator<DatasetOpener> iterator = this.libraries.iterator();

		while(iterator.hasNext()) {
			final DatasetOpener library;
			if((library = iterator.next()) != null) {
				DatasetOpener.shutDownAll();
			}
		}

		this.database.close();
	}

	static {
		LOG = LogManager.getLogger("prirotor.server.routemodule.RouteGraph");
	}
}

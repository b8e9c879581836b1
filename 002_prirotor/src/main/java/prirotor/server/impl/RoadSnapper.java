package prirotor.server.impl;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.GeoDatabase;
import prirotor.GeoDataset;
import prirotor.GeoIterator;
import prirotor.GeoObject;
import prirotor.LoadJob;
import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.misc.PointFunctions;

/**
 * This class is a front end to query a Route Engine file for links in a radius around a geocoordinate.
 */
public final class RoadSnapper {

	public static abstract class Filter2 {
		public abstract boolean accepts(int linkId);
	}

	private static final Logger log = LogManager.getLogger("com.mivalor.route.roads.RoadDatabase");
	public GeoDataset dataset;

	/** Open the road database for querying road links */
	public RoadSnapper(@NonNull String pathName, int cacheSizeMb) throws IOException {
		try {
			GeoDatabase database = GeoDatabase.create(pathName + '/' + "Roads", null); // open DB
			// The cache size is given as cacheSizeMb times 1000.
			database.setMaxCacheSize(cacheSizeMb * 1000); // Set a cache size for proper query performance
			dataset = database.getDataset("T0Nav");
		} catch (RaveException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Find the nearest link inside given radius around given location
	 * @return Link, if result was found */
	@Nullable
	public final LinkWeight findNearest(double lat, double lng, double maxDistance, @NonNull Filter2 linkFilter) throws IOException {
		final double minStep = 100d;
		// Widen the search radius step by step and return the first link found. The result is
		// therefore not guaranteed to be the closest one by distance.

		int numSteps = (int) Math.ceil(maxDistance / minStep);
		double step = maxDistance / numSteps;
		for (int i = 0; i < numSteps; i++) {
			LinkWeight found = findLinkWithin(lat, lng, step * (i+1), linkFilter);
			if (found != null) return found;
		}

		return null;
	}

	@Nullable
	private LinkWeight findLinkWithin(double lat, double lng, double maxDistance, @NonNull Filter2 linkFilter) throws IOException {
		LinkWeight linkWeight = null;
		try {
			long t = System.currentTimeMillis();
			// Query tile range around location
			int lngInt = (int) Math.round(lng / dataset.getFactor(0));
			int latInt = (int) Math.round(lat / dataset.getFactor(1));
			// 111111 is roughly metres per degree. The longitude offset is widened by the cosine
			// of the latitude.
			int offsetX = (int) Math.round(maxDistance / 111111d / GeoUtil.cosDegrees(lat) / dataset.getFactor(0));
			int offsetY = (int) Math.round(maxDistance / 111111d / dataset.getFactor(1));
			int[] rangeStart = { lngInt - offsetX, latInt - offsetY },
			   rangeEnd = { lngInt + offsetX, latInt + offsetY };

			GeoIterator it = openIterator(dataset, "Road", rangeStart, rangeEnd, 0, this);

			// Which link is the closest?
			final int NO_LINK_FOUND = -1;
			// The squared half-sum of the offsets is the initial cutoff; only candidates closer
			// than that count.
			int bestDistanceInInt = (offsetX + offsetY) * (offsetX + offsetY) / 4; // maximum distance in actual units
			int bestId = NO_LINK_FOUND;
			int bestRatio = 0;
			int[] bestCoord = null;
			int[] targetPoint = { lngInt, latInt }, candidate = new int[2], candidateRatio = new int[1];
			GeoObject object = it.createGeoObject();
			PointArray pointArray = new PointArray();
			boolean[] isInThisTile = new boolean[] { true };
			final short idAttr = it.getClassObject().getAttributeId("id");
			while (it.next(object)) {
				// Skip links that the filter rejects
				int linkId = object.getInt(idAttr);
				if (!linkFilter.accepts(linkId)) continue;

				object.lineGeometry(pointArray);
				int lastDistance = PointFunctions.closestPointOnLine(pointArray,
					targetPoint, (offsetX + offsetY) / 2, candidate, candidateRatio, isInThisTile);
				if (lastDistance >= 0 && lastDistance < bestDistanceInInt) {
					bestDistanceInInt = lastDistance;
					bestRatio = candidateRatio[0];
					bestId = linkId;
					bestCoord = candidate;

					// Keep the best point and use a fresh array for further candidates.
					candidate = new int[2];
				}
			}

			if (bestId == NO_LINK_FOUND) {
				log.trace("No link found in " + (System.currentTimeMillis()-t) + "ms");
			} else {
				log.trace("Found road link in " + (System.currentTimeMillis()-t) + "ms");
				// candidateRatio is scaled by 10000 and divided back to a fraction.
				linkWeight = new LinkWeight(bestId, bestRatio / 10000f, bestCoord[1] * dataset.getFactor(1),
					bestCoord[0] * dataset.getFactor(0), GeoUtil.packLatLng(lat, lng));
			}

		} catch (RaveException e) { throw new IOException(e); }
		return linkWeight;
	}

	/**
	 * Open an iterator.
	 */
	@NonNull
	private static GeoIterator openIterator(GeoDataset dataset, String clazz,
	                                        int[] topleft, int[] bottomRight, int attrCount, Object mutex) throws RaveException {
		GeoIterator it = null;
		int attempts = 0;
		LoadJob job = new LoadJob();
		// Polls the async iterator every 4 ms. After 100 tries it falls back to a blocking query.
		while (it == null || !it.isFinal(attrCount)) {
			// All dataset queries lock on the mutex; here that is the snapper instance.
			synchronized (mutex) {
				it = dataset.getIteratorAsync(clazz, topleft, bottomRight, attrCount, job);
			}
			if (it == null || !it.isFinal(attrCount)) {
				if (++attempts > 100) {
					synchronized (mutex) { it = dataset.getIterator(clazz, topleft, bottomRight, attrCount); }
					break;
				}
				try {
					Thread.sleep(4);
				} catch (InterruptedException e) {
					log.warn("Thread interrupted", e);
				}
			} else
				break;
		}
		return it;
	}
}

/*
 * Parses the content of shapefile geometry records (points, polygons, polylines) from a
 * little-endian stream into JTS geometries. Each reader charges every field to a
 * ShapeRecordTracker, so a record that claims more data than its declared length fails with
 * ShapeParseException. Each reader also ends with checkComplete, so leftover bytes fail too.
 * Polygons and polylines share one layout: bounding box, part count, point count, part start
 * indices, then XY points, followed by optional Z and M blocks that are read and discarded.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.EndianUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.algorithm.PointLocation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

public final class ShapeFactory {

	private static final Logger logger = LogManager.getLogger("com.mivalor.geoanalytics.shapefile.ShapeFactory");

	public static Point readPoint(InputStream inputStream, boolean hasZ, boolean hasM, ShapeRecordTracker tracker)
	        throws IOException, ShapeParseException {
		// reads x value
		double x = EndianUtils.readSwappedDouble(inputStream);
		// reads y value
		double y = EndianUtils.readSwappedDouble(inputStream);
		// Only X and Y are kept. Z and M are consumed only to keep the stream aligned with the
		// record.
		tracker.advance(2 * Double.BYTES);

		Coordinate coordinate = new Coordinate(x, y);

		// A point record may end right after XY even when hasZ or hasM is set, and isComplete lets
		// those trailing values be absent.
		if (!tracker.isComplete() && hasZ) {
			tracker.advance(Double.BYTES);
			// reads z value
			EndianUtils.readSwappedDouble(inputStream);
		}

		if (!tracker.isComplete() && hasM) {
			tracker.advance(Double.BYTES);
			// reads measure value
			EndianUtils.readSwappedDouble(inputStream);
		}

		tracker.checkComplete();

		return GeometryFactoryHolder.geometryFactory.createPoint(coordinate);
	}

	public static MultiPolygon readPolygon(InputStream inputStream, boolean hasZ, boolean hasM, ShapeRecordTracker tracker)
	        throws IOException, ShapeParseException {
		// reads minimum x
		EndianUtils.readSwappedDouble(inputStream);
		// reads minimum y
		EndianUtils.readSwappedDouble(inputStream);
		// reads maximum x
		EndianUtils.readSwappedDouble(inputStream);
		// reads maximum y
		EndianUtils.readSwappedDouble(inputStream);
		// 4 doubles are read so far
		tracker.advance(4 * Double.BYTES);

		int numberOfParts = readPartCount(inputStream);
		tracker.advance(Integer.BYTES);

		int numberOfPoints = readPointCount(inputStream, numberOfParts);
		tracker.advance(Integer.BYTES);

		// The counts are validated, and the tracker is charged for the full array size, before any
		// array is allocated or read. This way a huge bogus count is rejected against the record
		// length instead of being read.
		tracker.advance(byteCount(numberOfParts, Integer.BYTES));
		int[] parts = readParts(inputStream, numberOfParts);
		// Part starts must be non-decreasing and no larger than the point count, which keeps the
		// copyOfRange ranges below ordered and in bounds.
		checkParts(parts, numberOfPoints);

		tracker.advance(byteCount(numberOfPoints, 2 * Double.BYTES));
		Coordinate[] points = readCoordinates(inputStream, numberOfPoints);

		List<Coordinate[]> shells = new ArrayList<>(); // boundaries in clockwise order
		List<Coordinate[]> holeCoordinates = new LinkedList<>(); // holes in counter clockwise order

		for (int i = 0, first = 0, next = 0; i < numberOfParts; i++, first = next) {
			// Each ring spans from its start index up to the next part's start, and the last ring
			// runs to the end. With parts [0, 5] and 9 points, the rings are points 0-4 and 5-8.
			next = i < numberOfParts - 1 ? parts[i + 1] : points.length;

			Coordinate[] coordinates = Arrays.copyOfRange(points, first, next);

			try {
				// Outer rings are clockwise and holes counter-clockwise. A ring whose orientation
				// JTS cannot determine throws IllegalArgumentException and is logged and dropped.
				if (Orientation.isCCW(coordinates)) {
					holeCoordinates.add(coordinates);
				} else {
					shells.add(coordinates);
				}
			} catch (IllegalArgumentException e) {
				logger.debug("Skipping ring due to '" + e.getMessage() + "'");
			}
		}

		// Creates a list of polygons that contain one shell and zero or more holes
		List<LinearRing> holes = new ArrayList<>();
		List<Polygon> polygons = new ArrayList<>();
		// Each shell becomes one polygon holding every hole whose two middle points lie inside it;
		// for a 5-point hole these are indices 2 and 1. The holes list is reused and cleared after
		// each polygon.
		for (Coordinate[] shell : shells) {
			// finds all holes that are within the current boundary
			for (Coordinate[] hole : holeCoordinates) {
				// Checks if the hole is within the current shell by evaluating if its two middle points are
				// contained in the shell. It should be fine to evaluate only two points for shapefile since the
				// shapefile format does not allow self-intersecting rings or overlapping rings.
				if (PointLocation.isInRing(hole[hole.length / 2], shell) &&
				        PointLocation.isInRing(hole[hole.length / 2 - 1], shell)) {
					holes.add(GeometryFactoryHolder.geometryFactory.createLinearRing(hole));
				}
			}
			// creates a polygon together with all holes inside it
			polygons.add(GeometryFactoryHolder.geometryFactory.createPolygon(
					GeometryFactoryHolder.geometryFactory.createLinearRing(shell),
					holes.toArray(new LinearRing[holes.size()])));
			holes.clear();
		}

		// The Z block and then the M block follow the points. Both pass through readMeasures,
		// which consumes them without keeping the values.
		readMeasures(inputStream, hasZ, numberOfPoints, tracker);
		readMeasures(inputStream, hasM, numberOfPoints, tracker);

		tracker.checkComplete();

		return GeometryFactoryHolder.geometryFactory.createMultiPolygon(polygons.toArray(new Polygon[polygons.size()]));
	}

	public static MultiLineString readPolyline(InputStream inputStream, boolean hasZ, boolean hasM, ShapeRecordTracker tracker)
	        throws IOException, ShapeParseException {

		// reads minimum x
		EndianUtils.readSwappedDouble(inputStream);
		// reads minimum y
		EndianUtils.readSwappedDouble(inputStream);
		// reads maximum x
		EndianUtils.readSwappedDouble(inputStream);
		// reads maximum y
		EndianUtils.readSwappedDouble(inputStream);
		// 4 doubles are read so far
		tracker.advance(4 * Double.BYTES);

		int numberOfParts = readPartCount(inputStream);
		tracker.advance(Integer.BYTES);

		int numberOfPoints = readPointCount(inputStream, numberOfParts);
		tracker.advance(Integer.BYTES);

		tracker.advance(byteCount(numberOfParts, Integer.BYTES));
		int[] parts = readParts(inputStream, numberOfParts);
		checkParts(parts, numberOfPoints);

		tracker.advance(byteCount(numberOfPoints, 2 * Double.BYTES));
		Coordinate[] points = readCoordinates(inputStream, numberOfPoints);

		// Every part becomes a line string in order, with no orientation test. Zero parts gives an
		// empty multi line string.
		LineString[] lines = new LineString[numberOfParts];
		for (int i = 0, first = 0, next = 0; i < numberOfParts; i++, first = next) {
			next = i < numberOfParts - 1 ? parts[i + 1] : points.length;

			Coordinate[] coordinates = Arrays.copyOfRange(points, first, next);

			lines[i] = GeometryFactoryHolder.geometryFactory.createLineString(coordinates);
		}

		readMeasures(inputStream, hasZ, numberOfPoints, tracker);
		readMeasures(inputStream, hasM, numberOfPoints, tracker);

		tracker.checkComplete();

		return GeometryFactoryHolder.geometryFactory.createMultiLineString(lines);
	}

	/**
	 * Reads numberOfPoints little-endian XY pairs of 16 bytes each. The caller has already charged
	 * these bytes to the tracker.
	 */
	private static Coordinate[] readCoordinates(InputStream inputStream, int numberOfPoints) throws IOException {
		Coordinate[] coordinates = new Coordinate[numberOfPoints];
		for (int i = 0; i < numberOfPoints; i++) {
			double x = EndianUtils.readSwappedDouble(inputStream);
			double y = EndianUtils.readSwappedDouble(inputStream);
			coordinates[i] = new Coordinate(x, y);
		}
		return coordinates;
	}

	private static int[] readParts(InputStream inputStream, int numberOfParts) throws IOException {
		// reads parts (index of the first point)
		int[] parts = new int[numberOfParts];
		for (int i = 0; i < numberOfParts; i++) {
			parts[i] = EndianUtils.readSwappedInteger(inputStream);
		}
		return parts;
	}

	/**
	 * Multiplies a count by an element size with an overflow check. For example, 200,000,000
	 * points at 16 bytes exceeds Integer.MAX_VALUE / 16 = 134,217,727 and is rejected instead of
	 * wrapping negative.
	 */
	private static int byteCount(int count, int size) throws ShapeParseException {
		if (count > Integer.MAX_VALUE / size) {
			throw new ShapeParseException("Invalid shape. Contain " + count + " elements.");
		}
		return count * size;
	}

	/**
	 * Because previous starts at 0, a negative start is also rejected. Equal starts are allowed
	 * and give an empty range.
	 */
	private static void checkParts(int[] parts, int numberOfPoints) throws ShapeParseException {
		int previous = 0;
		for (int part : parts) {
			if (part < previous || part > numberOfPoints) {
				throw new ShapeParseException("Invalid shape. Part index " + part + " is out of range.");
			}
			previous = part;
		}
	}

	/**
	 * Rejects a negative count and any count smaller than the part count, such as 3 parts with 2
	 * points.
	 */
	private static int readPointCount(InputStream inputStream, int numberOfParts) throws IOException, ShapeParseException {
		int numberOfPoints = EndianUtils.readSwappedInteger(inputStream);
		if (numberOfPoints < 0) {
			throw new ShapeParseException("Invalid shape. Contain " + numberOfPoints + " points need at least one.");
		}
		if (numberOfParts > numberOfPoints) {
			throw new ShapeParseException("Invalid shape. Contain " + numberOfPoints +
					" points need at least " + numberOfParts + ".");
		}
		return numberOfPoints;
	}

	private static int readPartCount(InputStream inputStream) throws IOException, ShapeParseException {
		// reads the number of parts
		int numberOfParts = EndianUtils.readSwappedInteger(inputStream);
		if (numberOfParts < 0) {
			throw new ShapeParseException("Invalid shape. Contain " + numberOfParts + " parts need at least one.");
		}
		return numberOfParts;
	}

	/**
	 * Reads one Z or M block: the min and max range, then one double per point. hasM is only the
	 * block's flag, so the Z block also goes through here. A record that is already complete skips
	 * the block, so optional trailing blocks may be absent.
	 */
	private static void readMeasures(InputStream inputStream, boolean hasM, int numberOfPoints,
	                                 ShapeRecordTracker tracker) throws IOException, ShapeParseException {
		if (!tracker.isComplete() && hasM) {
			// reads minimum value
			EndianUtils.readSwappedDouble(inputStream);
			// reads maximum value
			EndianUtils.readSwappedDouble(inputStream);
			tracker.advance(2 * Double.BYTES);

			// reads value array
			tracker.advance(byteCount(numberOfPoints, Double.BYTES));
			double[] measures = new double[numberOfPoints];
			for (int i = 0; i < numberOfPoints; i++) {
				measures[i] = EndianUtils.readSwappedDouble(inputStream);
			}
		}
	}
}

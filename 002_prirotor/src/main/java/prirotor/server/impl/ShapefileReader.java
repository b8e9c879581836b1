package prirotor.server.impl;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.EndianUtils;
import org.locationtech.jts.geom.Geometry;

/**
 * Reads the records of a .shp stream one at a time: points, polylines and polygons, with or
 * without Z and M values, through ShapeFactory. Null shapes and other shape types are skipped.
 */
public final class ShapefileReader {
	private final DataInputStream input;

	public ShapefileReader(InputStream in) throws IOException {
		this.input = new DataInputStream(in);
		// file code, unused words, file length, version, shape type and bounding box
		this.input.readFully(new byte[100]);
	}

	/**
	 * Returns the geometry of the next record, or null at the end of the file.
	 */
	public final Geometry readGeometry() throws IOException, ShapeParseException {
		while (true) {
			final ShapeRecordTracker tracker;
			try {
				// An end of stream while the record header is read is the normal end of the file;
				// an end inside a record is not caught here and still throws.
				tracker = new ShapeRecordTracker(this.input);
			} catch (EOFException e) {
				return null;
			}
			// The shape type is little-endian, and its four bytes count against the record's
			// length as the tracker keeps it.
			final int shapeType = EndianUtils.readSwappedInteger(this.input);
			tracker.advance(Integer.BYTES);
			switch (shapeType) {
			case 1:
				return ShapeFactory.readPoint(this.input, false, false, tracker);
			case 11:
				return ShapeFactory.readPoint(this.input, true, true, tracker);
			case 21:
				return ShapeFactory.readPoint(this.input, false, true, tracker);
			case 3:
				return ShapeFactory.readPolyline(this.input, false, false, tracker);
			case 13:
				return ShapeFactory.readPolyline(this.input, true, true, tracker);
			case 23:
				return ShapeFactory.readPolyline(this.input, false, true, tracker);
			case 5:
				return ShapeFactory.readPolygon(this.input, false, false, tracker);
			case 15:
				return ShapeFactory.readPolygon(this.input, true, true, tracker);
			case 25:
				return ShapeFactory.readPolygon(this.input, false, true, tracker);
			default:
				skipRecord(tracker);
			}
		}
	}

	/**
	 * Reads and drops the rest of the record one byte at a time, so the next header is read from
	 * where it starts.
	 */
	private void skipRecord(ShapeRecordTracker tracker) throws IOException, ShapeParseException {
		while (!tracker.isComplete()) {
			tracker.advance(1);
			this.input.readByte();
		}
	}
}

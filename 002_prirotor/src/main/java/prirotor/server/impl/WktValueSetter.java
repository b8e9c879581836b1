package prirotor.server.impl;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.io.WKTReader;

/**
 * Takes a WKT string and converts it to a Geometry object.
 */
public final class WktValueSetter {
	private final WKTReader wktReader;
	private final DataSetBuilder builder;

	/**
	 * Creates the WKTValueSetter
	 * 
	 * @param builder   the dataset builder
	 * @param factory   the GeometryFactory
	 * 
	 */
	public WktValueSetter(DataSetBuilder builder, GeometryFactory factory) {
		this.builder = builder;
		this.wktReader = new WKTReader(factory);
	}

	/**
	 * Converts a WKT into a Geometry object.
	 * 
	 * @param name  the geometry name.
	 * @param wkt   the WKT string.
	 * @throws DataSetException
	 */
	public final void putWkt(String name, String wkt) throws DataSetException {
		Geometry g = WktParser.parseWkt(this.wktReader, wkt);
		// The parsed geometry is stored under the given name, so the column name becomes the
		// geometry field name.
		this.builder.addGeometry(name, g);
	}
}

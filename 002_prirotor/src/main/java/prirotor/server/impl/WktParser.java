package prirotor.server.impl;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;

/**
 * Object for parsing WKT to geometry.
 */
public final class WktParser {

	static {
		// Builds one reader when the class loads; the instance is not kept.
		new WKTReader(GeometryFactoryHolder.geometryFactory);
	}

	/**
	 * returns the WKT as geometry.
	 * 
	 * @param wkt
	 * @return the WKT as geometry
	 * @throws DataSetException
	 */
	public static Geometry parseWkt(WKTReader wktReader, String wkt) throws DataSetException {
		try {
			return wktReader.read(wkt);
		} catch (ParseException e) {
			throw new DataSetException(e);
		}
	}
}

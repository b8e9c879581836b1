/*
 * Multiplies each coordinate of a geometry by per-axis factors fixed once from a data set. The y
 * factor is the CRS's meters per unit; the x factor is that times the cosine for the latitude at
 * the centre of all geometries' combined envelope. As a JTS filter it visits every coordinate and
 * reports the geometry changed, so JTS recomputes its envelope.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.geometry.Crs;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateSequence;
import org.locationtech.jts.geom.CoordinateSequenceFilter;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;

public final class CoordinateScaleFilter implements CoordinateSequenceFilter {

	private double scaleX;
	private double scaleY;

	public CoordinateScaleFilter(DataSet ds)
			throws DataSetException {

		Envelope en = new Envelope();
		for (Geometry g : ds.getGeometries()) {
			en.expandToInclude(g.getEnvelopeInternal());
		}

		Coordinate c = en.centre();
		// An empty data set leaves the envelope null and its centre null, so both factors keep
		// their default of 0.
		if (c == null) {
			return;
		}

		// x is additionally scaled by the cosine of the centre latitude
		scaleX = ds.crs.metersPerUnit * Crs.cosDegrees(c.y);
		scaleY = ds.crs.metersPerUnit;
	}

	@Override
	public void filter(CoordinateSequence seq, int i) {
		double newX = seq.getOrdinate(i, 0) * scaleX;
		double newY = seq.getOrdinate(i, 1) * scaleY;
		seq.setOrdinate(i, 0, newX);
		seq.setOrdinate(i, 1, newY);
	}

	@Override
	public boolean isDone() {
		return false;
	}

	@Override
	public boolean isGeometryChanged() {
		return true;
	}
}

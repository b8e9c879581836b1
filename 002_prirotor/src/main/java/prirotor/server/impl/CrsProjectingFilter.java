/*
 * JTS coordinate filter that rewrites the x and y of each visited coordinate in place through the
 * transform held by a Crs, leaving any other ordinates as they were. It never stops early and
 * always reports the geometry as changed, so JTS treats the geometry as modified after the filter
 * has run.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.geometry.Crs;

import org.locationtech.jts.geom.CoordinateSequence;
import org.locationtech.jts.geom.CoordinateSequenceFilter;
import org.osgeo.proj4j.ProjCoordinate;

public final class CrsProjectingFilter implements CoordinateSequenceFilter {
    private final Crs crs;

    public CrsProjectingFilter(Crs crs) {
        this.crs = crs;
    }

    @Override
    public final void filter(CoordinateSequence seq, int i) {
        ProjCoordinate pc = new ProjCoordinate();
        crs.transform.transform(new ProjCoordinate(seq.getOrdinate(i, 0), seq.getOrdinate(i, 1)), pc);
        seq.setOrdinate(i, 0, pc.x);
        seq.setOrdinate(i, 1, pc.y);
    }

    @Override
    public final boolean isDone() {
        return false;
    }

    @Override
    public final boolean isGeometryChanged() {
        return true;
    }
}

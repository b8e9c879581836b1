/*
 * Stand-in for GeoTools' org.geotools.referencing.ReferencingFactoryFinder (GeoTools is served by
 * no registry): hands out the referencing factories of this stand-in, which hand CRS definitions
 * and transforms on to proj4j (package stubs.geotools).
 */
package org.geotools.referencing;

import org.geotools.factory.Hints;
import org.opengis.referencing.crs.CRSFactory;
import org.opengis.referencing.operation.CoordinateOperationFactory;

import stubs.geotools.Proj4CrsFactory;
import stubs.geotools.Proj4OperationFactory;

public final class ReferencingFactoryFinder {

    private ReferencingFactoryFinder() {
    }

    /** The operation factory; Hints.LENIENT_DATUM_SHIFT set to true makes it lenient. */
    public static CoordinateOperationFactory getCoordinateOperationFactory(Hints hints) {
        // This stub reads only this hint. GeoTools also picks its factory by the other hints.
        boolean lenient = hints != null && Boolean.TRUE.equals(hints.get(Hints.LENIENT_DATUM_SHIFT));
        return new Proj4OperationFactory(lenient);
    }

    /** The CRS factory, which reads WKT; no hint changes it. */
    public static CRSFactory getCRSFactory(Hints hints) {
        return new Proj4CrsFactory();
    }
}

/*
 * Stand-in for GeoTools' org.geotools.referencing.factory.epsg.ThreadedHsqlEpsgFactory (GeoTools is
 * served by no registry): creates the CRSs of EPSG codes from the EPSG definitions that proj4j
 * ships (its nad/epsg file). It is safe for use by several threads.
 *
 * Axis order: geographic CRSs are north, east (latitude first) as the EPSG database gives them;
 * projected CRSs are east, north unless their definition gives +axis. proj4j's definitions carry no
 * other axis order, so the projected CRSs that the EPSG database gives as north, east are east,
 * north here.
 */
package org.geotools.referencing.factory.epsg;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.opengis.metadata.citation.Citation;
import org.opengis.referencing.IdentifiedObject;
import org.opengis.referencing.NoSuchAuthorityCodeException;
import org.opengis.referencing.crs.CRSAuthorityFactory;
import org.opengis.referencing.crs.CompoundCRS;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.crs.DerivedCRS;
import org.opengis.referencing.crs.EngineeringCRS;
import org.opengis.referencing.crs.GeocentricCRS;
import org.opengis.referencing.crs.GeographicCRS;
import org.opengis.referencing.crs.ImageCRS;
import org.opengis.referencing.crs.ProjectedCRS;
import org.opengis.referencing.crs.TemporalCRS;
import org.opengis.referencing.crs.VerticalCRS;
import org.opengis.util.FactoryException;
import org.opengis.util.InternationalString;
import org.osgeo.proj4j.io.Proj4FileReader;

import stubs.geotools.Proj4Crs;

public class ThreadedHsqlEpsgFactory implements CRSAuthorityFactory {

    private static final Map<String, Proj4Crs> CACHE = new ConcurrentHashMap<String, Proj4Crs>();

    /**
     * @param code an EPSG code, with or without the "EPSG:" prefix
     * @throws NoSuchAuthorityCodeException for a code that the EPSG definitions lack
     */
    @Override
    public CoordinateReferenceSystem createCoordinateReferenceSystem(String code) throws FactoryException {
        String number = code.trim();
        if (number.toUpperCase(Locale.ROOT).startsWith("EPSG:")) {
            number = number.substring(5).trim();
        }
        Proj4Crs crs = CACHE.get(number);
        if (crs == null) {
            String[] params;
            try {
                params = number.matches("\\d+") ? new Proj4FileReader().readParametersFromFile("epsg", number) : null;
            } catch (IOException e) {
                throw new FactoryException("Can not read the EPSG definitions: " + e.getMessage());
            }
            if (params == null) {
                throw new NoSuchAuthorityCodeException("No EPSG code " + code, "EPSG", code);
            }
            crs = new Proj4Crs("EPSG:" + number, params, null, true);
            CACHE.put(number, crs);
        }
        return crs;
    }

    // The members below are forced by GeoAPI and called by no caller.

    @Override
    public CompoundCRS createCompoundCRS(String code) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DerivedCRS createDerivedCRS(String code) {
        throw new UnsupportedOperationException();
    }

    @Override
    public EngineeringCRS createEngineeringCRS(String code) {
        throw new UnsupportedOperationException();
    }

    @Override
    public GeographicCRS createGeographicCRS(String code) {
        // These throw here, unlike GeoTools, whose factory builds each of these kinds from the
        // EPSG database.
        throw new UnsupportedOperationException();
    }

    @Override
    public GeocentricCRS createGeocentricCRS(String code) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ImageCRS createImageCRS(String code) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ProjectedCRS createProjectedCRS(String code) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TemporalCRS createTemporalCRS(String code) {
        throw new UnsupportedOperationException();
    }

    @Override
    public VerticalCRS createVerticalCRS(String code) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Citation getAuthority() {
        // GeoTools gives the EPSG citation here; this stub throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<String> getAuthorityCodes(Class<? extends IdentifiedObject> type) {
        throw new UnsupportedOperationException();
    }

    @Override
    public InternationalString getDescriptionText(String code) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IdentifiedObject createObject(String code) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Citation getVendor() {
        throw new UnsupportedOperationException();
    }
}

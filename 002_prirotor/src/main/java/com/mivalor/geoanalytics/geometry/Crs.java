package com.mivalor.geoanalytics.geometry;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osgeo.proj4j.CRSFactory;
import org.osgeo.proj4j.CoordinateReferenceSystem;
import org.osgeo.proj4j.CoordinateTransform;
import org.osgeo.proj4j.CoordinateTransformFactory;
import org.osgeo.proj4j.proj.LongLatProjection;

import prirotor.server.impl.DataSetException;
import prirotor.server.impl.WktParser2;

/**
 * An immutable instance of a coordinate reference system
 */
public final class Crs {
    public enum CoordinateUnit {
        DEGREES,
        METERS
    }

    /**
     * Turns "urn:ogc:def:crs:EPSG::4326" or "urn:x-ogc:def:crs:EPSG:6.6:4326" into "EPSG:4326";
     * the optional middle segment (version) is dropped.
     */
    private static final Pattern urnPattern = Pattern.compile("^urn:(?:x-|)ogc:def:crs:([^:]+):(?:[^:]*:|)(.+)$");
    /**
     * Also matches a bare "[" prefix, since the keyword group allows an empty alternative.
     */
    private static final Pattern wktPattern = Pattern.compile("^(?:GEOGCS|PROJCS|GEODCRS|GEODETICCRS|PROJCRS|PROJECTEDCRS|)\\[.*", Pattern.DOTALL);
    private static final CRSFactory crsFactory = new CRSFactory();
    private static final CoordinateTransformFactory transformFactory = new CoordinateTransformFactory();
    private static final CoordinateReferenceSystem wgs84Source = crsFactory.createFromName("EPSG:4326");

    /** Reference to static 4326 instance. */
    public static final Crs WGS84 = new Crs("EPSG:4326");

    /** Transform from this CRS to 4326. */
    public final CoordinateTransform transform;
    private final String name;
    private final CoordinateReferenceSystem crs;
    /** 111319.4907932 in degrees or 1.0 in meters */
    public final double metersPerUnit;
    private final boolean valid = true;

    /**
     * Normalizes a name according to OGC definitions
     * @param name CRS name
     * @return Normalized CRS
     * @throws DataSetException
     */
    public static String normalizeName(String name) throws DataSetException {
        // Proj4 parameter strings are returned unchanged, because uppercasing would corrupt their
        // parameter values.
        if (name.startsWith("+")) {
            return name;
        }

        Matcher m = urnPattern.matcher(name);

        if (m.matches()) {
            name = m.replaceFirst("$1:$2");
        }

        m = wktPattern.matcher(name);

        if (m.matches()) {
            name = WktParser2.toAuthorityCode(name);
            return name;
        }

        // Names are uppercased so that equals and hashCode, which compare the name exactly, treat
        // "epsg:3857" and "EPSG:3857" as the same CRS.
        return name.toUpperCase();
    }

    /**
     * Parses a CRS name or WKT string returning an instance.
     * @param name CRS name or WKT string
     * @return CRS instance
     * @throws DataSetException Error
     */
    public static Crs parse(String name) throws DataSetException {
        String originalName = null;
        try {
            // AUTO and WGS84 names return the shared instance without building a new transform.
            if (name.equalsIgnoreCase("AUTO") || name.equalsIgnoreCase("EPSG:4326")) {
                return WGS84;
            }

            originalName = normalizeName(name);
            if (originalName.equalsIgnoreCase("WKT:GCS_WGS_1984")) {
                return WGS84;
            }
            return new Crs(originalName);
        } catch (Exception e) {

            // originalName is still null if normalization itself threw, which gives the generic
            // "not found" message.
            if (originalName != null) {
                if (originalName.startsWith("WKT:")) {
                    throw new DataSetException("Could not parse dataset WKT CRS. Please set manually.");
                } else if (originalName.startsWith("+")) {
                    throw new DataSetException("Could not parse Proj4 definition: " + e.getMessage());
                }
            }

            throw new DataSetException("Could not find CRS '" + name + "'.");
        }
    }

    private Crs(String name) {
        this.name = name;
        if (this.name.startsWith("+")) {
            this.crs = crsFactory.createFromParameters("CUSTOM", this.name);
        } else {
            this.crs = crsFactory.createFromName(this.name);
        }
        this.transform = transformFactory.createTransform(crs, wgs84Source);
        double scale = 1.0;

        // proj4j 0.1.0 keeps the unit to itself: coordinates are in degrees for a longlat
        // projection.
        if (crs.getProjection() instanceof LongLatProjection) {
            // Meters per degree at the equator: 6378137 × π / 180 ≈ 111319.49.
            scale = 111319.4907932;
        }

        this.metersPerUnit = scale;
    }

    /**
     * Calculates distance between two points.
     * @param x1 point 1 x coordinate
     * @param y1 point 1 y coordinate
     * @param x2 point 2 x coordinate
     * @param y2 point 2 y coordinate
     * @return number of meters between two points
     */
    public final double distanceMeters(double x1, double y1, double x2, double y2) {
        // Equirectangular approximation: the x distance is scaled by the cosine of the mean
        // latitude. The scaling applies only to longlat CRSes; metric CRSes use the x distance
        // unscaled.
        double dx1 = (x2 - x1) * (crs.getProjection() instanceof LongLatProjection ? cosDegrees((y1 + y2) / 2) : 1.0) * metersPerUnit;
        double dy1 = (y2 - y1) * metersPerUnit;
        return Math.sqrt(dx1 * dx1 + dy1 * dy1);
    }

    /**
     * Calculates cos for degree value.
     * @param x degrees
     * @return cosine of the angle
     */
    public static double cosDegrees(double x) {
        // The constant is π/180, the factor for converting degrees to radians.
        return Math.cos(x * 0.017453292519943295);
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof Crs)) {
            return false;
        }
        return name.equals(((Crs) other).name);
    }

    @Override
    public final int hashCode() {
        return name.hashCode();
    }
}

/*
 * Part of the stand-in for GeoTools' referencing (GeoTools is served by no registry): a GeoAPI
 * coordinate reference system held by proj4j, with the axis order and the unit of its definition.
 * Coordinates in this CRS's axis order are turned into proj4j's (east, north, Greenwich) order and
 * back here; proj4j does the projection and datum work.
 */
package stubs.geotools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.measure.unit.NonSI;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;

import org.opengis.metadata.extent.Extent;
import org.opengis.referencing.ReferenceIdentifier;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.cs.AxisDirection;
import org.opengis.referencing.cs.CoordinateSystem;
import org.opengis.referencing.cs.CoordinateSystemAxis;
import org.opengis.referencing.cs.RangeMeaning;
import org.opengis.util.FactoryException;
import org.opengis.util.GenericName;
import org.opengis.util.InternationalString;
import org.osgeo.proj4j.CRSFactory;
import org.osgeo.proj4j.Proj4jException;
import org.osgeo.proj4j.ProjCoordinate;
import org.osgeo.proj4j.Registry;
import org.osgeo.proj4j.datum.Datum;
import org.osgeo.proj4j.datum.Ellipsoid;
import org.osgeo.proj4j.units.Units;

public final class Proj4Crs implements CoordinateReferenceSystem {

    private static final CRSFactory PROJ4J = new CRSFactory();

    /** Prime meridians by the names proj4 definitions use, in degrees east of Greenwich. */
    private static final String[][] PRIME_MERIDIANS = {
        {"greenwich", "0"}, {"lisbon", "-9.131906111111"}, {"paris", "2.337229166667"},
        {"bogota", "-74.08091666667"}, {"madrid", "-3.687938888889"}, {"rome", "12.45233333333"},
        {"bern", "7.439583333333"}, {"jakarta", "106.8077194444"}, {"ferro", "-17.66666666667"},
        {"brussels", "4.367975"}, {"stockholm", "18.05827777778"}, {"athens", "23.7163375"},
        {"oslo", "10.72291666667"}};

    private final String name;
    final org.osgeo.proj4j.CoordinateReferenceSystem proj;
    final boolean geographic;
    /** Degrees east of Greenwich; applied here for geographic CRSs, folded into lon_0 otherwise. */
    private final double primeMeridian;
    private final AxisDirection[] directions;
    private final Unit<?> unit;
    /** Whether the definition says how its datum relates to WGS84. */
    final boolean datumShiftKnown;
    private final double[] ellipsoid;
    private final String towgs84;

    /**
     * @param name the CRS's name
     * @param params proj4 parameters ("+proj=tmerc", ...); +axis and +pm are handled here since
     *        proj4j refuses them
     * @param axes the axis directions, or null for those of +axis, else north/east for a
     *        geographic CRS when geographicNorthFirst is set and east/north otherwise
     */
    public Proj4Crs(String name, String[] params, AxisDirection[] axes, boolean geographicNorthFirst) throws FactoryException {
        this.name = name;
        List<String> kept = new ArrayList<String>();
        String projName = null;
        String axis = null;
        String pm = null;
        String units = null;
        String toMeter = null;
        String datum = null;
        String lon0 = null;
        String towgs = null;
        boolean grids = false;
        for (String param : params) {
            String p = param.trim();
            if (p.isEmpty()) {
                continue;
            }
            int eq = p.indexOf('=');
            String key = (eq < 0 ? p : p.substring(0, eq)).replace("+", "");
            String value = eq < 0 ? null : p.substring(eq + 1);
            if (key.equals("axis")) {
                axis = value;
                continue;
            }
            if (key.equals("pm")) {
                pm = value;
                continue;
            }
            if (key.equals("lon_0")) {
                lon0 = value;
                continue;
            }
            if (key.equals("proj")) {
                projName = value;
            } else if (key.equals("units")) {
                units = value;
            } else if (key.equals("to_meter")) {
                toMeter = value;
            } else if (key.equals("datum")) {
                datum = value;
            } else if (key.equals("towgs84")) {
                towgs = value;
            } else if (key.equals("nadgrids")) {
                grids = true;
            }
            kept.add(p.startsWith("+") ? p : "+" + p);
        }
        if (projName == null) {
            throw new FactoryException("No projection in the definition of " + name);
        }
        geographic = projName.equals("longlat") || projName.equals("latlong")
                || projName.equals("lonlat") || projName.equals("latlon");
        if (projName.equals("geocent")) {
            throw new FactoryException("Geocentric CRS " + name + " is not supported");
        }
        primeMeridian = pm == null ? 0 : primeMeridian(pm, name);
        double lon = lon0 == null ? 0 : parse(lon0, name);
        if (!geographic && (lon0 != null || primeMeridian != 0)) {
            kept.add("+lon_0=" + (lon + primeMeridian));
        }
        // proj4j's named datums with seven parameters are applied wrongly; their parameters given
        // as +towgs84 are applied right.
        if (datum != null && towgs == null) {
            Datum named = new Registry().getDatum(datum);
            if (named != null && named.getTransformType() == Datum.TYPE_7PARAM) {
                kept.remove("+datum=" + datum);
                kept.add("+ellps=" + named.getEllipsoid().getShortName());
                towgs = join(named.getTransformToWGS84());
                kept.add("+towgs84=" + towgs);
            }
        }

        try {
            proj = PROJ4J.createFromParameters(name, kept.toArray(new String[0]));
        } catch (Proj4jException e) {
            throw new FactoryException("Can not create " + name + ": " + e.getMessage());
        }

        Ellipsoid ell = proj.getDatum().getEllipsoid();
        ellipsoid = new double[] {ell.getA(), ell.getEccentricitySquared()};
        Datum d = proj.getDatum();
        towgs84 = towgs != null ? towgs : (d.hasTransformToWGS84() ? join(d.getTransformToWGS84()) : "");
        // proj4 takes WGS84 and NAD83 as the same datum; a datum given by its ellipsoid alone is
        // known only on WGS84's ellipsoid.
        datumShiftKnown = towgs != null || grids || d.hasTransformToWGS84()
                || (datum != null ? datum.equalsIgnoreCase("WGS84") || datum.equalsIgnoreCase("NAD83")
                        : ell.isEqual(Ellipsoid.WGS84));

        if (axes == null) {
            if (axis != null) {
                axes = new AxisDirection[] {direction(axis.charAt(0), name), direction(axis.charAt(1), name)};
            } else if (geographic && geographicNorthFirst) {
                axes = new AxisDirection[] {AxisDirection.NORTH, AxisDirection.EAST};
            } else {
                axes = new AxisDirection[] {AxisDirection.EAST, AxisDirection.NORTH};
            }
        }
        if (axes.length != 2 || isEastWest(axes[0]) == isEastWest(axes[1]) || !isHorizontal(axes[0]) || !isHorizontal(axes[1])) {
            throw new FactoryException("Unsupported axes of " + name);
        }
        directions = axes;
        unit = geographic ? NonSI.DEGREE_ANGLE : linearUnit(units, toMeter, name);
    }

    private static double primeMeridian(String pm, String name) throws FactoryException {
        for (String[] known : PRIME_MERIDIANS) {
            if (known[0].equalsIgnoreCase(pm)) {
                return Double.parseDouble(known[1]);
            }
        }
        return parse(pm, name);
    }

    private static double parse(String value, String name) throws FactoryException {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new FactoryException("Bad number " + value + " in the definition of " + name);
        }
    }

    private static String join(double[] values) {
        StringBuilder sb = new StringBuilder();
        for (double v : values) {
            sb.append(sb.length() == 0 ? "" : ",").append(v);
        }
        return sb.toString();
    }

    private static AxisDirection direction(char c, String name) throws FactoryException {
        switch (c) {
            case 'e': return AxisDirection.EAST;
            case 'w': return AxisDirection.WEST;
            case 'n': return AxisDirection.NORTH;
            case 's': return AxisDirection.SOUTH;
            default: throw new FactoryException("Unsupported axis " + c + " of " + name);
        }
    }

    private static boolean isEastWest(AxisDirection d) {
        return d == AxisDirection.EAST || d == AxisDirection.WEST;
    }

    private static boolean isHorizontal(AxisDirection d) {
        return isEastWest(d) || d == AxisDirection.NORTH || d == AxisDirection.SOUTH;
    }

    /** The length unit of a projected CRS from its +units or +to_meter. */
    private static Unit<?> linearUnit(String units, String toMeter, String name) throws FactoryException {
        if (toMeter != null) {
            return lengthUnit(parse(toMeter, name));
        }
        if (units == null) {
            return SI.METER;
        }
        // the unit that proj4j itself converts with
        return lengthUnit(Units.findUnits(units).value);
    }

    /** The length unit of the given size in meters. */
    static Unit<?> lengthUnit(double meters) {
        if (meters == 1) {
            return SI.METER;
        } else if (Math.abs(meters - 0.3048) < 1e-12) {
            return NonSI.FOOT;
        } else if (Math.abs(meters - 1200.0 / 3937.0) < 1e-12) {
            return NonSI.FOOT_SURVEY_US;
        } else if (meters == 1000) {
            return SI.KILOMETER;
        }
        return SI.METER.times(meters);
    }

    /** Whether both CRSs stand on the same datum (same ellipsoid and same shift to WGS84). */
    boolean sameDatum(Proj4Crs other) {
        return Math.abs(ellipsoid[0] - other.ellipsoid[0]) < 1e-6
                && Math.abs(ellipsoid[1] - other.ellipsoid[1]) < 1e-12
                && towgs84.equals(other.towgs84);
    }

    /** Puts a position given in this CRS's axis order into proj4j's order. */
    void toProj4(double a0, double a1, ProjCoordinate p) {
        double east = 0;
        double north = 0;
        double[] v = {a0, a1};
        for (int i = 0; i < 2; i++) {
            if (directions[i] == AxisDirection.EAST) {
                east = v[i];
            } else if (directions[i] == AxisDirection.WEST) {
                east = -v[i];
            } else if (directions[i] == AxisDirection.NORTH) {
                north = v[i];
            } else {
                north = -v[i];
            }
        }
        if (geographic) {
            east += primeMeridian;
        }
        p.x = east;
        p.y = north;
    }

    /** Puts a position in proj4j's order into dst at off, in this CRS's axis order. */
    void fromProj4(ProjCoordinate p, double[] dst, int off) {
        double east = geographic ? p.x - primeMeridian : p.x;
        double north = p.y;
        for (int i = 0; i < 2; i++) {
            if (directions[i] == AxisDirection.EAST) {
                dst[off + i] = east;
            } else if (directions[i] == AxisDirection.WEST) {
                dst[off + i] = -east;
            } else if (directions[i] == AxisDirection.NORTH) {
                dst[off + i] = north;
            } else {
                dst[off + i] = -north;
            }
        }
    }

    @Override
    public CoordinateSystem getCoordinateSystem() {
        return new Cs();
    }

    @Override
    public String toString() {
        // Gives the name and proj4 parameters, unlike GeoTools' CRSs, whose toString is their WKT.
        return name + " " + proj.getParameterString().trim();
    }

    // The members below are forced by GeoAPI and called by no caller.

    @Override
    public ReferenceIdentifier getName() {
        // Throws here, unlike GeoTools' CRSs, which hold a name identifier.
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<GenericName> getAlias() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<ReferenceIdentifier> getIdentifiers() {
        throw new UnsupportedOperationException();
    }

    @Override
    public InternationalString getRemarks() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toWKT() {
        // Throws here, unlike GeoTools' CRSs, which format themselves as WKT.
        throw new UnsupportedOperationException();
    }

    @Override
    public Extent getDomainOfValidity() {
        throw new UnsupportedOperationException();
    }

    @Override
    public InternationalString getScope() {
        throw new UnsupportedOperationException();
    }

    /** The CRS's two axes. */
    private final class Cs extends Unsupported implements CoordinateSystem {
        @Override
        public int getDimension() {
            return 2;
        }

        @Override
        public CoordinateSystemAxis getAxis(int dimension) {
            return new Axis(directions[dimension]);
        }
    }

    private final class Axis extends Unsupported implements CoordinateSystemAxis {
        private final AxisDirection direction;

        Axis(AxisDirection direction) {
            this.direction = direction;
        }

        @Override
        public AxisDirection getDirection() {
            return direction;
        }

        @Override
        public Unit<?> getUnit() {
            return unit;
        }

        @Override
        public String toString() {
            return direction.name().toLowerCase(Locale.ROOT) + " " + unit;
        }

        // The members below are forced by GeoAPI and called by no caller.

        @Override
        public String getAbbreviation() {
            throw new UnsupportedOperationException();
        }

        @Override
        public double getMinimumValue() {
            // Throws here; GeoTools' axes give their bounds, negative infinity where unbounded.
            throw new UnsupportedOperationException();
        }

        @Override
        public double getMaximumValue() {
            throw new UnsupportedOperationException();
        }

        @Override
        public RangeMeaning getRangeMeaning() {
            throw new UnsupportedOperationException();
        }
    }

    /** The identification members that GeoAPI forces on the axes and the coordinate system. */
    private abstract static class Unsupported {
        public ReferenceIdentifier getName() {
            // GeoTools' axes and coordinate systems answer these; here every one throws.
            throw new UnsupportedOperationException();
        }

        public Collection<GenericName> getAlias() {
            throw new UnsupportedOperationException();
        }

        public Set<ReferenceIdentifier> getIdentifiers() {
            throw new UnsupportedOperationException();
        }

        public InternationalString getRemarks() {
            throw new UnsupportedOperationException();
        }

        public String toWKT() {
            throw new UnsupportedOperationException();
        }
    }
}

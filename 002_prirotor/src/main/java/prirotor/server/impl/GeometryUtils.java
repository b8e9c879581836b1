/*
 * Static geometry helpers: wrappers over the shared GeometryFactoryHolder factory, a geometry
 * field-type test, precision repair for invalid geometries and a test for blank keys. It also
 * holds precompiled patterns for recognising bracketed coordinate text and WKT-style text.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.PrecisionModel;
import org.locationtech.jts.precision.GeometryPrecisionReducer;

public class GeometryUtils {

    private static final Logger LOGGER = LogManager.getLogger(GeometryUtils.class.getName());

    /**
     * These patterns count leading brackets while ignoring whitespace; for example, [[1,2]]
     * matches the one- and two-level patterns but not the three-level one.
     */
    private static final Pattern GEOMETRY_W_ONE_NESTING = Pattern.compile("^\\s*\\[");
    private static final Pattern GEOMETRY_W_TWO_NESTING = Pattern.compile("^(?:\\s*\\[){2}");
    private static final Pattern GEOMETRY_W_THREE_NESTING = Pattern.compile("^(?:\\s*\\[){3}");
    /**
     * Matches a whole WKT-style string case-insensitively: a type keyword, an optional Z and/or M,
     * then either a parenthesised body, which may span lines, or the word EMPTY; for example,
     * point z (1 2 3) matches.
     */
    private static final Pattern GEOMETRY_TYPE_PATTERN = Pattern.compile(
            "^\\s*(?<type>"
            + "LINESTRING"
            + "|POINT"
            + "|POLYGON"
            + "|MULTILINESTRING"
            + "|MULTIPOLYGON"
            + "|MULTIPOINT"
            + "|GEOMETRYCOLLECTION"
            + "|TRIANGLE"
            + "|TIN"
            + "|POLYHEDRALSURFACE"
            + "|MULTISURFACE"
            + "|MULTICURVE"
            + "|CURVEPOLYGON"
            + "|COMPOUNDCURVE"
            + "|CIRCULARSTRING"
            + ")"
            + "\\s*(?:Z?M?\\s*)?"
            + "(?:\\(.*\\)|EMPTY)\\s*$",
            Pattern.CASE_INSENSITIVE + Pattern.DOTALL);

    public static MultiLineString toMultiLineString(LineString... lines) {
        return GeometryFactoryHolder.geometryFactory.createMultiLineString(lines);
    }

    public static MultiPolygon toMultiPolygon(Polygon... polygons) {
        return GeometryFactoryHolder.geometryFactory.createMultiPolygon(polygons);
    }

    public static boolean isGeometryField(DataSet.FieldType type) {
        return type == DataSet.FieldType.LINE || type == DataSet.FieldType.POINT || type == DataSet.FieldType.POLYGON;
    }

    public static Geometry reducePrecision(Geometry geom) {
          // Valid geometries are returned as the same instance. Only invalid ones are snapped to a
          // grid of scale 10000, which keeps four decimals, so 1.234567 becomes 1.2346.
          if(!geom.isValid()) {
            PrecisionModel precisionModel = new PrecisionModel(10000); //4 digits
            return GeometryPrecisionReducer.reduce(geom, precisionModel);
        }
        return geom;
    }

    public static boolean isMissing(String foreignKey) {
        // Null, empty and whitespace-only values count as missing, as does a lone dash with or
        // without surrounding spaces.
        return StringUtils.isBlank(foreignKey) || "-".equals(foreignKey.trim());
    }
}

/*
 * Part of the stand-in for GeoTools' referencing (GeoTools is served by no registry): the GeoAPI
 * CRS factory behind ReferencingFactoryFinder.getCRSFactory. It reads OGC WKT 1 (GEOGCS and
 * PROJCS, also in ESRI's spelling of the names) into proj4 parameters, which proj4j turns into a
 * CRS (Proj4Crs). Axes without AXIS elements are east, north.
 */
package stubs.geotools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.opengis.metadata.citation.Citation;
import org.opengis.referencing.crs.CRSFactory;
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
import org.opengis.referencing.cs.AffineCS;
import org.opengis.referencing.cs.AxisDirection;
import org.opengis.referencing.cs.CartesianCS;
import org.opengis.referencing.cs.CoordinateSystem;
import org.opengis.referencing.cs.EllipsoidalCS;
import org.opengis.referencing.cs.SphericalCS;
import org.opengis.referencing.cs.TimeCS;
import org.opengis.referencing.cs.VerticalCS;
import org.opengis.referencing.datum.EngineeringDatum;
import org.opengis.referencing.datum.GeodeticDatum;
import org.opengis.referencing.datum.ImageDatum;
import org.opengis.referencing.datum.TemporalDatum;
import org.opengis.referencing.datum.VerticalDatum;
import org.opengis.referencing.operation.Conversion;
import org.opengis.util.FactoryException;

public final class Proj4CrsFactory implements CRSFactory {

    /** WKT projection names (lower case, letters and digits only) and their proj4 names. */
    private static final Map<String, String> PROJECTIONS = new HashMap<String, String>();
    /** WKT parameter names (lower case, letters and digits only) and their proj4 names. */
    private static final Map<String, String> PARAMETERS = new HashMap<String, String>();

    static {
        String[][] projections = {
            {"transversemercator", "tmerc"}, {"gausskruger", "tmerc"}, {"mercator", "merc"},
            {"mercator1sp", "merc"}, {"mercator2sp", "merc"},
            {"popularvisualisationpseudomercator", "merc"}, {"mercatorauxiliarysphere", "merc"},
            {"lambertconformalconic", "lcc"}, {"lambertconformalconic1sp", "lcc"},
            {"lambertconformalconic2sp", "lcc"}, {"albersconicequalarea", "aea"}, {"albers", "aea"},
            {"polarstereographic", "stere"}, {"stereographic", "stere"},
            {"obliquestereographic", "sterea"}, {"doublestereographic", "sterea"},
            {"lambertazimuthalequalarea", "laea"}, {"equirectangular", "eqc"},
            {"equidistantcylindrical", "eqc"}, {"platecarree", "eqc"}, {"cassinisoldner", "cass"},
            {"cassini", "cass"}, {"orthographic", "ortho"}, {"azimuthalequidistant", "aeqd"},
            {"sinusoidal", "sinu"}, {"mollweide", "moll"}, {"robinson", "robin"},
            {"millercylindrical", "mill"}, {"gnomonic", "gnom"}, {"polyconic", "poly"},
            {"equidistantconic", "eqdc"}};
        for (String[] p : projections) {
            PROJECTIONS.put(p[0], p[1]);
        }
        String[][] parameters = {
            {"latitudeoforigin", "lat_0"}, {"latitudeofcenter", "lat_0"}, {"centralmeridian", "lon_0"},
            {"longitudeofcenter", "lon_0"}, {"longitudeoforigin", "lon_0"}, {"scalefactor", "k_0"},
            {"falseeasting", "x_0"}, {"falsenorthing", "y_0"}, {"standardparallel1", "lat_1"},
            {"standardparallel2", "lat_2"}};
        for (String[] p : parameters) {
            PARAMETERS.put(p[0], p[1]);
        }
    }

    @Override
    public CoordinateReferenceSystem createFromWKT(String wkt) throws FactoryException {
        // Only GEOGCS and PROJCS are read, unlike GeoTools, whose WKT parser also reads GEOCCS,
        // COMPD_CS, VERT_CS, LOCAL_CS and FITTED_CS.
        Node root = new WktReader(wkt).read();
        List<String> params = new ArrayList<String>();
        String kind = root.keyword;
        if (kind.equals("GEOGCS")) {
            params.add("+proj=longlat");
            geographicPart(root, params);
        } else if (kind.equals("PROJCS")) {
            projectedPart(root, params);
        } else {
            throw new FactoryException("Unsupported WKT " + kind + ", only GEOGCS and PROJCS are read");
        }
        AxisDirection[] axes = axes(root);
        return new Proj4Crs(root.text(0), params.toArray(new String[0]), axes, false);
    }

    /** The datum and prime meridian of a GEOGCS, or of the GEOGCS under a PROJCS. */
    private static void geographicPart(Node geogcs, List<String> params) throws FactoryException {
        Node unit = geogcs.child("UNIT");
        // Only degrees are taken here; GeoTools converts other angular units such as radians or
        // grads.
        if (unit != null && Math.abs(unit.number(1) - Math.PI / 180) > 1e-12) {
            throw new FactoryException("Angular unit " + unit.text(0) + " is not supported, only degrees");
        }
        Node datum = geogcs.required("DATUM");
        Node towgs84 = datum.child("TOWGS84");
        String datumName = normalize(datum.text(0));
        if (towgs84 == null && (datumName.equals("wgs84") || datumName.equals("wgs1984")
                || datumName.equals("dwgs1984") || datumName.equals("worldgeodeticsystem1984"))) {
            params.add("+datum=WGS84");
        } else {
            Node spheroid = datum.required("SPHEROID");
            double a = spheroid.number(1);
            double rf = spheroid.number(2);
            params.add("+a=" + a);
            // the semi-minor axis: proj4j 0.1.0 takes +rf wrongly
            params.add("+b=" + (rf == 0 ? a : a * (1 - 1 / rf)));
            if (towgs84 != null) {
                StringBuilder values = new StringBuilder();
                for (int i = 0; i < towgs84.items.size(); i++) {
                    values.append(i == 0 ? "" : ",").append(towgs84.number(i));
                }
                params.add("+towgs84=" + values);
            }
        }
        Node primem = geogcs.child("PRIMEM");
        if (primem != null && primem.number(1) != 0) {
            params.add("+pm=" + primem.number(1));
        }
    }

    private static void projectedPart(Node projcs, List<String> params) throws FactoryException {
        String projection = normalize(projcs.required("PROJECTION").text(0));
        String proj = PROJECTIONS.get(projection);
        if (proj == null) {
            throw new FactoryException("Unsupported projection " + projcs.required("PROJECTION").text(0));
        }
        Node unit = projcs.child("UNIT");
        double toMeter = unit == null ? 1 : unit.number(1);

        params.add("+proj=" + proj);
        boolean pseudoMercator = projection.equals("popularvisualisationpseudomercator")
                || projection.equals("mercatorauxiliarysphere");
        if (pseudoMercator) {
            // spherical Mercator on the datum's semi-major axis, with no datum shift
            double a = projcs.required("GEOGCS").required("DATUM").required("SPHEROID").number(1);
            params.add("+a=" + a);
            params.add("+b=" + a);
            params.add("+nadgrids=@null");
        } else {
            geographicPart(projcs.required("GEOGCS"), params);
        }

        Map<String, Double> values = new HashMap<String, Double>();
        for (Node parameter : projcs.children("PARAMETER")) {
            String name = normalize(parameter.text(0));
            if (name.equals("auxiliaryspheretype")) {
                continue;
            }
            String key = PARAMETERS.get(name);
            if (key == null) {
                throw new FactoryException("Unsupported projection parameter " + parameter.text(0));
            }
            double value = parameter.number(1);
            if (key.equals("x_0") || key.equals("y_0")) {
                value *= toMeter; // false easting and northing are in the CRS's unit, proj4's in meters
            }
            values.put(key, value);
        }
        if (projection.equals("mercator2sp") || proj.equals("eqc")) {
            move(values, "lat_1", "lat_ts");
        } else if (projection.equals("lambertconformalconic1sp") && values.containsKey("lat_0")) {
            values.put("lat_1", values.get("lat_0"));
        } else if (projection.equals("polarstereographic")) {
            // the latitude of origin of a polar stereographic projection is its true scale latitude
            double lat = values.containsKey("lat_0") ? values.get("lat_0") : 90;
            values.put("lat_ts", lat);
            values.put("lat_0", lat < 0 ? -90.0 : 90.0);
        }
        for (Map.Entry<String, Double> e : values.entrySet()) {
            params.add("+" + e.getKey() + "=" + e.getValue());
        }
        params.add(toMeter == 1 ? "+units=m" : "+to_meter=" + toMeter);
    }

    private static void move(Map<String, Double> values, String from, String to) {
        Double value = values.remove(from);
        if (value != null) {
            values.put(to, value);
        }
    }

    /** The directions of the CRS's AXIS elements, or null where it has none. */
    private static AxisDirection[] axes(Node crs) throws FactoryException {
        List<Node> axes = crs.children("AXIS");
        if (axes.isEmpty()) {
            return null;
        }
        AxisDirection[] directions = new AxisDirection[axes.size()];
        for (int i = 0; i < directions.length; i++) {
            String d = axes.get(i).text(1).toUpperCase(Locale.ROOT);
            if (d.equals("EAST")) {
                directions[i] = AxisDirection.EAST;
            } else if (d.equals("WEST")) {
                directions[i] = AxisDirection.WEST;
            } else if (d.equals("NORTH")) {
                directions[i] = AxisDirection.NORTH;
            } else if (d.equals("SOUTH")) {
                directions[i] = AxisDirection.SOUTH;
            } else {
                throw new FactoryException("Unsupported axis direction " + d);
            }
        }
        return directions;
    }

    private static String normalize(String name) {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /** A WKT element: its keyword and its items (String for quoted or bare values, or Node). */
    private static final class Node {
        final String keyword;
        final List<Object> items = new ArrayList<Object>();

        Node(String keyword) {
            this.keyword = keyword;
        }

        Node child(String kw) {
            for (Object item : items) {
                if (item instanceof Node && ((Node) item).keyword.equals(kw)) {
                    return (Node) item;
                }
            }
            return null;
        }

        Node required(String kw) throws FactoryException {
            Node node = child(kw);
            if (node == null) {
                throw new FactoryException(keyword + " has no " + kw);
            }
            return node;
        }

        List<Node> children(String kw) {
            List<Node> result = new ArrayList<Node>();
            for (Object item : items) {
                if (item instanceof Node && ((Node) item).keyword.equals(kw)) {
                    result.add((Node) item);
                }
            }
            return result;
        }

        String text(int i) throws FactoryException {
            if (i >= items.size() || !(items.get(i) instanceof String)) {
                throw new FactoryException(keyword + " lacks value " + (i + 1));
            }
            return (String) items.get(i);
        }

        double number(int i) throws FactoryException {
            String text = text(i);
            try {
                return Double.parseDouble(text);
            } catch (NumberFormatException e) {
                throw new FactoryException(keyword + " has no number but " + text);
            }
        }
    }

    /** Reads WKT text into Nodes. */
    private static final class WktReader {
        private final String text;
        private int pos;

        WktReader(String text) {
            this.text = text == null ? "" : text;
        }

        Node read() throws FactoryException {
            Node node = node(word());
            skipSpace();
            if (pos < text.length()) {
                throw error("end of text");
            }
            return node;
        }

        private Node node(String keyword) throws FactoryException {
            Node node = new Node(keyword.toUpperCase(Locale.ROOT));
            char open = next();
            if (open != '[' && open != '(') {
                throw error("[ after " + keyword);
            }
            char close = open == '[' ? ']' : ')';
            while (true) {
                skipSpace();
                char c = peek();
                if (c == '"') {
                    node.items.add(quoted());
                } else {
                    String word = word();
                    skipSpace();
                    node.items.add(peek() == '[' || peek() == '(' ? node(word) : word);
                }
                skipSpace();
                char c2 = next();
                if (c2 == close) {
                    return node;
                }
                if (c2 != ',') {
                    throw error(", or " + close);
                }
            }
        }

        private String quoted() throws FactoryException {
            StringBuilder sb = new StringBuilder();
            next();
            while (true) {
                char c = next();
                if (c == '"') {
                    if (peek() != '"') {
                        return sb.toString();
                    }
                    next();
                }
                sb.append(c);
            }
        }

        private String word() throws FactoryException {
            skipSpace();
            int start = pos;
            while (pos < text.length() && "[](),\"".indexOf(text.charAt(pos)) < 0
                    && !Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            if (start == pos) {
                throw error("a word or number");
            }
            return text.substring(start, pos);
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private char peek() {
            return pos < text.length() ? text.charAt(pos) : 0;
        }

        private char next() throws FactoryException {
            if (pos >= text.length()) {
                throw error("more text");
            }
            return text.charAt(pos++);
        }

        private FactoryException error(String expected) {
            return new FactoryException("Bad WKT at character " + pos + ": expected " + expected);
        }
    }

    // The members below are forced by GeoAPI and called by no caller.

    @Override
    public CompoundCRS createCompoundCRS(Map<String, ?> properties, CoordinateReferenceSystem... elements) {
        // Throws here, unlike GeoTools' CRS factory, which builds each kind of CRS from its parts.
        throw new UnsupportedOperationException();
    }

    @Override
    public EngineeringCRS createEngineeringCRS(Map<String, ?> properties, EngineeringDatum datum, CoordinateSystem cs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ImageCRS createImageCRS(Map<String, ?> properties, ImageDatum datum, AffineCS cs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TemporalCRS createTemporalCRS(Map<String, ?> properties, TemporalDatum datum, TimeCS cs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public VerticalCRS createVerticalCRS(Map<String, ?> properties, VerticalDatum datum, VerticalCS cs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public GeocentricCRS createGeocentricCRS(Map<String, ?> properties, GeodeticDatum datum, CartesianCS cs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public GeocentricCRS createGeocentricCRS(Map<String, ?> properties, GeodeticDatum datum, SphericalCS cs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public GeographicCRS createGeographicCRS(Map<String, ?> properties, GeodeticDatum datum, EllipsoidalCS cs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DerivedCRS createDerivedCRS(Map<String, ?> properties, CoordinateReferenceSystem baseCRS,
            Conversion conversionFromBase, CoordinateSystem derivedCS) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ProjectedCRS createProjectedCRS(Map<String, ?> properties, GeographicCRS baseCRS,
            Conversion conversionFromBase, CartesianCS derivedCS) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CoordinateReferenceSystem createFromXML(String xml) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Citation getVendor() {
        // Throws here; GeoTools' factories give a vendor citation.
        throw new UnsupportedOperationException();
    }
}

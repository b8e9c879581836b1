/*
 * Static helpers that turn json-simple parse trees into typed values and JTS geometries.
 * parseReader and parseString build their trees through JsonContainerFactory, so objects arrive as
 * HashMaps and arrays as ArrayLists, which is what asMap and asList cast to. The geometry builders
 * descend from coordinate arrays to positions through toCoordinates and toCoordinate. The two
 * ensure*Nesting helpers let a single polygon or line stand where the multi form is expected.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

public final class GeoJsonParser {

    private static ContainerFactory containerFactory = new JsonContainerFactory();

    public static Object parseReader(Reader reader) throws IOException, ParseException {
        JSONParser parser = new JSONParser();
        return parser.parse(reader, GeoJsonParser.containerFactory);
    }

    public static Object parseString(String s) throws ParseException {
        JSONParser parser = new JSONParser();
        return parser.parse(s, GeoJsonParser.containerFactory);
    }

    @SuppressWarnings("unchecked")
    public static HashMap<String, Object> asMap(Object obj) {
        try {
            // The cast checks only the raw HashMap class; null passes through as null, and any
            // other type becomes Expected object.
            return (HashMap<String, Object>) obj;
        } catch (Exception e) {
            throw new RuntimeException("Expected object");
        }
    }
    
    @SuppressWarnings("unchecked")
    public static ArrayList<Object> asList(Object obj) {
        try {
            return (ArrayList<Object>) obj;
        } catch (Exception e) {
            throw new RuntimeException("Expected array");
        }
    }
    
    /**
     * Numbers convert directly and other values go through their text; for example, the string 3.5
     * gives 3.5, while abc fails with Expected number, and null stays null.
     */
    public static Double toDouble(Object obj) {
        if (obj == null) {
            return null;
        }
        try {
            return ((Number) obj).doubleValue();
        } catch (Exception e) {
            try {
                return Double.parseDouble(obj.toString());
            } catch (Exception e2) {
                throw new RuntimeException("Expected number");
            }
        }
    }
    
    /**
     * Number values truncate via intValue, so 3.9 gives 3, but text must be a whole integer, so
     * the string 1.5 fails.
     */
    public static Integer toInteger(Object obj) {
        if (obj == null) {
            return null;
        }
        try {
            return ((Number) obj).intValue();
        } catch (Exception e) {
            try {
                return Integer.parseInt(obj.toString());
            } catch (Exception e2) {
                throw new RuntimeException("Expected integer");
            }
        }
    }

    /**
     * Only real Boolean values pass; a string such as true fails with Expected boolean.
     */
    public static Boolean toBoolean(Object obj) {
        if (obj == null) {
            return null;
        }
        try {
            return (Boolean) obj;
        } catch (Exception e) {
            throw new RuntimeException("Expected boolean");
        }
    }

    public static Point toPoint(Object obj, GeometryFactory factory) throws DataSetException {
        // Only the first two entries of the position are read, so a third coordinate is dropped.
        ArrayList<Object> pair = GeoJsonParser.asList(obj);
        return factory.createPoint(GeoJsonParser.toCoordinate(pair));
    }

    public static MultiPolygon toMultiPolygon(Object obj, GeometryFactory factory) throws DataSetException {
        ArrayList<Object> polygonList = GeoJsonParser.asList(obj);

        polygonList = GeoJsonParser.ensurePolygonNesting(polygonList);// possibly wrap a single polygon in one extra level
        Polygon[] polygonArray = new Polygon[polygonList.size()];
        for (int i = 0; i < polygonArray.length; i++) {
            ArrayList<Object> coords = GeoJsonParser
                    .asList(polygonList.get(i));

            polygonArray[i] = GeoJsonParser.buildPolygon(coords, factory);
        }
        return factory.createMultiPolygon(polygonArray);
    }

    /**
     * Looks three levels deep: for MultiPolygon input, list[0][0][0] is a position array and the
     * list is kept as is. For Polygon input it is a number, so the rings are wrapped as one
     * polygon. An empty list, or an empty first element, is returned unchanged.
     */
    @SuppressWarnings("unchecked")
    private static ArrayList<Object> ensurePolygonNesting(ArrayList<Object> list) throws DataSetException {

        ArrayList<Object> ring;
        ArrayList<Object> point;
        try {
            if (!list.isEmpty()
                    && !(ring = (ArrayList<Object>) list.get(0)).isEmpty()
                    && !(point = (ArrayList<Object>) ring.get(0)).isEmpty()) {
                if (!(point.get(0) instanceof ArrayList<?>)) {
                    // obviously a single polygon without enveloping brackets
                    ArrayList<Object> wrapped = new ArrayList<>();
                    wrapped.add(list);
                    return wrapped;
                }
            }
            return list;
        } catch (ClassCastException cce) {
            // A non-array where an array is expected, for example a number as the first element,
            // surfaces as a checked DataSetException.
            throw new DataSetException("Could not parse. Malformed polygon definition.");
        }

    }

    public static Polygon toPolygon(Object obj, GeometryFactory factory) {
        ArrayList<Object> jsonPolygon = GeoJsonParser.asList(obj);
        return GeoJsonParser.buildPolygon(jsonPolygon, factory);
    }

    /**
     * The first ring is the shell and every following ring is a hole, so a two-ring array yields a
     * polygon with one hole.
     */
    private static Polygon buildPolygon(ArrayList<Object> jsonPolygon, GeometryFactory factory) {
        LinearRing shell = factory
                .createLinearRing(GeoJsonParser.toCoordinates(GeoJsonParser
                        .asList(jsonPolygon.get(0))));

        LinearRing[] inner = new LinearRing[jsonPolygon.size() - 1];

        for (int i = 0; i < inner.length; i++) {
            inner[i] = factory.createLinearRing(toCoordinates(GeoJsonParser
                    .asList(jsonPolygon.get(i + 1))));
        }

        return factory.createPolygon(shell, inner);
    }

    public static MultiLineString toMultiLineString(Object obj, GeometryFactory factory) throws DataSetException {

        ArrayList<Object> polyLine = GeoJsonParser.asList(obj);
        ArrayList<Object> coords;
        // the coordinates of a single line are wrapped into a list of lines
        polyLine = GeoJsonParser.ensureLineNesting(polyLine);

        LineString[] lineArray = new LineString[polyLine.size()];
        for (int i = 0; i < lineArray.length; i++) {
            coords = GeoJsonParser.asList(polyLine.get(i));
            lineArray[i] = factory.createLineString(GeoJsonParser.toCoordinates(coords));
        }
        return factory.createMultiLineString(lineArray);
    }

    /**
     * Runs the same test two levels deep: a LineString's first element is a position whose first
     * entry is a number, so the list is wrapped, while a MultiLineString's first element holds
     * arrays and is kept.
     */
    @SuppressWarnings("unchecked")
    private static ArrayList<Object> ensureLineNesting(ArrayList<Object> polyList) throws DataSetException {
        ArrayList<Object> line;
        try {
            if (!polyList.isEmpty()
                    && !(line = (ArrayList<Object>) polyList.get(0)).isEmpty()) {
                if (!(line.get(0) instanceof ArrayList<?>)) {
                    // obviously a single line without enveloping brackets
                    ArrayList<Object> wrapped = new ArrayList<>();
                    wrapped.add(polyList);
                    return wrapped;
                }
            }
            return polyList;
        } catch (ClassCastException cce) {
            throw new DataSetException("Could not parse. Malformed line definition.");
        }

    }

    /**
     * Each entry must itself be an array, or asList fails with Expected array.
     */
    private static Coordinate[] toCoordinates(ArrayList<Object> coords) {
        Coordinate[] coordArray = new Coordinate[coords.size()];
        for (int i = 0; i < coordArray.length; i++) {
            ArrayList<Object> coord = GeoJsonParser.asList(coords
                    .get(i));

            coordArray[i] = GeoJsonParser.toCoordinate(coord);
        }
        return coordArray;
    }

    private static Coordinate toCoordinate(ArrayList<Object> coord) {
        return new Coordinate(
                GeoJsonParser.toDouble(coord.get(0)),
                GeoJsonParser.toDouble(coord.get(1)));
    }
}

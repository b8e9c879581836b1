package prirotor.server.impl;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.locationtech.jts.algorithm.PointLocation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;

/*
 * Parses nested coordinate arrays into polygons, ex:
 *     [[[lat,lon],[lat,lon],[lat,lon]],[[lat,lon],[lat,lon],[lat,lon]]]
 * A ring that lies inside the current shell becomes a hole of it; any other ring starts a new polygon.
 */
public final class WktPolygonParser
{
    private static final Logger logger = LogManager.getLogger("com.mivalor.geoanalytics.locationservice.server.PolygonFactory");

    /*
     * Parses a ring list string into a JTS MultiPolygon geometry.
     *
     * @param wktPoly the string to parse.
     * @return        a JTS MultiPolygon object.
     */
    public static MultiPolygon parseMultiPolygon(String wktPoly)
    {
        // List of polygons.
        final ArrayList<Polygon> polygons = new ArrayList<>();
        final ArrayList<Coordinate> currRing = new ArrayList<>();
        char currChar;
        LinearRing newRing;
        Coordinate[] coords;
        Polygon newPoly;

        // State variables for shell / hole and ring segmenting.
        int currIdx;
        LinearRing shell;
        Coordinate[] shellCoords;
        ArrayList<LinearRing> holes = new ArrayList<>();

        // Step through the polygon and assemble a MultiPolygon object.
        currIdx = 0;
        currChar = '[';
        // The outer list must open with '['; anything else throws.
        expectChar(currChar, wktPoly, currIdx++);
        currIdx = parseRing(wktPoly, currIdx, currRing);
        coords = currRing.toArray(new Coordinate[currRing.size()]);
        // The first ring always becomes the first shell, so a single ring yields a MultiPolygon of
        // one polygon without holes.
        shell = GeometryFactoryHolder.geometryFactory.createLinearRing(coords);
        shellCoords = coords;
        currRing.clear();
        // Rings are separated by at most one comma and no whitespace; other characters between
        // rings are not skipped.
        currChar = wktPoly.charAt(currIdx);
        if (currChar == ',') currIdx++;

        while (true)
        {
            currIdx = parseRing(wktPoly, currIdx, currRing);
            // parseRing leaves currRing empty when no '[' follows, which marks the end of the ring
            // list.
            if (currRing.isEmpty()) break;
            coords = currRing.toArray(new Coordinate[currRing.size()]);

            try
            {
                newRing = GeometryFactoryHolder.geometryFactory.createLinearRing(coords);
            }
            catch (Exception exception)
            {
                // A ring the factory rejects, for example one that is not closed, is dropped with
                // a warning and parsing continues after it.
                logger.warn("Invalid inner ring skipped. " + exception.getMessage());
                currRing.clear();
                currChar = wktPoly.charAt(currIdx);
                if (currChar == ',') currIdx++;
                continue;
            }

            // Only two middle vertices are tested against the current shell; if both lie inside,
            // the ring is taken as a hole. E.g. for 5 coordinates indexes 2 and 1 are tested.
            if (PointLocation.isInRing(coords[(coords.length / 2)], shellCoords) &&
                PointLocation.isInRing(coords[(coords.length / 2) - 1], shellCoords))
            {
                holes.add(newRing);
            }
            else
            {
                // A ring outside the shell closes the current polygon with the holes gathered so
                // far and becomes the next shell.
                newPoly = GeometryFactoryHolder.geometryFactory.createPolygon(shell, holes.toArray(new LinearRing[holes.size()]));
                polygons.add(newPoly);
                holes.clear();
                shell = newRing;
                shellCoords = coords;
            }

            currRing.clear();
            currChar = wktPoly.charAt(currIdx);
            if (currChar == ',') currIdx++;
        }

        // The list must end with ']' exactly where the last ring stopped.
        expectChar(']', wktPoly, currIdx);
        newPoly = GeometryFactoryHolder.geometryFactory.createPolygon(shell, holes.toArray(new LinearRing[holes.size()]));
        polygons.add(newPoly);

        return GeometryFactoryHolder.geometryFactory.createMultiPolygon(polygons.toArray(new Polygon[polygons.size()]));
    }


    /*
     * Parses ring segments in the form:
     *     [[lat,lon],[lat,lon],[lat,lon]]
     * Returns startIdx unchanged if no ring starts there, else the index after the ring.
     */
    private static int parseRing(String poly, int startIdx, ArrayList<Coordinate> result)
    {
        int currIdx;
        int pairStart;
        char currChar;
        int loIdx, hiIdx;
        double lat, lon;
        Coordinate coord;

        // Step through the string parsing latitude and longitude pairs.
        currIdx = startIdx;
        // Returning startIdx unchanged with result untouched tells the caller that no ring starts
        // here.
        currChar = poly.charAt(currIdx);
        if (currChar != '[')
            return startIdx;
        currIdx++;

        while (true)
        {
            // Parse the next pair, if there is one.
            pairStart = currIdx;
            currChar = poly.charAt(currIdx);
            if (currChar == '[')
            {
                // Find the latitude index range.
                currIdx = loIdx = currIdx + 1;
                currIdx = skipNumber(poly, currIdx);
                hiIdx = currIdx;
                // Latitude comes first in the text, but Coordinate takes x as longitude, hence the
                // swap further down.
                lat = GeoUtils.parseDecimal(poly.substring(loIdx, hiIdx));

                expectChar(',', poly, currIdx++);

                // Find the longitude index range.
                loIdx = currIdx;
                currIdx = skipNumber(poly, currIdx);
                hiIdx = currIdx;
                lon = GeoUtils.parseDecimal(poly.substring(loIdx, hiIdx));

                expectChar(']', poly, currIdx++);

                coord = new Coordinate(lon, lat);
                result.add(coord);
            }

            // No more pairs: the ring has to end here.
            if (pairStart == currIdx)
            {
                expectChar(']', poly, currIdx++);
                return currIdx;
            }

            currChar = poly.charAt(currIdx);
            // Pairs are separated by one optional comma; whitespace is not allowed.
            if (currChar == ',') currIdx++;
        }
    }


    /*
     * Verifies that the character at currIdx is as expected. Otherwise throws an exception.
     */
    private static void expectChar(char expected, String text, int currIdx)
    {
        // Reading past the end of the text throws StringIndexOutOfBoundsException rather than this
        // message.
        if (text.charAt(currIdx) != expected)
            throw new RuntimeException("Expected " + expected);
    }


    /*
     * Skips a number beginning at the supplied starting index. The first character (digit or sign) is always
     * skipped, then digits and decimal points.
     */
    private static int skipNumber(String s, int startIdx)
    {
        char currChar;
        // The first character is skipped without a check, so a leading sign is accepted. Exponents
        // and anything but digits and '.' end the number, e.g. "-12.5]" stops at ']'.
        int currIdx = startIdx + 1;

        while (true)
        {
            currChar = s.charAt(currIdx);
            if (!Character.isDigit(currChar) && currChar != '.')
                return currIdx;
            currIdx++;
        }
    }
}

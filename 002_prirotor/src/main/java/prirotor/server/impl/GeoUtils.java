/*
 * Static helpers for a map server. DXF drawing entities (arcs, lines, polylines with bulges,
 * circles, splines, multilines, text and points) are turned into JTS geometries, and every vertex
 * passes through a caller-supplied CoordinateTransform2. Other helpers do planar tests and
 * Douglas-Peucker style line simplification, build SQL filter clauses whose placeholders must be
 * bound in the same order by the matching bind helpers, and draw turn arrows. There is also a
 * 32-bit block compression (processBlock pads and finishes what compressBlock does for full
 * blocks), along with config, request and servlet-response utilities. The only mutable state is
 * the per-instance string table behind addString and indexOf.
 */
package prirotor.server.impl;

import java.awt.Graphics;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.spec.SecretKeySpec;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.mutable.MutableLong;
import org.eclipse.jdt.annotation.NonNull;
import org.kabeja.dxf.DXFArc;
import org.kabeja.dxf.DXFCircle;
import org.kabeja.dxf.DXFLWPolyline;
import org.kabeja.dxf.DXFLine;
import org.kabeja.dxf.DXFMLine;
import org.kabeja.dxf.DXFMText;
import org.kabeja.dxf.DXFPoint;
import org.kabeja.dxf.DXFPolyline;
import org.kabeja.dxf.DXFSpline;
import org.kabeja.dxf.DXFText;
import org.kabeja.dxf.DXFVertex;
import org.kabeja.dxf.helpers.DXFSplineConverter;
import org.kabeja.dxf.helpers.MLineConverter;
import org.kabeja.dxf.helpers.Point;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;

import prirotor.ClassObject;
import prirotor.GeoObject;
import prirotor.RaveException;
import prirotor.SharedResources;
import prirotor.map.GeoMap;
import prirotor.misc.ConfigNode;
import prirotor.misc.CoordinateTransformer;

public class GeoUtils
{
    /**
     * Slot i holds the string that indexByString maps to i; the two are filled together by
     * addString, so their contents stay in step.
     */
    public String[] strings = new String[256];
    public HashMap<String, Integer> indexByString = new HashMap<>();
    
    /**
     * Returns the existing index for a known string, otherwise appends it at the next free slot.
     * The first new string gets index 0. Indices run 0..254 because the 256th distinct string is
     * refused with TableFullException.
     */
    public final int addString(final String s) {
        final Integer existing = this.indexByString.get(s);
        if (existing != null) {
            return existing;
        }
        // The check happens before the insert, so at most 255 entries are ever stored and slot 255
        // of strings stays unused.
        if (this.indexByString.size() >= 255) {
            throw new TableFullException();
        }
        this.strings[this.indexByString.size()] = s;
        // The index is read from size() before put, so it equals the slot just written. The return
        // below subtracts 1 because size() has grown by then.
        this.indexByString.put(s, Integer.valueOf(this.indexByString.size()));
        return this.indexByString.size() - 1;
    }
    
    /**
     * Integer.MAX_VALUE marks an unknown string, so callers must compare against it rather than
     * expect -1.
     */
    public final int indexOf(final String s) {
        final Integer index = this.indexByString.get(s);
        if (index != null) {
            return index;
        }
        return Integer.MAX_VALUE;
    }
    
    /**
     * Accepts a comma as the decimal separator: "3,5" becomes "3.5" and parses to 3.5.
     */
    public static double parseDecimal(String text) {
        return Double.parseDouble(text.replace(",", "."));
    }
    
    /**
     * Approximates the arc by sampling every 15 degrees after the start angle, then appending the
     * exact end point. With a total angle of 40 the points are start, start+15, start+30 and end.
     * Each sample is transformed before it is stored.
     */
    public static MultiLineString arcToLine(final DXFArc arc, final GeometryFactory factory, final CoordinateTransform2 transform) {
        final ArrayList<Coordinate> coordinates = new ArrayList<Coordinate>();
        final Point start = arc.getPointAt(arc.getStartAngle());
        coordinates.add(transform.transform(new Coordinate(start.getX(), start.getY())));
        double angle = 0.0;
        while (angle + 15.0 <= arc.getTotalAngle()) {
            angle += 15.0;
            final Point point = arc.getPointAt(arc.getStartAngle() + angle);
            coordinates.add(transform.transform(new Coordinate(point.getX(), point.getY())));
        }
        final Point end = arc.getPointAt(arc.getEndAngle());
        coordinates.add(transform.transform(new Coordinate(end.getX(), end.getY())));
        return factory.createMultiLineString(new LineString[] { factory.createLineString(coordinates.toArray(new Coordinate[0])) });
    }
    
    /**
     * The resulting line string runs from the end point to the start point, the reverse of the DXF
     * entity's direction.
     */
    public static MultiLineString lineToLine(final DXFLine dxfLine, final GeometryFactory geometryFactory, final CoordinateTransform2 transform) {
        Coordinate coordinate = transform.transform(new Coordinate(dxfLine.getStartPoint().getX(), dxfLine.getStartPoint().getY()));
        Coordinate endCoordinate = transform.transform(new Coordinate(dxfLine.getEndPoint().getX(), dxfLine.getEndPoint().getY()));
        return geometryFactory.createMultiLineString(new LineString[] { geometryFactory.createLineString(new Coordinate[] { endCoordinate, coordinate }) });
    }
    
    /**
     * Each vertex is transformed and added. When a vertex has a nonzero bulge and a following
     * vertex exists, the interior points of the arc between them are inserted right after it. Any
     * failure during that walk is rethrown as DxfParseException with the cause's message appended.
     */
    public static MultiLineString lwPolylineToLine(final DXFLWPolyline polyline, final GeometryFactory factory, final CoordinateTransform2 transform) throws DxfParseException {
        final ArrayList<Coordinate> coordinates = new ArrayList<Coordinate>();
        try {
            for (int i = 0; i < polyline.getVertexCount(); ++i) {
                final DXFVertex vertex = polyline.getVertex(i);
                coordinates.add(transform.transform(new Coordinate(vertex.getX(), vertex.getY())));
                // The bulge of the last vertex is not used, because there is no following vertex
                // in the list to arc towards.
                if (vertex.getBulge() != 0.0 && polyline.getVertexCount() > i + 1) {
                    coordinates.addAll(arcCoordinates(bulgeArc(polyline.getVertex(i), polyline.getVertex(i + 1)), transform));
                }
            }
        }
        catch (Exception e) {
            throw new DxfParseException("Error while parsing LWPolyLine." + e.getMessage());
        }
        // Closing appends a copy of the first, already transformed, coordinate, so the line string
        // ends where it starts.
        if (polyline.isClosed()) {
            final Coordinate first = coordinates.get(0);
            coordinates.add(new Coordinate(first.x, first.y));
        }
        // JTS line strings need at least two points, so a single-vertex open polyline is rejected
        // here rather than inside createLineString.
        if (coordinates.size() < 2) {
            throw new DxfParseException("Too few coordinates for LWPolyLine.");
        }
        return factory.createMultiLineString(new LineString[] { factory.createLineString(coordinates.toArray(new Coordinate[0])) });
    }
    
    /**
     * Same vertex and bulge walk as lwPolylineToLine, but for the older polyline entity. Here the
     * wrapped error carries no detail from the cause.
     */
    public static MultiLineString polylineToLine(final DXFPolyline polyline, final GeometryFactory factory, final CoordinateTransform2 transform) throws DxfParseException {
        final ArrayList<Coordinate> coordinates = new ArrayList<Coordinate>();
        try {
            for (int i = 0; i < polyline.getVertexCount(); ++i) {
                final DXFVertex vertex = polyline.getVertex(i);
                coordinates.add(transform.transform(new Coordinate(vertex.getX(), vertex.getY())));
                if (vertex.getBulge() != 0.0 && polyline.getVertexCount() > i + 1) {
                    coordinates.addAll(arcCoordinates(bulgeArc(polyline.getVertex(i), polyline.getVertex(i + 1)), transform));
                }
            }
        }
        catch (Exception e) {
            throw new DxfParseException("Error while parsing PolyLine");
        }
        if (polyline.isClosed()) {
            final Coordinate first = coordinates.get(0);
            coordinates.add(new Coordinate(first.x, first.y));
        }
        if (coordinates.size() < 2) {
            throw new DxfParseException("Too few coordinates for PolyLine.");
        }
        return factory.createMultiLineString(new LineString[] { factory.createLineString(coordinates.toArray(new Coordinate[0])) });
    }
    
    /**
     * Samples the full circle every 15 degrees: angle 0, then 15 through 345 (the loop stops once
     * angle + 15 would exceed 360), then 360. That gives 25 points, and the first and last
     * coincide, so the ring is closed.
     */
    public static MultiLineString circleToLine(final DXFCircle circle, final GeometryFactory factory, final CoordinateTransform2 transform) {
        final ArrayList<Coordinate> coordinates = new ArrayList<Coordinate>();
        final Point start = circle.getPointAt(0.0);
        coordinates.add(transform.transform(new Coordinate(start.getX(), start.getY())));
        for (int angle = 15; angle + 15 <= 360; angle += 15) {
            final Point point = circle.getPointAt(angle);
            coordinates.add(transform.transform(new Coordinate(point.getX(), point.getY())));
        }
        final Point end = circle.getPointAt(360.0);
        coordinates.add(transform.transform(new Coordinate(end.getX(), end.getY())));
        return factory.createMultiLineString(new LineString[] { factory.createLineString(coordinates.toArray(new Coordinate[0])) });
    }
    
    /**
     * Only the insertion point of the text is kept; the string content is not carried into the
     * geometry.
     */
    public static org.locationtech.jts.geom.Point textToPoint(final DXFText dxfText, final GeometryFactory geometryFactory, final CoordinateTransform2 transform) {
        Coordinate coordinate = transform.transform(new Coordinate(dxfText.getInsertPoint().getX(), dxfText.getInsertPoint().getY()));
        return geometryFactory.createPoint(coordinate);
    }
    
    public static org.locationtech.jts.geom.Point mTextToPoint(final DXFMText dxfMText, final GeometryFactory geometryFactory, final CoordinateTransform2 transform) {
        Coordinate coordinate = transform.transform(new Coordinate(dxfMText.getInsertPoint().getX(), dxfMText.getInsertPoint().getY()));
        return geometryFactory.createPoint(coordinate);
    }
    
    public static org.locationtech.jts.geom.Point pointToPoint(final DXFPoint dxfPoint, final GeometryFactory geometryFactory, final CoordinateTransform2 transform) {
        Coordinate coordinate = transform.transform(new Coordinate(dxfPoint.getX(), dxfPoint.getY()));
        return geometryFactory.createPoint(coordinate);
    }
    
    /**
     * The spline is first flattened into a polyline by the kabeja converter and then goes through
     * polylineToLine, so bulges and closure are handled there.
     */
    public static MultiLineString splineToLine(final DXFSpline dxfSpline, final GeometryFactory geometryFactory, final CoordinateTransform2 transform) throws DxfParseException {
        return polylineToLine(DXFSplineConverter.toDXFPolyline(dxfSpline), geometryFactory, transform);
    }
    
    /**
     * Each element line of the multiline becomes its own polyline. polylineToLine wraps each one
     * in a single-member MultiLineString, which is unpacked again through getCoordinates, so the
     * result holds one line string per element.
     */
    public static MultiLineString mLineToLine(final DXFMLine line, final GeometryFactory factory, final CoordinateTransform2 transform) throws DxfParseException {
        final DXFPolyline[] polylines = MLineConverter.toDXFPolyline(line);
        final LineString[] lineStrings = new LineString[polylines.length];
        for (int i = 0; i < polylines.length; ++i) {
            lineStrings[i] = factory.createLineString(polylineToLine(polylines[i], factory, transform).getCoordinates());
        }
        return factory.createMultiLineString(lineStrings);
    }
    
    /**
     * Rebuilds the arc between two polyline vertices from the start vertex's bulge, using the DXF
     * rule that the bulge is the tangent of a quarter of the included angle. For (0,0) to (2,0)
     * with bulge 1, the included angle is 4*atan(1) = 180 degrees. The radius is 2 / (2*sin 90°) =
     * 1 and the centre offset is sqrt(1 - 1) = 0, so the centre is (1,0), the start angle 180 and
     * the end angle 0.
     */
    private static DXFArc bulgeArc(final DXFVertex start, final DXFVertex end) {
        final double bulge = start.getBulge();
        final double x1 = start.getX();
        final double y1 = start.getY();
        final double x2 = end.getX();
        final double y2 = end.getY();
        final double midX = (x1 + x2) / 2.0;
        final double midY = (y1 + y2) / 2.0;
        final double chord = Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
        // chord / (2*sin(theta/2)) is the radius of a circle through both vertices with included
        // angle theta = 4*atan(|bulge|).
        final double radius = chord / (2.0 * Math.sin(4.0 * Math.atan(Math.abs(start.getBulge())) / 2.0));
        // The offset is the distance from the chord midpoint to the centre, along the chord's
        // perpendicular. For |bulge| > 1 the arc is more than a semicircle, so the centre lies on
        // the other side of the chord and the sign flips.
        final double offsetX = Math.sqrt(Math.pow(radius, 2.0) - Math.pow(chord / 2.0, 2.0)) * (y1 - y2) / chord * (Math.abs(bulge) > 1.0 ? -1.0 : 1.0);
        final double offsetY = Math.sqrt(Math.pow(radius, 2.0) - Math.pow(chord / 2.0, 2.0)) * (x2 - x1) / chord * (Math.abs(bulge) > 1.0 ? -1.0 : 1.0);
        final DXFArc arc = new DXFArc();
        double centerX;
        double centerY;
        double startAngle;
        double endAngle;
        // A positive bulge keeps the vertex order for the angles. A negative bulge mirrors the
        // centre and swaps the start and end angles, and the counterclockwise flag then makes
        // arcCoordinates reverse its output so points still run from the start vertex to the end
        // vertex.
        if (bulge > 0.0) {
            centerX = midX + offsetX;
            centerY = midY + offsetY;
            startAngle = Math.toDegrees(Math.atan2(y1 - centerY, x1 - centerX));
            endAngle = Math.toDegrees(Math.atan2(y2 - centerY, x2 - centerX));
            arc.setCounterClockwise(false);
        }
        else {
            centerX = midX - offsetX;
            centerY = midY - offsetY;
            startAngle = Math.toDegrees(Math.atan2(y2 - centerY, x2 - centerX));
            endAngle = Math.toDegrees(Math.atan2(y1 - centerY, x1 - centerX));
            arc.setCounterClockwise(true);
        }
        final Point center = new Point();
        center.setX(centerX);
        center.setY(centerY);
        arc.setRadius(radius);
        arc.setCenterPoint(center);
        arc.setStartAngle(startAngle);
        arc.setEndAngle(endAngle);
        return arc;
    }
    
    /**
     * Returns only the interior samples, every 15 degrees from the start angle, leaving out the
     * start point. The polyline walkers add the vertices themselves, so including them here would
     * duplicate points.
     */
    private static ArrayList<Coordinate> arcCoordinates(final DXFArc arc, final CoordinateTransform2 transform) {
        final ArrayList<Coordinate> coordinates = new ArrayList<Coordinate>();
        double angle = 0.0;
        while (angle + 15.0 <= arc.getTotalAngle()) {
            angle += 15.0;
            final Point point = arc.getPointAt(arc.getStartAngle() + angle);
            coordinates.add(transform.transform(new Coordinate(point.getX(), point.getY())));
        }
        // Arcs built from negative bulges have their angles swapped, so reversing restores the
        // order from the current vertex towards the next.
        if (arc.isCounterClockwise()) {
            Collections.reverse(coordinates);
        }
        return coordinates;
    }
    
    /**
     * JDBC parameters are 1-based. The four sets are bound in order, each advancing the index by
     * its own value count. Then the names of records[from..to) fill the placeholders produced by
     * inPlaceholders for the same range. The SQL must have been assembled from the same sets, in
     * the same order.
     */
    public static void bindSetParameters(final PreparedStatement preparedStatement, final Set<String> firstSet, final Set<String> secondSet, final Set<String> thirdSet, final Set<String> fourthSet, final ArrayList<LocationRecord> records, final int from, final int to) throws SQLException {
        int index = 1;
        index = bindSetValues(preparedStatement, index, firstSet);
        index = bindSetValues(preparedStatement, index, secondSet);
        index = bindSetValues(preparedStatement, index, thirdSet);
        index = bindSetValues(preparedStatement, index, fourthSet);
        for (int i = from; i < to; ++i) {
            preparedStatement.setString(index++, records.get(i).name);
        }
    }
    
    /**
     * Binds the first set from parameter 1, then the second set right after it, using the index
     * returned by the first call.
     */
    public static void bindTwoSets(final PreparedStatement preparedStatement, final Set<String> firstSet, final Set<String> secondSet) throws SQLException {
        bindSetValues(preparedStatement, bindSetValues(preparedStatement, 1, firstSet), secondSet);
    }
    
    /**
     * Builds an AND filter where plain values go into one IN list and values ending in "*" each
     * become a LIKE test. For column "name" and values {"a", "b*"} the result is " and (name in
     * (?) or name like ?)". A null or empty set yields "", so nothing needs to be bound for it.
     */
    public static Object buildLikeClause(final String column, final Set<String> values) {
        if (values != null && !values.isEmpty()) {
            final StringBuilder inList = new StringBuilder();
            final StringBuilder likeList = new StringBuilder();
            for (final String value : values) {
                if (value.endsWith("*")) {
                    if (likeList.length() > 0) {
                        likeList.append(" or ");
                    }
                    likeList.append(column).append(" like ?");
                }
                else {
                    if (inList.length() > 0) {
                        inList.append(',');
                    }
                    inList.append('?');
                }
            }
            if (inList.length() == 0 && likeList.length() == 0) {
                return "";
            }
            // The IN part is emitted before the LIKE parts because bindSetValues binds all plain
            // values first and then all wildcard values. Changing one order without the other
            // would misalign the parameters.
            String clause = " and (";
            if (inList.length() > 0) {
                clause = clause + column + " in (" + inList + ")";
            }
            if (likeList.length() > 0) {
                if (inList.length() > 0) {
                    clause += " or ";
                }
                clause += likeList;
            }
            return clause += ")";
        }
        return "";
    }
    
    /**
     * Binds one set for a clause from buildLikeClause, starting at index, and returns the next
     * free index. Plain values are trimmed and bound first. Wildcard values follow, with every "*"
     * replaced by the SQL "%". Both passes walk the set in its iteration order, which must match
     * the order buildLikeClause saw.
     */
    public static int bindSetValues(final PreparedStatement preparedStatement, int index, final Set<String> values) throws SQLException {
        if (values != null && !values.isEmpty()) {
            boolean hasWildcards = false;
            for (final String value : values) {
                if (value.endsWith("*")) {
                    hasWildcards = true;
                }
                else {
                    preparedStatement.setString(index++, value.trim());
                }
            }
            if (hasWildcards) {
                for (final String value : values) {
                    if (value.endsWith("*")) {
                        preparedStatement.setString(index++, value.trim().replace('*', '%'));
                    }
                }
            }
        }
        return index;
    }
    
    /**
     * Produces one placeholder per element of [from, to). For from 2 and to 5 the result is " and
     * col in (?,?,?)". An empty or inverted range returns "", so bindSetParameters then binds no
     * names either.
     */
    public static String inPlaceholders(final String column, final int from, final int to) {
        if (to <= from) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        sb.append(" and ").append(column).append(" in (?");
        for (int i = from + 1; i < to; ++i) {
            sb.append(",?");
        }
        sb.append(')');
        return sb.toString();
    }
    
    /**
     * Rewrites the array in place. A multipolygon is rebuilt only when one of its polygons
     * actually lost a hole, which is detected by dropSmallHoles returning a different instance.
     */
    public static void dropSmallHolesAll(final MultiPolygon[] multiPolygons, final double minArea) {
        // Holes are compared against a fixed area of 1.0; minArea is not used.
        for (int i = 0; i < multiPolygons.length; ++i) {
            MultiPolygon multiPolygon = multiPolygons[i];
            for (int j = 0; j < multiPolygon.getNumGeometries(); ++j) {
                final Polygon polygon = (Polygon)multiPolygon.getGeometryN(j);
                final Polygon cleaned = dropSmallHoles(polygon, 1.0);
                // Polygons before j were unchanged and are copied as they are. Polygons after j
                // still need cleaning, so they are processed here, and the break skips the outer j
                // loop for them.
                if (polygon != cleaned) {
                    final Polygon[] polygons = new Polygon[multiPolygon.getNumGeometries()];
                    for (int k = 0; k < j; ++k) {
                        polygons[k] = (Polygon)multiPolygon.getGeometryN(k);
                    }
                    polygons[j] = cleaned;
                    for (int k = j + 1; k < multiPolygon.getNumGeometries(); ++k) {
                        polygons[k] = dropSmallHoles((Polygon)multiPolygon.getGeometryN(k), 1.0);
                    }
                    multiPolygon = multiPolygon.getFactory().createMultiPolygon(polygons);
                    break;
                }
            }
            multiPolygons[i] = multiPolygon;
        }
    }
    
    /**
     * Returns the very same polygon when no hole is under minArea, which lets callers detect
     * change by identity. Hole areas are in squared coordinate units, so the meaning of the
     * threshold depends on the coordinate system.
     */
    private static Polygon dropSmallHoles(final Polygon polygon, final double minArea) {
        List<LinearRing> smallRings = null;
        for (int i = 0; i < polygon.getNumInteriorRing(); ++i) {
            final LinearRing ring = polygon.getInteriorRingN(i);
            final Polygon hole = polygon.getFactory().createPolygon(ring);
            if (hole.getArea() < minArea) {
                if (smallRings == null) {
                    smallRings = new ArrayList<LinearRing>();
                }
                smallRings.add(ring);
            }
        }
        if (smallRings == null) {
            return polygon;
        }
        final LinearRing[] rings = new LinearRing[polygon.getNumInteriorRing() - smallRings.size()];
        int skipped = 0;
        for (int j = 0; j < polygon.getNumInteriorRing(); ++j) {
            final LinearRing ring = polygon.getInteriorRingN(j);
            // smallRings was filled in ring order during the first pass, so a single moving cursor
            // suffices. The match uses reference equality on the rings returned by
            // getInteriorRingN in both passes.
            if (smallRings.size() > skipped && smallRings.get(skipped) == ring) {
                ++skipped;
            }
            else {
                rings[j - skipped] = ring;
            }
        }
        return polygon.getFactory().createPolygon(polygon.getExteriorRing(), rings);
    }
    
    /**
     * Even-odd ray casting towards +x. The polygon is closed implicitly by starting with the last
     * vertex as the previous one. For the square (0,0),(2,0),(2,2),(0,2) and the point (1,1), only
     * the edge from (2,0) to (2,2) crosses right of x = 1, so the result is true.
     */
    public static boolean pointInPolygon(final double x, final double y, final double[] xs, final double[] ys) {
        boolean inside = false;
        final int length = xs.length;
        double prevX = xs[length - 1];
        double prevY = ys[length - 1];
        for (int i = 0; i < length; ++i) {
            final double curX = xs[i];
            final double curY = ys[i];
            // The half-open y test counts a vertex shared by two edges only once. It also rejects
            // horizontal edges, so the division by (prevY - curY) never sees zero.
            if (((curY <= y && y < prevY) || (prevY <= y && y < curY)) && x < (prevX - curX) * (y - curY) / (prevY - curY) + curX) {
                inside = !inside;
            }
            prevX = curX;
            prevY = curY;
        }
        return inside;
    }
    
    /**
     * Signed shoelace area: counterclockwise rings (y up) give a positive value and clockwise
     * rings a negative one. For the square (0,0),(2,0),(2,2),(0,2) the only nonzero term is
     * (2+2)*(2-0) = 8, giving 4.
     */
    public static double polygonArea(final double[] xs, final double[] ys) {
        double sum = 0.0;
        int prev = xs.length - 1;
        for (int i = 0; i < xs.length; ++i) {
            sum += (xs[prev] + xs[i]) * (ys[i] - ys[prev]);
            prev = i;
        }
        return sum / 2.0;
    }
    
    /**
     * Returns true if the rectangle and the polygon neither contain nor cross each other.
     */
    public static boolean isRectDisjointFromPolygon(final double minX, final double minY, final double maxX, final double maxY, final double[] xs, final double[] ys) {
        // If the rectangle's min corner lies in the polygon, the rectangle is at least partly
        // inside it.
        if (pointInPolygon(minX, minY, xs, ys)) {
            return false;
        }
        final double firstX = xs[0];
        final double firstY = ys[0];
        // With no edge crossing, a polygon inside the rectangle would have all its vertices
        // inside, so testing the first vertex against the half-open box covers that case.
        if (!(firstX < minX || firstX >= maxX || firstY < minY || firstY >= maxY)) {
            return false;
        }
        double prevX = xs[xs.length - 1];
        double prevY = ys[xs.length - 1];
        // Each polygon edge, including the closing edge from the last vertex, is tested against
        // the four rectangle sides taken in order around the box.
        for (int i = 0; i < xs.length; ++i) {
            final double curX = xs[i];
            final double curY = ys[i];
            if (segmentsIntersect(prevX, prevY, curX, curY, minX, minY, maxX, minY)) {
                return false;
            }
            if (segmentsIntersect(prevX, prevY, curX, curY, maxX, minY, maxX, maxY)) {
                return false;
            }
            if (segmentsIntersect(prevX, prevY, curX, curY, maxX, maxY, minX, maxY)) {
                return false;
            }
            if (segmentsIntersect(prevX, prevY, curX, curY, minX, maxY, minX, minY)) {
                return false;
            }
            prevX = curX;
            prevY = curY;
        }
        return true;
    }
    
    /**
     * Two segments cross when A and B lie on opposite sides of line CD and C and D lie on opposite
     * sides of line AB. The strict turn test decides each side.
     */
    public static boolean segmentsIntersect(final double ax, final double ay, final double bx, final double by, final double cx, final double cy, final double dx, final double dy) {
        return isLeftTurn(ax, ay, cx, cy, dx, dy) != isLeftTurn(bx, by, cx, cy, dx, dy) && isLeftTurn(ax, ay, bx, by, cx, cy) != isLeftTurn(ax, ay, bx, by, dx, dy);
    }
    
    /**
     * True when the cross product of (B - A) and (C - A) is positive, meaning C is left of the
     * direction A to B in a y-up system.
     */
    private static boolean isLeftTurn(final double ax, final double ay, final double bx, final double by, final double cx, final double cy) {
        return (cy - ay) * (bx - ax) > (by - ay) * (cx - ax);
    }
    
    /**
     * Projects the point onto the segment and clamps to the endpoints. For the point (1,1) and the
     * segment (0,0)-(2,0), dot = 2 and the squared length is 4, so the projection is (1,0) and the
     * result is 1. A zero-length segment falls into the dot <= 0 branch, so the divisions below
     * are not reached.
     */
    private static double squaredDistToSegment(final Point2 point, final Point2 start, final Point2 end) {
        final Point2 segment = end.minus(start);
        final Point2 offset = point.minus(start);
        final double dot = offset.x * segment.x + offset.y * segment.y;
        final double segmentLength = squaredNorm(segment);
        if (dot <= 0.0) {
            return squaredNorm(point.minus(start));
        }
        if (dot >= segmentLength) {
            return squaredNorm(point.minus(end));
        }
        final double projX = start.x + segment.x * dot / segmentLength;
        final double projY = start.y + segment.y * dot / segmentLength;
        final double dx = point.x - projX;
        final double dy = point.y - projY;
        return dx * dx + dy * dy;
    }
    
    /**
     * Simplifies the interior points xs/ys of a line whose fixed endpoints are passed separately.
     * Survivors are written back to the front of xs/ys and their count is returned. With three
     * interior points the work array holds five points, and a return of 1 means only xs[0]/ys[0]
     * remain meaningful. Empty input gives 0.
     */
    public static int simplifyLine(final double[] xs, final double[] ys, final double startX, final double startY, final double endX, final double endY, final float tolerance, final Envelope2 bounds) {
        final Point2[] points = new Point2[xs.length + 2];
        points[0] = new Point2(startX, startY);
        for (int i = 1; i < points.length - 1; ++i) {
            points[i] = new Point2(xs[i - 1], ys[i - 1]);
        }
        points[points.length - 1] = new Point2(endX, endY);
        final int length = points.length;
        int kept;
        if (length < 3) {
            kept = length;
        }
        else {
            final boolean[] keep = new boolean[length];
            Arrays.fill(keep, false);
            keep[0] = true;
            keep[keep.length - 1] = true;
            // Corner points lying on the bounds are always kept
            for (int j = 1; j < length - 1; ++j) {
                // Only points that are not collinear with their neighbours are candidates. Of
                // those, a point is pinned when one of its coordinates equals a bounds edge, so
                // clipped corners survive simplification regardless of tolerance.
                if (squaredDistToSegment(points[j], points[j - 1], points[j + 1]) > 0.0) {
                    if (bounds != null && (points[j].x == bounds.getX() || points[j].x == bounds.getMaxX() || points[j].y == bounds.getY() || points[j].y == bounds.getMaxY())) {
                        keep[j] = true;
                    }
                }
            }
            // The tolerance is compared against squared distances inside, so it is in coordinate
            // units.
            simplifyRecursive(points, tolerance, 0, length - 1, keep, 0);
            int removed = 0;
            // Compacts the kept points to the front of points, keeping their order. The two
            // endpoints are among them, which is why the interior count is kept - 2.
            for (int k = 0; k < length; ++k) {
                if (!keep[k]) {
                    ++removed;
                }
                else {
                    points[k - removed] = points[k];
                }
            }
            kept = length - removed;
        }
        final int count = kept - 2;
        if (count != points.length) {
            for (int l = 1; l < count + 1; ++l) {
                xs[l - 1] = points[l].x;
                ys[l - 1] = points[l].y;
            }
        }
        return count;
    }
    
    /**
     * Douglas-Peucker: finds the point farthest from the chord first-last. If it is beyond
     * tolerance, it is kept and both sides are processed. The left side recurses and the right
     * side continues in this loop, which bounds the recursion depth by the left splits only.
     */
    private static void simplifyRecursive(final Point2[] points, final float tolerance, int first, int last, final boolean[] keep, final int offset) {
        while (last > first + 1) {
            double maxDist = 0.0;
            int farthest = first;
            for (int k = first + 1; k < last; ++k) {
                final double dist = squaredDistToSegment(points[k], points[first], points[last]);
                // Only a strictly larger distance replaces the candidate, so among equally distant
                // points the first one wins.
                if (!(dist <= maxDist)) {
                    maxDist = dist;
                    farthest = k;
                }
            }
            if (!(maxDist > tolerance * tolerance)) {
                return;
            }
            keep[farthest - offset] = true;
            simplifyRecursive(points, tolerance, first, farthest, keep, offset);
            first = farthest;
        }
    }
    
    private static double squaredNorm(final Point2 point) {
        return point.x * point.x + point.y * point.y;
    }
    
    public static GeoMap createGeoMap(final ConfigNode configNode, final PathResolver pathResolver, final DatasetResolver datasetResolver, final SharedResources sharedResources) throws ConfigException2, RaveException {
        return new GeoMap(configNode, pathResolver, datasetResolver, sharedResources);
    }
    
    /**
     * Draws an arrow turning from one heading to another, centred at (x, y).
     */
    public static void drawTurnArrow(final int fromHeading, final int toHeading, final int size, final int x, final int y, final Graphics graphics, final boolean force) {
        // Headings are turned into math angles with 90 - heading, in degrees converted to radians.
        // Heading 0 points to the top of the screen and 90 to the right, because screen y grows
        // downward and the code subtracts the sine parts.
        final double fromAngle = (90 - fromHeading) * 0.017453292519943295;
        final double toAngle = (90 - toHeading) * 0.017453292519943295;
        // The turn is wrapped into (-pi, pi) so the arrow takes the shorter way round. From 0 to
        // 270 gives a turn of +pi/2 rather than -3pi/2.
        double turn = toAngle - fromAngle;
        if (turn >= 3.141592653589793) {
            turn -= 6.283185307179586;
        }
        if (turn <= -3.141592653589793) {
            turn += 6.283185307179586;
        }
        // The turn is measured in tenths of a radian. Below 2 steps, about 8.6 degrees, nothing is
        // drawn unless force is set.
        final int turnSteps = (int)Math.round(Math.abs(turn) * 10.0);
        if (!force && turnSteps < 2) {
            return;
        }
        // The shaft grows with the turn. With size 10 and a quarter turn (16 steps) the length is
        // 60 + 16*3*10/10 = 108, so half = 54.
        final int length = size * 6 + turnSteps * 3 * size / 10;
        final int headLength = 3 * size;
        final int halfWidth = size;
        final double cosFrom = Math.cos(fromAngle);
        final double sinFrom = Math.sin(fromAngle);
        final double cosTo = Math.cos(toAngle);
        final double sinTo = Math.sin(toAngle);
        final int half = length / 2;
        // The tail sits half a length back along the incoming heading and the head base half a
        // length forward along the outgoing one, so the arrow is centred on (x, y).
        final int tailX = x - (int)Math.round(half * cosFrom);
        final int tailY = y + (int)Math.round(half * sinFrom);
        final int headBaseX = x + (int)Math.round(half * cosTo);
        final int headBaseY = y - (int)Math.round(half * sinTo);
        final int tipX = x + (int)Math.round((half + headLength) * cosTo);
        final int tipY = y - (int)Math.round((half + headLength) * sinTo);
        // headDx/headDy offset the arrowhead wings perpendicular to the outgoing direction. toD
        // and fromD offset the shaft outline by half its width at the head end and at the tail
        // end.
        final int headDx = -(int)Math.round(headLength * sinTo);
        final int headDy = (int)Math.round(headLength * cosTo);
        final int toDx = -(int)Math.round(halfWidth * sinTo);
        final int toDy = (int)Math.round(halfWidth * cosTo);
        final int fromDx = -(int)Math.round(halfWidth * sinFrom);
        final int fromDy = (int)Math.round(halfWidth * cosFrom);
        // Zero steps can only get here with force, and then the shaft is two straight parallel
        // lines.
        if (turnSteps <= 0) {
            graphics.drawLine(tailX - fromDx, tailY + fromDy, headBaseX - toDx, headBaseY + toDy);
            graphics.drawLine(tailX + fromDx, tailY - fromDy, headBaseX + toDx, headBaseY - toDy);
        }
        else {
            // A signed radius makes the tangent arc fit the shaft length. For heading 0 to 90 at
            // (x, y) with size 10, turn = -pi/2 and the radius is 108 / (2*tan(-pi/4)) = -54. The
            // centre is then (x+54, y+54), and the arc starts at 180 degrees (the tail) and sweeps
            // -90 degrees to the head base (x+54, y).
            final int radius = (int)Math.round(length / (2.0 * Math.tan(turn / 2.0)));
            final int centerX = tailX - (int)Math.round(radius * sinFrom);
            final int centerY = tailY - (int)Math.round(radius * cosFrom);
            final int absRadius = radius >= 0 ? radius : -radius;
            final int startOffset = turn < 0.0 ? 90 : -90;
            final int startAngle = (int)Math.round(fromAngle / 0.017453292519943295) + startOffset;
            final int arcAngle = (int)Math.round(turn / 0.017453292519943295);
            // The inner and outer arcs share the centre and differ in radius by halfWidth, giving
            // a shaft as wide as the straight case.
            graphics.drawArc(centerX - absRadius + halfWidth, centerY - absRadius + halfWidth, 2 * absRadius - 2 * halfWidth, 2 * absRadius - 2 * halfWidth, startAngle, arcAngle);
            graphics.drawArc(centerX - absRadius - halfWidth, centerY - absRadius - halfWidth, 2 * absRadius + 2 * halfWidth, 2 * absRadius + 2 * halfWidth, startAngle, arcAngle);
        }
        // Two lines draw the arrowhead edges from the wing ends to the tip, two join the wings
        // back to the shaft outline, and the last one caps the tail.
        graphics.drawLine(headBaseX + headDx, headBaseY - headDy, tipX, tipY);
        graphics.drawLine(headBaseX - headDx, headBaseY + headDy, tipX, tipY);
        graphics.drawLine(headBaseX + headDx, headBaseY - headDy, headBaseX + toDx, headBaseY - toDy);
        graphics.drawLine(headBaseX - headDx, headBaseY + headDy, headBaseX - toDx, headBaseY + toDy);
        graphics.drawLine(tailX - fromDx, tailY + fromDy, tailX + fromDx, tailY - fromDy);
    }
    
    /**
     * Reads "minPoint" and "maxPoint", each written as x and y separated by a space, such as "10.5
     * 20". Double.parseDouble does not accept a comma decimal separator here, unlike parseDecimal.
     */
    public static DoubleBounds boundsFromConfig(final ConfigNode config) throws ConfigException2 {
        if (config == null) {
            throw new NullArgumentException("config");
        }
        final Point2 minPoint = parsePoint(config.getValue("minPoint"));
        final Point2 maxPoint = parsePoint(config.getValue("maxPoint"));
        return new DoubleBounds(minPoint, maxPoint);
    }
    
    private static Point2 parsePoint(final String s) {
        final String[] split = Strings.split(s, ' ');
        return new Point2(Double.parseDouble(split[0]), Double.parseDouble(split[1]));
    }
    
    /**
     * The transformer fills the array as min x, min y, max x, max y, which become the two corners
     * of the bounds.
     */
    public static DoubleBounds boundsOf(final CoordinateTransformer coordinateTransformer) {
        final double[] bounds = new double[4];
        coordinateTransformer.getBounds(bounds);
        return new DoubleBounds(new Point2(bounds[0], bounds[1]), new Point2(bounds[2], bounds[3]));
    }
    
    public static double hypot(final double dx, final double dy) {
        return Math.sqrt(dx * dx + dy * dy);
    }
    
    /**
     * The configured cacheSize is in kilobytes. Without it the default of 20000 gives 20,480,000
     * bytes.
     */
    public static long cacheSizeBytes(final ConfigNode configNode) throws ConfigException2 {
        return 1024L * (configNode.hasValue("cacheSize") ? Long.parseLong(configNode.getValue("cacheSize")) : 20000L);
    }
    
    /**
     * The type codes match what attributePrimitiveType returns: 13 is the code it uses for string
     * attributes, and 12 is read as an enumeration string. Any other code yields an empty string.
     */
    public static String attributeToString(final GeoObject geoObject, final short attribute, final short type) {
        switch (type) {
            case 4: {
                return Byte.toString(geoObject.getByte(attribute));
            }
            case 2: {
                return Short.toString(geoObject.getShort(attribute));
            }
            case 0: {
                return Integer.toString(geoObject.getInt(attribute));
            }
            case 12: {
                return geoObject.getAttribute(attribute).getEnumerationString();
            }
            case 13: {
                return geoObject.getString(attribute);
            }
            default: {
                return "";
            }
        }
    }
    
    /**
     * String-valued attributes are reported as 13 regardless of their primitive type, so
     * attributeToString reads them with getString.
     */
    public static short attributePrimitiveType(final ClassObject classObject, final short attribute) {
        if (classObject.getAttributeClass(attribute).isString()) {
            return 13;
        }
        return classObject.getAttributeClass(attribute).getPrimitiveType();
    }
    
    public static String getKeyParameter(final HttpServletRequest httpServletRequest) {
        return httpServletRequest.getParameter("key");
    }
    
    /**
     * The number after the colon is parsed only when the colon sits at index 16 or 19. For a
     * 16-character prefix followed by ":42" the result is 42. Null input, a colon elsewhere, or a
     * suffix that is not a long all give 0.
     */
    public static long parseTrailingLong(final String s) {
        final int colon = (s == null) ? -1 : s.indexOf(58);
        if (colon != 16 && colon != 19) {
            return 0L;
        }
        try {
            return Long.parseLong(s.substring(colon + 1));
        }
        catch (NumberFormatException | NullPointerException | IndexOutOfBoundsException e) {
            return 0L;
        }
    }
    
    /**
     * This is the counterpart of parseTrailingLong and uses the same colon positions. Such a value
     * loses its suffix, and any other string, or null, comes back unchanged.
     */
    public static String stripAfterColon(final String s) {
        if (s == null) {
            return null;
        }
        final int colon = s.indexOf(58);
        if (colon != 16 && colon != 19) {
            return s;
        }
        return s.substring(0, colon);
    }
    
    @NonNull
    public static SecretKeySpec aesKeyFromPassphrase(final String passphrase) throws NoSuchAlgorithmException {
        final byte[] bytes = passphrase.getBytes(StandardCharsets.UTF_8);
        final byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        final byte[] key = new byte[16];
        System.arraycopy(digest, 0, key, 0, key.length);
        return new SecretKeySpec(key, "AES");
    }
    
    /**
     * A 32-bit left rotation returned in a long with the high half cleared, so the 32-bit words
     * stored in MutableLong stay non-negative.
     */
    private static long rotateLeft32(final int value, final int shift) {
        return 0xFFFFFFFFL & value << shift | 0xFFFFFFFFL & value >>> 32 - shift;
    }
    
    /**
     * Bitwise choice: takes bits of y where x is 1 and bits of z where x is 0.
     */
    private static long bitSelect(final long x, final long y, final long z) {
        return (x & y) | (~x & z);
    }
    
    private static long bitXorNot(final long x, final long y, final long z) {
        return (x | ~y) ^ z;
    }
    
    /**
     * Same choice as bitSelect, but z is the selector: x where z is 1 and y where z is 0.
     */
    private static long bitSelectInverse(final long x, final long y, final long z) {
        return (x & z) | (y & ~z);
    }
    
    private static long bitOrNotXor(final long x, final long y, final long z) {
        return x ^ (y | ~z);
    }
    
    /**
     * One step of a compression round: A = rotl(A + f(B,C,D) + word + constant, shift) + E, then C
     * is rotated left by 10. Here f is the three-way XOR with no constant. Values are held in
     * longs, and intValue() truncates to 32 bits before each rotation, so carries above bit 31 are
     * dropped there.
     */
    private static void stepParityLeft(final MutableLong regA, final MutableLong regB, final MutableLong regC, final MutableLong regD, final MutableLong regE, final MutableLong word, final int shift) {
        regA.setValue(regA.longValue() + (regB.longValue() ^ regC.longValue() ^ regD.longValue()) + word.longValue());
        regA.setValue(rotateLeft32(regA.intValue(), shift) + regE.longValue());
        regC.setValue(rotateLeft32(regC.intValue(), 10));
    }
    
    private static void stepSelectLeft(final MutableLong regA, final MutableLong regB, final MutableLong regC, final MutableLong regD, final MutableLong regE, final MutableLong word, final int shift) {
        regA.setValue(regA.longValue() + bitSelect(regB.longValue(), regC.longValue(), regD.longValue()) + word.longValue() + 1518500249L);
        regA.setValue(rotateLeft32(regA.intValue(), shift) + regE.longValue());
        regC.setValue(rotateLeft32(regC.intValue(), 10));
    }
    
    private static void stepXorNotLeft(final MutableLong regA, final MutableLong regB, final MutableLong regC, final MutableLong regD, final MutableLong regE, final MutableLong word, final int shift) {
        regA.setValue(regA.longValue() + bitXorNot(regB.longValue(), regC.longValue(), regD.longValue()) + word.longValue() + 1859775393L);
        regA.setValue(rotateLeft32(regA.intValue(), shift) + regE.longValue());
        regC.setValue(rotateLeft32(regC.intValue(), 10));
    }
    
    private static void stepSelectInverseLeft(final MutableLong regA, final MutableLong regB, final MutableLong regC, final MutableLong regD, final MutableLong regE, final MutableLong word, final int shift) {
        regA.setValue(regA.longValue() + bitSelectInverse(regB.longValue(), regC.longValue(), regD.longValue()) + word.longValue() + 2400959708L);
        regA.setValue(rotateLeft32(regA.intValue(), shift) + regE.longValue());
        regC.setValue(rotateLeft32(regC.intValue(), 10));
    }
    
    private static void stepOrNotXorLeft(final MutableLong regA, final MutableLong regB, final MutableLong regC, final MutableLong regD, final MutableLong regE, final MutableLong word, final int shift) {
        regA.setValue(regA.longValue() + bitOrNotXor(regB.longValue(), regC.longValue(), regD.longValue()) + word.longValue() + 2840853838L);
        regA.setValue(rotateLeft32(regA.intValue(), shift) + regE.longValue());
        regC.setValue(rotateLeft32(regC.intValue(), 10));
    }
    
    /**
     * The right-line counterpart of stepParityLeft. It performs the same computation, also without
     * a constant.
     */
    private static void stepParityRight(final MutableLong regA, final MutableLong regB, final MutableLong regC, final MutableLong regD, final MutableLong regE, final MutableLong word, final int shift) {
        regA.setValue(regA.longValue() + (regB.longValue() ^ regC.longValue() ^ regD.longValue()) + word.longValue());
        regA.setValue(rotateLeft32(regA.intValue(), shift) + regE.longValue());
        regC.setValue(rotateLeft32(regC.intValue(), 10));
    }
    
    private static void stepSelectRight(final MutableLong regA, final MutableLong regB, final MutableLong regC, final MutableLong regD, final MutableLong regE, final MutableLong word, final int shift) {
        regA.setValue(regA.longValue() + bitSelect(regB.longValue(), regC.longValue(), regD.longValue()) + word.longValue() + 2053994217L);
        regA.setValue(rotateLeft32(regA.intValue(), shift) + regE.longValue());
        regC.setValue(rotateLeft32(regC.intValue(), 10));
    }
    
    private static void stepXorNotRight(final MutableLong regA, final MutableLong regB, final MutableLong regC, final MutableLong regD, final MutableLong regE, final MutableLong word, final int shift) {
        regA.setValue(regA.longValue() + bitXorNot(regB.longValue(), regC.longValue(), regD.longValue()) + word.longValue() + 1836072691L);
        regA.setValue(rotateLeft32(regA.intValue(), shift) + regE.longValue());
        regC.setValue(rotateLeft32(regC.intValue(), 10));
    }
    
    private static void stepSelectInverseRight(final MutableLong regA, final MutableLong regB, final MutableLong regC, final MutableLong regD, final MutableLong regE, final MutableLong word, final int shift) {
        regA.setValue(regA.longValue() + bitSelectInverse(regB.longValue(), regC.longValue(), regD.longValue()) + word.longValue() + 1548603684L);
        regA.setValue(rotateLeft32(regA.intValue(), shift) + regE.longValue());
        regC.setValue(rotateLeft32(regC.intValue(), 10));
    }
    
    private static void stepOrNotXorRight(final MutableLong regA, final MutableLong regB, final MutableLong regC, final MutableLong regD, final MutableLong regE, final MutableLong word, final int shift) {
        regA.setValue(regA.longValue() + bitOrNotXor(regB.longValue(), regC.longValue(), regD.longValue()) + word.longValue() + 1352829926L);
        regA.setValue(rotateLeft32(regA.intValue(), shift) + regE.longValue());
        regC.setValue(rotateLeft32(regC.intValue(), 10));
    }
    
    /**
     * Compresses one block of 16 words into the five-word state, using a left and a right line.
     */
    public static void compressBlock(final List<Long> state, final MutableLong[] words) {
        // The left and right lines both start from a copy of the five state words and run
        // independently over the same 16 input words.
        final MutableLong al = new MutableLong(state.get(0));
        final MutableLong bl = new MutableLong(state.get(1));
        final MutableLong cl = new MutableLong(state.get(2));
        final MutableLong dl = new MutableLong(state.get(3));
        final MutableLong el = new MutableLong(state.get(4));
        final MutableLong ar = new MutableLong(state.get(0));
        final MutableLong br = new MutableLong(state.get(1));
        final MutableLong cr = new MutableLong(state.get(2));
        final MutableLong dr = new MutableLong(state.get(3));
        final MutableLong er = new MutableLong(state.get(4));
        // Each group of 16 steps rotates the register roles by one position per step and reads the
        // words in a fixed order with fixed shifts. Any change to an order or a shift changes
        // every output.
        stepParityLeft(al, bl, cl, dl, el, words[0], 11);
        stepParityLeft(el, al, bl, cl, dl, words[1], 14);
        stepParityLeft(dl, el, al, bl, cl, words[2], 15);
        stepParityLeft(cl, dl, el, al, bl, words[3], 12);
        stepParityLeft(bl, cl, dl, el, al, words[4], 5);
        stepParityLeft(al, bl, cl, dl, el, words[5], 8);
        stepParityLeft(el, al, bl, cl, dl, words[6], 7);
        stepParityLeft(dl, el, al, bl, cl, words[7], 9);
        stepParityLeft(cl, dl, el, al, bl, words[8], 11);
        stepParityLeft(bl, cl, dl, el, al, words[9], 13);
        stepParityLeft(al, bl, cl, dl, el, words[10], 14);
        stepParityLeft(el, al, bl, cl, dl, words[11], 15);
        stepParityLeft(dl, el, al, bl, cl, words[12], 6);
        stepParityLeft(cl, dl, el, al, bl, words[13], 7);
        stepParityLeft(bl, cl, dl, el, al, words[14], 9);
        stepParityLeft(al, bl, cl, dl, el, words[15], 8);
        stepSelectLeft(el, al, bl, cl, dl, words[7], 7);
        stepSelectLeft(dl, el, al, bl, cl, words[4], 6);
        stepSelectLeft(cl, dl, el, al, bl, words[13], 8);
        stepSelectLeft(bl, cl, dl, el, al, words[1], 13);
        stepSelectLeft(al, bl, cl, dl, el, words[10], 11);
        stepSelectLeft(el, al, bl, cl, dl, words[6], 9);
        stepSelectLeft(dl, el, al, bl, cl, words[15], 7);
        stepSelectLeft(cl, dl, el, al, bl, words[3], 15);
        stepSelectLeft(bl, cl, dl, el, al, words[12], 7);
        stepSelectLeft(al, bl, cl, dl, el, words[0], 12);
        stepSelectLeft(el, al, bl, cl, dl, words[9], 15);
        stepSelectLeft(dl, el, al, bl, cl, words[5], 9);
        stepSelectLeft(cl, dl, el, al, bl, words[2], 11);
        stepSelectLeft(bl, cl, dl, el, al, words[14], 7);
        stepSelectLeft(al, bl, cl, dl, el, words[11], 13);
        stepSelectLeft(el, al, bl, cl, dl, words[8], 12);
        stepXorNotLeft(dl, el, al, bl, cl, words[3], 11);
        stepXorNotLeft(cl, dl, el, al, bl, words[10], 13);
        stepXorNotLeft(bl, cl, dl, el, al, words[14], 6);
        stepXorNotLeft(al, bl, cl, dl, el, words[4], 7);
        stepXorNotLeft(el, al, bl, cl, dl, words[9], 14);
        stepXorNotLeft(dl, el, al, bl, cl, words[15], 9);
        stepXorNotLeft(cl, dl, el, al, bl, words[8], 13);
        stepXorNotLeft(bl, cl, dl, el, al, words[1], 15);
        stepXorNotLeft(al, bl, cl, dl, el, words[2], 14);
        stepXorNotLeft(el, al, bl, cl, dl, words[7], 8);
        stepXorNotLeft(dl, el, al, bl, cl, words[0], 13);
        stepXorNotLeft(cl, dl, el, al, bl, words[6], 6);
        stepXorNotLeft(bl, cl, dl, el, al, words[13], 5);
        stepXorNotLeft(al, bl, cl, dl, el, words[11], 12);
        stepXorNotLeft(el, al, bl, cl, dl, words[5], 7);
        stepXorNotLeft(dl, el, al, bl, cl, words[12], 5);
        stepSelectInverseLeft(cl, dl, el, al, bl, words[1], 11);
        stepSelectInverseLeft(bl, cl, dl, el, al, words[9], 12);
        stepSelectInverseLeft(al, bl, cl, dl, el, words[11], 14);
        stepSelectInverseLeft(el, al, bl, cl, dl, words[10], 15);
        stepSelectInverseLeft(dl, el, al, bl, cl, words[0], 14);
        stepSelectInverseLeft(cl, dl, el, al, bl, words[8], 15);
        stepSelectInverseLeft(bl, cl, dl, el, al, words[12], 9);
        stepSelectInverseLeft(al, bl, cl, dl, el, words[4], 8);
        stepSelectInverseLeft(el, al, bl, cl, dl, words[13], 9);
        stepSelectInverseLeft(dl, el, al, bl, cl, words[3], 14);
        stepSelectInverseLeft(cl, dl, el, al, bl, words[7], 5);
        stepSelectInverseLeft(bl, cl, dl, el, al, words[15], 6);
        stepSelectInverseLeft(al, bl, cl, dl, el, words[14], 8);
        stepSelectInverseLeft(el, al, bl, cl, dl, words[5], 6);
        stepSelectInverseLeft(dl, el, al, bl, cl, words[6], 5);
        stepSelectInverseLeft(cl, dl, el, al, bl, words[2], 12);
        stepOrNotXorLeft(bl, cl, dl, el, al, words[4], 9);
        stepOrNotXorLeft(al, bl, cl, dl, el, words[0], 15);
        stepOrNotXorLeft(el, al, bl, cl, dl, words[5], 5);
        stepOrNotXorLeft(dl, el, al, bl, cl, words[9], 11);
        stepOrNotXorLeft(cl, dl, el, al, bl, words[7], 6);
        stepOrNotXorLeft(bl, cl, dl, el, al, words[12], 8);
        stepOrNotXorLeft(al, bl, cl, dl, el, words[2], 13);
        stepOrNotXorLeft(el, al, bl, cl, dl, words[10], 12);
        stepOrNotXorLeft(dl, el, al, bl, cl, words[14], 5);
        stepOrNotXorLeft(cl, dl, el, al, bl, words[1], 12);
        stepOrNotXorLeft(bl, cl, dl, el, al, words[3], 13);
        stepOrNotXorLeft(al, bl, cl, dl, el, words[8], 14);
        stepOrNotXorLeft(el, al, bl, cl, dl, words[11], 11);
        stepOrNotXorLeft(dl, el, al, bl, cl, words[6], 8);
        stepOrNotXorLeft(cl, dl, el, al, bl, words[15], 5);
        stepOrNotXorLeft(bl, cl, dl, el, al, words[13], 6);
        // The right line uses the same step shapes as the left line in reverse group order, with
        // its own word order, shifts and constants.
        stepOrNotXorRight(ar, br, cr, dr, er, words[5], 8);
        stepOrNotXorRight(er, ar, br, cr, dr, words[14], 9);
        stepOrNotXorRight(dr, er, ar, br, cr, words[7], 9);
        stepOrNotXorRight(cr, dr, er, ar, br, words[0], 11);
        stepOrNotXorRight(br, cr, dr, er, ar, words[9], 13);
        stepOrNotXorRight(ar, br, cr, dr, er, words[2], 15);
        stepOrNotXorRight(er, ar, br, cr, dr, words[11], 15);
        stepOrNotXorRight(dr, er, ar, br, cr, words[4], 5);
        stepOrNotXorRight(cr, dr, er, ar, br, words[13], 7);
        stepOrNotXorRight(br, cr, dr, er, ar, words[6], 7);
        stepOrNotXorRight(ar, br, cr, dr, er, words[15], 8);
        stepOrNotXorRight(er, ar, br, cr, dr, words[8], 11);
        stepOrNotXorRight(dr, er, ar, br, cr, words[1], 14);
        stepOrNotXorRight(cr, dr, er, ar, br, words[10], 14);
        stepOrNotXorRight(br, cr, dr, er, ar, words[3], 12);
        stepOrNotXorRight(ar, br, cr, dr, er, words[12], 6);
        stepSelectInverseRight(er, ar, br, cr, dr, words[6], 9);
        stepSelectInverseRight(dr, er, ar, br, cr, words[11], 13);
        stepSelectInverseRight(cr, dr, er, ar, br, words[3], 15);
        stepSelectInverseRight(br, cr, dr, er, ar, words[7], 7);
        stepSelectInverseRight(ar, br, cr, dr, er, words[0], 12);
        stepSelectInverseRight(er, ar, br, cr, dr, words[13], 8);
        stepSelectInverseRight(dr, er, ar, br, cr, words[5], 9);
        stepSelectInverseRight(cr, dr, er, ar, br, words[10], 11);
        stepSelectInverseRight(br, cr, dr, er, ar, words[14], 7);
        stepSelectInverseRight(ar, br, cr, dr, er, words[15], 7);
        stepSelectInverseRight(er, ar, br, cr, dr, words[8], 12);
        stepSelectInverseRight(dr, er, ar, br, cr, words[12], 7);
        stepSelectInverseRight(cr, dr, er, ar, br, words[4], 6);
        stepSelectInverseRight(br, cr, dr, er, ar, words[9], 15);
        stepSelectInverseRight(ar, br, cr, dr, er, words[1], 13);
        stepSelectInverseRight(er, ar, br, cr, dr, words[2], 11);
        stepXorNotRight(dr, er, ar, br, cr, words[15], 9);
        stepXorNotRight(cr, dr, er, ar, br, words[5], 7);
        stepXorNotRight(br, cr, dr, er, ar, words[1], 15);
        stepXorNotRight(ar, br, cr, dr, er, words[3], 11);
        stepXorNotRight(er, ar, br, cr, dr, words[7], 8);
        stepXorNotRight(dr, er, ar, br, cr, words[14], 6);
        stepXorNotRight(cr, dr, er, ar, br, words[6], 6);
        stepXorNotRight(br, cr, dr, er, ar, words[9], 14);
        stepXorNotRight(ar, br, cr, dr, er, words[11], 12);
        stepXorNotRight(er, ar, br, cr, dr, words[8], 13);
        stepXorNotRight(dr, er, ar, br, cr, words[12], 5);
        stepXorNotRight(cr, dr, er, ar, br, words[2], 14);
        stepXorNotRight(br, cr, dr, er, ar, words[10], 13);
        stepXorNotRight(ar, br, cr, dr, er, words[0], 13);
        stepXorNotRight(er, ar, br, cr, dr, words[4], 7);
        stepXorNotRight(dr, er, ar, br, cr, words[13], 5);
        stepSelectRight(cr, dr, er, ar, br, words[8], 15);
        stepSelectRight(br, cr, dr, er, ar, words[6], 5);
        stepSelectRight(ar, br, cr, dr, er, words[4], 8);
        stepSelectRight(er, ar, br, cr, dr, words[1], 11);
        stepSelectRight(dr, er, ar, br, cr, words[3], 14);
        stepSelectRight(cr, dr, er, ar, br, words[11], 14);
        stepSelectRight(br, cr, dr, er, ar, words[15], 6);
        stepSelectRight(ar, br, cr, dr, er, words[0], 14);
        stepSelectRight(er, ar, br, cr, dr, words[5], 6);
        stepSelectRight(dr, er, ar, br, cr, words[12], 9);
        stepSelectRight(cr, dr, er, ar, br, words[2], 12);
        stepSelectRight(br, cr, dr, er, ar, words[13], 9);
        stepSelectRight(ar, br, cr, dr, er, words[9], 12);
        stepSelectRight(er, ar, br, cr, dr, words[7], 5);
        stepSelectRight(dr, er, ar, br, cr, words[10], 15);
        stepSelectRight(cr, dr, er, ar, br, words[14], 8);
        stepParityRight(br, cr, dr, er, ar, words[12], 8);
        stepParityRight(ar, br, cr, dr, er, words[15], 5);
        stepParityRight(er, ar, br, cr, dr, words[10], 12);
        stepParityRight(dr, er, ar, br, cr, words[4], 9);
        stepParityRight(cr, dr, er, ar, br, words[1], 12);
        stepParityRight(br, cr, dr, er, ar, words[5], 5);
        stepParityRight(ar, br, cr, dr, er, words[8], 14);
        stepParityRight(er, ar, br, cr, dr, words[7], 6);
        stepParityRight(dr, er, ar, br, cr, words[6], 8);
        stepParityRight(cr, dr, er, ar, br, words[2], 13);
        stepParityRight(br, cr, dr, er, ar, words[13], 6);
        stepParityRight(ar, br, cr, dr, er, words[14], 5);
        stepParityRight(er, ar, br, cr, dr, words[0], 15);
        stepParityRight(dr, er, ar, br, cr, words[3], 13);
        stepParityRight(cr, dr, er, ar, br, words[9], 11);
        stepParityRight(br, cr, dr, er, ar, words[11], 11);
        // Merges the two lines into the new state. dr is updated first because it needs the old
        // state[1], and state[0] is written last because state[4] still reads the old state[0].
        // The rest of this function relies on that order.
        dr.setValue(dr.longValue() + cl.longValue() + state.get(1).longValue());
        state.set(1, state.get(2).longValue() + dl.longValue() + er.longValue());
        state.set(2, state.get(3).longValue() + el.longValue() + ar.longValue());
        state.set(3, state.get(4).longValue() + al.longValue() + br.longValue());
        state.set(4, state.get(0).longValue() + bl.longValue() + cr.longValue());
        state.set(0, dr.longValue());
    }
    
    /**
     * Pads the remaining bytes with the length and runs the final compression.
     */
    public static void processBlock(final List<Long> state, final byte[] data, final long length, final long reserved) {
        // Finishes hashing. data must hold the trailing length mod 64 bytes of the message, and
        // length is the total byte count.
        MutableLong[] words = { new MutableLong(0L), new MutableLong(0L), new MutableLong(0L), new MutableLong(0L), new MutableLong(0L), new MutableLong(0L), new MutableLong(0L), new MutableLong(0L), new MutableLong(0L), new MutableLong(0L), new MutableLong(0L), new MutableLong(0L), new MutableLong(0L), new MutableLong(0L), new MutableLong(0L), new MutableLong(0L) };
        // Bytes are packed little-endian into 32-bit words: byte i lands in word i/4 at bit offset
        // 8*(i%4).
        for (int i = 0; i < (length & 0x3FL); ++i) {
            words[i >> 2].setValue(words[i >> 2].longValue() ^ data[i] << 8 * (i & 0x3));
        }
        // Sets the top bit of the byte right after the data, which is the padding marker. With 5
        // trailing bytes it goes into word 1 at bit 15.
        words[(int)(length >> 2) & 0xF].setValue(words[(int)(length >> 2) & 0xF].longValue() ^ 1 << (int)(8L * (length & 0x3L) + 7L));
        // With more than 55 trailing bytes there is no room left in this block for the 8-byte
        // length, so this block is compressed and a fresh zero block carries the length.
        if ((length & 0x3FL) > 55L) {
            compressBlock(state, words);
            words = new MutableLong[] { new MutableLong(0L), new MutableLong(0L), new MutableLong(0L), new MutableLong(0L), new MutableLong(0L), new MutableLong(0L), new MutableLong(0L), new MutableLong(0L), new MutableLong(0L), new MutableLong(0L), new MutableLong(0L), new MutableLong(0L), new MutableLong(0L), new MutableLong(0L), new MutableLong(0L), new MutableLong(0L) };
        }
        // The message length in bits is split across the last two words: the low 32 bits go to
        // word 14 and the higher bits to word 15.
        words[14].setValue(length << 3);
        words[15].setValue(length >> 29);
        compressBlock(state, words);
    }
    
    public static boolean isBitSet(final short flags) {
        // Tests only bit 9 (value 512) of the flags.
        return (flags & 512) != 0x0;
    }
    
    public static void writeResponse(final HttpServletResponse httpServletResponse, final MapJob mapJob) throws Exception {
        // The image is encoded completely before anything is sent, so the exact content length can
        // be set ahead of the body. The stream is closed when writing is done.
        final ImageWriterBase writer = ImageFormats.writerFor(mapJob.name);
        final byte[] bytes = writer.toBytes(mapJob.image);
        httpServletResponse.setContentType(writer.getMimeType());
        httpServletResponse.setContentLength(bytes.length);
        try (final OutputStream outputStream = httpServletResponse.getOutputStream()) {
            outputStream.write(bytes);
        }
    }
    
    /**
     * Identical paths count as inside. Otherwise both paths are made absolute and normalized, and
     * Path.startsWith compares whole name elements, so /data/maps2 is not inside /data/maps.
     */
    public static boolean isInsideDirectory(final File directory, final File file) {
        final Path directoryPath = directory.toPath();
        final Path filePath = file.toPath();
        if (directoryPath.equals(filePath)) {
            return true;
        }
        return filePath.toAbsolutePath().normalize().startsWith(directoryPath.toAbsolutePath().normalize());
    }
    
    /**
     * Without an outputFormat parameter, three plain-text lines are written: a marker, the code
     * and the message. With one, a structured writer is used. For javascript or json, the
     * code/message object sits inside an outer object that is also named "error".
     */
    public static void writeErrorResponse(final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResponse, final String code, final String message) throws IOException {
        try (final PrintStream printStream = new PrintStream(httpServletResponse.getOutputStream())) {
            final String parameter = httpServletRequest.getParameter("outputFormat");
            if (null == parameter) {
                httpServletResponse.setContentType("text/plain");
                printStream.println("!ERROR!");
                printStream.println(code);
                printStream.println(message);
            }
            else {
                final boolean wrapped = "javascript".equalsIgnoreCase(parameter) || "json".equalsIgnoreCase(parameter);
                final StructuredWriter response = ServerUtils.createResponse(httpServletRequest, httpServletResponse, "text", "UTF-8", false);
                if (wrapped) {
                    response.beginObject("error");
                }
                response.beginObject("error");
                response.writeString("code", code);
                response.writeString("message", message);
                response.endObject();
                if (wrapped) {
                    response.endObject();
                }
                response.finish();
            }
        }
    }
    
    /**
     * Writes a 10-byte little-endian record: the low 24 bits of first and of second (three bytes
     * each), then all 32 bits of third.
     */
    public static void encodeThreeInts(final int first, final int second, final int third, final byte[] out) {
        out[0] = (byte)first;
        out[1] = (byte)(first >>> 8);
        out[2] = (byte)(first >>> 16);
        out[3] = (byte)second;
        out[4] = (byte)(second >>> 8);
        out[5] = (byte)(second >>> 16);
        out[6] = (byte)third;
        out[7] = (byte)(third >>> 8);
        out[8] = (byte)(third >>> 16);
        out[9] = (byte)(third >>> 24);
    }
    
    /**
     * Sends a 10-byte header with value in the first three bytes and zeros after it, then flushes
     * and closes the stream, so nothing can be written to the response after this call.
     */
    public static void writeHeaderBytes(final ServletOutputStream servletOutputStream, final int value) throws IOException {
        final byte[] header = new byte[10];
        encodeThreeInts(value, 0, 0, header);
        servletOutputStream.write(header, 0, header.length);
        servletOutputStream.flush();
        servletOutputStream.close();
    }
    
    /**
     * Scans from the right and ignores everything up to and including the second dot from the end.
     * Each earlier character adds (char - '0') shifted left by a growing amount: 2 bits per step
     * until the shift reaches 12, then 1. "12.5.0" gives 2 + (1 << 2) = 6.
     */
    public static short parseDottedValue(final String str) {
        short value = 0;
        int shift = 0;
        int dots = 0;
        for (int i = str.length() - 1; i >= 0; --i) {
            if (str.charAt(i) == '.') {
                ++dots;
            }
            else if (dots > 1) {
                value += str.charAt(i) - '0' << shift;
                if (shift < 12) {
                    shift += 2;
                }
                else {
                    ++shift;
                }
            }
        }
        return value;
    }
    
    @NonNull
    public static HashSet<String> collectMapNames(final String name, final AccessManager accessManager) {
        final HashSet<String> mapNames = new HashSet<String>();
        final Map services = accessManager.getServices();
        // Only accessible services whose identity is module "webmap5" and service "map"
        // contribute. Their URLs are stored without version, and the set removes duplicates.
        // Services missing from the map are skipped.
        for (final String service : accessManager.getAccessibleServices(name)) {
            final ServiceIdentity serviceIdentity = (ServiceIdentity)services.get(service);
            if (serviceIdentity != null) {
                if (!serviceIdentity.getModule().equals("webmap5") || !serviceIdentity.getService().equals("map")) {
                    continue;
                }
                mapNames.add(ArtifactUtil.stripVersion(accessManager.getServiceUrl(service)));
            }
        }
        return mapNames;
    }
    
    @NonNull
    public static String getSessionKey(final HttpServletRequest httpServletRequest) {
        // A non-empty session header is returned as it is. Otherwise a key is derived by hashing
        // the "key" request parameter (or "INVALID" when absent) joined with the origin taken from
        // the referer header.
        String header = httpServletRequest.getHeader("GA-Session");
        if (header == null || header.isEmpty()) {
            String clientKey = GeoUtils.getKeyParameter(httpServletRequest);
            if (clientKey == null) {
                clientKey = "INVALID";
            }
            header = HashUtil.hash(clientKey + RequestUtils.getOriginFromUrl(httpServletRequest.getHeader("referer")));
        }
        return header;
    }
    
    /**
     * Thrown by addString once 255 distinct strings are stored.
     */
    public static final class TableFullException extends RuntimeException
    {
    }
    
}

/*
 * Serializes a JTS geometry into the bare GeoJSON coordinates array, without a type wrapper, for
 * embedding in json-simple output. toJSONString dispatches on the geometry class and composes
 * coordinatesToJson, lineToJson and polygonToJson from the innermost level outward. Geometries
 * other than Point, MultiLineString and MultiPolygon serialize to an empty string.
 */
package prirotor.server.impl;

import org.json.simple.JSONAware;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

public final class GeometryJson implements JSONAware {

    private Geometry geometry;
    private boolean cached;

    public GeometryJson(final Geometry geometry) {
        this.geometry = geometry;
        this.cached = false;
    }

    @Override
    public String toJSONString() {
        StringBuilder sb;
        if (geometry instanceof Point) {
            // A point yields a single position; for example, (1.0, 2.0) gives [1.0,2.0].
            sb = coordinatesToJson(geometry.getCoordinates());
        } else if (geometry instanceof MultiLineString) {
            MultiLineString mls = (MultiLineString) geometry;
            sb = new StringBuilder("[");
            // The lines are comma-joined inside one outer array, so two lines give
            // [[[x,y],...],[[x,y],...]].
            for(int i = 0; i < mls.getNumGeometries(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(GeometryJson.lineToJson((LineString)mls.getGeometryN(i)));
            }
            sb.append("]");
        } else if (geometry instanceof MultiPolygon) {
            sb = polygonsToJson((MultiPolygon)geometry);
        }else{
            return "";
        }

        return sb.toString();
    }

    private static StringBuilder polygonsToJson(MultiPolygon geom) {

        final StringBuilder sb = new StringBuilder("[");
        Polygon geom2;
        boolean added = false;
        for (int i = 0; i < geom.getNumGeometries(); i++) {
            // Empty member polygons are left out, and the added flag places commas only between
            // the polygons actually written.
            if (!(geom2 = (Polygon)geom.getGeometryN(i)).isEmpty()) {
                if (added) {
                    sb.append(',');
                }
                sb.append(GeometryJson.polygonToJson(geom2));
                added = true;
            }
        }
        sb.append("]");
        return sb;

    }

    private static StringBuilder polygonToJson(final Polygon geom) {
        final StringBuilder sb = new StringBuilder("[");
        // The exterior ring comes first and the interior rings follow, matching the
        // shell-then-holes order that buildPolygon reads back.
        sb.append(lineToJson(geom.getExteriorRing()));
        LineString ls;
        for (int ii = 0; ii < geom.getNumInteriorRing(); ii++) {
            // separate from the previous ring
            sb.append(',');
            ls = geom.getInteriorRingN(ii);
            sb.append(lineToJson(ls));
        }
        sb.append("]");

        return sb;
    }

    private static StringBuilder lineToJson(final LineString geom) {
        final StringBuilder sb = new StringBuilder("[");
        sb.append(GeometryJson.coordinatesToJson(geom.getCoordinates())).append("]");
        return sb;
    }

    private static StringBuilder coordinatesToJson(final Coordinate[] coordinates) {

        final StringBuilder sb = new StringBuilder();
        for (final Coordinate coord : coordinates) {
            // A non-empty builder means a position was already written, so a comma is placed
            // before the next one.
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append("[").append(coord.x).append(",").append(coord.y).append("]");
        }
        return sb;
    }
}

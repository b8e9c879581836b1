package prirotor.server.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gnu.trove.list.array.TLongArrayList;

import org.junit.Test;

/** The distances, destination points and great circles that direct routes and travel circles are drawn with. */
public class GeoUtilTest {
    private static final long HELSINKI = GeoUtil.packLngLat(24.94, 60.17);
    private static final long STOCKHOLM = GeoUtil.packLngLat(18.07, 59.33);

    @Test
    public void distancesMeasureLatitudeAndLongitudeApart() {
        // About 397 km; the longitude difference counts less this far north.
        assertEquals(396800, GeoUtil.haversineDistance(HELSINKI, STOCKHOLM), 1500);
        // The equirectangular approximation is allowed twice the error of haversine, 3000 m
        // against 1500 m.
        assertEquals(396800, GeoUtil.equirectangularDistance(HELSINKI, STOCKHOLM), 3000);
        // One degree of latitude is a degree anywhere, one of longitude about half as much at 60 north.
        assertEquals(111195, GeoUtil.haversineDistance(GeoUtil.packLngLat(25, 60), GeoUtil.packLngLat(25, 61)), 100);
        assertEquals(55600, GeoUtil.haversineDistance(GeoUtil.packLngLat(25, 60), GeoUtil.packLngLat(26, 60)), 200);
    }

    @Test
    public void destinationAndGreatCircleStayOnTheWay() {
        // 100 km due east of Helsinki: the same latitude, about 1.8 degrees further east.
        final long east = GeoUtil.destinationPoint(HELSINKI, Math.PI / 2, 100000, true);
        // Heading due east along a great circle drifts slightly toward the equator, so the
        // latitude ends a little below 60.17.
        assertEquals(60.16, GeoUtil.unpackLat(east), 0.02);
        assertEquals(26.74, GeoUtil.unpackLng(east), 0.02);
        assertEquals(100000, GeoUtil.haversineDistance(HELSINKI, east), 300);

        final TLongArrayList points = GeoUtil.greatCirclePoints(HELSINKI, STOCKHOLM, 3);
        // The list holds two more points than the 3 asked for.
        assertEquals(5, points.size());
        for (int i = 0; i < points.size(); i++) {
            final double lat = GeoUtil.unpackLat(points.get(i)), lng = GeoUtil.unpackLng(points.get(i));
            // The upper latitude bound is 60.4, not 60.17, because the great circle bulges north
            // of both ends.
            assertTrue(lat + " " + lng, lat >= 59.32 && lat <= 60.4 && lng >= 18.06 && lng <= 24.95);
        }
    }

    @Test
    public void greatCircleEastToWestCrossesTheDateLine() {
        // From 170 E to 170 W the short way is 20 degrees across the 180th meridian, not 340 degrees round.
        final TLongArrayList points = GeoUtil.greatCirclePoints(GeoUtil.packLngLat(170, 10), GeoUtil.packLngLat(-170, 10), 3);
        assertEquals(5, points.size());
        for (int i = 0; i < points.size(); i++) {
            final double lng = GeoUtil.unpackLng(points.get(i));
            // A path going the long way round would pass longitudes well under 170 in magnitude.
            assertTrue(lng + " at " + i, Math.abs(lng) >= 169.99);
        }
    }
}

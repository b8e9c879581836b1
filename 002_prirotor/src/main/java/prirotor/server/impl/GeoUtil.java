/*
 * Fixed-point geographic helpers. A position is packed into one long: latitude times 100000 in the
 * high 32 bits, longitude times 100000 in the low 32 bits. The unpack, raw and distance methods
 * all read that layout. On top of it sit two distance formulas in meters, a destination-point
 * calculation and a great-circle sampler that returns packed points.
 */
package prirotor.server.impl;

import gnu.trove.list.array.TLongArrayList;

import org.eclipse.jdt.annotation.NonNull;

public final class GeoUtil
{
    public static long packLatLng(final double lat, final double lng)
    {
        // Scaling truncates toward zero, giving steps of 0.00001 degree. The mask keeps a negative
        // longitude from sign-extending over the latitude bits, so (1.5, -2.0) packs as 150000
        // high and the 32-bit pattern of -200000 low.
        return ((long) (lat * 100000) << 32) | ((long) (lng * 100000) & 0xFFFFFFFFL);
    }

    public static long packLngLat(final double lng, final double lat)
    {
        return packLatLng(lat, lng);
    }

    public static double unpackLat(final long p)
    {
        // The arithmetic shift and the int cast restore the signed latitude, so 150000 comes back
        // as 1.5.
        return (int) (p >> 32) * 1e-5;
    }

    public static double unpackLng(final long p)
    {
        return (int) p * 1e-5;
    }

    public static int rawLat(final long p)
    {
        return (int) (p >> 32);
    }

    public static int rawLng(final long p)
    {
        return (int) p;
    }

    /**
     * Flat approximation at 111111 meters per degree, scaling the longitude difference by the
     * cosine of the mean latitude.
     */
    public static double equirectangularDistance(final long p1, final long p2)
    {
        final double lat1 = unpackLat(p1);
        final double lng1 = unpackLng(p1);

        final double lat2 = unpackLat(p2);
        final double lng2 = unpackLng(p2);

        final double R = 111111; // meters per degree
        final double dLat = (lat2 - lat1) * R;
        // 0.017453292519943295 is pi/180; at the equator a latitude step of 0.001 degree yields
        // 111.111 meters.
        final double dLng = (lng2 - lng1) * Math.cos(0.017453292519943295 * (lat1 + lat2) / 2) * R;
        return Math.sqrt(dLat * dLat + dLng * dLng);
    }

    public static double haversineDistance(final long p1, final long p2)
    {
        // Mean Earth radius in meters, so the result is in meters.
        final double R = 6371000;
        final double lat1 = Math.toRadians(unpackLat(p1));
        final double lng1 = Math.toRadians(unpackLng(p1));

        final double lat2 = Math.toRadians(unpackLat(p2));
        final double lng2 = Math.toRadians(unpackLng(p2));

        final double dLng = lng2 - lng1;
        final double dLat = lat2 - lat1;

        final double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        final double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return R * c;
    }

    public static long squaredRawDistance(final long a, final long b)
    {
        // Works in raw 0.00001-degree units and widens to long before squaring, so the products
        // cannot overflow int; deltas of 3 and 4 give 25.
        final long dLat = (a >> 32) - (int) (b >> 32);
        final long dLng = (int) a - (int) b;
        return dLat * dLat + dLng * dLng;
    }

    @NonNull
    public static String formatPoint(final long p)
    {
        return "[" + unpackLat(p) + ',' + unpackLng(p) + ']';
    }

    public static double cosDegrees(final double degrees)
    {
        return Math.cos(degrees * 0.017453292519943295);
    }

    private static double maxLatRadians = Math.toRadians(85.0);

    /**
     * bearing is in radians, taken as in the usual spherical formula from north, and distance is
     * in meters on a sphere of radius 6371000.
     */
    public static long destinationPoint(final long a, final double bearing, final double distance, boolean clampTo180)
    {
        final double radLat = Math.toRadians(unpackLat(a));
        final double radLng = Math.toRadians(unpackLng(a));
        final double r = distance / 6371000;
        double lat = Math.asin(Math.sin(radLat) * Math.cos(r) + Math.cos(radLat) * Math.sin(r) * Math.cos(bearing));
        double lng = radLng + Math.atan2(Math.sin(bearing) * Math.sin(r) * Math.cos(radLat),
                Math.cos(r) - Math.sin(radLat) * Math.sin(lat));

        // With clampTo180 the longitude is wrapped back toward [-pi, pi] by a single turn and the
        // latitude is limited to plus or minus 85 degrees; without it both pass through unchanged.
        if (clampTo180)
        {
            if (lng < -Math.PI)
                lng += 2 * Math.PI;
            else if (lng > Math.PI)
                lng -= 2 * Math.PI;

            if (lat > maxLatRadians)
                lat = maxLatRadians;
            if (lat < -maxLatRadians)
                lat = -maxLatRadians;
        }

        return packLatLng(Math.toDegrees(lat), Math.toDegrees(lng));
    }

    /**
     * Returns detail intermediate points plus both ends, ordered from point2 toward point1 in
     * every branch; a detail of zero or less gives just [point2, point1]. The end rebuilt from
     * radians is repacked and may carry a longitude shifted by 360 degrees.
     */
    public static TLongArrayList greatCirclePoints(final long point1, final long point2, final int detail)
    {
        final TLongArrayList points = new TLongArrayList(detail + 2);

        if (detail <= 0)
        {
            points.add(point2);
            points.add(point1);
            return points;
        }

        double dLat, dLng;
        double lat1, lng1, lat2, lng2, l;

        // alpha = initial course of the great circle at the first point
        double alpha, phi;

        boolean swap = false;

        // In this routine the lat* values are the longitudes and the lng* values the latitudes.
        lat1 = Math.toRadians(unpackLng(point1));
        lng1 = Math.toRadians(unpackLat(point1));
        lat2 = Math.toRadians(unpackLng(point2));
        lng2 = Math.toRadians(unpackLat(point2));

        // If the distance going across the 180th meridian is shorter, swap the points around.
        dLng = lat2 - lat1;
        // Moves point2 to within pi of point1 on the unwrapped axis; for longitudes 170 and -170,
        // point2 becomes 190 and the span 20 degrees.
        if (dLng < -Math.PI)
        {
            lat2 += 2 * Math.PI;
            dLng = lat2 - lat1;
        }
        // l is the span going the other way round. For -170 and 170 it is 20 degrees against 340,
        // so the ends swap, point1 gains 360 degrees and the walk still runs with rising
        // longitude.
        if ((l = lat1 + 2 * Math.PI - lat2) < dLng)
        {
            dLng = l;
            double tmp = lat1;
            lat1 = lat2;
            lat2 = tmp + 2 * Math.PI;
            tmp = lng1;
            lng1 = lng2;
            lng2 = tmp;

            swap = true;
            points.add(point2);
        }
        else
        {
            points.add(point1);
        }

        {
            double y = Math.sin(dLng);
            double x = Math.cos(lng1) * Math.tan(lng2) - Math.sin(lng1) * Math.cos(dLng);
            alpha = Math.atan2(y, x);
            // atan2 yields pi for a due-south course; the remainder folds it to 0, so the meridian
            // branch below interpolates linearly.
            alpha %= Math.PI;
        }
        // By Clairaut's relation, sin(alpha) times the cosine of the start latitude is the cosine
        // of the circle's inclination, so 1/tan(phi) below is the tangent of that inclination.
        phi = Math.asin(Math.sin(alpha) * Math.cos(lng1));
        // For a start on the equator heading east, atan2 degenerates, so the node offset is forced
        // to 0.
        if (lng1 == 0 && Math.abs(alpha - Math.PI / 2) <= 1e-6)
            l = 0;
        else
            l = Math.atan2(Math.tan(lng1), Math.cos(alpha));
        // Position of the equator crossing of the great circle
        l = lat1 - Math.atan2(Math.sin(phi) * Math.sin(l), Math.cos(l));

        // The names swap again: dLat is now the longitude step and dLng the latitude step, each
        // the span divided by detail + 1, so a detail of 2 samples at one third and two thirds of
        // the span.
        dLat = dLng / (detail + 1);
        dLng = (lng2 - lng1) / (detail + 1);

        for (int i = 0; i < detail; ++i)
            points.add(packLngLat(
                    Math.toDegrees(lat1 + dLat * (i + 1)),
                    Math.toDegrees(alpha == 0
                            ? (lng1 + dLng * (i + 1))
                            : (Math.atan((1.0 / Math.tan(phi)) * Math.sin((lat1 + dLat * (i + 1)) - l)))))
            );

        points.add(packLngLat(Math.toDegrees(lat2), Math.toDegrees(lng2)));

        // Reversal makes the unswapped result start at point2 as well.
        if (!swap)
            points.reverse();

        return points;
    }
}

/*
 * Stand-in for Kabeja's org.kabeja.dxf.DXFCircle (Kabeja is served by no registry): a CIRCLE of
 * centre (10, 20) and radius 40.
 */
package org.kabeja.dxf;

import org.kabeja.dxf.helpers.Point;

public class DXFCircle extends DXFEntity {

    private final Point center = new Point();
    private double radius;

    DXFCircle() {
        super("CIRCLE");
    }

    /** The point of the circle at the given angle, in degrees counter-clockwise from the x axis. */
    public Point getPointAt(double angle) {
        return pointAt(center, radius, angle);
    }

    static Point pointAt(Point center, double radius, double angle) {
        double a = Math.toRadians(angle);
        return point(center.getX() + radius * Math.cos(a), center.getY() + radius * Math.sin(a));
    }

    @Override
    void group(int code, String value) {
        if (code == 10 || code == 20) {
            coordinate(center, code, value);
        } else if (code == 40) {
            radius = number(value);
        } else {
            super.group(code, value);
        }
    }
}

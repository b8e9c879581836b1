/*
 * Stand-in for Kabeja's org.kabeja.dxf.DXFArc (Kabeja is served by no registry): an ARC of centre
 * (10, 20) and radius 40, running counter-clockwise from its start angle (50) to its end angle (51),
 * in degrees. Callers may also build one with the setters.
 */
package org.kabeja.dxf;

import org.kabeja.dxf.helpers.Point;

public class DXFArc extends DXFEntity {

    private Point center = new Point();
    private double radius;
    private double startAngle;
    private double endAngle;
    private boolean counterClockwise;

    public DXFArc() {
        super("ARC");
    }

    public void setCenterPoint(Point center) {
        this.center = center;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public double getStartAngle() {
        return startAngle;
    }

    public void setStartAngle(double startAngle) {
        this.startAngle = startAngle;
    }

    public double getEndAngle() {
        return endAngle;
    }

    public void setEndAngle(double endAngle) {
        this.endAngle = endAngle;
    }

    /** A mark that callers set and read; the arc itself always runs from start to end angle. */
    public boolean isCounterClockwise() {
        return counterClockwise;
    }

    public void setCounterClockwise(boolean counterClockwise) {
        this.counterClockwise = counterClockwise;
    }

    /** The angle swept from the start angle counter-clockwise to the end angle, 0 to 360. */
    public double getTotalAngle() {
        double total = endAngle - startAngle;
        while (total < 0) {
            total += 360;
        }
        return total;
    }

    /** The point of the arc's circle at the given angle, in degrees. */
    public Point getPointAt(double angle) {
        return DXFCircle.pointAt(center, radius, angle);
    }

    @Override
    void group(int code, String value) {
        if (code == 10 || code == 20) {
            coordinate(center, code, value);
        } else if (code == 40) {
            radius = number(value);
        } else if (code == 50) {
            startAngle = number(value);
        } else if (code == 51) {
            endAngle = number(value);
        } else {
            super.group(code, value);
        }
    }
}

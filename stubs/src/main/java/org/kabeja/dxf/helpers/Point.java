/*
 * Stand-in for Kabeja's org.kabeja.dxf.helpers.Point (Kabeja is served by no registry): a point
 * of a drawing, as the stand-in's DXF entities give it.
 */
package org.kabeja.dxf.helpers;

/**
 * Only x and y here; Kabeja's Point also holds z.
 */
public class Point {

    private double x;
    private double y;

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}

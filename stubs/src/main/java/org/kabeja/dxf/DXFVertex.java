/*
 * Stand-in for Kabeja's org.kabeja.dxf.DXFVertex (Kabeja is served by no registry): a vertex of a
 * polyline, at (10, 20), with the bulge (42) of the segment that starts at it and its flags (70).
 */
package org.kabeja.dxf;

public class DXFVertex extends DXFEntity {

    private double x;
    private double y;
    private double bulge;
    int flags;

    DXFVertex() {
        super("VERTEX");
    }

    /** A vertex at (x, y) without bulge, as the converters of this stand-in build them. */
    public DXFVertex(double x, double y) {
        this();
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    /** The tangent of a quarter of the angle of the arc to the next vertex; 0 for a straight one. */
    public double getBulge() {
        return bulge;
    }

    @Override
    void group(int code, String value) {
        if (code == 10) {
            x = number(value);
        } else if (code == 20) {
            y = number(value);
        } else if (code == 42) {
            bulge = number(value);
        } else if (code == 70) {
            flags = Integer.parseInt(value);
        } else {
            super.group(code, value);
        }
    }
}

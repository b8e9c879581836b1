/*
 * Stand-in for Kabeja's org.kabeja.dxf.DXFPoint (Kabeja is served by no registry): a POINT at (10,
 * 20).
 */
package org.kabeja.dxf;

public class DXFPoint extends DXFEntity {

    private double x;
    private double y;

    DXFPoint() {
        super("POINT");
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    @Override
    void group(int code, String value) {
        if (code == 10) {
            x = number(value);
        } else if (code == 20) {
            y = number(value);
        } else {
            super.group(code, value);
        }
    }
}

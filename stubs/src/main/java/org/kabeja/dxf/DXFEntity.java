/*
 * Stand-in for Kabeja's org.kabeja.dxf.DXFEntity (Kabeja is served by no registry): an entity of a
 * DXF drawing, read from its group codes (5 handle, 8 layer, 60 visibility). Entity types that the
 * stand-in does not read further are kept as plain DXFEntity objects of their type.
 */
package org.kabeja.dxf;

import org.kabeja.dxf.helpers.Point;

public class DXFEntity {

    private final String type;
    private String id = "";
    private String layerName = "0";
    private boolean visible = true;

    DXFEntity(String type) {
        this.type = type;
    }

    /** The DXF entity type, such as LINE or LWPOLYLINE. */
    public String getType() {
        return type;
    }

    /** The entity's handle (group 5). */
    public String getID() {
        return id;
    }

    public String getLayerName() {
        return layerName;
    }

    /** False when group 60 marks the entity invisible. */
    public boolean isVisibile() {
        return visible;
    }

    /** Takes one group (code and value) of the entity's record. */
    void group(int code, String value) {
        switch (code) {
            case 5:
                id = value;
                break;
            case 8:
                layerName = value;
                break;
            case 60:
                visible = Integer.parseInt(value) != 1;
                break;
            default:
                break;
        }
    }

    static double number(String value) {
        return Double.parseDouble(value);
    }

    /** Sets the x (group 10 to 18) or y (group 20 to 28) of a point. */
    static void coordinate(Point point, int code, String value) {
        if (code < 20) {
            point.setX(number(value));
        } else {
            point.setY(number(value));
        }
    }

    static Point point(double x, double y) {
        Point p = new Point();
        p.setX(x);
        p.setY(y);
        return p;
    }
}

/*
 * Stand-in for Kabeja's org.kabeja.dxf.DXFInsert (Kabeja is served by no registry): an INSERT of
 * the block named by group 2 at (10, 20), scaled by 41, 42, 43 and rotated by 50 degrees.
 */
package org.kabeja.dxf;

import org.kabeja.dxf.helpers.Point;

public class DXFInsert extends DXFEntity {

    private final Point point = new Point();
    private String blockID = "";
    private double scaleX = 1;
    private double scaleY = 1;
    private double scaleZ = 1;
    private double rotate;
    /** Group 66: ATTRIB entities up to a SEQEND follow the insert. */
    boolean attributesFollow;

    DXFInsert() {
        super("INSERT");
    }

    public String getBlockID() {
        return blockID;
    }

    public Point getPoint() {
        return point;
    }

    public double getScaleX() {
        return scaleX;
    }

    public double getScaleY() {
        return scaleY;
    }

    public double getScaleZ() {
        return scaleZ;
    }

    /** The rotation in degrees. */
    public double getRotate() {
        return rotate;
    }

    @Override
    void group(int code, String value) {
        switch (code) {
            case 2:
                blockID = value;
                break;
            case 10:
            case 20:
                coordinate(point, code, value);
                break;
            case 41:
                scaleX = number(value);
                break;
            case 42:
                scaleY = number(value);
                break;
            case 43:
                scaleZ = number(value);
                break;
            case 50:
                rotate = number(value);
                break;
            case 66:
                attributesFollow = Integer.parseInt(value) == 1;
                break;
            default:
                super.group(code, value);
        }
    }
}

/*
 * Stand-in for Kabeja's org.kabeja.dxf.DXFLine (Kabeja is served by no registry): a LINE from its
 * start (10, 20) to its end (11, 21).
 */
package org.kabeja.dxf;

import org.kabeja.dxf.helpers.Point;

public class DXFLine extends DXFEntity {

    private final Point start = new Point();
    private final Point end = new Point();

    DXFLine() {
        super("LINE");
    }

    public Point getStartPoint() {
        return start;
    }

    public Point getEndPoint() {
        return end;
    }

    @Override
    void group(int code, String value) {
        if (code == 10 || code == 20) {
            coordinate(start, code, value);
        } else if (code == 11 || code == 21) {
            coordinate(end, code, value);
        } else {
            super.group(code, value);
        }
    }
}

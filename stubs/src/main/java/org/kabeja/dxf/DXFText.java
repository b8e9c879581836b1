/*
 * Stand-in for Kabeja's org.kabeja.dxf.DXFText (Kabeja is served by no registry): a TEXT, its
 * string (1) placed at its insertion point (10, 20).
 */
package org.kabeja.dxf;

import org.kabeja.dxf.helpers.Point;

public class DXFText extends DXFEntity {

    private final Point insertPoint = new Point();
    String text = "";

    DXFText() {
        this("TEXT");
    }

    DXFText(String type) {
        super(type);
    }

    public String getText() {
        return text;
    }

    public Point getInsertPoint() {
        return insertPoint;
    }

    @Override
    void group(int code, String value) {
        if (code == 10 || code == 20) {
            coordinate(insertPoint, code, value);
        } else if (code == 1) {
            text = value;
        } else {
            super.group(code, value);
        }
    }
}

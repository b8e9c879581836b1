/*
 * Stand-in for Kabeja's org.kabeja.dxf.DXFMText (Kabeja is served by no registry): an MTEXT, its
 * string (the chunks of group 3 followed by group 1, with their formatting codes) placed at its
 * insertion point (10, 20).
 */
package org.kabeja.dxf;

public class DXFMText extends DXFText {

    private final StringBuilder chunks = new StringBuilder();

    DXFMText() {
        super("MTEXT");
    }

    @Override
    void group(int code, String value) {
        if (code == 3) {
            chunks.append(value);
        } else if (code == 1) {
            text = chunks + value;
        } else {
            super.group(code, value);
        }
    }
}

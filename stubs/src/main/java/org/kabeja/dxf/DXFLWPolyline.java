/*
 * Stand-in for Kabeja's org.kabeja.dxf.DXFLWPolyline (Kabeja is served by no registry): an
 * LWPOLYLINE, whose vertices are its groups 10 and 20, each followed by its bulge (42) where it has
 * one; flag 1 of group 70 closes it.
 */
package org.kabeja.dxf;

public class DXFLWPolyline extends DXFPolyline {

    private DXFVertex current;

    DXFLWPolyline() {
        super("LWPOLYLINE");
    }

    @Override
    void group(int code, String value) {
        if (code == 10) {
            current = new DXFVertex();
            vertices.add(current);
            current.group(code, value);
        } else if ((code == 20 || code == 42) && current != null) {
            current.group(code, value);
        } else {
            super.group(code, value);
        }
    }
}

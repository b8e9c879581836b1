/*
 * Stand-in for Kabeja's org.kabeja.dxf.helpers.MLineConverter (Kabeja is served by no registry):
 * turns an MLINE into one polyline for each element of its style; an element's point at a vertex
 * lies along the vertex's miter at the element's distance (its first parameter there).
 */
package org.kabeja.dxf.helpers;

import java.util.List;

import org.kabeja.dxf.DXFMLine;
import org.kabeja.dxf.DXFPolyline;
import org.kabeja.dxf.DXFVertex;

public final class MLineConverter {

    private MLineConverter() {
    }

    public static DXFPolyline[] toDXFPolyline(DXFMLine mline) {
        int elements = mline.getVertexCount() == 0 ? 0 : mline.getElementCount(0);
        DXFPolyline[] polylines = new DXFPolyline[elements];
        for (int j = 0; j < elements; j++) {
            polylines[j] = new DXFPolyline();
            for (int i = 0; i < mline.getVertexCount(); i++) {
                Point vertex = mline.getVertex(i);
                Point miter = mline.getMiter(i);
                List<Double> parameters = j < mline.getElementCount(i) ? mline.getParameters(i, j) : null;
                double distance = parameters == null || parameters.isEmpty() ? 0 : parameters.get(0);
                polylines[j].addVertex(new DXFVertex(vertex.getX() + miter.getX() * distance,
                        vertex.getY() + miter.getY() * distance));
            }
            if (mline.isClosed() && mline.getVertexCount() > 0) {
                polylines[j].addVertex(new DXFVertex(polylines[j].getVertex(0).getX(), polylines[j].getVertex(0).getY()));
            }
        }
        return polylines;
    }
}

/*
 * Stand-in for Kabeja's org.kabeja.dxf.DXFPolyline (Kabeja is served by no registry): a POLYLINE
 * with the VERTEX entities that follow it up to SEQEND; flag 1 of group 70 closes it. The frame
 * control points of a spline-fit polyline (vertex flag 16) and the face records of a polyface mesh
 * (flag 128 without 64) are left out, as they are not points of the line.
 */
package org.kabeja.dxf;

import java.util.ArrayList;
import java.util.List;

public class DXFPolyline extends DXFEntity {

    final List<DXFVertex> vertices = new ArrayList<DXFVertex>();
    int flags;

    /** An empty open polyline, as the converters of this stand-in build them. */
    public DXFPolyline() {
        this("POLYLINE");
    }

    DXFPolyline(String type) {
        super(type);
    }

    public int getVertexCount() {
        return vertices.size();
    }

    public DXFVertex getVertex(int i) {
        return vertices.get(i);
    }

    public boolean isClosed() {
        return (flags & 1) != 0;
    }

    /** Appends a vertex to the line. */
    public void addVertex(DXFVertex vertex) {
        vertices.add(vertex);
    }

    /** Takes a VERTEX record that follows the POLYLINE record. */
    void vertexRecord(DXFVertex vertex) {
        boolean frameControlPoint = (vertex.flags & 16) != 0;
        boolean faceRecord = (vertex.flags & 128) != 0 && (vertex.flags & 64) == 0;
        if (!frameControlPoint && !faceRecord) {
            vertices.add(vertex);
        }
    }

    @Override
    void group(int code, String value) {
        if (code == 70) {
            flags = Integer.parseInt(value);
        } else {
            super.group(code, value);
        }
    }
}

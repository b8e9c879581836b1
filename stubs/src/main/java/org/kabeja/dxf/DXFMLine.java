/*
 * Stand-in for Kabeja's org.kabeja.dxf.DXFMLine (Kabeja is served by no registry): an MLINE, its
 * vertices (11, 21) each with its miter direction (13, 23) and, for each element of the line's
 * style, the element parameters (41 after 74) whose first is the element's distance from the vertex
 * along the miter; flag 2 of group 71 closes it. MLineConverter turns it into polylines.
 */
package org.kabeja.dxf;

import java.util.ArrayList;
import java.util.List;

import org.kabeja.dxf.helpers.Point;

public class DXFMLine extends DXFEntity {

    private int flags;
    private final List<Point> vertices = new ArrayList<Point>();
    private final List<Point> miters = new ArrayList<Point>();
    /** For each vertex, for each element, its parameters. */
    private final List<List<List<Double>>> parameters = new ArrayList<List<List<Double>>>();

    DXFMLine() {
        super("MLINE");
    }

    public boolean isClosed() {
        return (flags & 2) != 0;
    }

    public int getVertexCount() {
        return vertices.size();
    }

    public Point getVertex(int i) {
        return vertices.get(i);
    }

    /** The unit direction at vertex i along which the elements lie. */
    public Point getMiter(int i) {
        return miters.get(i);
    }

    /** The number of elements given at vertex i. */
    public int getElementCount(int i) {
        return parameters.get(i).size();
    }

    /** The parameters of element j at vertex i. */
    public List<Double> getParameters(int i, int j) {
        return parameters.get(i).get(j);
    }

    @Override
    void group(int code, String value) {
        int last = vertices.size() - 1;
        switch (code) {
            case 71:
                flags = Integer.parseInt(value);
                break;
            case 11:
                vertices.add(point(number(value), 0));
                miters.add(point(0, 0));
                parameters.add(new ArrayList<List<Double>>());
                break;
            case 21:
                if (last >= 0) {
                    vertices.get(last).setY(number(value));
                }
                break;
            case 13:
            case 23:
                if (last >= 0) {
                    coordinate(miters.get(last), code, value);
                }
                break;
            case 74:
                if (last >= 0) {
                    parameters.get(last).add(new ArrayList<Double>());
                }
                break;
            case 41:
                if (last >= 0 && !parameters.get(last).isEmpty()) {
                    List<List<Double>> elements = parameters.get(last);
                    elements.get(elements.size() - 1).add(number(value));
                }
                break;
            default:
                super.group(code, value);
        }
    }
}

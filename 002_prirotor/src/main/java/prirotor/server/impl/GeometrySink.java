/*
 * Callback interface that receives parsed geometry as line strings, rings or points, each with Z
 * data and a name.
 */
package prirotor.server.impl;

import java.util.ArrayList;

public interface GeometrySink {
    void addLineStrings(ArrayList<double[]> parts, ArrayList<double[]> partsZ, String name);
    void addRings(double[] ringParts, double[] ringZParts, double z, String name);
    void addPoint(double x, double y, double z, String name);
}

/*
 * Stand-in for GeoTools' org.geotools.geometry.DirectPosition2D (GeoTools is served by no
 * registry): a two-dimensional GeoAPI position without a coordinate reference system.
 */
package org.geotools.geometry;

import java.util.Arrays;

import org.opengis.geometry.DirectPosition;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class DirectPosition2D implements DirectPosition {

    private final double[] ordinates;

    public DirectPosition2D(double x, double y) {
        ordinates = new double[] {x, y};
    }

    @Override
    public DirectPosition getDirectPosition() {
        return this;
    }

    /** Always null: the position carries no coordinate reference system. */
    @Override
    public CoordinateReferenceSystem getCoordinateReferenceSystem() {
        return null;
    }

    @Override
    public int getDimension() {
        return 2;
    }

    @Override
    public double[] getCoordinate() {
        return ordinates.clone();
    }

    @Override
    public double getOrdinate(int dimension) {
        return ordinates[dimension];
    }

    @Override
    public void setOrdinate(int dimension, double value) {
        ordinates[dimension] = value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DirectPosition
                && ((DirectPosition) other).getCoordinateReferenceSystem() == null
                && Arrays.equals(ordinates, ((DirectPosition) other).getCoordinate());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(ordinates);
    }

    @Override
    public String toString() {
        return "POINT(" + ordinates[0] + " " + ordinates[1] + ")";
    }
}

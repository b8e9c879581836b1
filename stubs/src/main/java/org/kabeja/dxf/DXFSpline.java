/*
 * Stand-in for Kabeja's org.kabeja.dxf.DXFSpline (Kabeja is served by no registry): a SPLINE with
 * its degree (71), knots (40), weights (41), control points (10, 20) and fit points (11, 21); flag
 * 1 of group 70 closes it. DXFSplineConverter turns it into a polyline.
 */
package org.kabeja.dxf;

import java.util.ArrayList;
import java.util.List;

import org.kabeja.dxf.helpers.Point;

public class DXFSpline extends DXFEntity {

    private int flags;
    private int degree = 3;
    private final List<Double> knots = new ArrayList<Double>();
    private final List<Double> weights = new ArrayList<Double>();
    private final List<Point> controlPoints = new ArrayList<Point>();
    private final List<Point> fitPoints = new ArrayList<Point>();

    DXFSpline() {
        super("SPLINE");
    }

    public boolean isClosed() {
        return (flags & 1) != 0;
    }

    public int getDegree() {
        return degree;
    }

    public List<Double> getKnots() {
        return knots;
    }

    /** The weights of the control points; empty where all are 1. */
    public List<Double> getWeights() {
        return weights;
    }

    public List<Point> getControlPoints() {
        return controlPoints;
    }

    public List<Point> getFitPoints() {
        return fitPoints;
    }

    @Override
    void group(int code, String value) {
        switch (code) {
            case 70:
                flags = Integer.parseInt(value);
                break;
            case 71:
                degree = Integer.parseInt(value);
                break;
            case 40:
                knots.add(number(value));
                break;
            case 41:
                weights.add(number(value));
                break;
            case 10:
                controlPoints.add(new Point());
                coordinate(controlPoints.get(controlPoints.size() - 1), code, value);
                break;
            case 20:
                if (!controlPoints.isEmpty()) {
                    coordinate(controlPoints.get(controlPoints.size() - 1), code, value);
                }
                break;
            case 11:
                fitPoints.add(new Point());
                coordinate(fitPoints.get(fitPoints.size() - 1), code, value);
                break;
            case 21:
                if (!fitPoints.isEmpty()) {
                    coordinate(fitPoints.get(fitPoints.size() - 1), code, value);
                }
                break;
            default:
                super.group(code, value);
        }
    }
}

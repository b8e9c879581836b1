/*
 * Stand-in for Kabeja's org.kabeja.dxf.helpers.DXFSplineConverter (Kabeja is served by no
 * registry): turns a SPLINE into a polyline. A spline with control points is evaluated as a
 * NURBS curve (de Boor's algorithm, with its weights) over its knots, 16 points for each control
 * point; one with fit points alone becomes the straight line through them.
 */
package org.kabeja.dxf.helpers;

import java.util.ArrayList;
import java.util.List;

import org.kabeja.dxf.DXFPolyline;
import org.kabeja.dxf.DXFSpline;
import org.kabeja.dxf.DXFVertex;

public final class DXFSplineConverter {

    private static final int POINTS_PER_CONTROL_POINT = 16;

    private DXFSplineConverter() {
    }

    public static DXFPolyline toDXFPolyline(DXFSpline spline) {
        DXFPolyline polyline = new DXFPolyline();
        List<Point> control = spline.getControlPoints();
        int p = spline.getDegree();
        int n = control.size();
        if (n == 0 || p < 1) {
            for (Point fit : spline.getFitPoints()) {
                polyline.addVertex(new DXFVertex(fit.getX(), fit.getY()));
            }
            List<Point> fits = spline.getFitPoints();
            if (spline.isClosed() && !fits.isEmpty()) {
                polyline.addVertex(new DXFVertex(fits.get(0).getX(), fits.get(0).getY()));
            }
            return polyline;
        }
        p = Math.min(p, n - 1);
        double[] knots = knots(spline.getKnots(), n, p);
        List<Double> weightList = spline.getWeights();
        double[] wx = new double[n];
        double[] wy = new double[n];
        double[] w = new double[n];
        for (int i = 0; i < n; i++) {
            w[i] = weightList.size() == n ? weightList.get(i) : 1;
            wx[i] = control.get(i).getX() * w[i];
            wy[i] = control.get(i).getY() * w[i];
        }
        double start = knots[p];
        double end = knots[n];
        int steps = POINTS_PER_CONTROL_POINT * n;
        for (int s = 0; s <= steps; s++) {
            double u = start + (end - start) * s / steps;
            double[] point = deBoor(u, p, n, knots, wx, wy, w);
            polyline.addVertex(new DXFVertex(point[0], point[1]));
        }
        return polyline;
    }

    /** The spline's knots, or clamped uniform ones where it lacks the n + p + 1 it needs. */
    private static double[] knots(List<Double> given, int n, int p) {
        double[] knots = new double[n + p + 1];
        if (given.size() == knots.length) {
            for (int i = 0; i < knots.length; i++) {
                knots[i] = given.get(i);
            }
            return knots;
        }
        for (int i = 0; i < knots.length; i++) {
            knots[i] = Math.min(Math.max(i - p, 0), n - p);
        }
        return knots;
    }

    /** The curve's point at u, from the weighted control points. */
    private static double[] deBoor(double u, int p, int n, double[] knots, double[] wx, double[] wy, double[] w) {
        // the span of u: knots[k] <= u < knots[k + 1], the last non-empty one at the end
        int k = p;
        while (k < n - 1 && u >= knots[k + 1]) {
            k++;
        }
        List<double[]> d = new ArrayList<double[]>();
        for (int j = 0; j <= p; j++) {
            int i = j + k - p;
            d.add(new double[] {wx[i], wy[i], w[i]});
        }
        for (int r = 1; r <= p; r++) {
            for (int j = p; j >= r; j--) {
                int i = j + k - p;
                double denominator = knots[i + 1 + p - r] - knots[i];
                double alpha = denominator == 0 ? 0 : (u - knots[i]) / denominator;
                double[] a = d.get(j - 1);
                double[] b = d.get(j);
                d.set(j, new double[] {(1 - alpha) * a[0] + alpha * b[0], (1 - alpha) * a[1] + alpha * b[1],
                    (1 - alpha) * a[2] + alpha * b[2]});
            }
        }
        double[] h = d.get(p);
        return new double[] {h[0] / h[2], h[1] / h[2]};
    }
}

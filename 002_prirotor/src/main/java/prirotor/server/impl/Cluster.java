/*
 * Represents one cell of a grid clustering of points: the cell coordinates, indices of member
 * points in a shared points array and running coordinate sums for the centroid. Clusters live in a
 * HashMap keyed by cellKey. absorbCell merges another cell's cluster into this one,
 * assignNearbyPoints hands members to a closer cluster two cells away, and resolveCoordinate picks
 * a representative coordinate. Every distance divides x differences by xScale, and sorting with
 * compareTo puts larger clusters first.
 */
package prirotor.server.impl;

import java.util.ArrayList;
import java.util.HashMap;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Point;

public final class Cluster implements Comparable {
    final int cellX;
    final int cellY;
    /**
     * Indices into the points array passed to resolveCoordinate and assignNearbyPoints.
     */
    final ArrayList<Integer> members = new ArrayList<Integer>();
    /**
     * Running sums of member x and y; centroid divides them by the member count.
     */
    double sumX = 0;
    double sumY = 0;

    public Cluster(int cx, int cy) {
        cellX = cx;
        cellY = cy;
    }

    /**
     * Does nothing if no cluster sits at that cell. Otherwise it takes that cluster's members and
     * sums, empties it and removes it from the grid, so no point is counted in two clusters.
     */
    void absorbCell(int cx, int cy, HashMap<String, Cluster> grid) {
        String nullable = cellKey(cx, cy);
        Cluster clust;
        if ((clust = grid.get(nullable)) == null) {
            return;
        }
        members.addAll(clust.members);
        sumX += clust.sumX;
        sumY += clust.sumY;
        clust.members.clear();
        grid.remove(nullable);
    }

    /**
     * For example, cell (3, -1) has the key '3|-1'.
     */
    static String cellKey(int x, int y) {
        return x + "|" + y;
    }

    private Coordinate centroid() {
        int size = members.size();
        return new Coordinate(sumX / size, sumY / size);
    }

    /**
     * Recomputes the mean of the members' actual coordinates. If any member lies farther than
     * radius from that mean, measured with the x scaling, the centroid from the stored sums is
     * returned instead.
     */
    public final Coordinate resolveCoordinate(Point[] allPoints, double radius, double xScale) {
        double center_x = 0, center_y = 0;
        for (int i : members) {
            center_x += allPoints[i].getX();
            center_y += allPoints[i].getY();
        }
        center_x /= members.size();
        center_y /= members.size();

        for (int i : members) {
            if (squaredScaledDistance(allPoints[i].getX(), allPoints[i].getY(), center_x, center_y, xScale) > radius * radius) {
                return centroid();
            }
        }
        return new Coordinate(center_x, center_y);
    }

    /**
     * Candidate clusters are the 16 cells on the square ring exactly two cells away (five above,
     * five below, three on each side); adjacent cells are not considered. A member moves only if
     * some candidate's centroid is strictly closer than this cluster's own centroid.
     */
    public final void assignNearbyPoints(HashMap<String, Cluster> grid, Point[] points, double radius, double xScale) {
        ArrayList<Cluster> nearby = new ArrayList<Cluster>();
        for (int dx = -2; dx < 3; ++dx) {
            collectCell(cellX + dx, cellY - 2, grid, nearby);
            collectCell(cellX + dx, cellY + 2, grid, nearby);
        }
        for (int dy = -1; dy < 2; ++dy) {
            collectCell(cellX - 2, cellY + dy, grid, nearby);
            collectCell(cellX + 2, cellY + dy, grid, nearby);
        }
        ArrayList<Integer> takenByClosest = null;
        for (int i : members) {
            Cluster best = null;
            Point point = points[i];
            Coordinate own = centroid();
            double shortestDistance = squaredScaledDistance(own.x, own.y, point.getX(), point.getY(), xScale);
            for (Cluster other : nearby) {
                Coordinate otherCentroid = other.centroid();
                double otherDist = squaredScaledDistance(otherCentroid.x, otherCentroid.y, point.getX(), point.getY(), xScale);
                if (otherDist < shortestDistance) {
                    shortestDistance = otherDist;
                    best = other;
                }
            }
            if (best != null) {
                best.members.add(i);
                if (best.members.size() == 1) {
                    best.sumX = point.getX();
                    best.sumY = point.getY();
                } else {
                    best.sumX *= best.members.size() / (best.members.size() - 1.0);
                    best.sumY *= best.members.size() / (best.members.size() - 1.0);
                }
                if (takenByClosest == null) {
                    takenByClosest = new ArrayList<Integer>();
                }
                takenByClosest.add(i);
            }
        }
        if (takenByClosest != null) {
            members.removeAll(takenByClosest);
            sumX *= (double) members.size() / (members.size() + takenByClosest.size());
            sumY *= (double) members.size() / (members.size() + takenByClosest.size());
        }
    }

    private static void collectCell(int cx, int cy, HashMap<String, Cluster> clusters, ArrayList<Cluster> found) {
        Cluster c = clusters.get(cellKey(cx, cy));
        if (c != null) {
            found.add(c);
        }
    }

    /**
     * Squared distance after dividing the x difference by xScale; for example, dx 4, xScale 2 and
     * dy 3 give 4 + 9 = 13.
     */
    private static double squaredScaledDistance(double x1, double y1, double x2, double y2, double xScale) {
        double dx = (x2 - x1) / xScale, dy = (y2 - y1);
        return dx * dx + dy * dy;
    }

    @Override
    public final int compareTo(Object o) {
        Cluster other = (Cluster) o;
        if (other == null) {
            throw new NullPointerException("Can not compare a cluster with null!");
        }
        // Returns the other cluster's size minus this one's, so sizes 5 and 3 compare as -2 and
        // the larger cluster sorts first.
        return other.members.size() - members.size();
    }
}

/*
 * Lists, for each geometry handed to addIntersection, the candidates from dataset2 that intersect
 * it, writing name pairs and optional overlap fractions into the inherited parallel result lists.
 * intersectsCount chooses the path. Zero or less records every intersecting candidate in candidate
 * order. A positive value measures each intersection, sorts the pairs largest first and keeps at
 * most that many. Both paths retry failed intersection tests at reduced precision, and both throw
 * DatasetLimitException once the total number of result rows reaches resultLimit across all calls.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.operations.OperationRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.TopologyException;

/**
 * Implement the Intersects service, listing pairs of intersecting geometries.
 */
public final class IntersectsOperation extends AbstractIntersectsOperation {
    /** Parameters and other information needed for service call. */
    private static OperationParameter[] PARAM_INFO = {
        new OperationParameter("dataset1", "dataset", "Dataset containing geometries."),
        new OperationParameter("dataset2", "dataset", "Dataset containing geometries."),
        new OperationParameter("intersectsCount", "int", "Max intersecting")
    };
    
    /** Description of the operation and its parameters. */
    public static final String NAME;

    static {
        // The second dataset is optional, and intersectsCount defaults to 0, which selects the
        // unlimited path.
        PARAM_INFO[1].optional = true;
        PARAM_INFO[2].defaultValue = "0";
        NAME = OperationParameter.toOperationJson("Intersects", null, PARAM_INFO);
    }

    /** Logging. */
    private static Logger LOGGER = LogManager.getLogger("com.mivalor.geoanalytics.operations."
                                                      + "IntersectsOperation");
    
    /**
     * Cap on the total rows in leftValues over every call; reaching it raises
     * DatasetLimitException.
     */
    private int resultLimit;
    /**
     * Per-geometry cap on kept pairs; zero or negative means no cap.
     */
    private int maxIntersections;
    
    /**
     * Construct an IntersectsOperation.
     * 
     * @param request The OperationRequest.
     * @param resultLimit The maximum number of results to return.
     * @throws ServerException if a problem occurs with parameters or datasets.
     */
    public IntersectsOperation(OperationRequest request, int resultLimit) throws ServerException {
        super(request);
        
        String countValue = request.getParameterOrDefault("intersectsCount", "0");
        // A non-numeric intersectsCount makes Integer.parseInt throw NumberFormatException, so
        // construction fails.
        maxIntersections = Integer.parseInt(countValue);
        this.resultLimit = resultLimit;
    }
    
    @Override
    public String getOperationName() {
        return "Intersects";
    }
    
    @Override
    public void addIntersection(int index, Geometry geometry, String name,
                                List<Integer> candidates) throws ServerException {
        
        if (maxIntersections <= 0) {
            evaluateUnlimited(index, geometry, name, candidates);
            return;
        }
        
        ArrayList<IntersectionResult> intersections = new ArrayList<>();
        for (Integer ixRef: candidates) {
            int ix = ixRef;
            // A same-index self match is skipped when only one dataset is in use.
            if ((!twoDatasets) && (index == ix)) {
                continue;
            }
            String name2 = dataset2.getIndexValues()[ix];
            Geometry geometry2 = dataset2.getGeometries()[ix];
            
            // True only when both shapes are two-dimensional. Then only an areal intersection is
            // measured, by area; otherwise only a linear intersection is measured, by length. Any
            // other result keeps measure 0 but is still kept, and it sorts last.
            boolean leftIsVectorData = (geometry2.getDimension() == 2) && (geometry.getDimension() == 2);
            boolean isIntersects;
            try {
                isIntersects = geometry.intersects(geometry2);
            } catch (TopologyException ex) {
                LOGGER.trace("Error when trying to find intersection between " + name
                               + " and " + name2 + ", retrying.");
                // Second attempt on reduced-precision copies; a further failure logs an error and
                // drops this candidate.
                try {
                    isIntersects = GeometryUtils.reducePrecision(geometry).intersects(
                                                  GeometryUtils.reducePrecision(geometry2));
                } catch (TopologyException ex1) {
                    LOGGER.error("Error when trying to find intersection between " + name
                               + " and " + name2 + ".");
                    continue;
                }
            }
            
            if (isIntersects) {
                try {
                    Geometry geometry3 = safeIntersection(geometry2, geometry);
                    
                    IntersectionResult result = new IntersectionResult();
                    if (leftIsVectorData && geometry3.getDimension() == 2) {
                        result.measure = geometry3.getArea();
                    } else if ((!leftIsVectorData) && geometry3.getDimension() == 1) {
                        result.measure = geometry3.getLength();
                    }
                    
                    if (computeLeftOverlap) {
                        // Uses the chosen measure, so for two polygons this is the intersected
                        // area divided by the area of the evaluated geometry.
                        result.sourceShare = result.measure / geometry.getArea();
                    }
                    if (computeRightOverlap) {
                        result.targetShare =  safeIntersection(geometry, geometry2).getArea()
                                               / geometry2.getArea();
                    }
                    result.sourceName = name;
                    result.targetName = name2;
                    intersections.add(result);
                } catch (TopologyException ex) {
                    LOGGER.debug("Error when trying to find intersection between " + name
                               + " and " + name2 + ", .");
                }
            }
        }
        
        // IntersectionResult.compareTo sorts the largest measure first, and the sort is stable, so
        // equal measures keep candidate order. Example with maxIntersections 2 and measures 4, 9,
        // 1: the order becomes 9, 4, 1, the first two are added, and the third raises the count to
        // 3 and ends the loop.
        Collections.sort(intersections);
        int intersectionCount = 0;
        for (IntersectionResult result: intersections) {
            intersectionCount += 1;
            if (intersectionCount > maxIntersections) {
                break;
            }
            
            // Checked before each add, so leftValues never grows past resultLimit; the pair that
            // would exceed it raises DatasetLimitException instead of being added.
            if (leftValues.size() >= resultLimit) {
                throw new DatasetLimitException(true, "for result of Intersects operation", resultLimit);
            }
            leftValues.add(result.sourceName);
            rightValues.add(result.targetName);
            if (computeLeftOverlap) {
                leftOverlaps.add(result.sourceShare);
            }
            if (computeRightOverlap) {
                rightOverlaps.add(result.targetShare);
            }
        }
    }
    
    
    /**
     * Evaluate intersection when not limiting to largest n results. 
     * 
     * @param index The location in curves of the geometry being evaluated.
     * @param geometry The geometry being evaluated.
     * @param name The name associated with the geometry being evaluated.
     * @param candidates The list of indexes which can potentially intersect.
     * @throws ServerException if an error occurs in operation.
     */
    private void evaluateUnlimited(int index, Geometry geometry, String name,
                                   List<Integer> candidates) throws ServerException {
        for (Integer ixRef: candidates) {
            int ix = ixRef;
            if ((!twoDatasets) && (index == ix)) {
                continue;
            }
            String name2 = dataset2.getIndexValues()[ix];
            Geometry geometry2 = dataset2.getGeometries()[ix];
            
            boolean isIntersects;
            try {
                isIntersects = geometry.intersects(geometry2);
            } catch (TopologyException ex) {
                try {
                    LOGGER.trace("Error when trying to find intersection between " + name
                                   + " and " + name2 + ", retrying.");
                    isIntersects = GeometryUtils.reducePrecision(geometry).intersects(
                                                    GeometryUtils.reducePrecision(geometry2));
                } catch (TopologyException ex1) {
                    LOGGER.error("Error when trying to find intersection between " + name
                               + " and " + name2 + ".");
                    continue;
                }
            }
            
            // No measure is computed on this path: every intersecting candidate is recorded, and
            // each overlap is the intersected area over the area of the relevant geometry.
            if (isIntersects) {
                if (computeLeftOverlap) {
                    double leftOverlap = safeIntersection(geometry2, geometry).getArea()
                                           / geometry.getArea();
                    leftOverlaps.add(leftOverlap);
                }
                
                if (computeRightOverlap) {
                    double rightOverlap = safeIntersection(geometry, geometry2).getArea()
                                            / geometry2.getArea();
                    rightOverlaps.add(rightOverlap);
                }
                
                if (leftValues.size() >= resultLimit) {
                    throw new DatasetLimitException(true, "for result of Intersects operation", resultLimit);
                }
                leftValues.add(name);
                rightValues.add(name2);
            }
        }
    }
    
    
    /**
     * Helper class used when sorting potential intersections.
     */
    static final class IntersectionResult implements Comparable {
        /** Intersection measure. */
        double measure;
        /** Fractional sharing of source dataset. */
        double sourceShare = 0;
        /** Fractional sharing of target dataset. */
        double targetShare = 0;
        /** Name in source dataset. */
        String sourceName;
        /** Name in target dataset. */
        String targetName;
        
        @Override
        public int compareTo(Object obj) {
            // Orders by descending measure. With this.measure 2 and the other 5, signum(3) is 1,
            // so this sorts after the other; equal measures give 0.
            return (int) Math.signum(((IntersectionResult) obj).measure - this.measure);
        }
    }
}

/*
 * For one geometry at a time, picks the single candidate from dataset2 whose intersection with it
 * measures largest and appends that pair to the inherited result lists. addIntersection walks the
 * candidate indexes and tests each pair for intersection, retrying at reduced precision. It
 * measures the overlap as area for two polygonal shapes or length otherwise, and keeps a running
 * maximum. Overlap fractions are computed only when a candidate becomes the new best, so the
 * stored fractions belong to the reported pair. A geometry with no positive-measure match adds
 * nothing.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.operations.OperationRequest;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.TopologyException;

/**
 * The IntersectsMost operation finds the area in dataSet2 having the largest intersection by length
 * and size for each item in dataSet 1.
 */
public final class IntersectsMostOperation extends AbstractIntersectsOperation {
    /** Description of the operation and its parameters. */
    public static final String NAME;
    /** Parameters and other information needed for service call. */
    private static OperationParameter[] PARAM_INFO = {
        new OperationParameter("dataset1", "dataset", "Dataset containing geometries."),
        new OperationParameter("dataset2", "dataset", "Dataset containing geometries.")
    };
    
    static {
        // Marks the second dataset as optional before NAME is built, so the published description
        // includes that flag.
        PARAM_INFO[1].optional = true;
        NAME = OperationParameter.toOperationJson("IntersectsMost", null, PARAM_INFO);
    }
  
    /** Logging. */
    private static Logger LOGGER = LogManager.getLogger("com.mivalor.geoanalytics.operations."
                                                      + "IntersectsMostOperation");
    
    /**
     * Construct an IntersectsMostOperation.
     * 
     * @param request The OperationRequest.
     * @throws ServerException if a problem occurs with parameters or datasets.
     */
    public IntersectsMostOperation(OperationRequest request) throws ServerException {
        super(request);
    }
    
    @Override
    public String getOperationName() {
        return "IntersectsMost";
    }
    
    @Override
    public void addIntersection(int index, Geometry geometry, String name,
                                List<Integer> candidates) throws ServerException {
        
        // Starts at zero, and the test below needs a strictly larger value. Zero-measure
        // intersections, such as polygons meeting at a point, are never reported, and on ties the
        // earliest candidate wins: areas 3, 5, 5 keep the first 5.
        double largestValue = 0.0;
        String largestName = null;
        double leftOverlap = 0, rightOverlap = 0;
        for (Integer ixRef: candidates) {
            int ix = ixRef;
            // With a single dataset, a candidate at the same index as the evaluated geometry is
            // skipped so a row is not matched with itself.
            if ((!twoDatasets) && (index == ix)) {
                continue;
            }
            String name2 = dataset2.getIndexValues()[ix];
            Geometry geometry2 = dataset2.getGeometries()[ix];
            
            // True only when both shapes are two-dimensional. It selects area as the measure
            // below; otherwise only a one-dimensional intersection is measured, by length.
            boolean Lfirst = (geometry2.getDimension() == 2) && (geometry.getDimension() == 2);
            boolean isIntersects;
            try {
                isIntersects = geometry.intersects(geometry2);
            } catch (TopologyException ex) {
                LOGGER.trace("Error when trying to find intersection between " + name
                               + " and " + name2 + ", retrying.");
                // Second attempt on reduced-precision copies; if this also throws, the candidate
                // is logged and skipped.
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
                    
                    double value = 0.0d;
                    // Example: a line crossing a polygon leaves a line piece, and its length is
                    // the value. Two polygons sharing only an edge give a line while Lfirst is
                    // true, so the value stays 0 and cannot win.
                    if (Lfirst && geometry3.getDimension() == 2) {
                        value = geometry3.getArea();
                    } else if ((!Lfirst) && geometry3.getDimension() == 1) {
                        value = geometry3.getLength();
                    }
                    if (value <= largestValue) {
                        continue;
                    }
                    
                    if (computeLeftOverlap) {
                        leftOverlap = value / geometry.getArea();
                    }
                    if (computeRightOverlap) {
                        rightOverlap =  safeIntersection(geometry, geometry2).getArea()
                                          / geometry2.getArea();
                    }
                    largestValue = value;
                    largestName = name2;
                } catch (TopologyException ex) {
                    LOGGER.debug("Error when trying to find intersection between " + name
                               + " and " + name2 + ", .");
                }
            }
        }
        
        // A row is added only when a match was found, which keeps leftValues, rightValues and the
        // enabled overlap lists the same length.
        if (largestName != null) {
            leftValues.add(name);
            rightValues.add(largestName);
            if (computeLeftOverlap) {
                leftOverlaps.add(leftOverlap);
            }
            if (computeRightOverlap) {
                rightOverlaps.add(rightOverlap);
            }
        }
    }
}

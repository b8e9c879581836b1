/*
 * Builds coordinate transformations with GeoTools and answers questions about coordinate reference
 * systems. Every lookup goes through findCrs, which resolves "EPSG:" ids through an HSQL-backed
 * EPSG authority factory and other ids through a map of CRSs installed from WKT by
 * installCustomCrs. createTransform turns two CRSs into ProjectionParams holding the math
 * transform, a metres-per-unit scale for each side and axis-swap flags. getTransformer passes this
 * manager to each new ProjectedCrsTransformer. Methods that touch the custom map or the authority
 * factory are synchronized on the instance, and length unit names are memoized per id.
 */
package prirotor.crs.impl;

import com.mivalor.debug.Logger;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;

import javax.measure.unit.NonSI;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;

import org.geotools.factory.Hints;
import org.geotools.metadata.iso.quality.PositionalAccuracyImpl;
import org.geotools.referencing.ReferencingFactoryFinder;
import org.geotools.referencing.factory.epsg.ThreadedHsqlEpsgFactory;
import org.geotools.util.logging.Logging;
import org.opengis.util.FactoryException;
import org.opengis.referencing.crs.CRSAuthorityFactory;
import org.opengis.referencing.crs.CRSFactory;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.cs.AxisDirection;
import org.opengis.referencing.cs.CoordinateSystem;
import org.opengis.referencing.cs.CoordinateSystemAxis;
import org.opengis.referencing.operation.CoordinateOperation;
import org.opengis.referencing.operation.CoordinateOperationFactory;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.OperationNotFoundException;

import prirotor.RaveException;
import prirotor.crs.CrsManager;
import prirotor.crs.CrsTransformer;
import prirotor.misc.ConfigNode;
import prirotor.misc.CoordinateTransformer;
import prirotor.server.impl.ProjectedCrsTransformer;
import prirotor.server.impl.ProjectionParams;

/**
 * Implementation of CrsManager using the GeoTools library.
 */
public final class CrsManagerImpl extends CrsManager {
    private final static Logger log = Logger.get("prirotor.crs.impl.CrsManagerImpl");

    private CRSFactory crsFactory = null;
    /**
     * Null until the first EPSG lookup and "EPSG" after it, so findCrs builds authorityFactory
     * only once.
     */
    private String lastAuthority = null;
    private CRSAuthorityFactory authorityFactory = null;
    /**
     * Created with the lenient datum shift hint, so createOperation can return an operation even
     * when no datum shift is available; createTransform warns in that case.
     */
    private CoordinateOperationFactory operationFactory = null;

    /**
     * Custom CRS name to CoordinateReferenceSystem, filled by installWkt and read by findCrs.
     */
    private final HashMap customCrss = new HashMap();
    /**
     * Memo of getLengthUnit results: CRS id to "meter", "degree" or "foot".
     */
    private final Hashtable lengthUnits = new Hashtable();

    public CrsManagerImpl() {
        log.debug("Constructing CrsManagerImpl instance.");

        Logging.getLogger("org.geotools.factory").setLevel(Level.SEVERE);
        Logging.getLogger("org.geotools.referencing.factory").setLevel(Level.SEVERE);

        Hints hints = new Hints(Hints.LENIENT_DATUM_SHIFT, Boolean.TRUE);
        operationFactory = ReferencingFactoryFinder.getCoordinateOperationFactory(hints);

        crsFactory = ReferencingFactoryFinder.getCRSFactory(null);
    }

    // Creates the transform parameters between the two coordinate systems.
    public final synchronized ProjectionParams createTransform(String id1, String id2) throws RaveException {

        // findCrs returns null for an unknown id, so both lookups are checked before an operation
        // is requested. A malformed EPSG id raises RaveException from findCrs itself.
        CoordinateReferenceSystem sourceCrs = findCrs(id1);
        if (sourceCrs == null)
            throw new RaveException("Can not find the CRS " + id1);

        CoordinateReferenceSystem targetCrs = findCrs(id2);
        if (targetCrs == null)
            throw new RaveException("Can not find the CRS " + id2);

        CoordinateOperation operation;
        try {
            operation = operationFactory.createOperation(sourceCrs, targetCrs);
        	if(operation.getCoordinateOperationAccuracy().contains(PositionalAccuracyImpl.DATUM_SHIFT_OMITTED))
        	{
        		log.warning("Transformation between " + id1 + " and " + id2
        				+ " might be inaccurate. No datum shift applied." );
        	}
        } catch (OperationNotFoundException e) {
            throw new RaveException("Can not find a transform between " + id1 + " and " + id2 + ", " + e.getMessage());
        } catch (FactoryException e) {
            throw new RaveException("Failure when finding a transform between " + id1 + " and " + id2 + ", " + e.getMessage());
        }

        MathTransform transform = operation.getMathTransform();

        ProjectionParams params = new ProjectionParams();
        params.transform = transform;
        // Both scales are metres per unit of the first axis. A foot-based source and a
        // degree-based target give lengthNumerator 0.3048 and lengthDenominator 111111.0.
        params.lengthNumerator = lengthUnitScale(sourceCrs);
        params.lengthDenominator = lengthUnitScale(targetCrs);
        params.swapInput = hasNorthFirstAxes(sourceCrs);
        params.swapOutput = hasNorthFirstAxes(targetCrs);
        return params;
    }

    /**
     * True only for the (NORTH, EAST) order. (EAST, NORTH) and every other pair, such as (SOUTH,
     * WEST), give false. The CRS must have at least two axes.
     */
    private static boolean hasNorthFirstAxes(CoordinateReferenceSystem crs) {

        // get axis directions
        AxisDirection firstAxis = crs.getCoordinateSystem().getAxis(0).getDirection();
        AxisDirection secondAxis = crs.getCoordinateSystem().getAxis(1).getDirection();

        // determine if axes order must be reversed
        if (firstAxis == AxisDirection.EAST && secondAxis == AxisDirection.NORTH)
            return false;
        else if (firstAxis == AxisDirection.NORTH && secondAxis == AxisDirection.EAST)
            return true;

        return false;
    }

    private static double lengthUnitScale(CoordinateReferenceSystem crs) {

        CoordinateSystem lengthUnitCs = crs.getCoordinateSystem();
        CoordinateSystemAxis lengthUnitCsAxis = lengthUnitCs.getAxis(0);
        Unit lengthUnit = lengthUnitCsAxis.getUnit();

        // Any unit other than metre, degree or foot is logged and scaled as 1. The degree factor
        // is fixed and does not vary with latitude.
        double lengthUnitScale = 1; // default if form is unknown
        if (lengthUnit.equals(SI.METER))
            lengthUnitScale = 1;
        else if (lengthUnit.equals(NonSI.DEGREE_ANGLE))
            lengthUnitScale = 111111.0; // approximate meters per degree
        else if (lengthUnit.equals(NonSI.FOOT))
            lengthUnitScale = 0.3048;
        else
            log.warning("Unknown length unit " + lengthUnit + ", assuming meter");
        return lengthUnitScale;
    }

    // Installs WKT into internal Map.
    private synchronized void installWkt(String name, String wkt) throws RaveException {
        log.debug("Installing custom CRS " + name);

        CoordinateReferenceSystem crs;
        try {
            // A parse failure becomes a RaveException naming the CRS. On success, put replaces any
            // CRS already installed under the same name.
            crs = crsFactory.createFromWKT(wkt);
        } catch (FactoryException e) {
            throw new RaveException("Can not create CRS from WKT named " + name + ", " + e.getMessage());
        }

        customCrss.put(name, crs);
    }

    // A custom CRS is configured with a "name" value and its WKT as contents.
    public final synchronized void installCustomCrs(ConfigNode conf) throws RaveException {

        // The name comes from the "name" value and the WKT from the node's contents.
        String crsName = readCrsName(conf);
        String crsWkt = conf.getContents();

        installWkt(crsName, crsWkt);
    }

    private static String readCrsName(ConfigNode conf) throws RaveException {

        String result = "";

        // Any exception from getValue, not only a missing key, is reported as a missing name. The
        // initial empty string is always overwritten, or the method throws.
        try {
            result = conf.getValue("name");
        } catch (Exception ex) {
            throw new RaveException("Name must be specified in the configuration of a CustomCRS.");
        }

        return result;
    }

    // Find the coordinate reference system matching a given id.
    // Attempts to find a crs with standard functions, and if that fails
    // try to find it in the list of user defined crss.
    private synchronized CoordinateReferenceSystem findCrs(String id) throws RaveException {
        // An id not starting with "EPSG:" is looked up only in the custom map, giving null when
        // absent, without touching the authority factory.
        if (id.indexOf("EPSG:") != 0) {
            return (CoordinateReferenceSystem) customCrss.get(id);
        }

        // Exactly one ':' is allowed. "EPSG:4326" splits into two tokens, while "EPSG:4326:1"
        // gives three and is rejected.
        String[] tokenized = id.split(":");
        if (tokenized.length != 2) {
            throw new RaveException("Invalid CRS id format: " + id);
        }

        // tokenized[0] is always "EPSG" here, so the factory is created on the first EPSG lookup
        // and reused afterwards.
        if (!(tokenized[0].equals(lastAuthority))) {
            // Create an HSQL based EPSG factory that allows multithreaded (MT) access.
            authorityFactory = new ThreadedHsqlEpsgFactory();
            lastAuthority = "EPSG";
        }

        try {
            // When the EPSG database lacks the code, the custom map is tried with the full id. A
            // custom CRS installed under an "EPSG:" name is reachable only this way; null is
            // returned if it is absent there too.
            return authorityFactory.createCoordinateReferenceSystem(id);
        } catch (FactoryException e) {
            log.debug("Crs " + id + " not standard. Searching in a list of custom crs.");

            CoordinateReferenceSystem crs = (CoordinateReferenceSystem) customCrss.get(id);

            if (crs == null) {
                log.printStackTrace("Crs " + id + " not found!");
            }

            return crs;
        }
    }

    /**
     * A malformed EPSG id and an unknown id both give false instead of an exception.
     */
    public final boolean isSupported(String id) {
        try {
            CoordinateReferenceSystem crs = findCrs(id);
            return crs != null;
        } catch (RaveException e) {
            return false;
        }
    }

    public final boolean isAxesOrderReversed(String crsId) {

        try {
            // A malformed id's RaveException is rethrown as IllegalArgumentException.
            return hasNorthFirstAxes(findCrs(crsId));
        } catch (RaveException e) {
            throw unsupportedCrs(crsId);
        }
    }

    public final CrsTransformer getTransformer(CoordinateTransformer oldTransformer, String fromEpsgCrs, String toEpsgCrs) throws RaveException {

        // Reuse needs an exact, case-sensitive match on both ids. "EPSG:4326" and "epsg:4326"
        // count as different, so a new transformer is built.
        if (oldTransformer instanceof ProjectedCrsTransformer) {
            ProjectedCrsTransformer crsTransformer = (ProjectedCrsTransformer) oldTransformer;
            if (fromEpsgCrs.equals(crsTransformer.fromCrs) && toEpsgCrs.equals(crsTransformer.toCrs))
                return crsTransformer;
        }

        return new ProjectedCrsTransformer(fromEpsgCrs, toEpsgCrs, this);
    }

    /** @return The length unit to be used for the specified CRS. Possible values {"meter", "degree", "foot"} */
    public final String getLengthUnit(String crsId) {

        // Results are memoized per id. An id whose unit is unsupported throws on every call and is
        // never stored.
        String result = (String) lengthUnits.get(crsId);
        if (result == null) {
            CoordinateReferenceSystem crs = null;
            try {
                crs = findCrs(crsId);
            } catch (RaveException e) {
                throw unsupportedCrs(crsId);
            }

            // findCrs returns null for an unknown id and throws RaveException for a malformed EPSG
            // id. Both are reported as IllegalArgumentException.
            if (crs == null) {
                throw unsupportedCrs(crsId);
            }

            // obtain coordinate system and check length unit
            CoordinateSystem lengthUnitCs = crs.getCoordinateSystem();
            CoordinateSystemAxis lengthUnitCsAxis = lengthUnitCs.getAxis(0);
            Unit lengthUnit = lengthUnitCsAxis.getUnit();

            // The first axis decides, with the same units as lengthUnitScale, except that an
            // unknown unit throws here instead of defaulting to metres.
            if (lengthUnit.equals(SI.METER))
                result = "meter";
            else if (lengthUnit.equals(NonSI.DEGREE_ANGLE))
                result = "degree";
            else if (lengthUnit.equals(NonSI.FOOT))
                result = "foot";
            else
                throw new IllegalArgumentException("Length unit in provided " + crsId + " is not supported.");
            lengthUnits.put(crsId, result);
        }
        return result;
    }

    /**
     * Returns rather than throws the exception, so callers write throw unsupportedCrs(id) and the
     * compiler sees the branch end.
     */
    private static IllegalArgumentException unsupportedCrs(String crsId) {
        return new IllegalArgumentException("Provided " + crsId + " is not supported.");
    }

}

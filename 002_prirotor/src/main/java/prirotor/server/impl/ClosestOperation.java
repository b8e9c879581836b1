/*
 * Finds, for each origin geometry, the nearest destination geometries within a maximum distance
 * and returns them as an association table. The constructor validates parameters and chooses
 * between straight-line ("bird") measurement and a remote distance-matrix service. execute() then
 * fills four parallel lists (origin id, destination id, distance, optional route line) through
 * either computeBirdDistances or the request/parse pair. createResult turns those lists into a
 * DataSet linked back to both inputs. With a single dataset, destinations is the very same object
 * as origins, and several steps test that identity to leave out self-matches.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.operations.OperationRequest;
import com.mivalor.geoanalytics.operations.OperationResult;
import com.mivalor.geoanalytics.operations.RouteUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.TopologyException;
import org.locationtech.jts.operation.distance.DistanceOp;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;

/**
 * Geoanalytics Closest operation
 */
public final class ClosestOperation extends BaseOperation {
    private static final Logger log = LogManager.getLogger("com.mivalor.geoanalytics.operations.ClosestOperation");
    /**
     * JSON parameter description for the straight-line variant, built once by the static block
     * below; it offers only distance units and the 'bird' type.
     */
    public static final String birdDefinition;

    static {
        OperationParameter[] params = new OperationParameter[6];
        params[0] = new OperationParameter("dataset1", "dataset", "Dataset containing geometries to measure from");
        final OperationParameter dataset2 = new OperationParameter("dataset2", "dataset", "Dataset containing geometries to measure to");
        // Optional because without it the operation measures within dataset1 alone.
        dataset2.optional = true;
        params[1] = dataset2;
        final OperationParameter costUnit = new OperationParameter("costUnit", "string", "Distance unit");
        costUnit.options = new String[][]{
                RouteUtils.CostUnit.Meters.getLabels(),
                RouteUtils.CostUnit.Kilometers.getLabels(),
                RouteUtils.CostUnit.Yards.getLabels(),
                RouteUtils.CostUnit.Miles.getLabels()
        };
        (params[2] = costUnit).defaultValue = "meters";
        // No default is set, so the request has to supply a distance.
        params[3] = new OperationParameter("distance", "real", "Maximum distance (cost) between geometries");
        final OperationParameter distanceType = new OperationParameter("distanceType", "string", "Distance type");
        distanceType.options = new String[][]{new String[]{"bird", "Bird"}};
        (params[4] = distanceType).defaultValue = "bird";
        final OperationParameter closestCount = new OperationParameter("closestCount", "int", "Closest count");
        (params[5] = closestCount).defaultValue = "1";
        birdDefinition = OperationParameter.toOperationJson("Closest", null, params);
    }

    /**
     * With one dataset, destinations refers to the same object as origins; later code compares the
     * two with == rather than by content.
     */
    private DataSet origins;
    private DataSet destinations;
    /**
     * True when the request carried two datasets; it decides self-match skipping, the extra hit
     * wanted in the bird search and the naming of result columns.
     */
    private boolean hasTwoDatasets;

    /**
     * Set to 'fastest' for time-based cost units and 'shortest' otherwise; passed to the
     * distance-matrix request.
     */
    private String routeType;

    /**
     * The ID values of the origins.
     */
    private List<String> originIds;

    /**
     * The ID values of the destinations.
     */
    private List<String> destinationIds;

    /**
     * The distances between each origin and all of its destinations.
     */
    private List<Double> distances;

    /**
     * The route geometries, if reported.
     */
    private List<MultiLineString> geometries;


    /**
     * The number of closest neighbors.
     */
    private int closestCount;

    /**
     * The maximum distance (i.e., cost) to search for closest neighbors up to.
     */
    private double maxDistance;
    /**
     * Unit of the distance (cost) values.
     */
    private RouteUtils.CostUnit costUnit;

    /**
     * Lower-cased in the constructor, so the switch in execute matches 'bird' exactly.
     */
    private String distanceType;

    /**
     * Orders edges by ascending distance but never returns 0, so a TreeSet built on it keeps every
     * edge, ties included, and pollFirst yields the shortest remaining one.
     */
    private Comparator<Edge> edgeOrder = (edge1, edge2) -> {
        if (edge1.distance > edge2.distance) {
            return 1;
        }
        return -1;
    };

    /**
     * Upper bound on result rows; adding a row once this many exist throws DatasetLimitException.
     */
    private final int maxResults;

    /**
     * Whether the low resolution route lines are included in the result.
     */
    private boolean includeLowRes;
    /**
     * Parameter description for the routed variant, which adds time units and travel modes; its
     * capitalised costUnit default is accepted because the constructor normalises case.
     */
    public static final String routeDefinition;

    static {
        OperationParameter[] params = new OperationParameter[6];
        params[0] = new OperationParameter("dataset1", "dataset", "Dataset containing geometries to measure from");
        final OperationParameter dataset2 = new OperationParameter("dataset2", "dataset", "Dataset containing geometries to measure to");
        dataset2.optional = true;
        params[1] = dataset2;
        final OperationParameter costUnit = new OperationParameter("costUnit", "string", "Distance unit");
        costUnit.options = new String[][]{
                RouteUtils.CostUnit.Seconds.getLabels(),
                RouteUtils.CostUnit.Minutes.getLabels(),
                RouteUtils.CostUnit.Hours.getLabels(),
                RouteUtils.CostUnit.Meters.getLabels(),
                RouteUtils.CostUnit.Kilometers.getLabels(),
                RouteUtils.CostUnit.Yards.getLabels(),
                RouteUtils.CostUnit.Miles.getLabels()
        };
        (params[2] = costUnit).defaultValue = "Meters";
        params[3] = new OperationParameter("distance", "real", "Maximum distance (cost) between geometries");
        final OperationParameter distanceType = new OperationParameter("distanceType", "string", "Distance type");
        distanceType.options = new String[][]{
                new String[]{"car", "Car"},
                new String[]{"bike", "Bike"},
                new String[]{"pedestrian", "Pedestrian"},
                new String[]{"truck", "Truck"},
                new String[]{"bird", "Bird"}
        };
        (params[4] = distanceType).defaultValue = "bird";
        final OperationParameter closestCount = new OperationParameter("closestCount", "int", "Closest count");
        (params[5] = closestCount).defaultValue = "1";
        routeDefinition = OperationParameter.toOperationJson("Closest", null, params);
    }

    /**
     * License and dataset context, kept for the canDelete check in execute.
     */
    private AccessPolicy license;
    private DatasetDescriptor context;
    /**
     * Created only for non-bird distance types and stays null otherwise.
     */
    private DistanceMatrixClient routeClient;

    /**
     * Validates the request and fixes every setting that execute uses. The request must carry one
     * or two datasets. For 'bird', both datasets pass through one CoordinateScaleFilter built from
     * the origins. Otherwise a 'default' route service must exist, and when the license cannot
     * load the context, each dataset's row count is capped at maxDatasetSizeThrottled.
     */
    public ClosestOperation(OperationRequest request, ServiceRegistry serviceRegistry, DatasetDescriptor context, AccessPolicy license, int resultLimit, int maxDatasetSizeThrottled) throws ServerException {
        switch (request.getDataSets().size()) {
            case 1:
                hasTwoDatasets = false;
                break;
            case 2:
                hasTwoDatasets = true;
                break;
            default:
                throw new InvalidRequestException("Operation requires either one or two datasets, got " + request.getDataSets().size() + ".");
        }
        this.license = license;
        this.context = context;
        origins = requireDataSet("dataset1", request);
        if (hasTwoDatasets) {
            destinations = resolveDataSet("dataset2", request, 1, false);
        } else {
            destinations = origins;
        }

        maxResults = resultLimit;

        distanceType = request.getParameterOrDefault("distanceType", "bird").toLowerCase();
        if (distanceType.equalsIgnoreCase("bird")) {
            CoordinateScaleFilter transformations = new CoordinateScaleFilter(origins);
            // Tested before the origins reference is replaced, since after the transform the two
            // would no longer be the same object.
            boolean sameLayer = (origins == destinations);
            // The transformed copies replace the inputs for the rest of the operation, including
            // createResult.
            origins = new TransformOperation(origins, transformations).execute().dataSets.get(0);
            if (sameLayer) {
                // If both datasets are the same, reuse the transformed one.
                destinations = origins;
            } else {
                destinations = new TransformOperation(destinations, transformations).execute().dataSets.get(0);
            }
        } else {
            NamedField routeService = serviceRegistry.findRoute("default");
            if (routeService == null) {
                throw new InvalidRequestException("Could not find route service 'default' for the Closest operation. Please review your server settings and your user license.");
            }
            routeClient = new DistanceMatrixClient(routeService, context);

            // A value of -1 means no size limit; the two checks below only apply to a non-negative
            // limit.
            int maxDatasetSize = license.canLoad(context) ? -1 : maxDatasetSizeThrottled;
            if (maxDatasetSize >= 0 && origins.rowCount() > maxDatasetSize) {
                throw new InvalidRequestException("Size of dataset " + origins.name + " is higher than maximum size allowed by license. Please contact your Exemplar sales representative for upgrade options.");
            }
            if (maxDatasetSize >= 0 && destinations.rowCount() > maxDatasetSize) {
                throw new InvalidRequestException("Size of dataset " + destinations.name + " is higher than maximum size allowed by license. Please contact your Exemplar sales representative for upgrade options.");
            }
        }

        boolean isOriginPoint = origins.getColumnType(origins.requireGeometryColumn()) == DataSet.FieldType.POINT;
        boolean isDestinationPoint = destinations.getColumnType(destinations.requireGeometryColumn()) == DataSet.FieldType.POINT;

        // Routed distance types accept only point geometries in both datasets, while 'bird'
        // accepts any geometry.
        if (!((isOriginPoint && isDestinationPoint) || distanceType.equalsIgnoreCase("bird"))) {
            throw new OperationException("Geometries must be points when 'Distance Type' is not 'bird'.");
        }

        String costUnitStr = request.getParameterOrDefault("costUnit", "Meters");

        try {
            // Normalises case before the enum lookup, so 'kilometers' or 'KILOMETERS' becomes
            // 'Kilometers'; an unknown name fails valueOf and is reported as an invalid cost unit.
            costUnit = RouteUtils.CostUnit.valueOf(
                    costUnitStr.length() == 0 ? costUnitStr : costUnitStr.substring(0, 1).toUpperCase(Locale.US) + costUnitStr.substring(1).toLowerCase(Locale.US));
        } catch (Exception e) {
            throw new OperationException("Invalid cost unit: " + costUnitStr);
        }

        routeType = costUnit.timeBased ? "fastest" : "shortest";
        // A straight-line distance cannot be expressed in time units.
        if (distanceType.equalsIgnoreCase("bird") && costUnit.timeBased) {
            throw new OperationException("Temporal cost unit is not allowed when distance type is 'bird'");
        }

        // Convert the entered distance to the base unit of the cost unit; negative means no limit.
        try {
            maxDistance = Double.parseDouble(request.getParameter("distance"));
            // For example, a distance of 5 with a unit whose factor is 1000 becomes 5000 in the
            // base unit; a negative result is then replaced by the fixed value 2.004E07.
            maxDistance *= costUnit.factor;
            if (maxDistance < 0) {
                maxDistance = 2.004E07;
            }
        } catch (NumberFormatException e) {
            throw new OperationException("The distance must be a number was '" + request.getParameter("distance") + "'.");
        }

        try {
            closestCount = Integer.parseInt(request.getParameterOrDefault("closestCount", "1"));
            // Zero or negative counts fall back to a single neighbour.
            if (closestCount <= 0) {
                closestCount = 1;
            }
        } catch (NumberFormatException e) {
            throw new OperationException("The number of closest entities must be a number, was '" + request.getParameterOrDefault("closestCount", "1") + "'.");
        }

        // Route lines are reported when the request context is unrestricted or when it explicitly
        // lists the route line column.
        if (request.context.unrestricted) {
            includeLowRes = true;
        } else {
            includeLowRes = request.context.getColumnNames().contains(getRouteLineField());
        }
    }

    @Override
    public final String getOperationName() {
        return "Closest";
    }

    @Override
    public final OperationResult execute() throws ServerException {

        originIds = new ArrayList<>();
        destinationIds = new ArrayList<>();
        distances = new ArrayList<>();
        geometries = new ArrayList<>();

        switch (distanceType) {
            case "bird":
                computeBirdDistances();
                break;
            default:
                if (license.canDelete("default", context)) {
                    ConfigNode requestTree = buildDistanceMatrixRequest();
                    XmlConfig replyTree = routeClient.sendRequest(requestTree, "distancematrix");
                    try {
                        parseDistanceMatrix(replyTree);
                    } catch (ConfigException2 e) {
                        log.error("Failed to parse distancematrix reply", e);
                        throw new ServerException("Failed to parse distancematrix reply: " + e.getMessage());
                    }
                } else {
                    throw new OperationException("Distance type '" + distanceType + "' is not allowed by license. Please contact your Exemplar sales representative for upgrade options.");
                }
                break;
        }
        return createResult();
    }

    @Override
    public final OperationResult buildResult() throws ServerException {

        originIds = new ArrayList<>();
        destinationIds = new ArrayList<>();
        distances = new ArrayList<>();
        geometries = new ArrayList<>();

        return createResult();
    }

    /**
     * For each origin, gathers candidate destinations from the spatial index and measures exact
     * JTS distances to them. Candidates within maxDistance are kept in distance order, and at most
     * closestCount of them are appended to the result lists. Stored distances are divided by the
     * unit factor and rounded to the unit's decimal places.
     */
    private void computeBirdDistances() throws ServerException {
        final int upSize = origins.rowCount();
        // With one dataset the origin itself is among the candidates, besides the closest ones.
        final int wantedHits = closestCount + (hasTwoDatasets ? 0 : 1);
        for (int i = 0; i < upSize; i++) {

            String originId = origins.getIndexValues()[i];
            Geometry originGeom = origins.getGeometries()[i];

            // Search candidates close to the origin first and widen the search until enough are found.
            List<Integer> hits = queryCandidates(originGeom, maxDistance / 16.0);

            // The first query used maxDistance/16; the loop retries with /8, /4, /2 and /1 and
            // stops early once enough hits exist. For a maxDistance of 1600 that gives radii of
            // 100, 200, 400, 800 and 1600. If even the full radius yields too few hits, the last
            // hits are used as they are.
            if (hits.size() < wantedHits) {

                int searchRadiusDivider = 8;
                while (searchRadiusDivider > 0) {

                    hits = queryCandidates(originGeom, maxDistance / searchRadiusDivider);
                    searchRadiusDivider /= 2;

                    if (hits.size() >= wantedHits) {
                        break;
                    }
                }
            }

            // A fresh sorted set for each origin, so each origin picks its own closest
            // destinations.
            TreeSet<Edge> orderedEdges = new TreeSet<Edge>(edgeOrder);

            // Measure the distance to each candidate and keep those within the maximum distance.
            for (int downIndex : hits) {

                // Skip same element unless this is two datasets.
                if (!hasTwoDatasets && downIndex == i) {
                    continue;
                }

                String downId = destinations.getIndexValues()[downIndex];
                Geometry downGeom = destinations.getGeometries()[downIndex];

                double distance;
                try {
                    // The envelope query only pre-selects candidates; this exact distance decides
                    // the cut-off.
                    distance = new DistanceOp(originGeom, downGeom).distance();
                } catch (TopologyException te) {
                    // Retry with reduced precision.
                    log.trace("Error when trying to find distance between " + originId + " and " + downId + ", retrying.");
                    // If the reduced-precision retry also throws, the exception propagates out of
                    // the operation.
                    distance = new DistanceOp(GeometryUtils.reducePrecision(originGeom), GeometryUtils.reducePrecision(downGeom)).distance();
                }
                if (distance <= maxDistance) {
                    orderedEdges.add(new Edge(originId, downId, distance));
                }
            }

            // Take the closest ones in order.
            int searchCount = 0;
            // searchCount is compared before it is incremented, so at most closestCount edges are
            // taken, and fewer when fewer lie within range.
            while (!orderedEdges.isEmpty() && searchCount++ < closestCount) {
                Edge dupl = orderedEdges.pollFirst();
                // Checked before each add, so the table never exceeds maxResults rows; reaching
                // the limit aborts the whole operation rather than truncating the result.
                if (destinationIds.size() >= maxResults) {
                    throw new DatasetLimitException(true, "for result of Closest operation", maxResults);
                }
                originIds.add(dupl.from);
                destinationIds.add(dupl.to);
                distances.add(roundTo(dupl.distance / costUnit.factor, costUnit.decimalPlaces));
            }
        }
    }

    /**
     * Builds the service request with one Origin child for each origin row and one Destination
     * child for each destination row that passes the isWithinDistance prefilter. Each geometry is
     * reduced to its centroid and written as 'y,x', with the Y value first.
     */
    private ConfigNode buildDistanceMatrixRequest() throws DataSetException {

        ConfigBuilder request = routeClient.createDistanceMatrixRequest(includeLowRes, routeType, closestCount, distanceType);
        ConfigBuilder origins_ = null, destinations_ = null;
        // For time-based units maxDistance is a time, so it is multiplied by 35 to give the
        // prefilter's search distance; distance units are used directly.
        double searchDistance = costUnit.timeBased ? maxDistance * 35.0 : maxDistance;

        origins_ = request.createChild("Origins");
        for (int i = 0; i < origins.rowCount(); i++) {
            String originId = origins.getIndexValues()[i];
            Geometry originGeom = origins.getGeometries()[i];
            // Use the centroid of each origin.
            Point originCentroid = originGeom.getCentroid();
            origins_.createChild("Origin").setProperty("origin", originCentroid.getY() + "," + originCentroid.getX()).setProperty("originId", originId);
        }

        // With one dataset, isWithinDistance passes over one match, so a destination needs two
        // origins nearby to be kept.
        boolean isSameLayer = origins == destinations;

        destinations_ = request.createChild("Destinations");
        int filteredNum = 0;
        for (int i = 0; i < destinations.rowCount(); i++) {
            String destId = destinations.getIndexValues()[i];
            Geometry destGeom = destinations.getGeometries()[i];
            Point destinationCentroid = destGeom.getCentroid();
            // Destinations with no origin within searchDistance are left out of the request, which
            // shrinks the matrix.
            if (isWithinDistance(destinationCentroid, origins, searchDistance, isSameLayer)) {
                filteredNum++;
                destinations_.createChild("Destination").setProperty("destination", destinationCentroid.getY() + "," + destinationCentroid.getX()).setProperty("destinationId", destId);
            }
        }

        if (filteredNum < destinations.rowCount()) {
            log.trace("Filtered away " + (destinations.rowCount() - filteredNum) + "(" + destinations.rowCount() + ") destinations too far away");
        }

        return request.getNode();
    }

    /**
     * Tests whether any geometry in dataSet lies near the point, using a latitude/longitude box
     * built from a distance in meters.
     */
    private static boolean isWithinDistance(Point point, DataSet dataSet, double maxAggregateDistance, boolean isSameLayer) throws DataSetException {

        Geometry[] geometries = dataSet.getGeometries();
        // Approximate meters per degree of latitude.
        double latitudeDifference = maxAggregateDistance / 111319.4907932;
        // Degrees of longitude shrink with latitude, so the box is widened by 1/cos(latitude). For
        // example, 111319.49 m gives 1 degree of latitude and, at latitude 60, 2 degrees of
        // longitude.
        double longitudeDifference = latitudeDifference / Math.cos(point.getY() * Math.PI / 180.0);

        Envelope searchArea = new Envelope(point.getX() - longitudeDifference, point.getX() + longitudeDifference, point.getY() - latitudeDifference, point.getY() + latitudeDifference);
        int matchesPassedOver = 0;
        for (Integer candidateIndex : dataSet.queryIndex(searchArea)) {

            Geometry candidate = geometries[candidateIndex.intValue()];
            // The exact check compares the candidate's planar distance, in degrees, against the
            // wider longitude half-width.
            if (candidate.distance(point) < longitudeDifference) {
                // With the same layer, the first match is passed over before one counts as a
                // neighbour; with different layers, the first match is enough.
                if (matchesPassedOver > 0) {
                    return true;
                }
                if (!isSameLayer) {
                    return true;
                }
                ++matchesPassedOver;
            }
        }
        return false;
    }

    /**
     * Groups the service's Route nodes by originId. Then, for each origin in dataset order, it
     * keeps routes to other ids whose cost is within maxDistance, sorted by cost. Finally it
     * appends up to closestCount of the cheapest edges for each origin to the result lists, adding
     * the LowResRoute line when route lines are reported.
     */
    private void parseDistanceMatrix(ConfigNode responseNode) throws ConfigException2, ServerException {

        // Group routes by origin
        HashMap<String, ArrayList<ConfigNode>> shuffleOrigins = new HashMap<>();
        for (ConfigNode route : responseNode.getSubNode("Routes").getSubNodes("Route")) {
            // An origin with no Route node gets no list here; its lookup below returns null and it
            // contributes no rows.
            if (shuffleOrigins.containsKey(route.getValue("originId"))) {
                shuffleOrigins.get(route.getValue("originId")).add(route);
            } else {
                shuffleOrigins.put(route.getValue("originId"), new ArrayList<>());
                shuffleOrigins.get(route.getValue("originId")).add(route);
            }
        }

        HashMap<String, TreeSet<Edge>> costMap = new HashMap<String, TreeSet<Edge>>();
        for (String originId : origins.getIndexValues()) {
            costMap.put(originId, new TreeSet<Edge>(edgeOrder));
            ArrayList<ConfigNode> routes = shuffleOrigins.get(originId);
            if (routes != null) {
                for (ConfigNode routeNode : routes) {
                    if (routeNode != null) {
                        try {
                            String status = routeNode.getValue("status");
                            if (status.equalsIgnoreCase("NO_ROUTE_FOUND")) {
                                continue;
                            }

                            String originIdVal = routeNode.getValue("originId");
                            String destinatinIdVal = routeNode.getValue("destinationId");
                            // Self-routes are skipped, with ids compared case-insensitively.
                            if (originIdVal.equalsIgnoreCase(destinatinIdVal)) {
                                continue;
                            }
                            double travelCost = 0.0;
                            if (costUnit.timeBased) {
                                travelCost = Double.parseDouble(routeNode.getValue("duration"));
                            } else {
                                // The distance cost adds the on-network length and both
                                // off-network legs, for example 1200 + 15 + 30 = 1245.
                                travelCost = Double.parseDouble(routeNode.getValue("length")) + Double.parseDouble(routeNode.getValue("distanceToDestination")) + Double.parseDouble(routeNode.getValue("distanceFromOrigin"));
                            }
                            if (travelCost <= maxDistance) {
                                if (includeLowRes) {
                                    ConfigNode structureNode = routeNode.getSubNode("LowResRoute");
                                    costMap.get(originId).add(new Edge(originIdVal, destinatinIdVal, travelCost, RouteUtils.parseMultiLineString(structureNode)));
                                } else {
                                    costMap.get(originId).add(new Edge(originIdVal, destinatinIdVal, travelCost));
                                }
                            }
                        } catch (ConfigException2 e) {
                            throw new ServerException("Closest operation failed. Something went wrong when reading distance matrix reply. " + e.getMessage());
                        }
                    } else {
                        throw new ServerException("Closest operation failed. No distances found.");
                    }
                }
            }
        }

        // Iterates a HashMap, so origins appear in the result in hash order, not dataset order;
        // within one origin, rows follow ascending cost.
        for (TreeSet<Edge> destinationToCostMap : costMap.values()) {
            int searchCount = 0;
            while (!destinationToCostMap.isEmpty() && searchCount++ < closestCount) {

                if (destinationIds.size() >= maxResults) {
                    throw new DatasetLimitException(true, "for result of Closest operation", maxResults);
                }
                Edge dupl = destinationToCostMap.pollFirst();
                originIds.add(dupl.from);
                destinationIds.add(dupl.to);
                distances.add(roundTo(dupl.distance / costUnit.factor, costUnit.decimalPlaces));
                if (includeLowRes) {
                    geometries.add(dupl.geometry);
                }
            }
        }

    }

    /**
     * Rounds half up through Math.round on the scaled value; for example, 1234.5678 with 2 places
     * becomes 123456.78, then 123457, then 1234.57.
     */
    private static double roundTo(double input, int nDecimalPlaces) {
        double decimalFactor = Math.pow(10, nDecimalPlaces);
        return (Math.round(input * decimalFactor)) / decimalFactor;
    }

    /**
     * Returns indices of destination rows whose index entries meet the origin's envelope grown by
     * the radius rounded up to a whole number; these are candidates, not confirmed matches.
     */
    private List<Integer> queryCandidates(Geometry originGeom, double maxDistance) throws DataSetException {
        Envelope searchArea = expandEnvelope(originGeom, (long) Math.ceil(maxDistance));
        return destinations.queryIndex(searchArea);
    }

    private static Envelope expandEnvelope(Geometry geom, long maxDistance) {
        Envelope env = geom.getEnvelopeInternal();
        env.expandBy(maxDistance);
        return env;
    }

    /**
     * Turns the parallel result lists into the ClosestAssociations table. The table has a
     * generated key column, origin and destination id columns, a distance column and, for routed
     * types with route lines, a line column. Its id columns are linked back to both inputs.
     */
    private OperationResult createResult() throws DataSetException {
        String originColumn = origins.getIndexColumnName();
        String destinationColumn = hasTwoDatasets ? destinations.getIndexColumnName() : firstInputColumn(destinations, destinations.getIndexColumnName());
        String originName = origins.name;
        // In single-dataset default mode the destination side is named 'Other_' plus the dataset
        // name, which keeps the two sides apart.
        String destinationName = !hasTwoDatasets && GlobalSettings.isDefaultMode() ? "Other_" + destinations.name
                : destinations.name;
        // Equal id column names are qualified by dataset name, for example 'Stores.id' and
        // 'Other_Stores.id'.
        if (originColumn.equals(destinationColumn)) {
            originColumn = originName + "." + originColumn;
            destinationColumn = destinationName + "." + destinationColumn;
        }
        // Row keys are simply the positions 0, 1, 2 and so on.
        ArrayList<String> rowIds = new ArrayList<>();
        for (int i = 0; i < originIds.size(); i++) {
            rowIds.add(String.valueOf(i));
        }
        String keyColumn = relationColumnName(origins, destinations);
        String distanceColumn = qualifyName("Distance", originName + "_" + destinationName);
        Object[] columns;
        String[] columnNames;
        DataSet.FieldType[] types;
        // Bird results never carry route lines, since geometries stays empty on that path.
        if (includeLowRes && !distanceType.equalsIgnoreCase("bird")) {
            columns = new Object[]{rowIds, originIds, destinationIds, distances, geometries};
            columnNames = new String[]{keyColumn, originColumn, destinationColumn, distanceColumn, getRouteLineField()};
            types = new DataSet.FieldType[]{DataSet.FieldType.STRING, DataSet.FieldType.STRING,
                    DataSet.FieldType.STRING, DataSet.FieldType.NUMBER, DataSet.FieldType.LINE};
        } else {
            columns = new Object[]{rowIds, originIds, destinationIds, distances};
            columnNames = new String[]{keyColumn, originColumn, destinationColumn, distanceColumn};
            types = new DataSet.FieldType[]{DataSet.FieldType.STRING, DataSet.FieldType.STRING,
                    DataSet.FieldType.STRING, DataSet.FieldType.NUMBER};
        }
        DataSet associations = new DataSet(resultTableName("ClosestAssociations"), columnNames, types, keyColumn, columns);
        OperationResult result = new OperationResult(associations);
        result.addLink(associations, originColumn, origins);
        result.addLink(associations, destinationColumn, destinations);
        return result;
    }

    private String getRouteLineField() {
        return chooseName(joinColumnName(origins, destinations, "Route"), "LowResLine");
    }

    /**
     * One origin-destination pair with its cost in base units; geometry is set only by the
     * four-argument constructor and stays null otherwise.
     */
    static final class Edge {
        Edge(String fromPerson, String toPerson, double distanceBetweenThem) {
            from = fromPerson;
            to = toPerson;
            distance = distanceBetweenThem;
        }

        Edge(String fromPerson, String toPerson, double distanceBetweenThem, MultiLineString lowResRouteTrackGeom) {
            this(fromPerson, toPerson, distanceBetweenThem);
            geometry = lowResRouteTrackGeom;
        }

        public String from;
        public String to;
        public double distance;
        public MultiLineString geometry;
    }
}

/*
 * Turns a data set of origin points into a batch routing request and maps the reply back onto
 * every row. The constructor reads the criteria, suffix, destination field and destination type
 * from the request parameters. buildRequest pairs each row's origin geometry with a destination
 * string from resolveDestinations, using the row's index value as routeId. parseReply matches the
 * returned routes to rows by that same id and passes parallel arrays to buildResult. buildResult
 * lays them out as a five-column data set linked back to the input through its index column, and
 * the no-argument buildResult gives that same layout with zero rows.
 */
package com.mivalor.geoanalytics.operations;

import com.mivalor.geoanalytics.datasource.DataSet;

import java.util.Arrays;
import java.util.HashMap;

import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.Point;

import prirotor.misc.ConfigNode;
import prirotor.server.impl.DataSetException;
import prirotor.server.impl.DatasetDescriptor;
import prirotor.server.impl.AccessPolicy;
import prirotor.server.impl.ServerException;
import prirotor.server.impl.ServiceRegistry;
import prirotor.server.impl.InvalidRequestException;
import prirotor.server.impl.GeometryFactoryHolder;
import prirotor.server.impl.OperationParameter;
import prirotor.server.impl.OperationException;
import prirotor.server.impl.RouteLookupOperation;
import prirotor.server.impl.ConfigBuilder;
import prirotor.server.impl.ConfigException2;

public final class RoutesOperation extends RouteLookupOperation {
	private final String suffix;
	private final String criteria;
	private final String destField;
	private final DestType destType;
	private final DatasetDescriptor requester;
	private final ServiceRegistry services;
	private final AccessPolicy permissions;

	enum DestType { Point, NamedPoint, LatLon }

	public RoutesOperation(OperationRequest request, DatasetDescriptor requester, ServiceRegistry services,
	                       AccessPolicy permissions, int rowCount) throws ServerException {
		super("routes", request, requester, "default", services, permissions, rowCount);
		this.requester = requester;
		this.services = services;
		this.permissions = permissions;
		criteria = request.getParameterOrDefault("criteria", "fastest");
		suffix = request.getParameterOrDefault("suffix", "");
		// The destField parameter wins over dest, and when neither is present the field name
		// defaults to "Routes".
		destField = request.getParameterOrDefault("destField",
		                                  request.getParameterOrDefault("dest", "Routes"));
		if (destField == null)
			throw new ServerException("Missing parameter destField in route operation.");
		String destTypeName = request.getParameterOrDefault("destType", "point");
		// Matching ignores case, so the descriptor's option values Point, NamedPoint and LatLon
		// and the default "point" are all accepted. Any other value is rejected before any routing
		// happens.
		switch (destTypeName.toLowerCase()) {
			case "point": destType = DestType.Point; break;
			case "namedpoint": destType = DestType.NamedPoint; break;
			case "latlon": destType = DestType.LatLon; break;
			default: throw new InvalidRequestException("Invalid destination geometry type: " + destTypeName);
		}
	}

	@Override
	public final String getOperationName()
		{ return "Routes"; }

	@Override
	public final ConfigNode buildRequest() throws ServerException {
		// criteria comes from the constructor; routeClient and transportMode are inherited from
		// RouteLookupOperation.
		ConfigBuilder routeRequest = routeClient.createRequest("RoutesRequest", "M", criteria, transportMode);
		// Origins come from the data set's required geometry column, one Point per row in row
		// order.
		Point[] startPoint = dataSet.getPointColumn(dataSet.requireGeometryColumn());
		String[] endPoint = resolveDestinations();
		// Index values become route ids, and parseReply uses them to find each row's route again.
		String[] ids = dataSet.getIndexValues();
		// Request a route for each row that has a resolved destination
		for (int i = 0; i < startPoint.length; i++) {
			// A row without a resolved destination, such as a named point the geometry service did
			// not return, gets no RouteRequest and later receives a failed status.
			if (endPoint[i] != null) {
				ConfigBuilder singleRouteRequest = routeRequest.createChild("RouteRequest");
				singleRouteRequest.setProperty("routeId", ids[i]);
				// Coordinates are sent Y first, then X, the same order resolveDestinations uses
				// for destinations.
				singleRouteRequest.setProperty("origin",
						startPoint[i].getY() + "," + startPoint[i].getX());
				singleRouteRequest.setProperty("destination", endPoint[i]);
			}
		}
		return routeRequest.getNode();
	}

	private String[] resolveDestinations() throws ServerException {
		String[] endPoint = new String[dataSet.rowCount()];
		String column;
		column = destField;
		switch (destType) {
			case Point:
				endPoint = new String[dataSet.rowCount()];
				// if the data source provided with geometry we get the point from the column.
				try {
					// The column is tried first as a point geometry column. If that throws a
					// DataSetException, the exception is swallowed and the column is read as text
					// instead. The break inside the try leaves the switch only when the geometry
					// read succeeds.
					Point[] geom = dataSet.getPointColumn(column);
					for (int row = 0; row < dataSet.rowCount(); row++) {
						endPoint[row] = geom[row].getY() + "," + geom[row].getX();
					}
					break;
				} catch (DataSetException ignored)
					{ }
				// The receiver is a string column. Verify that it has geojson-format [x,y] values and parse them.
				String[] points = dataSet.getStringColumn(column);
				for (int row = 0; row < points.length; row++) {
					try {
						// Each text value must look like "[x,y]"; for example, "[10.5, 59.9]"
						// becomes "59.9,10.5". A null value, one too short to strip, or one with
						// no comma ends in an OperationException naming the row.
						String point = points[row].substring(1, points[row].length() - 1); // remove '[' and ']'
						String[] coords = point.split(",");          // assume "long,lat" format.
						endPoint[row] = coords[1].trim() + "," + coords[0].trim();
					} catch (Exception ex)
						{ throw new OperationException("Bad input data at row " + row + ": " + points[row]); }
				}
				break;
			case NamedPoint:
				// Named lookups go through the default geometry service, so the requester must
				// first have create permission on it.
				if (!permissions.canCreate("default", requester))
					throw new DataSetException("You are not allowed to use the default geometry service.");
				String[] destination = dataSet.getStringColumn(column);
				DataSet endpoints = services.findGeometry("default").execute("", "", suffix,
						"pointDataSet", false, "names", "destinations",
						Arrays.asList(destination), this.requester.cacheKey);
				HashMap<String, String> locationMap = new HashMap<>(); // map from name to "latitude,longitude" string
				String geometryColumn = endpoints.getColumnName(endpoints.requireGeometryColumn());
				String[] endpointRows = endpoints.getIndexValues();
				Point[] endpointGeom = endpoints.getPointColumn(geometryColumn);
				// Index values of the returned set are the map keys; if an index value repeats,
				// the last point wins.
				for (int row = 0; row < endpoints.rowCount(); row++) {
					locationMap.put(endpointRows[row],
							endpointGeom[row].getY() + "," + endpointGeom[row].getX());
				}
				// A row whose name equals no returned index value keeps a null destination, and
				// buildRequest skips that row.
				for (int row = 0; row < dataSet.rowCount(); row++) {
					endPoint[row] = locationMap.get(destination[row]);
				}
				break;
			case LatLon:
				boolean columnIsSpatial;
				// A destField without a comma names one text column of "[x,y]" pairs. A destField
				// with a comma names separate latitude and longitude columns.
				if (columnIsSpatial = !destField.contains(",")) {
					// The receiver is a string column. Verify that it has geojson-format [x,y] values and parse them.
					String[] latlon_pair = dataSet.getStringColumn(column);
					for (int row = 0; row < dataSet.rowCount(); row++) {
						// The regex strips one leading "[" and one trailing "]", and then the two
						// halves are swapped: "[10.5,59.9]" gives "59.9,10.5". The halves are not
						// trimmed here, unlike in the Point case.
						String[] latlon = latlon_pair[row].replaceAll("^\\[|]$", "").split(",");
						endPoint[row] = latlon[1] + "," + latlon[0];
					}
				} else {
					// Column names are used exactly as split, so "lat,lon" reads columns lat and
					// lon. Their values are joined in that order, without swapping.
					String[] fields = destField.split(",");
					String[] latitude = dataSet.getStringColumn(fields[0]);
					String[] longitude = dataSet.getStringColumn(fields[1]);
					for (int row = 0; row < dataSet.rowCount(); row++) {
						if (latitude[row] != null && longitude[row] != null)
							endPoint[row] = latitude[row] + "," + longitude[row];
						else
							throw new OperationException("Bad latitude or longitude at row " + row + ": " +
									                             latitude[row] + "," + longitude[row]);
					}
				}
				break;

		}
		return endPoint;
	}

	private OperationResult buildResult(Object[] results) throws DataSetException {
		// Get the distances for routed locations back and join them with the existing data set.
		String indexName = dataSet.getIndexColumnName();
		String prefix = dataSet.name;
		DataSet resultDataSet = new DataSet(resultTableName("Routes"),
				    new String[]{indexName, qualifyName("Distance", prefix),
									qualifyName("Duration", prefix), qualifyName("Status", prefix),
				                    qualifyName(chooseName("PathLowRes", "LowResLine"), prefix)},
		                            fieldTypes, indexName, results);
		OperationResult result = new OperationResult(resultDataSet);
		// The link ties the result back to the input data set through the shared index column.
		result.addLink(resultDataSet, indexName, dataSet);
		return result;
	}

	@Override
	public final OperationResult parseReply(ConfigNode routes) throws DataSetException, ConfigException2 {
		HashMap<String, ConfigNode> routeMap = new HashMap<>();
		// Now we have back a list of calculated routes. Sort the routes back into the dataset, then create a
		// result set adding length, duration, status and path.
		for (ConfigNode r : routes.getSubNode("Routes").getSubNodes("Route")) {
			// Routes are keyed by routeId; if the reply repeats an id, the later route replaces
			// the earlier one.
			routeMap.put(r.getValue("routeId"), r);
		}
		String[] route_id = new String[dataSet.rowCount()]; // returned result
		double[] length = new double[dataSet.rowCount()];
		double[] duration = new double[dataSet.rowCount()];
		String[] status = new String[dataSet.rowCount()];
		MultiLineString[] path = new MultiLineString[dataSet.rowCount()];
		// make sure we add a result for each row even if no route was found.
		String[] originRow = dataSet.getIndexValues();
		// Rows are walked in data set order, not reply order, so every input row gets exactly one
		// output row.
		for (int row = 0; row < dataSet.rowCount(); row++) {
			ConfigNode routeNode = routeMap.get(originRow[row]);
			if (routeNode != null) {
				route_id[row] = routeNode.getValue("routeId");
				// A missing length or duration value reads as 0.0.
				length[row] = routeNode.getValue("length", 0.0);
				duration[row] = routeNode.getValue("duration", 0.0);
				status[row] = getStatus(routeNode);
				// If getSubNode yields null, parseCoordinates returns no coordinates and the path
				// is an empty line.
				path[row] = RouteUtils.parseMultiLineString(routeNode.getSubNode("LowResRoute"));
			} else {
				// An unmatched row keeps its own index value as route id, with zero distance and
				// duration and an empty path.
				route_id[row] = originRow[row];
				length[row] = 0.0;
				duration[row] = 0.0;
				status[row] = "failed: Could not find destination.";
				path[row] = GeometryFactoryHolder.geometryFactory.createMultiLineString(null);
			}
		}
		// The array order must match the column names and fieldTypes used in buildResult.
		return buildResult(new Object[]{route_id, length, duration, status, path});
	}

	static {
		// Builds the parameter list once at class load: the input data set, criteria, the
		// inherited transport field, the destination field, the destination type and a suffix. Of
		// these, only suffix is flagged optional here.
		OperationParameter criteriaParam = new OperationParameter("criteria", "string", "Criteria");
		criteriaParam.options = new String[][]{{"fastest", "Fastest"}, {"shortest", "Shortest"}};
		criteriaParam.defaultValue = "fastest";
		OperationParameter destTypeParam = new OperationParameter("destType", "string", "Destination Geometry Type");
		destTypeParam.options = new String[][]{{String.valueOf(DestType.Point), "Point"},
			{String.valueOf(DestType.NamedPoint), "Location Named Point"},
			{String.valueOf(DestType.LatLon), "Latitude and Longitude Point"}};
		destTypeParam.defaultValue = "point";
		OperationParameter suffixParam = new OperationParameter("suffix", "string", "Destination Location ID Suffix");
		suffixParam.optional = true;
		OperationParameter[] params = {
			new OperationParameter("dataset", "dataset", "End points"),
			criteriaParam,
			transportationField,
			new OperationParameter("dest", "string", "Destination Field"),
			destTypeParam,
			suffixParam
		};
		descriptor = OperationParameter.toOperationJson("Routes", null, params);
	}
	/**
	 * Column types in result order, shared by every result this class builds.
	 */
	private static DataSet.FieldType[] fieldTypes = new DataSet.FieldType[] {
		DataSet.FieldType.STRING, DataSet.FieldType.NUMBER, DataSet.FieldType.NUMBER, DataSet.FieldType.STRING,
		DataSet.FieldType.LINE};

	/**
	 * Zero-row arrays in the same column order, so buildResult can return the result layout before any
	 * routing.
	 */
	private static final Object[] emptyValues = {new String[0], new double[0], new double[0], new String[0],
	                                             new MultiLineString[0]};

	/**
	 * Overrides the inherited hook with a zero-row result that still has the routed columns and
	 * link.
	 */
	@Override
	public final OperationResult buildResult() throws ServerException
		{ return buildResult(emptyValues); }

	/**
	 * Assigned once in the static block from OperationParameter.toOperationJson.
	 */
	public static final String descriptor;
}

/*
 * Requests a travel area for each origin point of a dataset from the routing service and turns the
 * reply into a table of polygons. The constructor fixes the cost unit, which also picks fastest or
 * shortest routing, plus a per-row cost field or a single cost value. buildRequest converts each
 * cost with the unit's factor; parseReply converts it back, wraps each border in a one-polygon
 * MultiPolygon and builds rows in reply order. In extended mode the origin column is left out, and
 * the field names, column types and empty template all follow the same mode.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.operations.OperationRequest;
import com.mivalor.geoanalytics.operations.OperationResult;
import com.mivalor.geoanalytics.operations.RouteUtils;
import com.mivalor.geoanalytics.operations.RouteUtils.CostUnit;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

import prirotor.misc.ConfigNode;

/**
 * The TravelAreas operation.
 */
public final class TravelAreasOperation extends RouteLookupOperation {

	/**
	 * Column types in the order createResult names the fields. The NO_ORIGIN variants lack the
	 * third, origin, column and are used in extended mode.
	 */
	private static DataSet.FieldType[] COLUMN_TYPES;
	private static DataSet.FieldType[] COLUMN_TYPES_NO_ORIGIN;
	private final static Object[] EMPTY_ROW;
	private final static Object[] EMPTY_ROW_NO_ORIGIN;

	public final static String NAME;

	private final RouteUtils.CostUnit costUnit;
	private final Double costValue;
	private final String costField;
	private final String routeMode;

	static {
		OperationParameter[] params = {
				new OperationParameter("dataset", "dataset", "Origins"),
				new OperationParameter("costValue", "string", "Cost Value"),
				new OperationParameter("costField", "string", "Cost Field"),
				new OperationParameter("costUnit", "string", "Cost Unit"),
				transportationField
		};
		// Cost value and cost field are optional as parameters, but the constructor still requires
		// at least one of them.
		params[1].optional = true;
		params[2].optional = true;

		params[3].options = new String[][] { CostUnit.Seconds.getLabels(),
				CostUnit.Minutes.getLabels(), CostUnit.Hours.getLabels(),
				CostUnit.Meters.getLabels(), CostUnit.Kilometers.getLabels(), CostUnit.Yards.getLabels(),
				CostUnit.Miles.getLabels() };
		params[3].defaultValue = "Seconds";

		NAME = OperationParameter.toOperationJson("TravelAreas", null, params);

		COLUMN_TYPES = new DataSet.FieldType[] {
				DataSet.FieldType.STRING,
				DataSet.FieldType.POLYGON,
				DataSet.FieldType.STRING,
				DataSet.FieldType.STRING,
				DataSet.FieldType.STRING,
				DataSet.FieldType.STRING
		};

		COLUMN_TYPES_NO_ORIGIN = new DataSet.FieldType[] {
				DataSet.FieldType.STRING,
				DataSet.FieldType.POLYGON,
				DataSet.FieldType.STRING,
				DataSet.FieldType.STRING,
				DataSet.FieldType.STRING
		};
		EMPTY_ROW = new Object[] {
				new String[0],
				new MultiPolygon[0],
				new String[0],
				new String[0],
				new String[0],
				new String[0]
		};
		EMPTY_ROW_NO_ORIGIN = new Object[] {
				new String[0],
				new MultiPolygon[0],
				new String[0],
				new String[0],
				new String[0]
		};
	}

	TravelAreasOperation(
			OperationRequest request,
			DatasetDescriptor routesDS,
			ServiceRegistry serviceRegistry,
			AccessPolicy policy,
			int maxSize) throws ServerException {
		super("travelAreas", request, routesDS, "default", serviceRegistry, policy, maxSize);

		// Cost unit
		String costUnitString = request.getParameterOrDefault("costUnit", "Seconds");
		try {
			// Lower-casing and then capitalizing lets any casing match the enum constant, e.g.
			// "MINUTES" becomes Minutes. A string matching no constant is reported as an invalid
			// cost unit.
			costUnit = CostUnit.valueOf(StringUtils.capitalize(costUnitString.toLowerCase(Locale.ENGLISH)));
		} catch (Exception e) {
			throw new InvalidRequestException("Invalid cost unit: " + costUnitString);
		}
		// Time-based units request the fastest route, and distance units the shortest.
		routeMode = costUnit.timeBased ? "fastest" : "shortest";

		// Cost value or field
		String costFieldParam = request.getParameterOrDefault("costField", "");
		// An empty string counts as not given, for both cost parameters.
		if (costFieldParam.isEmpty())
			costField = null;
		else
			costField = costFieldParam;

		String costValueParam = request.getParameterOrDefault("costValue", "");
		if (costValueParam.isEmpty())
			costValue = null;
		else {
			try {
				costValue = Double.parseDouble(costValueParam);
			} catch (NumberFormatException e) {
				throw new InvalidRequestException("Cost value is not a valid number: " + costValueParam);
			}
		}

		// Make sure at least one of (costField, costValue) was specified
		if (costField == null && costValue == null)
			throw new InvalidRequestException("One of cost value and cost field must be specified.");
	}

	@Override
	public final String getOperationName() {
		return "TravelAreas";
	}

	@Override
	protected final ConfigNode buildRequest() throws ServerException {
		ConfigBuilder request = routeClient.createRequest("TravelAreasRequest", "M", routeMode, transportMode);

		Point[] pointColumn = dataSet.getPointColumn(dataSet.requireGeometryColumn());
		String[] idStrings = dataSet.getIndexValues();
		// When a cost field is set, it takes precedence over costValue. Its text is parsed per
		// row: a null cell gives cost 0, and non-numeric text throws NumberFormatException.
		String[] costFieldColumn = costField == null ? null : dataSet.getStringColumn(costField);
		double costMultiplier = costUnit.factor;

		for (int i = 0; i < pointColumn.length; ++i) {
			// The factor converts from the requested unit, e.g. a factor of 60 turns a value of 15
			// into 900.0.
			double cost = costMultiplier * (costFieldColumn == null ? costValue :
					(costFieldColumn[i] == null ? 0 : Double.parseDouble(costFieldColumn[i])));

			ConfigBuilder routeRequest = request.createChild("TravelAreaRequest");
			routeRequest.setProperty("originId", idStrings[i]);
			// The origin is sent with y before x.
			routeRequest.setProperty("origin", pointColumn[i].getY() + "," + pointColumn[i].getX());
			routeRequest.setProperty("cost", String.valueOf(cost));
		}

		return request.getNode();
	}

	private OperationResult createResult(Object[] columns) throws DataSetException {
		String keyField = dataSet.getIndexColumnName();
		String srcName = dataSet.name;
		// The field list must line up with the chosen column types: extended mode drops the Origin
		// field, matching COLUMN_TYPES_NO_ORIGIN.
		String[] fieldNames = GlobalSettings.getMode() == GlobalSettings.MODE_EXTENDED ? new String[] {
				keyField,
				qualifyName("TravelArea", srcName),
				qualifyName("Cost", srcName),
				qualifyName("CostUnit", srcName),
				qualifyName("Status", srcName)
		} : new String[] {
				keyField,
				qualifyName("TravelArea", srcName),
				qualifyName("Origin", srcName),
				qualifyName("Cost", srcName),
				qualifyName("CostUnit", srcName),
				qualifyName("Status", srcName)
		};

		DataSet resultDS = new DataSet(resultTableName("TravelAreas"), fieldNames,
				GlobalSettings.getMode() == GlobalSettings.MODE_EXTENDED ? COLUMN_TYPES_NO_ORIGIN : COLUMN_TYPES,
				keyField, columns);
		OperationResult oprResult = new OperationResult(resultDS);
		// Links the result's key column back to the source dataset.
		oprResult.addLink(resultDS, keyField, dataSet);
		return oprResult;
	}

	@Override
	protected final OperationResult parseReply(ConfigNode root) throws DataSetException, ConfigException2 {
		// Parse node
		ConfigNode answer = root.getSubNode("TravelAreas");
		ConfigNode[] routeNodes = answer.getSubNodes("TravelArea");

		// Parse result node for each origin
		String[] id = new String[routeNodes.length];
		MultiPolygon[] travelArea = new MultiPolygon[routeNodes.length];
		String[] origin = new String[routeNodes.length];
		String[] cost = new String[routeNodes.length];
		String[] costUnitString = new String[routeNodes.length];
		String[] status = new String[routeNodes.length];
		// Rows follow the order and ids of the reply's TravelArea nodes, not the order of the
		// dataset.
		for (int i = 0; i < routeNodes.length; ++i) {
			// Get route node
			ConfigNode routeNode = routeNodes[i];

			// Assign fields
			id[i] = routeNode.getValue("id");
			ConfigNode routeGeometry = routeNode.getSubNode("Border");
			Coordinate[] coords = RouteUtils.parseCoordinates(routeGeometry, true);
			Polygon[] polygonsCoords = new Polygon[1];
			// Each border becomes a single exterior ring without holes, wrapped in a one-element
			// MultiPolygon to fit the MultiPolygon array of the POLYGON column.
			polygonsCoords[0] = GeometryFactoryHolder.geometryFactory.createPolygon(coords);
			travelArea[i] = GeometryFactoryHolder.geometryFactory.createMultiPolygon(polygonsCoords);

			String originString = routeNode.getValue("origin");
			String[] originParts = originString.split(" ");
			// The reply gives the origin as two space-separated numbers, which are swapped into
			// bracketed form, e.g. "48.1 11.5" becomes "[11.5,48.1]".
			origin[i] = "[" + originParts[1] + "," + originParts[0] + "]";

			// Dividing by the unit factor reverses the conversion in buildRequest, and the result
			// is rounded to a whole number, e.g. 905 with factor 60 gives 15.
			cost[i] = String.valueOf(Math.round(Double.parseDouble(routeNode.getValue("cost")) / costUnit.factor));
			costUnitString[i] = costUnit.toString();

			status[i] = getStatus(routeNode);
		}

		// Build data set
		if (GlobalSettings.getMode() == GlobalSettings.MODE_EXTENDED)
			return createResult(new Object[] { id, travelArea, cost, costUnitString, status });
		else
			return createResult(new Object[] { id, travelArea, origin, cost, costUnitString, status });
	}

	// Only the output columns, without any data
	@Override
	public final OperationResult buildResult() throws ServerException {
		// The empty arrays give the full schema with zero rows, chosen by the same mode test as
		// createResult.
		return createResult(GlobalSettings.getMode() == GlobalSettings.MODE_EXTENDED ? EMPTY_ROW_NO_ORIGIN : EMPTY_ROW);
	}
}

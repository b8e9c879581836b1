/*
 * Reverse geocodes every point of one input dataset through a geocoding connector and returns the
 * results as a table linked back to the input by its index column. The public constructor resolves
 * the dataset, language and service from the request; the private one extracts the points and
 * index values, presizes the inherited result lists and looks up the connector. execute lets the
 * connector fill those lists in one batch and then builds the table, while buildResult builds it
 * from whatever the lists already hold.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.operations.OperationRequest;
import com.mivalor.geoanalytics.operations.OperationResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.locationtech.jts.geom.Point;

public final class PointToAddressLookupOperation extends RecordBuffer {
	private DataSet inputDataSet;
	private String language;
	private List<Point> points2;
	private ArrayList<String> addresses;
	private ArrayList<Double> distances;
	private String[] fieldNames;
	private GeoCodeConnector matcher;
	private static final Logger logger = LogManager.getLogger("com.mivalor.geoanalytics.operations.PointToAddressLookupOperation");
	/**
	 * Holds the description built in the static block from three parameters: a required dataset,
	 * an optional language and a service defaulting to "default".
	 */
	public static final String operationName;

	static {
		OperationParameter[] parameters = new OperationParameter[3];
		parameters[0] = new OperationParameter("dataset", "dataset", "Point table");
		OperationParameter languageParameter = new OperationParameter("language", "string", "Preferred language");
		languageParameter.optional = true;
		parameters[1] = languageParameter;
		OperationParameter serviceParameter = new OperationParameter("service", "string", "Service to use for lookup");
		serviceParameter.defaultValue = "default";
		parameters[2] = serviceParameter;
		operationName = OperationParameter.toOperationJson("PointToAddressLookup", null, parameters);
	}

	private boolean useAdm1Code = false;	

	public PointToAddressLookupOperation(OperationRequest request, DatasetDescriptor viewPort, ServiceRegistry settings) throws ServerException {
		// requireDataSet falls back to the first pipeline input in extended mode; an absent
		// language becomes an empty string.
		this(requireDataSet("dataset", request), request.getParameterOrDefault("language", ""), request.getParameterOrDefault("service", "default"), viewPort, settings);
		List<String> sourceTableColumns = request.context.getColumnNames();
		// The region column is labelled Adm1Code instead of Adm1 when the request context has an
		// Adm1Code column, either plain or qualified with the dataset name.
		useAdm1Code = sourceTableColumns.contains(inputDataSet.name + "_Adm1Code") || sourceTableColumns.contains("Adm1Code");
	}
	
	private PointToAddressLookupOperation(DataSet inputDataSet, String language, String service, DatasetDescriptor viewPort, ServiceRegistry settings) throws DataSetException, OperationException {
		this.inputDataSet = inputDataSet;
		this.language = language;
		try {
			// A non-point geometry column is reported as a new DataSetException naming the
			// dataset, without the original exception as its cause.
			this.points2 = Arrays.asList(inputDataSet.getPointColumn(inputDataSet.requireGeometryColumn()));
		} catch (DataSetException exception) {
			throw new DataSetException("The geometries in the " + inputDataSet.name + " dataset must be points.");
		}
		this.fieldNames = inputDataSet.getIndexValues();
		// Every result list is presized to the number of input points.
		ipAddresses = new ArrayList<>(points2.size());
		countryCodes = new ArrayList<>(points2.size());
		accuracyRadii = new ArrayList<>(points2.size());
		regionCodes = new ArrayList<>(points2.size());
		cityNames = new ArrayList<>(points2.size());
		postalCodes = new ArrayList<>(points2.size());
		timeZones = new ArrayList<>(points2.size());
		organizations = new ArrayList<>(points2.size());
		addresses = new ArrayList<>(points2.size());
		points = new ArrayList<>(points2.size());
		distances = new ArrayList<>(points2.size());
		// With null settings no connector is created and matcher stays null.
		if (settings != null) {
			GeocodingServiceFactory matcherFactory = settings.findGeocode(service);
			if (matcherFactory == null) throw new OperationException("Could not find geo code schema '" + service + "' for PointToAdressLookup operation. Please review your server settings and your user license.");
			this.matcher = matcherFactory.createConnector(viewPort);		
		}		
	}

	@Override
	public final String getOperationName() {
		return "PointToAddressLookup";
	}

	@Override
	public final OperationResult execute() throws ServerException {
		matcher.geocodeBatch(fieldNames, points2, language, addresses, ipAddresses, points, countryCodes, regionCodes, postalCodes, cityNames, timeZones, organizations, distances);
		return buildOutputTable();
	}

	@Override
	public final OperationResult buildResult() throws ServerException {
		return buildOutputTable();
	}
	
	private OperationResult buildOutputTable() throws DataSetException, OperationException {
		// Column names and types are parallel ten-element arrays. In default mode most names are
		// prefixed with the dataset name, so dataset "shops" gives "shops_Address", while
		// CountryIso2 and the index column stay unprefixed. The table is named
		// "PointToAddressLookupResult" in default mode and "PointToAddressLookupResultTable"
		// otherwise; the point column is "AddressPoint" in extended mode and "Geometry" otherwise.
		DataSet result = new DataSet(resultTableName("PointToAddressLookupResult"), new String[] { inputDataSet.getIndexColumnName(), qualifyName("Address", inputDataSet.name), qualifyName(chooseName("Geometry", "AddressPoint"), inputDataSet.name), "CountryIso2", qualifyName(useAdm1Code ? "Adm1Code" : "Adm1", inputDataSet.name), qualifyName("City", inputDataSet.name), qualifyName("PostalCode", inputDataSet.name), qualifyName("Street", inputDataSet.name), qualifyName("HouseNumber", inputDataSet.name), qualifyName("Distance", inputDataSet.name) },
			new DataSet.FieldType[] { DataSet.FieldType.STRING, DataSet.FieldType.STRING, DataSet.FieldType.POINT, DataSet.FieldType.STRING, DataSet.FieldType.STRING, DataSet.FieldType.STRING, DataSet.FieldType.STRING, DataSet.FieldType.STRING, DataSet.FieldType.STRING, DataSet.FieldType.NUMBER },
			inputDataSet.getIndexColumnName(), addresses, ipAddresses, points, countryCodes, cityNames, postalCodes, regionCodes, timeZones, organizations, distances);
		if (logger.isTraceEnabled()) logger.trace("Table:\n" + result);
		ArrayList<DataSet> tables = new ArrayList<>();
		tables.add(result);
		OperationResult operationResult = new OperationResult(tables);
		// Links the result to the input dataset through the index column name they share.
		operationResult.addLink(result, inputDataSet.getIndexColumnName(), inputDataSet);
		return operationResult;
	}
}

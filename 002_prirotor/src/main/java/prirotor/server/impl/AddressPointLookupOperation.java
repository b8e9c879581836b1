/*
 * Geocodes every row of an address dataset through a geocoding connector chosen by service name
 * and returns a result table linked to the input by its index column. The public constructor reads
 * the request, resolving each address part to a quoted literal or a column name, and delegates to
 * the private constructor, which parses the threshold, sizes one result list per output column to
 * the row count and hands the address data to the connector. execute then has the connector fill
 * those lists, and buildResultTable turns them into a ten-column table; buildResult builds the
 * same table without geocoding.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.datasource.DataSet.FieldType;
import com.mivalor.geoanalytics.operations.OperationRequest;
import com.mivalor.geoanalytics.operations.OperationResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class AddressPointLookupOperation extends RecordBuffer
{
    private static final Logger logger = LogManager.getLogger("com.mivalor.geoanalytics.operations.AddressPointLookupOperation");

    public final static String operationId;
    /**
     * Builds the parameter descriptors once per class load; the defaults given for matchThreshold
     * and service match the fallbacks the constructor uses. The literal forms read by the
     * constructor (searchText, city, street and so on) have no descriptor here.
     */
    static
    {
        OperationParameter datasetParam = new OperationParameter("dataset", "dataset", "Address Table");
        OperationParameter searchTextParam = new OperationParameter("searchTextField", "string", "Search Text");
        searchTextParam.optional = true;
        OperationParameter countryParam = new OperationParameter("country", "string", "Country");
        countryParam.optional = true;
        OperationParameter stateParam = new OperationParameter("stateField", "string", "State");
        stateParam.optional = true;
        OperationParameter cityParam = new OperationParameter("cityField", "string", "City");
        cityParam.optional = true;
        OperationParameter postalCodeParam = new OperationParameter("postalCodeField", "string", "Postal Code");
        postalCodeParam.optional = true;
        OperationParameter streetParam = new OperationParameter("streetField", "string", "Street");
        streetParam.optional = true;
        OperationParameter houseNumberParam = new OperationParameter("houseNumberField", "string", "House Number");
        houseNumberParam.optional = true;
        OperationParameter matchThresholdParam = new OperationParameter("matchThreshold", "number", "Match Threshold");
        matchThresholdParam.defaultValue = "0.9";
        OperationParameter languageParam = new OperationParameter("language", "string", "Preferred language");
        languageParam.optional = true;
        OperationParameter serviceParam = new OperationParameter("service", "string", "Service to use for lookup");
        serviceParam.defaultValue = "default";

        operationId = OperationParameter.toOperationJson("AddressPointLookup", null,
                new OperationParameter[] {
                        datasetParam,
                        searchTextParam,
                        countryParam,
                        stateParam,
                        cityParam,
                        postalCodeParam,
                        streetParam,
                        houseNumberParam,
                        matchThresholdParam,
                        languageParam,
                        serviceParam
                });
    }


    @Override
    public final String getOperationName()
    {
        return "AddressPointLookup";
    }


    /*
     * Returns the text parameter in quotes if it is set, else the field parameter.
     */
    private static String resolveParameter(OperationRequest request, String
            fieldParam, String textParam)
    {
        // A literal value wins over a column name and is wrapped in quotes so later steps can tell
        // the two apart. Example: city=Paris and cityField=TOWN gives "\"Paris\""; with only
        // cityField=TOWN the result is TOWN, read later as a column.
        String value = request.getParameterOrDefault(textParam, null);
        if (value != null)
            return '"' + value + '"';
        return request.getParameterOrDefault(fieldParam, null);
    }


    public AddressPointLookupOperation(OperationRequest request, DatasetDescriptor datasetDescriptor, ServiceRegistry serviceRegistry)
            throws ServerException
    {
        // Unless the mode is MODE_DEFAULT, country goes through the same literal-or-field
        // resolution as the other parts.
        this(requireDataSet("dataset", request),
                resolveParameter(request, "searchTextField", "searchText"),
                GlobalSettings.getMode() == GlobalSettings.MODE_DEFAULT
                        // In default mode the country parameter is taken as given, otherwise as a field or a quoted value.
                        ? request.getParameterOrDefault("country", null)
                        : resolveParameter(request, "countryField", "country"),
                resolveParameter(request, "stateField", "state"),
                resolveParameter(request, "cityField", "city"),
                resolveParameter(request, "postalCodeField", "postalCode"),
                resolveParameter(request,"streetField", "street"),
                resolveParameter(request, "houseNumberField", "houseNumber"),
                request.getParameterOrDefault("matchThreshold", "0.9"),
                request.getParameterOrDefault("service", "default"),
                request.getParameterOrDefault("language", ""),
                datasetDescriptor, serviceRegistry, null
        );
        // Set after delegation, so the flag affects only the column name chosen in
        // buildResultTable, not the geocoding.
        List<String> requestedFields = request.context.getColumnNames();
        hasAdm1Field = requestedFields.contains(dataset.name + "_Adm1Code") || requestedFields.contains("Adm1Code");
    }


    private final DataSet dataset;
    private final double matchThreshold;
    private final String service;
    private final String[] fieldNames;
    private ArrayList<String> values;
    private GeoCodeConnector geoCodeSchema;
    private boolean hasAdm1Field = false;


    private AddressPointLookupOperation(DataSet dataset, String searchText, String country, String state, String city,
                                        String postalCode, String street, String houseNumber, String matchThreshold,
                                        String service, String language, DatasetDescriptor datasetDescriptor,
                                        ServiceRegistry serviceRegistry, GeoCodeServiceConnector connector)
            throws ServerException
    {
        this.dataset = dataset;
        try
        {
            // The default "0.9" parses to 0.9; a value such as "high" is rethrown as a
            // ServerException.
            this.matchThreshold = Double.parseDouble(matchThreshold);
        }
        catch (NumberFormatException e)
        {
            throw new ServerException("Parameter matchThreshold must be a number in " +
                                     "AddressPointLookup operation.");
        }
        this.service = language;
        // The index values give one entry per row, so count is the row count and every result list
        // is presized to it.
        this.fieldNames = dataset.getIndexValues();
        int count = fieldNames.length;
        ipAddresses = new ArrayList<>(count);
        points = new ArrayList<>(count);
        countryCodes = new ArrayList<>(count);
        regionCodes = new ArrayList<>(count);
        postalCodes = new ArrayList<>(count);
        cityNames = new ArrayList<>(count);
        timeZones = new ArrayList<>(count);
        organizations = new ArrayList<>(count);
        accuracyRadii = new ArrayList<>(count);
        values = new ArrayList<>(count);

        GeoCodeConnector serviceConnector = null;
        // An unknown service name fails with InvalidRequestException before any geocoding happens.
        if (serviceRegistry != null) {
            GeocodingServiceFactory factory = serviceRegistry.findGeocode(service);
            if (factory == null)
                throw new InvalidRequestException("Could not find geo code schema '" + service +
                        "' for AddressPointLookup operation. Please review your server settings and your user license.");
            serviceConnector = factory.createConnector(datasetDescriptor);
        }
        this.geoCodeSchema = serviceConnector;

        // The connector either reads the dataset itself from the raw parameter strings or receives
        // per-row arrays built by toFieldValues; unquote(country) additionally passes a literal
        // country, or null when country names a column.
        if (geoCodeSchema.supportsSourceInData())
            geoCodeSchema.setSourceInData(dataset, searchText, country, state, city, postalCode, street, houseNumber, service);
        else
            geoCodeSchema.geocodeIndexed(count, toFieldValues(dataset, searchText, count),
                    toFieldValues(dataset, country, count), toFieldValues(dataset, state, count),
                    toFieldValues(dataset, city, count), toFieldValues(dataset, postalCode, count),
                    toFieldValues(dataset, street, count), toFieldValues(dataset, houseNumber, count),
                    unquote(country));
    }


    /*
     * Returns the text between the quotes of a quoted value, else null.
     */
    private static String unquote(String value)
    {
        // Example: " \"FR\" " trims and unquotes to FR; COUNTRY gives null; a lone quote fails the
        // length check and gives null.
        if (value == null) return null;
        value = value.trim();
        if (value.isEmpty()) return null;
        if (value.startsWith("\"") && value.length() > 1 && value.endsWith("\""))
            return value.substring(1, value.length() - 1);
        return null;
    }


    /*
     * Returns a quoted value repeated for every row, or the values of the named column.
     */
    private static String[] toFieldValues(DataSet dataset, String column, int count) throws DataSetException
    {
        // Null or blank input yields a null array rather than an empty one.
        if (column == null) return null;
        String trimmed = column.trim();
        if (trimmed.isEmpty()) return null;

        // A literal is repeated per row: count 3 with "\"US\"" gives {US, US, US}.
        String value = unquote(trimmed);
        if (value != null)
        {
            String[] values = new String[count];
            for (int i = 0; i < count; i++)
                values[i] = value;
            return values;
        }

        // The column lookup uses the untrimmed name, so only the blank and literal checks see the
        // trimmed text.
        return dataset.getStringColumn(column);
    }


    @Override
    public final OperationResult execute() throws ServerException
    {
        // The connector writes its results into the lists passed here, so these lists must be the
        // ones allocated in the constructor and execute must run before the table holds geocoded
        // rows.
        geoCodeSchema.geocodeNearby(fieldNames, matchThreshold, service, accuracyRadii, ipAddresses,
                points, values, countryCodes, regionCodes, postalCodes, cityNames, timeZones, organizations);
        return buildResultTable();
    }

    @Override
    public final OperationResult buildResult() throws ServerException
    {
        // Builds from the lists as they stand, which are empty unless execute already filled them.
        return buildResultTable();
    }

    private OperationResult buildResultTable() throws DataSetException, OperationException
    {
        // Every name except the index column and CountryIso2 is qualified with the dataset name;
        // chooseName picks between the two geometry column names.
        String[] columnNames = new String[] {
                dataset.getIndexColumnName(),
                qualifyName("Address", dataset.name),
                qualifyName(chooseName("Geometry", "AddressPoint"), dataset.name),
                "CountryIso2",
                qualifyName(hasAdm1Field ? "Adm1Code" : "Adm1", dataset.name),
                qualifyName("City", dataset.name),
                qualifyName("PostalCode", dataset.name),
                qualifyName("Street", dataset.name),
                qualifyName("HouseNumber", dataset.name),
                qualifyName("Match", dataset.name)
        };
        // Types line up by position with columnNames: the third column is the point geometry and
        // the last, the match score, is numeric.
        FieldType[] fieldTypes = new FieldType[] {
                FieldType.STRING, FieldType.STRING, FieldType.POINT, FieldType.STRING, FieldType.STRING,
                FieldType.STRING, FieldType.STRING, FieldType.STRING, FieldType.STRING, FieldType.NUMBER
        };
        // geocodeNearby fills the lists by position, not by their names here: cityNames gets the
        // regions, postalCodes the cities and regionCodes the postal codes (see
        // EsriGeocodeConnector.geocodeNearby); values lands in the index column.
        DataSet table = new DataSet(resultTableName("AddressPointLookupResult"), columnNames, fieldTypes, dataset.getIndexColumnName(),
                values, ipAddresses, points, countryCodes, cityNames, postalCodes, regionCodes, timeZones, organizations, accuracyRadii);
        // The guard avoids rendering the whole table to a string when trace logging is off.
        if (logger.isTraceEnabled())
            logger.trace("Table:\n" + table);
        ArrayList<DataSet> tables = new ArrayList<>();
        tables.add(table);
        OperationResult result = new OperationResult(tables);
        // Links the result back to the input on the shared index column name.
        result.addLink(table, columnNames[0], dataset);
        return result;
    }
}

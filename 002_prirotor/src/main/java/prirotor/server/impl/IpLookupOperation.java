/*
 * Looks up each IP address of a data set in a batch IP geocoding service and returns a table of
 * point, country, region code and city per result. The constructor checks the access policy and
 * reads the IP column. When that column is not the data set's index, it also maps each IP to its
 * row key so results can carry that key. execute resolves the lookup database from the registry
 * and geocodes all IPs in one call. buildLookupResult turns the returned records into columns and
 * links the table back to the input data set.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.operations.OperationRequest;
import com.mivalor.geoanalytics.operations.OperationResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Point;

public final class IpLookupOperation extends BaseOperation
{
    /**
     * Column types for the output without a key column, in the order of the column names built
     * below.
     */
    private static final DataSet.FieldType[] lookupColumnTypes = new DataSet.FieldType[]{
        DataSet.FieldType.STRING,
        DataSet.FieldType.POINT,
        DataSet.FieldType.STRING,
        DataSet.FieldType.STRING,
        DataSet.FieldType.STRING
    };

    /**
     * The same types as lookupColumnTypes, with a leading string key column.
     */
    private static final DataSet.FieldType[] keyedColumnTypes = new DataSet.FieldType[]{
        DataSet.FieldType.STRING,
        DataSet.FieldType.STRING,
        DataSet.FieldType.POINT,
        DataSet.FieldType.STRING,
        DataSet.FieldType.STRING,
        DataSet.FieldType.STRING
    };


    private String[] ipValues;
    private String tableName;
    private String ipField;
    /**
     * Set by execute or buildResult and cleared once the result is built.
     */
    private List<GeocodeResult> lookupRecords;
    @SuppressWarnings("squid:S1948")
    private ServiceRegistry lookupRegistry;

    private final DataSet ipDataSet;

    private final String defaultDatabaseKey = "default";

    /**
     * Null when the IP column is the index column; otherwise maps each IP to its row's index
     * value.
     */
    private HashMap<String, String> keyValues = null;

    private static final org.apache.logging.log4j.Logger log = LogManager.getLogger("com.mivalor.geoanalytics.operations.IPLookupOperation");

    public IpLookupOperation(OperationRequest request, ServiceRegistry lookupManager, AccessPolicy policy, DatasetDescriptor descriptor) throws ServerException
    {
        this(
            requireDataSet(chooseName("ipTable", "dataset"), request),
            request.getParameter("ipField"),
            lookupManager, policy, descriptor);

    }

    public IpLookupOperation(DataSet dataSet, String ipField, ServiceRegistry lookupManager, AccessPolicy policy, DatasetDescriptor descriptor) throws ServerException
    {
        // The policy check on the "default" key happens before any field is set, and a refusal
        // throws OperationException.
        if(policy.canUpdate(this.defaultDatabaseKey, descriptor))
        {
            this.ipDataSet = dataSet;
            this.ipField = ipField;
            this.tableName = dataSet.name;
            this.ipValues = this.ipDataSet.getColumnAsStrings(this.ipField);
            this.lookupRegistry = lookupManager;

            // Check if we need to rebuild the value map if the ip is not 
            // identical to the key column.
            if(this.ipDataSet.indexColumn != this.ipDataSet.indexOfColumn(ipField))
            {
                // IPs and index values are paired by row position; a duplicate IP keeps the index
                // value of its last row.
                String[] keyValues = dataSet.getIndexValues();
                this.keyValues = new HashMap<>();
                for(int memberIndex = 0; memberIndex < keyValues.length; memberIndex++)
                {
                    this.keyValues.put(this.ipValues[memberIndex], keyValues[memberIndex]);
                }
            }
        }
        else
        {
            throw new OperationException(
                "IP lookups are not allowed by license. Please contact your Acme sales representative for upgrade options.");
        }
    }

    @Override
    public final String getOperationName()
    {
        return "IPLookup";
    }

    @Override
    public final OperationResult execute() throws ServerException
    {
        // The configured database name for "iplookup" falls back to "default", and the service
        // registered under that name does the batch lookup.
        String database = lookupRegistry.resolver.resolve("iplookup", "default");
        BatchGeocodingService geocoder = lookupRegistry.iplookups.get(database);
        if(geocoder != null)
        {
            // All IPs go in one call, and each result is matched back to its row by request ID
            // rather than by position.
            this.lookupRecords = geocoder.geocode(this.ipValues);
        }
        else
        {
            throw new OperationException(
                "The '" + defaultDatabaseKey +
                    "' ip lookup database is not registered. " +
                    "Please review your server settings and your user license.");
        }
        return buildLookupResult();
    }

    @Override
    public final OperationResult buildResult() throws ServerException
    {
        // No lookup runs, so the table gets the right columns and no rows.
        this.lookupRecords = new ArrayList<>();
        return buildLookupResult();
    }

    private OperationResult buildLookupResult() throws DataSetException
    {
        String[] keyColumn;
        // The key column exists only when keyValues was built; it adds a leading column and
        // switches to keyedColumnTypes.
        if(keyValues == null)
        {
            keyColumn = null;
        }
        else
        {
            keyColumn = new String[lookupRecords.size()];
        }
        String[] ipColumn = new String[lookupRecords.size()];
        String[] postalCodeColumn = new String[lookupRecords.size()];
        String[] countryCodeColumn = new String[lookupRecords.size()];
        String[] cityColumn = new String[lookupRecords.size()];
        String[] regionCodeColumn = new String[lookupRecords.size()];

        Point[] pointColumn = new Point[lookupRecords.size()];

        for(int lookupIndex = 0; lookupIndex < lookupRecords.size(); lookupIndex++)
        {
            GeocodeResult record = lookupRecords.get(lookupIndex);
            if(keyColumn != null)
            {
                // The record's request ID is the IP, so the row key is found through the IP map;
                // an IP not in the map yields null.
                keyColumn[lookupIndex] = keyValues.get(record.getRequestId());
            }
            ipColumn[lookupIndex] = record.getRequestId();
            postalCodeColumn[lookupIndex] = record.getPostalCode();
            countryCodeColumn[lookupIndex] = record.getCountryCode();
            cityColumn[lookupIndex] = record.getCityName();
            regionCodeColumn[lookupIndex] = record.getRegionCode();
            try
            {
                // Coordinates arrive as a GeoJSON string. A record that does not parse gets the
                // point (0, 0) and a warning, rather than failing the whole lookup.
                pointColumn[lookupIndex] = GeoJsonParser.toPoint(
                    GeoJsonParser.parseString(record.getCoordinates()),
                    GeometryFactoryHolder.geometryFactory);
            }
            catch(Exception error)
            {
                log.warn("Found invalid coordinate in IPLookup operation for IP " +
                    record.getRequestId() + ", found " + record.getCoordinates() + ", set to [0,0]");
                pointColumn[lookupIndex] = GeometryFactoryHolder.geometryFactory.createPoint(
                    new Coordinate(0.0, 0.0));
            }
        }

        // Releases the records once they are copied into columns.
        this.lookupRecords = null;

        String[] columnNames;
        Object[] columns;
        if(keyColumn == null)
        {
            columnNames = new String[]{
                this.ipField,
                chooseName(this.tableName + "_Geometry", "IpPoint"),
                "CountryIso2",
                qualifyName("Adm1Code", tableName),
                qualifyName("City", tableName)
            };

            columns = new Object[]{
                ipColumn,
                pointColumn,
                countryCodeColumn,
                regionCodeColumn,
                cityColumn
            };
        }
        else
        {
            columnNames = new String[]{
                this.ipDataSet.getIndexColumnName(),
                this.ipField,
                chooseName(this.tableName + "_Geometry", "IpPoint"),
                "CountryIso2",
                qualifyName("Adm1Code", tableName),
                qualifyName("City", tableName)
            };

            columns = new Object[]{
                keyColumn,
                ipColumn,
                pointColumn,
                countryCodeColumn,
                regionCodeColumn,
                cityColumn
            };
        }

        // Keyed on the IP field in both layouts.
        DataSet ipTable = new DataSet(
            resultTableName("IPTable"),
            columnNames,
            keyColumn == null ? lookupColumnTypes : keyedColumnTypes,
            this.ipField,
            columns);

        OperationResult result = new OperationResult(ipTable);
        // The first column, the index key when present and the IP otherwise, links the output rows
        // to the input rows.
        result.addLink(ipTable, columnNames[0], ipDataSet);
        return result;
    }
}

package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;

import java.util.List;

/*
 * Defines a location based operation such as point in polygon or nearest location.
 */
public abstract class AbstractLocationOperation extends NamedResource
{
    /*
     * Creates a new location based operation.
     *
     * @param instanceName The name of this operation.
     */
    public AbstractLocationOperation(String instanceName)
    {
        super(instanceName);
    }


    /*
     * Adds the location rows for the given ids to the builder. Implemented for each location source.
     */
    protected abstract void fillTable(String host, String port, String database, List<String> sourceTableName, DataSetBuilder builder,
                                      String tableName, boolean isPolygon, int containsId, String resultTableName) throws ServerException;


    public abstract void fillTableWithIds(String tableName, String searchExtent, DataSetBuilder builder,
                                          String searchType, boolean asPolygon, int maxResults, String environment);

    /**
     * Only the column definitions are added here; no rows are filled in.
     */
    public static void fillTableFromLocations(DataSetBuilder tableBuilder, String sourceTableName, boolean isPolygon) throws DataSetException
    {
        // Add the location columns for the source table to the builder.
        String[] fieldNames = getFieldNames(sourceTableName, isPolygon, false);
        addFieldsToTable(fieldNames, isPolygon, tableBuilder);
    }


    /*
     * Default top level implementation for location lookup operations. Fills a table with the locations for the given
     * ids, which is done by the subclass, and builds the output result table from it.
     *
     * @return The result table.
     */
    public final DataSet execute(String host, String port, String database, String resultTableName, boolean searchExtentIsPolygon,
                                 String searchType, String searchExtent, List<String> pinIds, String environment) throws ServerException
    {
        // Create our initial table; without ids it only gets the columns.
        DataSetBuilder builder = new DataSetBuilder("Name");

        // Without pin ids the table still gets its columns, so buildDataSet below finds every
        // column it asks for and the result is an empty but well-formed table.
        if (pinIds.isEmpty())
            addFieldsToTable(getFieldNames(searchExtent, searchExtentIsPolygon, true), searchExtentIsPolygon, builder);
        else
            fillTable(host, port, database, pinIds, builder, searchExtent, searchExtentIsPolygon, 50000,
                      environment);

        // Create the results table and store it in the output list.
        return buildDataSet(builder, resultTableName, searchExtent, searchType, searchExtentIsPolygon, true);
    }


    /*
     * Builds a data set in the column order expected by the API from a DataSetBuilder and table metadata.
     *
     * @param tableBuilder              Stores the values in the column.
     * @param datasetName               The name of the output dataset.
     * @param extentDatasetName         The name of the dataset associated with the search extent. The field names will be derived from this.
     * @param yieldColumn               The name of the index/result pin column.
     * @param searchExtentIsPolygon     Indicates whether the search extent is a polygon or point.
     * @param populateGeometryFromExtent Selects the field names used for the id and name columns.
     *
     * @return The built data set.
     */
    public static DataSet buildDataSet(DataSetBuilder tableBuilder, String datasetName, String extentDatasetName, String yieldColumn,
                                       boolean searchExtentIsPolygon, boolean populateGeometryFromExtent) throws DataSetException
    {
        // fieldNames must hold seven entries in the order id, geometry, name, country, adm1, adm2,
        // type; indexes 1 to 6 below rely on that order.
        String[] fieldNames = getFieldNames(extentDatasetName, searchExtentIsPolygon, populateGeometryFromExtent);

        // The first output column is renamed to yieldColumn, while its data is still read from the
        // builder column fieldNames[0].
        String[] columnNames = new String[] {
                yieldColumn, fieldNames[1], fieldNames[2], fieldNames[3], fieldNames[4], fieldNames[5], fieldNames[6]
        };

        DataSet.FieldType[] fieldTypes = new DataSet.FieldType[] {
                DataSet.FieldType.STRING, searchExtentIsPolygon ? DataSet.FieldType.POLYGON : DataSet.FieldType.POINT,
                DataSet.FieldType.STRING, DataSet.FieldType.STRING, DataSet.FieldType.STRING, DataSet.FieldType.STRING, DataSet.FieldType.STRING
        };

        Object[] dataColumns = new Object[] {
                tableBuilder.getColumn(fieldNames[0], fieldTypes[0]), tableBuilder.getColumn(columnNames[1], fieldTypes[1]),
                tableBuilder.getColumn(columnNames[2], fieldTypes[2]), tableBuilder.getColumn(columnNames[3], fieldTypes[3]),
                tableBuilder.getColumn(columnNames[4], fieldTypes[4]), tableBuilder.getColumn(columnNames[5], fieldTypes[5]),
                tableBuilder.getColumn(columnNames[6], fieldTypes[6])
        };

        return new DataSet(datasetName, columnNames, fieldTypes, columnNames[0], dataColumns);
    }


    /*
     * Retrieves the field names based on a search extent table name, whether it's a polygon and whether the
     * name based id and name columns are used.
     *
     * @param searchExtent      The name of the dataset we are retrieving the names from.
     * @param isPolygon         Determines the geometry type we are looking at: polygon or point.
     * @param useName           Specifies whether the name based id and name columns are used.
     * @return The column names: id, geometry, name, country, adm1, adm2 and type.
     */
    protected static String[] getFieldNames(String searchExtent, boolean isPolygon, boolean useName)
    {
        // chooseName picks between the dataset-qualified name and the fixed fallback; the fallback
        // depends on the geometry type.
        final String geometryColumn = BaseOperation.chooseName(searchExtent + "_Geometry", isPolygon ? "LocationPolygon" : "LocationPoint");
        final String nameColumn = BaseOperation.chooseName(searchExtent + "_Name", useName ? "LocationDbName" : "Name");
        final String countryCodeNum = "CountryIso2";
        final String adm1Code = BaseOperation.qualifyName("Adm1Code", searchExtent);
        final String adm2Code = BaseOperation.qualifyName("Adm2Code", searchExtent);
        final String locType = "LocationDbType";
        // With useName the id column is "Name", so the name based id and the name column come from
        // different names.
        final String locationNum = useName ? "Name" : "LocationDbId";

        String[] retVal = {
                locationNum, geometryColumn, nameColumn, countryCodeNum, adm1Code, adm2Code, locType
        };

        return retVal;
    }


    /**
     * Columns are created in array order. An 8 entry array gets an extra string column after the
     * geometry; the 7 entry arrays from getFieldNames skip that step and need exactly seven
     * entries.
     */
    protected static void addFieldsToTable(String[] containsId, boolean isPolygon, DataSetBuilder tableBuilder) throws DataSetException
    {
        int index = 0;
        tableBuilder.getColumn(containsId[index++], DataSet.FieldType.STRING);
        tableBuilder.getColumn(containsId[index++], isPolygon ? DataSet.FieldType.POLYGON : DataSet.FieldType.POINT);

        if (containsId.length == 8)
            tableBuilder.getColumn(containsId[index++], DataSet.FieldType.STRING);

        tableBuilder.getColumn(containsId[index++], DataSet.FieldType.STRING);
        tableBuilder.getColumn(containsId[index++], DataSet.FieldType.STRING);
        tableBuilder.getColumn(containsId[index++], DataSet.FieldType.STRING);
        tableBuilder.getColumn(containsId[index++], DataSet.FieldType.STRING);
        tableBuilder.getColumn(containsId[index++], DataSet.FieldType.STRING);
    }
}

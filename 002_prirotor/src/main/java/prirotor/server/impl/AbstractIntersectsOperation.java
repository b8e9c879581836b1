package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.datasource.DataSet.FieldType;
import com.mivalor.geoanalytics.operations.OperationRequest;
import com.mivalor.geoanalytics.operations.OperationResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.TopologyException;

/*
 * Base for operations that pair up intersecting features of one or two datasets.
 *
 * <p>The result table holds a relation key, the ids of both features and, when both datasets are polygons, the
 * requested relative overlap columns.</p>
 */
public abstract class AbstractIntersectsOperation extends BaseOperation
{
    /*
     * First table to compare
     */
    private DataSet dataset1;

    /*
     * Second table to compare.
     */
    protected DataSet dataset2;

    /*
     * Internal lists to build the output table.
     */
    protected List<String> leftValues;
    protected List<String> rightValues;
    protected List<Double> leftOverlaps;
    protected List<Double> rightOverlaps;

    /*
     * Indicates whether to compute the RelativeOverlap column values for each dataset
     */
    protected boolean computeLeftOverlap;
    protected boolean computeRightOverlap;

    /*
     * List of requested output columns.
     */
    private List<String> requestedFields;

    /*
     * Indicates whether the operation involves polygons for both datasets
     */
    private boolean bothPolygons;

    /*
     * Indicates whether this operation is being called with a two tables.
     */
    protected boolean twoDatasets;


    /*
     * Creates a new intersects operation.
     *
     * @param request The request to use.
     */
    public AbstractIntersectsOperation(OperationRequest request) throws ServerException
    {
        // Only one or two input datasets are accepted; with one, the dataset is compared with
        // itself.
        switch (request.getDataSets().size())
        {
            case 1:
                twoDatasets = false;
                break;
            case 2:
                twoDatasets = true;
                break;
            default:
                throw new OperationException("Operation requires either one or two datasets, " +
                        "got " + request.getDataSets().size() + ".");
        }

        // Retrieve the first table.
        dataset1 = requireDataSet("dataset1", request);

        // Retrieve second table if it exists. If not, copy table1
        if (twoDatasets)
            dataset2 = resolveDataSet("dataset2", request, 1, false);
        else
            dataset2 = dataset1;

        // Considered a polygon computation if both geometries are polygons
        boolean firstIsPolygon = dataset1.getColumnType(dataset1.requireGeometryColumn()) == DataSet.FieldType.POLYGON;
        boolean secondIsPolygon = dataset2.getColumnType(dataset2.requireGeometryColumn()) == DataSet.FieldType.POLYGON;
        this.bothPolygons = firstIsPolygon && secondIsPolygon;

        // Decide whether the relative overlap columns are computed.
        requestedFields = request.context.getColumnNames();
        if (bothPolygons)
        {
            // An empty field request means every column, so both overlaps are computed; otherwise
            // only the named ones are.
            computeLeftOverlap = requestedFields.isEmpty() || requestedFields.contains(columnName(dataset1, "RelativeOverlap", false));
            // With a single dataset the right column name is marked as a second use of the same
            // dataset, keeping it apart from the left one.
            computeRightOverlap = requestedFields.isEmpty() || requestedFields.contains(columnName(dataset2, "RelativeOverlap", !twoDatasets));
        }
        else
        {
            computeLeftOverlap = false;
            computeRightOverlap = false;
        }
    }


    /*
     * Intersects two geometries. If that fails with a topology error, the intersection is computed again from
     * reduced precision copies of both geometries.
     */
    protected static Geometry safeIntersection(Geometry leftPoly, Geometry rightPoly)
    {
        Geometry result;
        try
        {
            result = leftPoly.intersection(rightPoly);
        }
        // Reduce precision and try again; a second failure is passed on.
        catch (TopologyException ignored1)
        {
            // The retry uses reduced precision copies, so the result can differ slightly from an
            // exact intersection. A TopologyException here propagates.
            result = GeometryUtils.reducePrecision(leftPoly).intersection(GeometryUtils.reducePrecision(rightPoly));
        }

        return result;
    }


    /*
     * Abstract definition of a row that intersects. There should be different implementations depending on the types of
     * datasets being compared.
     *
     * @param firstFeatureNumber    The current index.
     * @param firstGeometry         The geometry that intersects.
     * @param firstId               The current value in the index column for the first table.
     * @param intersectNumbers      Indices of the intersecting rows.
     */
    public abstract void addIntersection(int firstFeatureNumber, Geometry firstGeometry, String firstId, List<Integer> intersectNumbers)
            throws ServerException;


    /*
     * Executes the operation and returns a result table.
     */
    @Override
    public final OperationResult execute() throws ServerException
    {
        // Generate intersection of first table with itself or the second table
        leftValues = new ArrayList<>();
        rightValues = new ArrayList<>();
        // The overlap lists exist only when their columns are computed; subclasses must check the
        // flags before adding to them.
        if (computeLeftOverlap) leftOverlaps = new ArrayList<>();
        if (computeRightOverlap) rightOverlaps = new ArrayList<>();

        int geometryCount = dataset1.rowCount();
        for (int i = 0; i < geometryCount; ++i)
        {
            // Retrieve each geometry and look up the candidates whose bounds overlap it.
            String key = dataset1.getIndexValues()[i];
            Geometry geometry = dataset1.getGeometries()[i];
            Envelope bounds = geometry.getEnvelopeInternal();
            // The spatial index gives candidates whose bounds overlap; subclasses still have to
            // test the real geometries.
            List<Integer> intersectIndexes = dataset2.queryIndex(bounds);
            addIntersection(i, geometry, key, intersectIndexes);
        }

        return buildResultTable();
    }

    @Override
    public final OperationResult buildResult() throws ServerException
    {
        // All four lists are recreated empty here, so this builds a table with columns but no
        // rows.
        leftValues = new ArrayList<>();
        rightValues = new ArrayList<>();
        leftOverlaps = new ArrayList<>();
        rightOverlaps = new ArrayList<>();
        return buildResultTable();
    }

    private OperationResult buildResultTable() throws ServerException
    {
        // Qualify the id columns with their dataset names when they would clash.
        String firstIdColumn = dataset1.getIndexColumnName();
        // With a single dataset the second id column is renamed by firstInputColumn so the two id
        // columns differ.
        String secondIdColumn = twoDatasets ? dataset2.getIndexColumnName() : firstInputColumn(dataset2, dataset2.getIndexColumnName());

        // Equal id column names are prefixed with their dataset names, e.g. "Id" becomes "a.Id"
        // and "b.Id".
        if (firstIdColumn.equals(secondIdColumn))
        {
            firstIdColumn = dataset1.name + "." + firstIdColumn;
            secondIdColumn = dataset2.name + "." + secondIdColumn;
        }

        // Build the column names.
        String[] columnNames = buildColumnNames(firstIdColumn, secondIdColumn);

        // Configure the column types.
        FieldType[] fieldTypes = buildFieldTypes();

        // Insert the values into the column.
        Object[] dataColumns = buildValues();


        // Build the output dataset.
        DataSet dataset = new DataSet(resultTableName("IntersectsTable"), columnNames, fieldTypes, columnNames[0], dataColumns);
        OperationResult result = new OperationResult(dataset);
        result.addLink(dataset, firstIdColumn, dataset1);
        result.addLink(dataset, secondIdColumn, dataset2);

        return result;
    }


    /*
     * Inserts the column names in the order.
     *
     * @param firstIdColumn     The id column of the first dataset.
     * @param secondIdColumn    The id column of the second dataset.
     */
    private String[] buildColumnNames(String firstIdColumn, String secondIdColumn)
    {
        String relationKey = joinColumnName(dataset1, dataset2, chooseName("RelationKey", "RelationId"));
        List<String> columnNames = new ArrayList<>();
        columnNames.add(relationKey);
        columnNames.add(firstIdColumn);
        columnNames.add(secondIdColumn);

        if (computeLeftOverlap)
        {
            columnNames.add(columnName(dataset1, "RelativeOverlap", false));
        }

        if (computeRightOverlap)
        {
            columnNames.add(columnName(dataset2, "RelativeOverlap", !twoDatasets));
        }

        return columnNames.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
    }


    /*
     * Inserts the column types in the same order as in the column names.
     */
    private FieldType[] buildFieldTypes()
    {
        List<FieldType> fieldTypes = new ArrayList<>();
        fieldTypes.add(FieldType.INT);
        fieldTypes.add(FieldType.STRING);
        fieldTypes.add(FieldType.STRING);

        if (computeLeftOverlap)
        {
            fieldTypes.add(FieldType.NUMBER);
        }

        if (computeRightOverlap)
        {
            fieldTypes.add(FieldType.NUMBER);
        }

        return fieldTypes.toArray(new FieldType[0]);
    }


    /*
     * Inserts the internal data associated with the tables into the output table in the same order as column
     * names are entered.
     */
    private Object[] buildValues()
    {
        List<Object> dataColumns = new ArrayList<>();
        // The relation key is the row number 0, 1, 2 and so on, one per pair in leftValues.
        List<Integer> indices = new ArrayList<>(leftValues.size());
        for (int i = 0; i < leftValues.size(); ++i)
            indices.add(i);
        dataColumns.add(indices);
        dataColumns.add(leftValues.toArray(ArrayUtils.EMPTY_STRING_ARRAY));
        dataColumns.add(rightValues.toArray(ArrayUtils.EMPTY_STRING_ARRAY));

        // Columns are added under the same flags and in the same order as in buildColumnNames and
        // buildFieldTypes; the three must stay aligned.
        if (computeLeftOverlap)
        {
            dataColumns.add(leftOverlaps);
        }

        if (computeRightOverlap)
        {
            dataColumns.add(rightOverlaps);
        }

        return dataColumns.toArray(ArrayUtils.EMPTY_OBJECT_ARRAY);
    }
}

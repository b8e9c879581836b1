/*
 * Reduces the vertex count of a dataset's polygon or line geometries and returns them as a new
 * dataset, keyed by the source index column and linked back to the source. The static block
 * publishes the operation's JSON definition with a dataset parameter and a resolution parameter
 * whose choices come from the Resolution constants. The request constructor reads both parameters,
 * and the private constructor turns the resolution name into a factor. execute dispatches on the
 * geometry column type: polygons go to AreaProcessor, and lines go to simplifyLines, which runs
 * Douglas-Peucker with a tolerance scaled by that factor. buildResult declares the same result
 * shape with empty columns.
 */
package com.mivalor.geoanalytics.operations;

import com.mivalor.geoanalytics.datasource.DataSet;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.simplify.DouglasPeuckerSimplifier;

import prirotor.server.impl.AreaProcessor;
import prirotor.server.impl.BaseOperation;
import prirotor.server.impl.DataSetException;
import prirotor.server.impl.InvalidRequestException;
import prirotor.server.impl.OperationException;
import prirotor.server.impl.OperationParameter;
import prirotor.server.impl.ServerException;

/**
 * The Simplify operation.
 *
 */
public final class SimplifyOperation extends BaseOperation {

    public static final String definition;

    static {
        OperationParameter dataSetParameter = new OperationParameter("dataset", "dataset", "Geometries to simplify");
        OperationParameter resolutionParameter = new OperationParameter("resolution", "string", "Resolution");
        // Each option is a two-element array that holds the constant's name twice, taken from
        // getNames; the three options are listed in low, default, high order.
        resolutionParameter.options = new String[][]{
                Resolution.AutoLow.getNames(),
                Resolution.Auto.getNames(),
                Resolution.AutoHigh.getNames()};
        // Matches the fallback the request constructor uses when no resolution is given, so both
        // paths default to Auto.
        resolutionParameter.defaultValue = Resolution.Auto.toString();
        definition = OperationParameter.toOperationJson(
                "Simplify", null,
                new OperationParameter[]{dataSetParameter, resolutionParameter});
    }

    /**
     * The available resolutions.
     */
    enum Resolution {
        /**
         * For lines the factor multiplies the simplification tolerance, so AutoLow doubles it
         * (fewer vertices kept) and AutoHigh halves it; for polygons the factor is passed on to
         * AreaProcessor.
         */
        AutoLow(2.0),
        Auto(1.0),
        AutoHigh(0.5);

        private Resolution(double factor) {
            this.factor = factor;
        }

        final String[] getNames() {
            return new String[]{toString(), toString()};
        }

        /**
         * Compares case-insensitively against the three constant names, so "autolow" yields 2.0;
         * any other text, including null, throws OperationException.
         */
        static double parseFactor(String s) throws OperationException
        {
            if ("Auto".equalsIgnoreCase(s))
            {
                return Resolution.Auto.factor;
            }
            if ("AutoLow".equalsIgnoreCase(s))
            {
                return Resolution.AutoLow.factor;
            }
            if ("AutoHigh".equalsIgnoreCase(s))
            {
                return Resolution.AutoHigh.factor;
            }
            throw new OperationException("Invalid resolution in Simplify operation: " + s);
        }

        private double factor;
    }
    /**
     * The input dataset.
     */
    private final DataSet dataSet;
    /**
     * The requested resolution factor.
     */
    private final double resolutionFactor;
    /**
     * The logger.
     */
    private static final Logger logger = LogManager.getLogger(SimplifyOperation.class.getName());

    private SimplifyOperation(DataSet dataSet, String resolutionStr) throws ServerException {
        this.dataSet = dataSet;

        // Parsing runs before the dataset null check, so a bad resolution string is reported even
        // when the dataset is also missing.
        resolutionFactor = Resolution.parseFactor(resolutionStr);

        if (this.dataSet == null) {
            throw new InvalidRequestException("No dataset in simplify operation");
        }
    }

    /**
     * Reads the required dataset parameter and the optional resolution parameter, falling back to
     * "Auto" (factor 1.0).
     */
    public SimplifyOperation(OperationRequest request) throws ServerException {
        this(requireDataSet("dataset", request),
                request.getParameterOrDefault("resolution", Resolution.Auto.toString()));
    }

    /**
     * Returns the name of the operation.
     *
     * @return "Simplify".
     */
    @Override
    public final String getOperationName() {
        return "Simplify";
    }

    /**
     * Simplifies the input polygons or lines.
     *
     * @return the simplified geometries.
     * @throws ServerException on error
     */
    @Override
    public final OperationResult execute() throws ServerException {
        // The result dataset is named after the source; for example, "roads" becomes
        // "roads_Simplified".
        String simplifiedDataSetName = this.dataSet.name + "_Simplified";
        String simpleGeometry = simplifiedGeometryName();

        DataSet simplifiedDataSet;

        // Only POLYGON and LINE geometry columns are accepted; any other type throws
        // ServerException.
        switch (dataSet.getColumnType(dataSet.requireGeometryColumn())) {
            case POLYGON:
                // Passes the source index column name twice, along with the resolution factor;
                // AreaProcessor builds the simplified polygon dataset itself.
                simplifiedDataSet = AreaProcessor.process(dataSet, dataSet.getIndexColumnName(), dataSet.getIndexColumnName(),
                        resolutionFactor, simplifiedDataSetName, simpleGeometry);
                break;
            case LINE:
                // A null JTS envelope, meaning no coordinate was included, ends in the same error
                // as non-line input instead of reaching the tolerance arithmetic.
                if (!dataSet.getEnvelope().isNull()) {
                    simplifiedDataSet = simplifyLines(simplifiedDataSetName, simpleGeometry);
                } else {
                    throw new ServerException("Simplify operation expects polygon or line geometries.");
                }
                break;
            default:
                throw new ServerException("Simplify operation expects polygon or line geometries.");
        }

        OperationResult result = new OperationResult(simplifiedDataSet);
        // Links the result back to the source dataset through the result's index column.
        result.addLink(simplifiedDataSet, simplifiedDataSet.getIndexColumnName(), this.dataSet);

        return result;
    }

    /**
     * Simplify line geometries
     *
     * @param simplifiedDataSetName name of the result dataset
     * @param simpleGeometry        name of the geometry column
     * @return simplified dataset
     */
    private DataSet simplifyLines(String simplifiedDataSetName, String simpleGeometry) throws DataSetException {
        Envelope bbox = dataSet.getEnvelope();
        int noOfLines = dataSet.rowCount();
		/*
		Lets fit width in same metric as height:
 		*/
        double cosy = Math.cos(bbox.centre().y * Math.PI / 180.0);
        // The extent term is the smaller of the box height and the latitude-scaled width, so a
        // wide box is capped by its height.
        double linesDiagonalM = Math.min(bbox.getHeight(), bbox.getWidth() * cosy);
        // This term and the next both shrink with the square root of the row count, so more lines
        // give a finer tolerance.
        double speedToleranceM = linesDiagonalM / Math.sqrt(noOfLines) / 200.0;
        double inputToleranceM = 4.0 / (100.0) / Math.sqrt(noOfLines);
        Geometry[] lines = dataSet.getGeometries();
        double minY = bbox.getMinY();
        double maxY = bbox.getMaxY();
        double totalLngth = 0;
        for (Geometry line : lines) {
            totalLngth += line.getLength();
        }
        // Mean length of all geometries in coordinate units; one twentieth of it forms the third
        // tolerance term.
        double meanLengthM = totalLngth / lines.length;

        double simplifyToleranceM = meanLengthM;
        simplifyToleranceM /= 20;

        // Averages the three terms and scales the result by the factor. For example, with 100
        // lines and a box 10 high and 20 wide centred at latitude 60 (cos 0.5): min(10, 10) = 10,
        // the speed term is 10 / 10 / 200 = 0.005, the input term is 0.04 / 10 = 0.004, and a mean
        // length of 2 gives 0.1, so Auto yields (0.005 + 0.004 + 0.1) / 3 ≈ 0.0363.
        simplifyToleranceM = resolutionFactor * (speedToleranceM + inputToleranceM + simplifyToleranceM) / 3.0;

        int attr = dataSet.requireGeometryColumn();
        DataSet lineDataSet = dataSet;
        // Checks columnTypes directly before the column array is cast to MultiLineString[].
        if (lineDataSet.columnTypes[attr] != DataSet.FieldType.LINE) {
            throw new DataSetException("Column '" + lineDataSet.columnNames[attr] +
                    "' was expected to be of type LINE, not " + lineDataSet.columnTypes[attr] + ".");
        }
        final MultiLineString[] inLines = (MultiLineString[]) lineDataSet.columns[attr];
        MultiLineString[] inputLines = inLines;
        MultiLineString[] outputLines = new MultiLineString[inputLines.length];
        for (int i = 0; i < inputLines.length; ++i) {
            // The input line is stored first, so a failed or unexpected simplification leaves the
            // original geometry in place rather than a null entry.
            outputLines[i] = inputLines[i];
            try {
                Geometry simpleLine = DouglasPeuckerSimplifier.simplify(inputLines[i], simplifyToleranceM);
                if (simpleLine instanceof MultiLineString) {
                    outputLines[i] = (MultiLineString) simpleLine;
                } else if (simpleLine instanceof LineString) {
                    // A single LineString result is wrapped in a one-part MultiLineString built by
                    // the input's own factory, which keeps the column uniformly typed.
                    outputLines[i] = inputLines[i].getFactory().
                            createMultiLineString(new LineString[]{(LineString) simpleLine});
                } else {
                    if (logger.isDebugEnabled()) logger.debug("Failed simplifying line " + inputLines[i].toString());
                }
            } catch (Exception exception) {
                if (logger.isDebugEnabled())
                    logger.debug("Failed simplifying line, " + exception + ", " + inputLines[i].toString());
            }
        }

        // The result schema has a STRING index column filled from the source index values and a
        // LINE column of the simplified geometries, both in source row order.
        return new DataSet(simplifiedDataSetName,
                // Column names:
                new String[]{dataSet.getIndexColumnName(), simpleGeometry},
                // Column types:
                new DataSet.FieldType[]{DataSet.FieldType.STRING, DataSet.FieldType.LINE},
                dataSet.getIndexColumnName(), new Object[]{dataSet.getIndexValues(), outputLines});
    }

    /**
     * Builds the expected result of the operation.
     *
     * @return the expected result.
     * @throws ServerException on error
     */
    @Override
    public final OperationResult buildResult() throws ServerException {
        // Declares a LINE geometry column for line input and a POLYGON column otherwise.
        boolean lineInput = dataSet.columnTypes[dataSet.requireGeometryColumn()] == DataSet.FieldType.LINE;
        // Declares the result's columns with zero rows: the index column plus a geometry column
        // named the same way as execute's output.
        DataSet resultDataSet = new DataSet(this.dataSet.name + "_Simplified",

                // Column names:
                new String[]{dataSet.getIndexColumnName(),
                        simplifiedGeometryName()},

                // Column types:
                new DataSet.FieldType[]{DataSet.FieldType.STRING,
                        lineInput ? DataSet.FieldType.LINE : DataSet.FieldType.POLYGON},

                // Index column, empty data:
                dataSet.getIndexColumnName(),
                new Object[]{ArrayUtils.EMPTY_STRING_ARRAY,
                        lineInput ? new MultiLineString[0] : new MultiPolygon[0]});

        OperationResult result = new OperationResult(resultDataSet);
        result.addLink(resultDataSet, resultDataSet.getIndexColumnName(), this.dataSet);

        return result;
    }

    private String simplifiedGeometryName() throws DataSetException {
        // Hands chooseName two candidates; for a dataset "roads" with geometry column "geom",
        // these are "roads_Simplified_Geometry" and "Simplified_geom".
        return chooseName(dataSet.name + "_Simplified_Geometry",
                "Simplified_" + dataSet.getColumnName(dataSet.requireGeometryColumn()));
    }
}

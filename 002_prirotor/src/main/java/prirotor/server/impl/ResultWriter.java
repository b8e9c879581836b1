/*
 * Serializes an OperationResult into the reply stream as a sequence of tables. writeReply writes,
 * in this order, a one-row header table, a descriptor table with one row per data set, each data
 * set, and finally the requested version as a length-prefixed string. Data sets are always taken
 * as result.dataSets followed by result.extraDataSets, both for the counts and for the blocks, so
 * descriptor row i describes the i-th data block. Any failure while writing emits an error entry
 * on the same stream and is rethrown as ServerException.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.operations.OperationResult;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.lang3.StringUtils;

public final class ResultWriter
{
    /**
     * Column names and types of the single header row; both arrays must keep the length and order
     * of the values built in writeHeader.
     */
    static final private String[] headerNames = {
        "Version",
        "NumDataTables",
        "Script",
        "ScriptMode"
    };
    static final private DataSet.FieldType[] headerTypes = {
        DataSet.FieldType.STRING,
        DataSet.FieldType.INT,
        DataSet.FieldType.STRING,
        DataSet.FieldType.STRING
    };
    /**
     * Columns of the descriptor table, paired by index with tableTypes and with the value arrays
     * assembled in writeColumns.
     */
    static final private String[] tableNames = {
        "TableName",
        "NumRows",
        "DefaultIncluded",
        "NumColumnsDefaultIncluded",
        "Tags"
    };
    static final private DataSet.FieldType[] tableTypes = {
        DataSet.FieldType.STRING,
        DataSet.FieldType.INT,
        DataSet.FieldType.INT,
        DataSet.FieldType.INT,
        DataSet.FieldType.STRING
    };
    /**
     * The characters that separate tag entries (;) and a name from its tag (:); escape puts a
     * backslash before each, so a column named a:b becomes a\:b.
     */
    static final private String[] separators = {
        ";",
        ":"
    };
    static final private String[] escapedSeparators = {
        "\\;",
        "\\:"
    };

    public final void writeReply(OperationResult result, OutputStream output, boolean headersOnly, String requestedVersion, String resultEncoding) throws UnsupportedEncodingException, ServerException {
        // Autoflush is off and the stream text is UTF-8; the requested resultEncoding is passed on
        // to the table writers separately.
        final PrintStream printStream = new PrintStream(output, false, "UTF-8");
        // When only headers are written, a replace script clears the result first
        if (headersOnly && (result.scriptMode == OperationResult.ScriptMode.REPLACE))
            result.clear();
        
        try {
            writeHeader(result, printStream, resultEncoding);
            writeColumns(result, printStream, headersOnly, resultEncoding);
            writeTables(result, printStream, headersOnly, resultEncoding);
            writeText(requestedVersion, printStream);
        } catch (Exception ex) {
            // The error entry follows whatever was already written, so a partial reply ends with
            // it.
            DataSetWriter2.writeError(printStream, ex.getMessage());
            throw new ServerException("Unknown error when writing reply. " + ex.getMessage(), ex);
        }
    }
    
    private static void writeTables(OperationResult result, PrintStream printStream, boolean headersOnly, String resultEncoding) {
        final int count = result.dataSets.size() + result.extraDataSets.size();
        for (int i = 0; i < count; ++i) {
            final DataSet dataSet = i < result.dataSets.size() ? result.dataSets.get(i) : result.extraDataSets.get(i - result.dataSets.size());
            DataSetWriter2.writeNewline(printStream);
            // Header-only replies and empty data sets both go through writeData, which takes no
            // encoding; only a data set with rows is written with resultEncoding.
            if (headersOnly || dataSet.rowCount() == 0) {
                DataSetWriter2.writeData(dataSet, printStream);
            } else {
                DataSetWriter2.writeDataWithVersion(dataSet, printStream, resultEncoding);
            }
        }
    }
    
    private static void writeHeader(OperationResult result, PrintStream printStream, String resultEncoding) {
        final StringBuilder script = new StringBuilder();
        for (String s : result.scripts)
            script.append(s);
        
        // Each value is a one-element column array, matching the row count of 1 passed to
        // writeTable. Version is fixed at 1.3 whatever requestedVersion is, and Script joins all
        // scripts with no separator.
        final Object[] headerValues = {
            new String[] { "1.3" },
            new Integer[] { result.dataSets.size() + result.extraDataSets.size() },
            new String[] { script.toString() },
            new String[] { result.scriptMode.name() }
        };

        DataSetWriter2.writeTable(headerNames, headerTypes, headerValues, 1, printStream, resultEncoding);
    }
    
    private void writeColumns(OperationResult result, PrintStream printStream, boolean headersOnly, String resultEncoding) throws DataSetException {
        final int numTables = result.dataSets.size() + result.extraDataSets.size();
        // This local array shadows the static tableNames, which is why writeTable below names
        // ResultWriter.tableNames explicitly.
        final String[]  tableNames = new String[numTables];
        final Integer[] tableRows = new Integer[numTables];
        final Integer[] tableDefaultIncluded = new Integer[numTables];
        final Integer[] tableCols = new Integer[numTables];
        final String[]  tableTags = new String[numTables];
        
        int i = 0;
        for (; i < numTables; ++i) {
            final DataSet dataSet = i < result.dataSets.size() ? result.dataSets.get(i) : result.extraDataSets.get(i - result.dataSets.size());
            tableNames[i] = dataSet.name;
            tableRows[i] = headersOnly ? Integer.valueOf(0) : Integer.valueOf(dataSet.rowCount());
            tableDefaultIncluded[i] = 1;
            tableCols[i] = dataSet.columns.length;
            
            final StringBuilder tags = new StringBuilder();
            final String indexColumnName = dataSet.getIndexColumnName();
            // Tags form one string of name:tag; entries. For index column id and POINT column loc
            // it becomes id:primarykey;loc:geopoint;id:geoname;loc:relates_id;id:relates_loc;,
            // while other column types add nothing.
            tags.append(indexColumnName == null ? "" : escape(dataSet.getIndexColumnName()) + ":primarykey;");
            for (int col = 0; col < dataSet.columns.length; ++col) {
                final DataSet.FieldType type = dataSet.getColumnType(col);
                final String columnName = dataSet.getColumnName(col);
                switch (type) {
                    case POINT:
                        tags.append(escape(columnName)).append(':').append("geopoint;");
                        if (indexColumnName != null) tags.append(escape(indexColumnName)).append(':').append("geoname;");
                        tags.append(buildRelation(columnName, indexColumnName));
                        break;
                    case POLYGON:
                        tags.append(escape(columnName)).append(':').append("geopolygon;");
                        if (indexColumnName != null) tags.append(escape(indexColumnName)).append(':').append("geoname;");
                        tags.append(buildRelation(columnName, indexColumnName));
                        break;
                    case LINE:
                        tags.append(escape(columnName)).append(':').append("geoline;");
                        if (indexColumnName != null) tags.append(escape(indexColumnName)).append(':').append("geoname;");
                        tags.append(buildRelation(columnName, indexColumnName));
                        break;
                }
            }
            tableTags[i] = tags.toString();
        }
        
        final Object[] values = {
            tableNames,
            tableRows,
            tableDefaultIncluded,
            tableCols,
            tableTags
        };
        // With no tables the descriptor table is left out, though the header still reports
        // NumDataTables as 0.
        if (numTables > 0) {
            DataSetWriter2.writeNewline(printStream);
            DataSetWriter2.writeTable(ResultWriter.tableNames, ResultWriter.tableTypes, values, numTables, printStream, resultEncoding);
        }
    }
    
    private String buildRelation(String from, String to) {
        // Without an index column no relation pair is written, since a relation needs both ends.
        if (from == null || to == null) return "";
        return escape(from) + ":relates_" + escape(to) + ';'
             + escape(to) + ":relates_" + escape(from) + ';';
    }
    
    private static String escape(String s) {
        return StringUtils.replaceEach(s, separators, escapedSeparators);
    }
    
    private static void writeText(String requestedVersion, PrintStream printStream) {
        // A null version is written as an empty string, so the trailing length-prefixed field is
        // always present.
        if (requestedVersion == null) requestedVersion = "";
        DataSetWriter2.writeLengthPrefixedString(requestedVersion, printStream);
    }
}

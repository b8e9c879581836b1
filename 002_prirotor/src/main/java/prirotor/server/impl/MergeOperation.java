package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.datasource.DataSet.FieldType;
import com.mivalor.geoanalytics.operations.OperationResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;

/**
 * Merges the columns of a second dataset into the rows of a first dataset, joined on a key column.
 */
public final class MergeOperation extends BaseOperation {

    private DataSet leftSet;
    
    private DataSet rightSet;
    
    private List<String> leftFields;
    private List<String> rightFields;
    private List<String> mergedNames; // Names for all columns in result data

    private int keyIndex = 0;
    
    private List<String> unjoinedRows;
    /** The indices of the unjoined rows in sorted order. */
    private List<Integer> unjoinedIndices;
    
    private FieldType[] fieldTypes;
    private Object[] values;
    
    /**
     * Right columns are appended after the left ones; key lookups go through the right dataset's
     * index.
     */
    public MergeOperation(DataSet dataSet1, DataSet dataSet2, String joinColumn) {
        leftSet = dataSet1;
        rightSet = dataSet2;
        try {
            keyIndex = dataSet1.indexOfColumn(joinColumn);
        } catch (DataSetException ex) {
            // An unknown join column cannot be merged on.
            throw new IllegalArgumentException("Unknown join column " + joinColumn, ex);
        }
        
        leftFields = new ArrayList<>();
        rightFields = new ArrayList<>();
        mergedNames = new ArrayList<>();
        unjoinedRows = new ArrayList<>();
        unjoinedIndices = new ArrayList<>();
        
        leftFields.addAll(Arrays.asList(leftSet.columnNames));

        mergedNames.addAll(Arrays.asList(leftSet.columnNames));
        
        rightFields.addAll(Arrays.asList(rightSet.columnNames));

        int rightIndexIx = -1;
        for (String field2: rightFields) {
            int ix = leftFields.indexOf(field2);
            if (ix >= 0) {
                // The right index column is dropped, since its values match the left key.
                if (field2.equals(rightSet.getIndexColumnName())) {
                    rightIndexIx = rightFields.indexOf(field2);
                    continue;
                } else {
                    // A name clash gives both copies a dataset prefix, and the left copy keeps its
                    // position.
                    mergedNames.remove(ix);
                    mergedNames.add(ix,
                                    leftSet.name + "." + field2);
                    mergedNames.add(
                                    rightSet.name + "." + field2);
                }
            } else {
                mergedNames.add(field2);
            }
        }
        
        if (rightIndexIx >= 0) {
            rightFields.remove(rightIndexIx);
        }
    }
    
    @Override
    public String getOperationName() {
        return "Merge";
    }
    
    @Override
    public OperationResult execute() throws ServerException {
        // Build data structures to hold results.
        int totalColumns = leftFields.size() + rightFields.size();
        fieldTypes = new FieldType[totalColumns];
        values = new Object[totalColumns];
        
        for (int ix = 0; ix < leftFields.size(); ++ix) {
            String name = leftFields.get(ix);
            FieldType type = leftSet.getColumnType(name);
            fieldTypes[ix] = type;
            if (type == FieldType.BOOLEAN) {
                values[ix] = leftSet.getBooleanColumn(name);
            } else if (type == FieldType.NUMBER) {
                values[ix] = leftSet.getNumberColumn(name);
            } else {
                values[ix] = leftSet.getObjectColumn(name);
            }
        }

        // keyIndex is never -1 as set in the constructor, so the right columns are always
        // allocated and joined.
        if (keyIndex != -1) {
            int nRows = leftSet.rowCount();
            for (int ix = 0; ix < rightFields.size(); ++ix) {
                String name = rightFields.get(ix);
                FieldType type = rightSet.getColumnType(name);
                int mappedIx = leftFields.size() + ix;
                fieldTypes[mappedIx] = type;
                switch (type) {
                    case STRING:
                        // Rows that are never joined keep their defaults (null, false or 0.0)
                        // until compactColumns removes them.
                        values[mappedIx] = new String[nRows];
                        break;

                    case INT:
                        values[mappedIx] = new Integer[nRows];
                        break;

                    case BOOLEAN:
                        values[mappedIx] = new boolean[nRows];
                        break;

                    case NUMBER:
                        values[mappedIx] = new double[nRows];
                        break;

                    case POINT:
                        values[mappedIx] = new Point[nRows];
                        break;

                    case LINE:
                        values[mappedIx] = new MultiLineString[nRows];
                        break;

                    case POLYGON:
                        values[mappedIx] = new MultiPolygon[nRows];
                        break;

                    default:
                        throw new OperationException("The column " + name
                                                           + " is of an unknown type "
                                                           + type);
                }
            }

            collectUnjoined();
        }
        compactColumns();
        
        String[] mergedArray = mergedNames.toArray(new String[mergedNames.size()]);
        // The index column name is taken from mergedNames at the left index position, which clash
        // renaming before it can shift.
        String indexName = (mergedArray.length == 0) ? null : mergedArray[leftSet.indexColumn];
        DataSet result = new DataSet(leftSet.name, mergedArray,
                                     fieldTypes, indexName, values);
        OperationResult opResult = new OperationResult(result);
        
        result.attributes = leftSet.attributes;
        if (unjoinedRows.size() > 0) {
            opResult.addDataSet(new DataSet("RowsNotJoined",
                                            new String[] {indexName}, new FieldType[] {FieldType.STRING},
                                            indexName, unjoinedRows));
        }
        
        return opResult;
    }

    /**
     * Collect rows not joined, and copy other rows if joining dataSets.
     * 
     * @throws DataSetException if a problem occurs accessing data.
     */
    private void collectUnjoined() throws DataSetException {
        String[] keyColumn = leftSet.getStringColumn(keyIndex);
        for (int ix = 0; ix < keyColumn.length; ++ix) {
            String key = keyColumn[ix];
            // The key is matched case-insensitively against the right dataset's index; a miss
            // marks the left row as unjoined.
            int rightIx = rightSet.indexOfColumnIgnoreCase(key);
            int leftIx = ix;
            if ((rightIx != -1) && (leftIx != -1)) {
                copyJoinedRow(rightIx, leftIx);
            } else {
                unjoinedRows.add(key);
                unjoinedIndices.add(leftIx);
            }
        }
    }

    /**
     * Copy rows from right dataset into merged set, for case when joining two datasets.
     * 
     * @param rightIx The row in source rightSet.
     * @param leftIx The row index in result set.
     * @throws DataSetException if a problem occurs accessing data.
     */
    private void copyJoinedRow(int rightIx, int leftIx) throws DataSetException {
        for (int ix = 0; ix < rightFields.size(); ++ix) {
            String name = rightFields.get(ix);
            FieldType type = rightSet.getColumnType(name);
            int mappedIx = leftFields.size() + ix;
            if (type == FieldType.BOOLEAN) {
                ((boolean[]) values[mappedIx])[leftIx] = rightSet.getBooleanColumn(name)[rightIx];
            } else if (type == FieldType.NUMBER) {
                ((double[]) values[mappedIx])[leftIx] = rightSet.getNumberColumn(name)[rightIx];
            } else {
                ((Object[]) values[mappedIx])[leftIx] = rightSet.getObjectColumn(name)[rightIx];
            }
        }
    }
    
    /**
     * Remove rows that were unjoined from column vectors.
     * 
     * @throws OperationException if problems occur accessing data.
     */
    @SuppressWarnings("unchecked")
    private void compactColumns() throws OperationException {
        if (unjoinedIndices.size() == 0) {
            return;
        }
        
        // The compaction loops need ascending indices, because they walk them alongside the rows.
        Collections.sort(unjoinedIndices);
        for (int ix = 0; ix < values.length; ++ix) {
            FieldType type = fieldTypes[ix];
            switch (type) {
                case STRING:
                    values[ix] = compactArray((String[]) values[ix]);
                    break;

                case INT:
                    values[ix] = compactArray((Integer[]) values[ix]);
                    break;

                case BOOLEAN:
                    values[ix] = compactBooleans((boolean[]) values[ix]);
                    break;

                case NUMBER:
                    values[ix] = compactNumbers((double[]) values[ix]);
                    break;

                case POINT:
                    values[ix] = compactArray((Point[]) values[ix]);
                    break;

                case LINE:
                    values[ix] = compactArray((MultiLineString[]) values[ix]);
                    break;

                case POLYGON:
                    values[ix] = compactArray((MultiPolygon[]) values[ix]);
                    break;

                default:
                    throw new OperationException("The column "
                                                       + mergedNames.get(ix)
                                                       + " is of an unknown type "
                                                       + type);
            }
        }
    }

    /**
     * Compact values for an array of an object type.
     * 
     * @param array The array with some of the values no longer needed.
     * @return The array compacted to length with required values at start.
     */
    private <T> T[] compactArray(T[] array) {
        int offset = 0;
        // The loop shifts kept rows down by the number of skipped rows. With unjoined {1,3} and
        // five rows, rows 0, 2 and 4 remain, giving length 3.
        int unusedIx = unjoinedIndices.get(0);
        for (int ix = 0; ix < array.length; ++ix) {
            if (ix == unusedIx) {
                ++offset;
                // After the last unjoined index, -1 never matches a row, so everything after it is
                // kept.
                unusedIx = nextUnjoinedIndex(offset);
            } else {
                array[ix - offset] = array[ix];
            }
        }
        
        return Arrays.copyOf(array, array.length - offset);
    }

    /**
     * Get the next unused row index.
     * 
     * @param displacement The row displacement index to get.
     * @return The index of the requested displacement, or -1 if there is none.
     */
    private int nextUnjoinedIndex(int displacement) {
        return (displacement < unjoinedIndices.size()) ?
                unjoinedIndices.get(displacement) : -1;
    }

    /**
     * Compact values for a boolean array.
     * 
     * @param array The array with some of the values no longer needed.
     * @return The array compacted to length with required values at start.
     */
    private boolean[] compactBooleans(boolean[] array) {
        int offset = 0;
        // This is the same shift as compactArray, for primitive booleans.
        int unusedIx = unjoinedIndices.get(0);
        for (int ix = 0; ix < array.length; ++ix) {
            if (ix == unusedIx) {
                ++offset;
                unusedIx = nextUnjoinedIndex(offset);
            } else {
                array[ix - offset] = array[ix];
            }
        }
        
        return Arrays.copyOf(array, array.length - offset);
    }

    /**
     * Compact values for a number (double) array.
     * 
     * @param array The array with some of the values no longer needed.
     * @return The array compacted to length with required values at start.
     */
    private double[] compactNumbers(double[] array) {
        int offset = 0;
        // This is the same shift as compactArray, for primitive doubles.
        int unusedIx = unjoinedIndices.get(0);
        for (int ix = 0; ix < array.length; ++ix) {
            if (ix == unusedIx) {
                ++offset;
                unusedIx = nextUnjoinedIndex(offset);
            } else {
                array[ix - offset] = array[ix];
            }
        }
        
        return Arrays.copyOf(array, array.length - offset);
    }

    @Override
    public OperationResult buildResult() throws OperationException {
        // Merge offers no build-only result.
        return null;
    }
}

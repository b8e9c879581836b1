/*
 * Holds a named table as one array per column, each tagged with a FieldType, and answers typed,
 * name-based and spatial queries over it. Both constructors turn caller input (object arrays,
 * primitive arrays or lists) into boxed arrays, so every getter, rowCount and toString can cast a
 * column straight to Boolean[], Integer[], Double[], String[] or a geometry array. The first
 * point, line or polygon column is the geometry column, used by the spatial index and the
 * envelope. The spatial index, the envelope and the index-value lookup map are built on first use
 * and then reused, so later changes to the column arrays do not reach them.
 */
package com.mivalor.geoanalytics.datasource;

import com.mivalor.geoanalytics.geometry.Crs;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.index.SpatialIndex;
import org.locationtech.jts.index.strtree.STRtree;

import prirotor.server.impl.DataSetException;

public final class DataSet
{
    public enum FieldType
    {
        STRING, INT, NUMBER, BOOLEAN, POINT, LINE, POLYGON, WKT, LATITUDE, LONGITUDE
    }

    /**
     * One array per column, all of the same length; after construction each holds boxed values or
     * geometries, never primitives.
     */
    public final Object[] columns;
    public final String[] columnNames;

    public final FieldType[] columnTypes;
    public final String name;
    public final int indexColumn;

    public final int geometryIndex;
    /**
     * Reference system of the geometries; the constructors never set it, so it stays WGS84 unless
     * a caller assigns it, and addColumn carries it over.
     */
    public Crs crs = Crs.WGS84;

    /**
     * Lazy caches: built by the first queryIndex, getEnvelope or indexOfColumnIgnoreCase call
     * respectively, and not rebuilt afterwards.
     */
    private SpatialIndex spatialIndex;
    private Envelope envelope;
    private Map<String, Integer> lowerCaseIndexMap;

    /**
     * Free-form metadata; neither constructor fills it, so it is null until assigned, and
     * addColumn shares the same map with the copy.
     */
    public Map<String, String> attributes;

    public DataSet(final String name,
                   final String[] columnNames, final FieldType[] columnTypes,
                   final String indexColumn,
                   final Object[] columns) throws DataSetException
    {
        // Conversion runs before any field is set and rewrites the caller's array in place, boxing
        // primitive columns and turning lists into typed arrays, and that same array becomes
        // this.columns.
        convertColumns(columnNames, columnTypes, columns);
        this.columns = columns;
        this.columnNames = columnNames;
        this.columnTypes = columnTypes;
        this.geometryIndex = findGeometryColumn(columnTypes);
        this.name = name;
        // The index column is resolved last because indexOfColumn reads columnNames and name,
        // which must already be assigned; a null name picks column 0, and an unknown name throws.
        this.indexColumn = indexColumn == null ? 0 : indexOfColumn(indexColumn);
    }

    public DataSet(final String name,
                   final String[] columnNames, final FieldType[] columnTypes,
                   final String indexColumn,
                   final List<?>... columns) throws DataSetException
    {
        // Here a fresh outer array is built from the lists, so the caller's varargs array is not
        // rewritten.
        this.columns = listsToArrays(columnNames, columnTypes, columns);
        this.columnNames = columnNames;
        this.columnTypes = columnTypes;
        this.geometryIndex = findGeometryColumn(columnTypes);
        this.name = name;
        this.indexColumn = indexColumn == null ? 0 : indexOfColumn(indexColumn);
    }

    /**
     * Returns the first POINT, LINE or POLYGON column, or -1; WKT, LATITUDE and LONGITUDE columns
     * do not count as geometry. With types {STRING, POLYGON, POINT} the result is 1.
     */
    private static int findGeometryColumn(final FieldType[] columnTypes)
    {
        for (int i = 0; i < columnTypes.length; i++) {
            if (columnTypes[i] == FieldType.POINT || columnTypes[i] == FieldType.LINE
                    || columnTypes[i] == FieldType.POLYGON)
                return i;
        }
        return -1;
    }

    @SuppressWarnings("All")
    public final long estimateSize() {
        final int l = rowCount();
        long size = 0;
        for (int c = 0; c < columns.length; c++) {
            final FieldType type = columnTypes[c];
            Object column = columns[c];
            switch (type) {
                case BOOLEAN:
                case INT:
                    size += l * (Integer.BYTES + 4 * 4);
                    break;
                case NUMBER:
                    size += l * (Long.BYTES + 4 * 4);
                    break;
                case STRING:
                    String[] strings = (String[]) column;
                    for (int i = 0; i < l; i++)
                        if (strings[i] != null)
                            // The char in a string needs two bytes:
                            size += 2 * strings[i].length() + (4 * 4);
                    break;
                case POINT:
                    // estimated fixed size of a Point
                    size += 96L * l;
                    break;
                case POLYGON:
                    // A polygon with 5 points adds 16 + 120 + 24 + 2 * 8 * 5 = 240 bytes.
                    MultiPolygon[] multiPolygons = (MultiPolygon[]) column;
                    for (int i = 0; i < l; i++)
                        if (multiPolygons[i] != null)
                            // fixed overhead plus two 8 byte ordinates per point
                            size += 16 + 120 + 24 + 2 * 8 * multiPolygons[i].getNumPoints();
                    break;
                case LINE:
                    MultiLineString[] multiLineString = (MultiLineString[]) column;
                    for (int i = 0; i < l; i++)
                        if (multiLineString[i] != null)
                            size += 16 + 80 + 24 + 2 * 8
                                    * multiLineString[i].getNumPoints();
                    break;
            }
        }
        return size;
    }

    /**
     * Makes every column an array of the matching boxed or geometry type, writing results back
     * into the given array; a column that is neither an object array, a primitive array nor a
     * list, including null, is rejected.
     */
    private static void convertColumns(
            final String[] columnName, final FieldType[] columnTypes, final Object[] columns)
            throws DataSetException
    {
        checkColumnSizes(columnName, columnTypes, columns);
        for (int c = 0; c < columnTypes.length; c++) {
            final FieldType type = columnTypes[c];
            Object column = columns[c];
            // Object arrays are not copied; the cast only checks at run time that the array's
            // element type fits the declared type, so an Integer[] declared NUMBER ends in a
            // DataSetException. Any other type, such as WKT or LATITUDE, is refused by the default
            // branch.
            if (column instanceof Object[]) {
                try {
                    switch (type) {
                        case BOOLEAN:
                            columns[c] = (Boolean[]) column;
                            break;
                        case INT:
                            columns[c] = (Integer[]) column;
                            break;
                        case NUMBER:
                            columns[c] = (Double[]) column;
                            break;
                        case STRING:
                            columns[c] = (String[]) column;
                            break;
                        case POINT:
                            columns[c] = (Point[]) column;
                            break;
                        case POLYGON:
                            columns[c] = (MultiPolygon[]) column;
                            break;
                        case LINE:
                            columns[c] = (MultiLineString[]) column;
                            break;
                        default:
                            throw new DataSetException(
                                "The column " + c + " is of an unknown type " + column.getClass());
                    }
                }
                catch (ClassCastException cce) {
                    throw new DataSetException("The column " + c + " is expected to be a " + type
                            + " but is a " + column.getClass() + ".", cce);
                }
            }
            else if (column instanceof int[]) {
                // A primitive array is replaced by a new boxed array of the same length only when
                // its type matches the declared one: an int[] must be declared INT, a double[]
                // NUMBER, a boolean[] BOOLEAN.
                if (type.equals(FieldType.INT)) {
                    try {
                        Integer[] boxedIntArray = new Integer[((int[]) column).length];

                        for (int i = 0; i < ((int[]) column).length; i++) {
                            boxedIntArray[i] = ((int[]) column)[i];
                        }
                        columns[c] = boxedIntArray;
                    }
                    catch (ClassCastException cce) {
                        throw new DataSetException("The column " + c + " is expected to be a "
                                + type + " but is a " + column.getClass() + ".", cce);
                    }
                }
            }
            else if (column instanceof double[]) {
                if (type.equals(FieldType.NUMBER)) {
                    try {
                        Double[] boxedDoubleArray = new Double[((double[]) column).length];

                        for (int i = 0; i < ((double[]) column).length; i++) {
                            boxedDoubleArray[i] = ((double[]) column)[i];
                        }
                        columns[c] = boxedDoubleArray;
                    }
                    catch (ClassCastException cce) {
                        throw new DataSetException("The column " + c + " is expected to be a "
                                + type + " but is a " + column.getClass() + ".", cce);
                    }
                }
            }
            else if (column instanceof boolean[]) {
                if (type.equals(FieldType.BOOLEAN)) {
                    try {
                        Boolean[] boxedBooleanArray = new Boolean[((boolean[]) column).length];

                        for (int i = 0; i < ((boolean[]) column).length; i++) {
                            boxedBooleanArray[i] = ((boolean[]) column)[i];
                        }
                        columns[c] = boxedBooleanArray;
                    }
                    catch (ClassCastException cce) {
                        throw new DataSetException("The column " + c + " is expected to be a "
                                + type + " but is a " + column.getClass() + ".", cce);
                    }
                }
            }
            else if (column instanceof List) {
                columns[c] = listToArray(c, type, (List<?>) column);
            }
            else
                throw new DataSetException("The column " + c + " is not an array.");
        }
    }

    /**
     * Checks only that names, types and columns have the same count; the row lengths of the
     * columns are not compared.
     */
    private static void checkColumnSizes(
            final String[] columnName, final FieldType[] columnTypes, final Object[] columns)
            throws DataSetException
    {
        if (columnTypes.length != columns.length || columnName.length != columns.length)
            throw new DataSetException(
                    "The size of columnNames, columnTypes and number of columns is not the same.");
    }

    private static Object[] listsToArrays(final String[] columnName,
                                          final FieldType[] columnTypes, final List<?>[] columns) throws DataSetException
    {
        checkColumnSizes(columnName, columnTypes, columns);
        final Object[] columnArrays = new Object[columns.length];
        for (int c = 0; c < columnTypes.length; c++) {
            columnArrays[c] = listToArray(c, columnTypes[c], columns[c]);
        }
        return columnArrays;
    }

    /**
     * Copies the list into a new array whose element class follows the field type, sized to the
     * list, so the result can later be cast to that exact array type.
     */
    private static Object listToArray(
            final int c, final FieldType fieldType, final List<?> list) throws DataSetException
    {
        try {
            switch (fieldType) {
                case BOOLEAN:
                    return list.toArray(new Boolean[list.size()]);
                case INT:
                    return list.toArray(new Integer[list.size()]);
                case NUMBER:
                    return list.toArray(new Double[list.size()]);
                case STRING:
                    return list.toArray(new String[list.size()]);
                case POINT:
                    return list.toArray(new Point[list.size()]);
                case POLYGON:
                    return list.toArray(new MultiPolygon[list.size()]);
                case LINE:
                    return list.toArray(new MultiLineString[list.size()]);
                default:
                    throw new DataSetException(
                            "The column " + c + " is of an unknown type " + fieldType);
            }
        }
        catch (ClassCastException cce) {
            throw new DataSetException("The column " + c + " is expected to be a " + fieldType
                    + " but is a " + list.getClass() + ".", cce);
        }
    }

    /**
     * The row count is the length of the first column, on the assumption that all columns are
     * equally long; no columns gives 0, and a first column of a type outside the switch also gives
     * 0.
     */
    public final int rowCount()
    {
        if (columns.length == 0)
            return 0;
        final FieldType type = columnTypes[0];
        switch (type) {
            case BOOLEAN:
                return ((Boolean[]) columns[0]).length;
            case INT:
                return ((Integer[]) columns[0]).length;
            case NUMBER:
                return ((Double[]) columns[0]).length;
            case STRING:
                return ((String[]) columns[0]).length;
            case POINT:
                return ((Point[]) columns[0]).length;
            case POLYGON:
                return ((MultiPolygon[]) columns[0]).length;
            case LINE:
                return ((MultiLineString[]) columns[0]).length;
            default:
                return 0;
        }
    }

    /**
     * Gives the geometry column's position, or throws when findGeometryColumn found none.
     */
    public final int requireGeometryColumn() throws DataSetException
    {
        if (geometryIndex == -1)
            throw new DataSetException("The dataset " + name + " does not contain any geometries.");
        return geometryIndex;
    }

    /**
     * Returns the index column itself, not a copy; it must be stored as String[], so an INT index
     * column (Integer[]) ends here in a DataSetException.
     */
    public final String[] getIndexValues() throws DataSetException
    {
        try {
            return (String[]) columns[indexColumn];
        }
        catch (ClassCastException cce) {
            throw new DataSetException("The data set '" + name + "' has a non string index '"
                    + columnNames[indexColumn]
                    + "' or is missing an index. This is most likly due to trying to create a dataset without an index column.");
        }
    }

    /**
     * Each typed getter checks the declared type before casting and hands back the stored array,
     * so writes to the result change this data set.
     */
    public final String[] getStringColumn(int index) throws DataSetException
    {
        if (columnTypes[index] != FieldType.STRING)
            throw new DataSetException("Column '" + columnNames[index]
                    + "' was expected to be of type STRING, not " + columnTypes[index] + ".");
        return (String[]) columns[index];
    }

    public final String[] getStringColumn(String columnName) throws DataSetException
    {
        return getStringColumn(indexOfColumn(columnName));
    }

    public final Double[] getNumberColumn(int index) throws DataSetException
    {
        if (columnTypes[index] != FieldType.NUMBER)
            throw new DataSetException("Column '" + columnNames[index]
                    + "' was expected to be of type NUMBER, not " + columnTypes[index] + ".");
        return (Double[]) columns[index];
    }

    public final Double[] getNumberColumn(String columnName) throws DataSetException
    {
        return getNumberColumn(indexOfColumn(columnName));
    }

    public final Boolean[] getBooleanColumn(int index) throws DataSetException
    {
        if (columnTypes[index] != FieldType.BOOLEAN)
            throw new DataSetException("Column '" + columnNames[index]
                    + "' was expected to be of type BOOLEAN, not " + columnTypes[index] + ".");
        return (Boolean[]) columns[index];
    }

    public final Boolean[] getBooleanColumn(String columnName) throws DataSetException
    {
        return getBooleanColumn(indexOfColumn(columnName));
    }

    public final MultiPolygon[] getPolygonColumn(int index) throws DataSetException
    {
        if (columnTypes[index] != FieldType.POLYGON)
            throw new DataSetException("Column '" + columnNames[index]
                    + "' was expected to be of type POLYGON, not " + columnTypes[index] + ".");
        return (MultiPolygon[]) columns[index];
    }

    public final Point[] getPointColumn(int index) throws DataSetException
    {
        if (columnTypes[index] != FieldType.POINT) {
            throw new DataSetException("Column '" + columnNames[index]
                    + "' was expected to be of type POINT, not " + columnTypes[index] + ".");
        }
        return (Point[]) columns[index];
    }

    public final Point[] getPointColumn(String columnName) throws DataSetException
    {
        return getPointColumn(indexOfColumn(columnName));
    }

    /**
     * Casting to Geometry[] works for point, line and polygon columns because Java arrays are
     * covariant and Point, MultiLineString and MultiPolygon are all Geometry subclasses.
     */
    private Geometry[] getGeometryColumn(int index) throws DataSetException
    {
        if (columnTypes[index] != FieldType.POINT && columnTypes[index] != FieldType.LINE
                && columnTypes[index] != FieldType.POLYGON)
            throw new DataSetException("Column '" + columnNames[index]
                    + "' was expected to be a geometry, not " + columnTypes[index] + ".");
        return (Geometry[]) columns[index];
    }

    public final Geometry[] getGeometries() throws DataSetException
    {
        return getGeometryColumn(requireGeometryColumn());
    }

    /**
     * No type check is needed: after conversion every column is some kind of Object[].
     */
    public final Object[] getObjectColumn(int index)
    {
        return (Object[]) columns[index];
    }

    public final Object[] getObjectColumn(String columnName) throws DataSetException
    {
        return getObjectColumn(indexOfColumn(columnName));
    }

    /**
     * Returns the row numbers whose geometry envelope intersects the given envelope; the index is
     * built from all geometries on the first call and kept for later ones.
     */
    public final List<Integer> queryIndex(Envelope envelop) throws DataSetException
    {
        if (spatialIndex == null) {
            spatialIndex = buildSpatialIndex();
        }
        return spatialIndex.query(envelop);
    }

    private SpatialIndex buildSpatialIndex() throws DataSetException
    {
        // Each geometry is inserted with its row position as the item, which is why queries return
        // row numbers rather than geometries.
        final SpatialIndex index = new STRtree();
        final Geometry[] geometries = getGeometryColumn(geometryIndex);
        for (int i = 0; i < geometries.length; i++) {
            index.insert(geometries[i].getEnvelopeInternal(), i);
        }
        return index;
    }

    /**
     * Unlike the name-based lookups, an index outside the range gives null instead of an
     * exception.
     */
    public final FieldType getColumnType(int index)
    {
        if (columnTypes == null)
            return null;
        if (index < 0 || index >= columnTypes.length)
            return null;
        return columnTypes[index];
    }

    public final FieldType getColumnType(String name) throws DataSetException
    {
        return getColumnType(indexOfColumn(name));
    }

    /**
     * The match ignores case, so "Name" finds a column called "NAME".
     */
    public final boolean hasColumn(String name)
    {
        if (columnNames == null)
            return false;
        for (final String columnName : columnNames)
            if (name.equalsIgnoreCase(columnName))
                return true;
        return false;
    }

    /**
     * Case-insensitive lookup returning the first matching column; an unknown name or missing
     * names throw, each time with the same numeric code passed to the exception.
     */
    public final int indexOfColumn(String name) throws DataSetException
    {
        if (columnNames == null)
            throw new DataSetException(
                    "Trying to get unknown column name: " + name + " in the dataset " + this.name,
                    473);
        for (int i = 0; i < columnNames.length; i++) {
            if (name.equalsIgnoreCase(columnNames[i]))
                return i;
        }
        throw new DataSetException(
                "Trying to get unknown column name: " + name + " in the dataset " + this.name,
                473);
    }

    /**
     * A range check, so a bad index gives a DataSetException rather than an array exception.
     */
    public final String getColumnName(int index) throws DataSetException
    {
        if (index < 0 || index >= columnNames.length)
            throw new DataSetException(
                    "There is no column with index " + index + ".");
        return columnNames[index];
    }

    /**
     * Despite matching column names elsewhere, this looks up a value of the index column and
     * returns its row number, ignoring case, or -1 when absent. The map is filled from all index
     * values on the first call; if two values differ only in case, the later row overwrites the
     * earlier, so "A" in row 0 and "a" in row 3 both map to 3.
     */
    public final int indexOfColumnIgnoreCase(String name) throws DataSetException
    {
        int index;
        if (lowerCaseIndexMap == null) {
            lowerCaseIndexMap = new HashMap<String, Integer>();
            final String[] list = getIndexValues();
            final int l = list.length;
            for (int i = 0; i < l; i++) {
                lowerCaseIndexMap.put(list[i].toLowerCase(), i);
            }
        }
        final Integer mappedIndex = lowerCaseIndexMap.get(name.toLowerCase());
        if (mappedIndex == null) {
            index = -1;
        }
        else {
            index = mappedIndex;
        }
        return index;
    }

    /**
     * A STRING column is returned as stored, not copied; NUMBER, INT and BOOLEAN columns are
     * turned into a new array with nulls kept as null, and any other type throws.
     */
    public final String[] getColumnAsStrings(String name) throws DataSetException
    {
        final int index = indexOfColumn(name);
        if (columnTypes[index] == FieldType.STRING)
            return (String[]) columns[index];

        final int l = rowCount();
        final String[] list = new String[l];
        if (columnTypes[index] == FieldType.NUMBER) {
            final Double[] d = ((Double[]) columns[index]);
            for (int i = 0; i < l; i++) {
                final Double dd = d[i];
                // Whole numbers drop the decimal part: 3.0 gives "3" and 2.5 gives "2.5". A value
                // outside the int range such as 1e10 fails the check because intValue caps it, so
                // it becomes "1.0E10".
                if (dd == null)
                    list[i] = null;
                else if (dd.intValue() == dd.doubleValue())
                    list[i] = Integer.toString(dd.intValue());
                else
                    list[i] = dd.toString();
            }
        }
        else if (columnTypes[index] == FieldType.INT) {
            final Integer[] d = ((Integer[]) columns[index]);
            for (int i = 0; i < l; i++) {
                final Integer dd = d[i];
                if (dd == null)
                    list[i] = null;
                else
                    list[i] = dd.toString();
            }
        }
        else if (columnTypes[index] == FieldType.BOOLEAN) {
            final Boolean[] d = ((Boolean[]) columns[index]);
            for (int i = 0; i < l; i++) {
                final Boolean dd = d[i];
                if (dd == null)
                    list[i] = null;
                else if (dd)
                    list[i] = "true";
                else
                    list[i] = "false";
            }
        }
        else
            throw new DataSetException("Can not convert column " + name + " to string");
        return list;
    }

    /**
     * Writes a header line of names with their types, then one line per row with values separated
     * by tabs; the row count comes from rowCount.
     */
    public final String toString()
    {
        final StringBuilder s = new StringBuilder();
        for (int c = 0; c < columnNames.length; c++)
            s.append(columnNames[c]).append(" (").append(columnTypes[c]).append(")\t");
        s.append("\n");
        final int rows = rowCount();
        for (int i = 0; i < rows; i++) {
            for (int c = 0; c < columnNames.length; c++) {
                switch (columnTypes[c]) {
                    case BOOLEAN:
                        s.append(((Boolean[]) columns[c])[i]);
                        break;
                    case INT:
                        s.append(((Integer[]) columns[c])[i]);
                        break;
                    case NUMBER:
                        s.append(((Double[]) columns[c])[i]);
                        break;
                    default:
                        s.append(((Object[]) columns[c])[i]);
                        break;
                }
                s.append("\t\t\t");
            }
            s.append('\n');
        }
        return s.toString();
    }

    /**
     * Returns a copy of this data set with one more column at the end; the index column, the
     * attributes and the reference system are kept.
     */
    public final DataSet addColumn(String columnName, Object[] values, FieldType type) throws DataSetException
    {
        // Arrays.copyOf only lengthens the outer arrays and leaves the new last slot empty until
        // it is filled below; the column arrays themselves are shared with this data set.
        final String[] names = Arrays.copyOf(columnNames, columnNames.length + 1);
        final FieldType[] types = Arrays.copyOf(columnTypes, columnTypes.length + 1);
        final Object[] data = Arrays.copyOf(columns, columns.length + 1);
        names[columnNames.length] = columnName;
        types[columnTypes.length] = type;
        data[columns.length] = values;
        // The new instance runs the full conversion, so the added column is type-checked against
        // its declared type; the index column is passed by name and found again, and the spatial
        // index and envelope caches start empty.
        final DataSet result = new DataSet(name, names, types, getIndexColumnName(), data);
        result.attributes = attributes;
        result.crs = crs;
        return result;
    }

    public final String getIndexColumnName()
    {
        // The constructors always give an index of 0 or higher, so null comes only from a negative
        // value.
        return indexColumn < 0 ? null : columnNames[indexColumn];
    }

    /**
     * The envelope starts empty and grows to cover each geometry's envelope; with no rows it stays
     * an empty JTS envelope. It is computed once and then reused.
     */
    public final Envelope getEnvelope() throws DataSetException
    {
        if (envelope == null) {
            final Geometry[] geometries = getGeometryColumn(geometryIndex);
            envelope = new Envelope();
            for (Geometry geometry : geometries) {
                envelope.expandToInclude(geometry.getEnvelopeInternal());
            }
        }
        return envelope;
    }

}

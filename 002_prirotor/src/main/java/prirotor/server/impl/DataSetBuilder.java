/*
 * Collects rows of typed attribute values into parallel column lists and turns them into a
 * DataSet. Callers add one value per field through the add methods, which find or create the
 * column via getColumn, append to it and charge an estimated byte cost against the context's byte
 * limit. endRow then checks the row and either commits it by raising the row count or rolls it
 * back. The names, types and values lists share one index per column, and each column's value for
 * the row in progress sits at position m_rowCount. build resolves or generates the key column,
 * copies each column into a typed array and empties the value lists.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.locationservice.LocationGeometryType;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

public class DataSetBuilder {
	/**
	 * Parallel to m_columnTypes and m_columnValues: position i in all three lists describes the
	 * same column.
	 */
	private final ArrayList<String> m_columnNames = new ArrayList<String>();

	private final ArrayList<DataSet.FieldType> m_columnTypes = new ArrayList<DataSet.FieldType>();

	private final ArrayList<ArrayList<?>> m_columnValues = new ArrayList<ArrayList<?>>();

	/**
	 * Number of committed rows; a value at this position in a column belongs to the row still
	 * being filled.
	 */
	private int m_rowCount = 0;

	private String m_indexField;

	private LocationGeometryType m_geometryType = null;

	private String m_name = "";

	private Double m_pendingLatitude;

	private Double m_pendingLongitude;

	private boolean m_hasLatitude;

	private boolean m_hasLongitude;

	private final DataSourceContext m_importerContext;

	/**
	 * Running estimate of the memory taken by added values, checked against the context's byte
	 * limit and reset by build.
	 */
	private int m_byteCounter = 0;

	private static final Logger s_logger = LogManager
			.getLogger(DataSetBuilder.class.getName());

	public DataSetBuilder(String indexField) {
		m_indexField = indexField;
		m_importerContext = DataSourceContext.DEFAULT;
	}

	public DataSetBuilder(String indexField,
			DataSourceContext importingContext) {
		m_indexField = indexField;
		m_importerContext = importingContext;
	}

	public final void reset() {
		m_pendingLatitude = null;
		m_pendingLongitude = null;
		m_hasLatitude = false;
		m_hasLongitude = false;
	}

	public final void endRow() throws DataSetException {
		// if this row contains some missing fields, rollback
		boolean rollback = false;
		// A null in any geometry column or in the key column drops the whole row instead of
		// committing it.
		for (int i = 0; i < m_columnTypes.size(); ++i) {
			DataSet.FieldType type = m_columnTypes.get(i);
			String name = m_columnNames.get(i);
			if (GeometryUtils.isGeometryField(type)
					|| name.equals(m_indexField)) {
				Object val = m_columnValues.get(i).get(m_rowCount);
				if (val == null) {
					rollback = true;
					break;
				}
			}
		}

		if (rollback) {
			rollbackRow();
			return;
		}

		// The count is raised before the limit check, so the check includes this row: with maxRows
		// 100, the 101st row raises the count to 101 and throws, and a maxRows of zero or less
		// disables the check.
		m_rowCount++;

		// verify if record limit has been exceeded
		if (m_importerContext.maxRows > 0
				&& m_rowCount > m_importerContext.maxRows)
			throw new DatasetLimitException(true, "",
					m_importerContext.maxRows);

		final int rowCount = m_rowCount;

		// check that all columns have an entry for this row
		for (int i = 0; i < m_columnValues.size(); ++i) {
			// After the commit, every column must hold exactly one value per committed row, so a
			// field that earlier rows set but this row did not is reported here.
			if (m_columnValues.get(i).size() != rowCount)
				throw new RuntimeException("Missing attribute " + m_columnNames.get(i) + ", object number " + (rowCount - 1));
		}

	}

	private void addBytes(int nBytes) throws DataSetException {
		m_byteCounter += nBytes;

		// As with the row limit, a byteLimit of zero or less switches this check off.
		if (m_importerContext.byteLimit > 0
				&& m_byteCounter > m_importerContext.byteLimit)
			throw new DatasetLimitException(false, "",
					m_importerContext.byteLimit);
	}

	/**
	 * Removes the value at the uncommitted position from each column that received one; committed
	 * rows and m_rowCount stay unchanged.
	 */
	public void rollbackRow() {
		for (ArrayList<?> col : m_columnValues) {
			if (col.size() > m_rowCount)
				col.remove(m_rowCount);
		}
	}

	public final void nextRow() {
		// Unlike endRow, this commits without checking for nulls, and it pads each short column
		// whose first element is a String with an empty string before the size check.
		m_rowCount++;

		// insert empty values for empty string fields
		for (ArrayList col : m_columnValues) {
			if (col.size() < m_rowCount)
				if (col.get(0) instanceof String)
					col.add("");
		}

		final int rowCount = m_rowCount;

		// check that all columns have an entry for this row
		for (int i = 0; i < m_columnValues.size(); ++i) {
			if (m_columnValues.get(i).size() != rowCount) {
				throw new RuntimeException(
						"Missing attribute " + m_columnNames.get(i)
								+ ", object number " + (rowCount - 1));
			}
		}
	}

	public final void fillRow() {
		// fill all empty slots with last value
		for (ArrayList col : m_columnValues) {
			// A column that got no value for the row in progress receives a copy of its own last
			// value, so an unset field repeats the previous row's value.
			if (col.size() < m_rowCount + 1)
				col.add(col.get(col.size() - 1));
		}
	}

	public final <T> ArrayList<T> getColumn(String name,
			DataSet.FieldType fieldType) throws DataSetException {
		// Returns the live list for the column, creating or retyping it as needed; callers append
		// to it directly, so each add call extends exactly one column.
		int idx = indexOf(name);

		// see if column already exists
		if (idx < 0) {
			ArrayList<T> arr = new ArrayList<T>();

			// if new string column and there is already data, fill
			// with empty string values
			if (m_rowCount > 0 && fieldType == DataSet.FieldType.STRING) {
				for (int i = 0; i < m_rowCount; ++i)
					arr.add((T) "");
			} else if (m_rowCount > 0) {
				throw new DataSetException(
						"All features must have the same attributes. Trying to add a new data column of type "
								+ fieldType.toString() + " with name " + name
								+ " at row " + (m_rowCount + 1));
			}
			m_columnValues.add(arr);
			m_columnNames.add(name);
			m_columnTypes.add(fieldType);
			return arr;
		} else if (fieldType != m_columnTypes.get(idx)) {
			final DataSet.FieldType existingType = m_columnTypes.get(idx);
			// A string column that holds no values yet is retyped and given a fresh list.
			if (existingType == DataSet.FieldType.STRING
					&& m_columnValues.get(idx).isEmpty()) {
				// a string column without any values yet takes the new type
				m_columnTypes.set(idx, fieldType);
				final ArrayList<T> arr = new ArrayList<T>();
				m_columnValues.set(idx, arr);
				return (ArrayList<T>) m_columnValues.get(idx);
			} else if ((existingType == DataSet.FieldType.LATITUDE || existingType == DataSet.FieldType.LONGITUDE)
					&& fieldType == DataSet.FieldType.NUMBER) {
				// latitude and longitude columns accept plain numbers
			} else if (existingType == DataSet.FieldType.STRING && 
					(fieldType == DataSet.FieldType.NUMBER ||
					fieldType == DataSet.FieldType.BOOLEAN ||
					fieldType == DataSet.FieldType.INT) &&
					allEmpty((ArrayList<String>) m_columnValues.get(idx))) {
				// allow type conversion when  old values are empty
				m_columnTypes.set(idx, fieldType);
				// Example: a string column holding "", null and "" asked for NUMBER becomes a
				// NUMBER column of three nulls, so earlier rows keep one entry each.
				final ArrayList<T> arr;
				int numVals = m_columnValues.get(idx).size();
				switch(fieldType) {
				case INT: arr = (ArrayList<T>) new ArrayList<Double>(); break;
				case NUMBER: arr = (ArrayList<T>) new ArrayList<Double>(); break;
				case BOOLEAN: arr = (ArrayList<T>) new ArrayList<Boolean>(); break;
				default: throw new DataSetException(String.format(
						"Type mismatch with values (all previous empty) in column \"%s\": Expected \"%s\" but found \"%s\" at row %d",
						name, fieldType, existingType, m_rowCount + 1));
				}
				for (int i = 0; i < numVals; ++i) arr.add(null);
				m_columnValues.set(idx, arr);
			} else
				throw new DataSetException(
					String.format(
						"Type mismatch with values in column \"%s\": Expected \"%s\" but found \"%s\" at row %d",
						name, fieldType, existingType, m_rowCount + 1));
		}
		return (ArrayList<T>) m_columnValues.get(idx);
	}

	/**
	 * Null and empty strings both count as empty, and an empty list counts as all empty.
	 */
	private static boolean allEmpty(ArrayList<String> attrib) {
		for (String str: attrib) {
			if (str != null && !str.isEmpty())
				return false;
		}
		return true;
	}

	/**
	 * Linear search that returns the first matching position, or -1 when the name is unknown.
	 */
	private int indexOf(String name) {
		for (int i = 0; i < m_columnNames.size(); ++i) {
			if (name.equals(m_columnNames.get(i)))
				return i;
		}
		return -1;
	}

	public final void addNull(String field, DataSet.FieldType type)
			throws DataSetException {
		getColumn(field, type).add(null);
		addBytes(8);
	}

	public final void addGeometry(String key, Geometry value)
			throws DataSetException {
		// Multi geometries are stored as they are, while a single LineString or Polygon is first
		// wrapped into its multi form; any other type, or null, is rejected.
		if (value instanceof Point)
			addPoint(key, (Point) value);
		else if (value instanceof MultiLineString)
			addLine(key, (MultiLineString) value);
		else if (value instanceof MultiPolygon)
			addPolygon(key, (MultiPolygon) value);
		else if (value instanceof LineString) {
			MultiLineString ml = GeometryUtils
					.toMultiLineString((LineString) value);
			addLine(key, ml);
		} else if (value instanceof Polygon) {
			MultiPolygon mp = GeometryUtils
					.toMultiPolygon(new Polygon[]{(Polygon) value});
			addPolygon(key, mp);
		} else {
			String type = (value == null) ? "null" : value.getGeometryType();
			throw new DataSetException("Unsupported geometry type '"
					+ type + "'");
		}
	}

	public final void addString(String field, String value)
			throws DataSetException {
		// Example cost: "abc" charges 3 * 2 + 16 = 22 bytes, and a null string charges 16.
		getColumn(field, DataSet.FieldType.STRING).add(value);
		// 2 bytes per character plus the fixed size of the object
		addBytes((value == null ? 0 : value.length()) * 2 + 16);
	}

	public final void addPoint(String field, Point geom)
			throws DataSetException {
		// Geometry values can never serve as the key; the line and polygon adders reject the key
		// field the same way.
		if (field.equals(m_indexField)) {
			throw new DataSetException(
					"It is not possible to use the point value of " + field
							+ " as an index.");
		}

		getColumn(field, DataSet.FieldType.POINT).add(geom);
		addBytes(96);
	}

	public final void addLine(String field, MultiLineString lines)
			throws DataSetException {

		if (field.equals(m_indexField)) {
			throw new DataSetException(
					"It is not possible to use the line value of " + field
							+ " as an index.");
		}

		getColumn(field, DataSet.FieldType.LINE).add(lines);
		// Charges 16 bytes per point plus a fixed 120, so 10 points cost 280; a null value counts
		// as one point, giving 136.
		addBytes((lines == null ? 1 : lines.getNumPoints()) * 2 * 8 + 16
				+ 80 + 24);
	}

	public final void addPolygon(String field, MultiPolygon polys)
			throws DataSetException {
		if (field.equals(m_indexField)) {
			throw new DataSetException(
					"It is not possible to use the polygon value of " + field
							+ " as an index.");
		}
		getColumn(field, DataSet.FieldType.POLYGON).add(polys);
		// Same per-point cost with a fixed part of 160, so 10 points cost 320.
		addBytes((polys == null ? 1 : polys.getNumPoints()) * 2 * 8 + 16
				+ 120 + 24);
	}

	public final void addNumber(String field, Double value)
			throws DataSetException {
		// The key column always holds strings: an integral number loses its fraction, so 42.0 is
		// stored as "42" while 4.5 stays "4.5", and 3e10 fails the int comparison and is stored as
		// "3.0E10".
		if (field.equals(m_indexField)) {
			ArrayList<String> column = getColumn(field,
					DataSet.FieldType.STRING);
			int intValue = value.intValue();
			if (intValue == value.doubleValue())
				column.add(Integer.toString(intValue));
			else
				column.add(Double.toString(value.doubleValue()));
		} else
			getColumn(field, DataSet.FieldType.NUMBER).add(value);
		addBytes(24);
	}

	public final void addFloat(String field, Float value)
			throws DataSetException {
		addNumber(field, (double) value);
	}

	public final void addInteger(String field, Integer value)
			throws DataSetException {

		if (field.equals(m_indexField)) {
			ArrayList<String> column = getColumn(field,
					DataSet.FieldType.STRING);
			column.add(Integer.toString(value));
		} else
			getColumn(field, DataSet.FieldType.INT).add(value);
		addBytes(20);

	}

	public final void addBoolean(String field, Boolean value)
			throws DataSetException {

		if (field.equals(m_indexField)) {
			throw new DataSetException(
					"It is not possible to use the boolean value of " + field
							+ " as an index.");
		}

		getColumn(field, DataSet.FieldType.BOOLEAN).add(value);
		addBytes(20);
	}

	public final void addLong(String field, Long value) throws DataSetException {
		// A long key keeps all its digits as a string; a non-key long is widened to double and
		// stored in a NUMBER column through addNumber, which also charges its bytes.
		if (field.equals(m_indexField)) {
			ArrayList<String> column = getColumn(field,
					DataSet.FieldType.STRING);
			column.add(Long.toString(value));
			addBytes(24);
		} else
			addNumber(field, (double) value);
	}

	public final DataSet build(String name) throws DataSetException {

		// check if indexField is present
		boolean hasIdx = m_columnNames.contains(m_indexField);

		// If no column has the key's exact name, a single column ending in "_" plus the key name
		// is adopted: with key "id" and columns "a_id" and "b", "a_id" becomes the key; no match
		// or several matches throw.
		if (!hasIdx) {

			if (!m_columnNames.isEmpty() && m_indexField != null
					&& !m_indexField.isEmpty()) {
				// look for a single column whose name ends with "_" + index field
				boolean found = false;
				ArrayList<String> candidates = new ArrayList<String>();
				for (String columnName : m_columnNames) {
					if (columnName.endsWith("_" + m_indexField)) {
						candidates.add(columnName);
						found = true;
					}
				}
				if (!found) {
					throw new DataSetException("Missing key field " + m_indexField
							+ ". Either leave field empty for auto-generated key field or enter existing key field");
				}
				if (candidates.size() > 1) {
					String joined = Strings.join(
							candidates.toArray(ArrayUtils.EMPTY_STRING_ARRAY), "', '");
					throw new DataSetException("Found multiple key fields containing '"
							+ m_indexField + "'. Candidates are: '" + joined + "'");
				}
				m_indexField = candidates.get(0);
			} else {
				// create autoindex if field name is empty
				if (m_indexField == null || m_indexField.isEmpty())
					m_indexField = "_autoIndex_";

				// With no columns or no key name, a string key column holding "0", "1", ... is
				// appended, named "_autoIndex_" when no key name was given; if no row was
				// committed, the row count is taken from the size of the first column.
				m_columnNames.add(m_indexField);
				m_columnTypes.add(DataSet.FieldType.STRING);
				if (m_rowCount == 0 && !m_columnValues.isEmpty()
						&& m_columnValues.get(0) != null)
					m_rowCount = m_columnValues.get(0).size();
				ArrayList<Object> arr = new ArrayList<Object>(m_rowCount);
				for (int i = 0; i < m_rowCount; ++i)
					arr.add(Integer.toString(i));
				m_columnValues.add(arr);
			}
		}

		if (name == null)
			name = "";

		// non-collection data used to init the planar dataset
		Object[] values = new Object[m_columnValues.size()];

		// Prepare data for Planar initialization
		for (int i = 0; i < values.length; ++i) {
			// Each column list is copied into an array of its stored element type, and latitude
			// and longitude columns are passed on as NUMBER.
			switch (m_columnTypes.get(i)) {
			case NUMBER:
				Double[] numbers = new Double[0];
				numbers = m_columnValues.get(i).toArray(numbers);
				values[i] = numbers;
				break;
			case INT:
				Integer[] ints = new Integer[0];
				ints = m_columnValues.get(i).toArray(ints);
				values[i] = ints;
				break;
			case BOOLEAN:
				Boolean[] trues = new Boolean[0];
				trues = m_columnValues.get(i).toArray(trues);
				values[i] = trues;
				break;
			case STRING:
				String[] strings = new String[0];
				strings = m_columnValues.get(i).toArray(strings);
				values[i] = strings;
				break;
			case POINT:
				Point[] pts = new Point[0];
				pts = m_columnValues.get(i).toArray(pts);
				values[i] = pts;
				break;
			case LINE:
				MultiLineString[] lines = new MultiLineString[0];
				lines = m_columnValues.get(i).toArray(lines);
				values[i] = lines;
				break;
			case POLYGON:
				MultiPolygon[] polys = new MultiPolygon[0];
				polys = m_columnValues.get(i).toArray(polys);
				values[i] = polys;
				break;
			case LONGITUDE:
			case LATITUDE:
				Double[] coordinates = new Double[0];
				coordinates = m_columnValues.get(i).toArray(coordinates);
				values[i] = coordinates;
				break;
			default:
				throw new DataSetException("Unsupported column type: "
						+ m_columnTypes.get(i));
			}
			if (m_columnTypes.get(i) == DataSet.FieldType.LATITUDE
					|| m_columnTypes.get(i) == DataSet.FieldType.LONGITUDE)
				m_columnTypes.set(i, DataSet.FieldType.NUMBER);
		}

		// Runs after the toArray copies, so emptying the lists leaves the arrays passed to DataSet
		// intact; column names and types stay registered.
		clearData();

		return new DataSet(name, m_columnNames.toArray(new String[0]),
				m_columnTypes
						.toArray(new DataSet.FieldType[0]),
				m_indexField, values);
	}

	/**
	 * Returns null for an unknown column name.
	 */
	public final DataSet.FieldType getFieldType(String name) {
		int idx = indexOf(name);
		if (idx >= 0 && idx < m_columnTypes.size())
			return m_columnTypes.get(idx);
		return null;

	}

	private void clearData() {
		for (ArrayList<?> col : m_columnValues) {
			col.clear();
		}

		m_rowCount = 0;
		m_byteCounter = 0;
	}
}

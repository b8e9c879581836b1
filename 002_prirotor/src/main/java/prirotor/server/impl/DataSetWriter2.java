package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.datasource.DataSet.FieldType;

import java.io.PrintStream;

import org.apache.commons.lang3.StringUtils;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;

public final class DataSetWriter2 {

    private static String[] rawChars = {"\\", "\t", "\r\n", "\n", "\r"};
    private static String[] escapedChars = {"\\\\", "\\f", "\\r", "\\r", "\\r"};

    
    /**
     * Writes the tab-delimited header line of the data set.
     */
    public static void writeData(DataSet ds, PrintStream stream) {
        
        final String[] columnNames = ds.columnNames;
        final DataSet.FieldType[] columnTypes = ds.columnTypes;
        
        if (columnNames.length == 0) {
            return;
        }
        
        writeHeader(columnNames, columnTypes, stream);
        stream.flush();
        
    }
    
    public static void writeDataWithVersion(DataSet ds, PrintStream stream, String queryVersion) {
        
        final String[] columnNames = ds.columnNames;
        final DataSet.FieldType[] columnTypes = ds.columnTypes;
        
        writeTable(columnNames, columnTypes, ds.columns, ds.rowCount(), stream, queryVersion);
        
    }
    
    public static void writeDataWithEscapes(DataSet ds, PrintStream stream, String queryVersion, boolean withType, String[] rawChars, String escapedChars[]) {
        
        final String[] columnNames = ds.columnNames;
        final DataSet.FieldType[] columnTypes = ds.columnTypes;
        
        writeTableWithEscaping(columnNames, columnTypes, ds.columns, ds.rowCount(), stream, queryVersion, false, rawChars, escapedChars);
        
    }
    
	/**
	 * Writes header and rows as tab-delimited text, with column types in the
	 * header.
	 */
	public static void writeTable(String columnNames[], FieldType[] columnTypes, Object[] columns, int nRows, PrintStream stream, String queryVersion) {

		writeTableWithEscaping(columnNames, columnTypes, columns, nRows, stream, queryVersion, true, null, null);

	}

	public static void writeTableWithEscaping(String columnNames[], FieldType[] columnTypes, Object[] columns, int nRows, PrintStream stream,
			String queryVersion, boolean withType, String[] rawChars, String escapedChars[]) {

		if (columnNames.length == 0) {
			return;
		}

		writeHeader(columnNames, withType ? columnTypes : null, stream);
		stream.append('\n');

		// persist as tab delimited CSV
		writeRows(columns, columnTypes, nRows, stream, queryVersion, rawChars == null ? DataSetWriter2.rawChars : rawChars, rawChars == null ? DataSetWriter2.escapedChars : escapedChars);
		stream.flush();

	}

	private static void writeRows(Object[] columns, FieldType[] columnTypes, int nRows, PrintStream stream, String queryVersion, String[] rawChars, String[] escapedChars) {

		for (int iRow = 0; iRow < nRows; iRow++) {

			if (iRow > 0) {
				stream.append('\n');
			}

			for (int iColumn = 0; iColumn < columns.length; iColumn++) {

				// field
				if (iColumn > 0) {
					stream.append('\t');
				}

				String cell = "";

				Object value = ((Object[]) columns[iColumn])[iRow];
				if (value == null) {// null fields need special handling
					if (("1.0".equals(queryVersion) || "1.1".equals(queryVersion) || "1.2".equals(queryVersion))) {
						// query versions 1.0 to 1.2 get a default value for the type
						switch (columnTypes[iColumn]) {
						case STRING:
							cell = "";
							break;
						case NUMBER:
							cell = "0";
							break;
						case BOOLEAN:
							cell = "false";
							break;
						case INT:
							cell = "0";
							break;
						case POINT:
						case LINE:
						case POLYGON:
						default:
							cell = "";
							break;
						}
					} else {
						// later versions get NULL as a NUL character, distinct from empty
						cell = "\u0000";
					}
				} else {

					switch (columnTypes[iColumn]) {
					case STRING:
						cell = escape((String) value, rawChars, escapedChars);
						break;
					case NUMBER:
						cell = ((Double) value).toString();
						break;
					case BOOLEAN:
						cell = ((Boolean) value) ? "true" : "false";
						break;
					case INT:
						cell = ((Integer) value).toString();
						break;
					case POINT: {
						Point point = (Point) value;
						GeometryJson geoJsonPoint = new GeometryJson(point);
						cell = geoJsonPoint.toJSONString();
						break;
					}
					case LINE: {
						MultiLineString multiline = (MultiLineString) value;
						GeometryJson geoJsonMultiLine = new GeometryJson(multiline);
						cell = geoJsonMultiLine.toJSONString();
						break;
					}
					case POLYGON: {
						MultiPolygon poly = (MultiPolygon) value;
						GeometryJson geoJsonMultiPolygon = new GeometryJson(poly);
						cell = geoJsonMultiPolygon.toJSONString();
						break;
					}
					default:
						break;
					}
				}

				stream.append(cell);
			}

		}

	}

	private static String escape(String value, String[] rawChars, String escapedChars[]) {
		if (value == null) {
			return "";
		} else {
			return StringUtils.replaceEach(value, rawChars, escapedChars);
		}
	}

	private static void writeHeader(String[] columnNames, FieldType[] columnTypes, PrintStream stream) {

		// header columns
		for (int i = 0; i < columnNames.length; i++) {

			if (i > 0) {
				stream.append('\t');
			}

			stream.append(columnNames[i]);

			if (columnTypes != null) {
				stream.append(':');
				stream.append(columnTypes[i].name());
			}

		}

	}

	public static void writeNewline(PrintStream stream) {
		stream.append('\n');
	}
	
	public static void writeLengthPrefixedString(String s, PrintStream stream) {
		stream.append('\n');
		stream.print(s.length());
		if (!s.isEmpty()) {
			stream.append('\n');
			stream.print(s);
		}
	}
	
	public static void writeError(PrintStream stream, String message) {
		
		stream.append('\n');
		stream.append("ERROR");
		stream.append('\n');
		stream.append(message);
		stream.append('\n');
		stream.flush();
		
	}

}

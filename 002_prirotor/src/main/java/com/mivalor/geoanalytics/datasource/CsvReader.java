package com.mivalor.geoanalytics.datasource;

import com.mivalor.geoanalytics.locationservice.LocationGeometryType;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.parser.ParseException;
import org.locationtech.jts.geom.Coordinate;

import prirotor.server.impl.AbstractDataSource;
import prirotor.server.impl.AbstractLocationOperation;
import prirotor.server.impl.DataSetBuilder;
import prirotor.server.impl.DataSetException;
import prirotor.server.impl.DataSourceContext;
import prirotor.server.impl.DatasetDescriptor;
import prirotor.server.impl.FieldMapping;
import prirotor.server.impl.GeoJsonParser;
import prirotor.server.impl.GeometryFactoryHolder;
import prirotor.server.impl.ServerException;
import prirotor.server.impl.UrlConnections;
import prirotor.server.impl.WktValueSetter;

/**
 * Reads a CSV data set, from the url parameter or from the inline data of the query: a header
 * line with the column names, then one line a row, the fields separated by the delimiter
 * parameter (a tab by default) and written with the escapes of {@link #decodedChars}. Fields
 * are read as strings, except the geometry, which geometryType describes: POINT, LINE or
 * POLYGON as GeoJSON coordinates, WKT, POINTLATLON (two columns) or LOCATIONNAMEDPOINT and
 * LOCATIONNAMEDAREA (place names looked up with the geometry service). The key, geometry,
 * latitude and longitude columns are named by tableFields (see FieldMapping), or by the
 * keyField and geometryField parameters.
 */
public final class CsvReader extends AbstractDataSource {

	/** Characters that a field value can not hold as they are... */
	public static final String[] encodedChars = { "\\", "\t", "\n", "'" };
	/** ...and how they are written. */
	public static final String[] decodedChars = { "\\\\", "\\f", "\\r", "''" };

	private final AbstractLocationOperation locator;
	private final boolean headersOnly;
	private final DatasetDescriptor descriptor;
	private final String datasetName;
	private final String delimiter;
	private final String encoding;
	private final String keyField;
	private final String geometryField;
	private final String latitudeField;
	private final String longitudeField;
	private final String geometryType;

	public CsvReader(Map<String, String> params, AbstractLocationOperation locator, boolean headersOnly,
			DatasetDescriptor descriptor, DataSourceContext context) {
		super(params, context);
		this.locator = locator;
		this.headersOnly = headersOnly;
		this.descriptor = descriptor;
		this.datasetName = params.get("_datasetName");
		this.delimiter = optionalParam("delimiter", params, "\t");
		this.encoding = optionalParam("encoding", params, "UTF-8");
		final FieldMapping mapping = new FieldMapping(params);
		this.keyField = optionalParam("keyField", params, mapping.keyColumn);
		this.geometryField = optionalParam("geometryField", params, mapping.geometryColumn);
		this.latitudeField = mapping.latitudeColumn;
		this.longitudeField = mapping.longitudeColumn;
		this.geometryType = optionalParam("geometryType", params, "NONE").toUpperCase(Locale.ENGLISH);
	}

	@Override
	public final DataSet load() throws ServerException {
		try (BufferedReader reader = open()) {
			final DataSetBuilder builder = new DataSetBuilder(this.keyField, this.context);
			final WktValueSetter wktSetter = new WktValueSetter(builder, GeometryFactoryHolder.geometryFactory);
			String line = reader.readLine();
			// Blank lines, spaces included, are skipped before the header only; after it, only
			// zero-length lines are skipped.
			while (line != null && line.trim().isEmpty())
				line = reader.readLine();
			if (line == null)
				throw new DataSetException("No header line in the CSV data of " + this.datasetName + ".");
			final String[] header = split(line);
			// The latitude and longitude columns get no column of their own; after each row their
			// values go into one point column named datasetName + "_Geometry".
			for (String column : header) {
				if (column.equals(this.latitudeField) || column.equals(this.longitudeField))
					continue;
				builder.getColumn(column, column.equals(this.geometryField) ? geometryColumnType() : DataSet.FieldType.STRING);
			}
			int row = 0;
			// With headersOnly the loop ends once one data row has been read, so the set holds the
			// columns and at most one row; the next line is read but not used.
			while ((line = reader.readLine()) != null && !(this.headersOnly && row > 0)) {
				// A line of only spaces is not skipped here; it is split like any row and usually
				// fails the field count check.
				if (line.isEmpty())
					continue;
				// Counts non-empty lines only, so the number in messages is the data row, not the
				// file line.
				row++;
				final String[] fields = split(line);
				// Empty tokens are kept when splitting, so a trailing delimiter adds an empty
				// field and fails this check.
				if (fields.length != header.length)
					throw new DataSetException("Row " + row + " of " + this.datasetName + " has " + fields.length
							+ " fields, not " + header.length + " as the header.");
				builder.reset();
				Double latitude = null;
				Double longitude = null;
				for (int i = 0; i < header.length; i++) {
					final String value = fields[i];
					// An empty field gives null; a field of only spaces trims to "" and
					// Double.valueOf throws, which is reported below as not a number.
					if (header[i].equals(this.latitudeField))
						latitude = value.isEmpty() ? null : Double.valueOf(value.trim());
					else if (header[i].equals(this.longitudeField))
						longitude = value.isEmpty() ? null : Double.valueOf(value.trim());
					else if (header[i].equals(this.geometryField))
						addGeometry(builder, wktSetter, header[i], value);
					else
						builder.addString(header[i], value);
				}
				// The point column exists only when a latitude column is named; a row lacking
				// either value gets a null point. JTS coordinates are (x, y), so longitude goes
				// first.
				if (this.latitudeField != null) {
					final String pointColumn = this.datasetName + "_Geometry";
					if (latitude == null || longitude == null)
						builder.addNull(pointColumn, DataSet.FieldType.POINT);
					else
						builder.addPoint(pointColumn, GeometryFactoryHolder.geometryFactory.createPoint(new Coordinate(longitude, latitude)));
				}
				builder.endRow();
			}
			DataSet dataSet = builder.build(this.datasetName);
			// Place names are read as plain strings, since geometryColumnType gives STRING for
			// these types, and are looked up only once the whole set is built.
			if (this.geometryType.startsWith("LOCATIONNAMED"))
				dataSet = matchLocations(dataSet, this.geometryType.endsWith("AREA") ? LocationGeometryType.AREA : LocationGeometryType.POINT,
						this.settings.get("suffix"), this.geometryField, this.datasetName, this.locator, this.headersOnly,
						this.settings.get("country"), this.descriptor == null ? null : this.descriptor.cacheKey);
			// The parameter map itself becomes the attributes.
			dataSet.attributes = this.settings;
			return dataSet;
		} catch (IOException e) {
			throw new DataSetException("Failed to read the CSV data of " + this.datasetName + ". " + e.getMessage());
		} catch (NumberFormatException e) {
			// Thrown by Double.valueOf on a latitude or longitude field.
			throw new DataSetException("A latitude or longitude of " + this.datasetName + " is not a number: " + e.getMessage());
		}
	}

	private BufferedReader open() throws IOException, DataSetException {
		final String inline = this.settings.get("_inlineData");
		// Inline data takes precedence over url; the encoding parameter and the BOM check apply
		// only to the url stream.
		if (inline != null)
			return new BufferedReader(new StringReader(inline));
		final String url = requireParam("url", this.settings, "CSV dataset");
		final InputStream in = new BufferedInputStream(UrlConnections.openLimitedStream(UrlConnections.openConnection2(url, this.context)));
		// Works on the byte stream, before the reader decodes it.
		UrlConnections.skipUtf8Bom(in, this.encoding);
		return new BufferedReader(new InputStreamReader(in, this.encoding));
	}

	private String[] split(String line) {
		// The delimiter is matched as a whole string; with a tab delimiter, two tabs in a row give
		// an empty field between them.
		final String[] fields = StringUtils.splitByWholeSeparatorPreserveAllTokens(line, this.delimiter);
		// Unescaped after splitting, so an escaped tab can not split a field. Here "\f" stands for
		// a tab and "\r" for a line break. replaceEach works in one pass, so a doubled backslash
		// followed by f gives a backslash and an f, not a tab.
		for (int i = 0; i < fields.length; i++)
			fields[i] = StringUtils.replaceEach(fields[i], decodedChars, encodedChars);
		return fields;
	}

	/**
	 * WKT, NONE and the named-location types all give a STRING column.
	 */
	private DataSet.FieldType geometryColumnType() {
		switch (this.geometryType) {
		case "POINT":
			return DataSet.FieldType.POINT;
		case "LINE":
			return DataSet.FieldType.LINE;
		case "POLYGON":
			return DataSet.FieldType.POLYGON;
		default:
			return DataSet.FieldType.STRING;
		}
	}

	private void addGeometry(DataSetBuilder builder, WktValueSetter wktSetter, String column, String value) throws DataSetException {
		// A blank geometry becomes a null of the column's type, not a parse error.
		if (value.trim().isEmpty()) {
			builder.addNull(column, geometryColumnType());
			return;
		}
		try {
			switch (this.geometryType) {
			case "POINT":
				builder.addPoint(column, GeoJsonParser.toPoint(GeoJsonParser.parseString(value), GeometryFactoryHolder.geometryFactory));
				break;
			case "LINE":
				builder.addLine(column, GeoJsonParser.toMultiLineString(GeoJsonParser.parseString(value), GeometryFactoryHolder.geometryFactory));
				break;
			case "POLYGON":
				builder.addPolygon(column, GeoJsonParser.toMultiPolygon(GeoJsonParser.parseString(value), GeometryFactoryHolder.geometryFactory));
				break;
			case "WKT":
				wktSetter.putWkt(column, value);
				break;
			default:
				builder.addString(column, value);
			}
		} catch (ParseException e) {
			// The parser's own message is not passed on.
			throw new DataSetException("The geometry '" + value + "' in " + this.datasetName + " can not be read.");
		}
	}
}

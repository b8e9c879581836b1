/*
 * Loads a dataset through JDBC. The constructor resolves the query, key and geometry settings from
 * a config map, and load() runs the query. It maps each column's JDBC type to a FieldType, feeds
 * the values into a DataSetBuilder row by row, and then builds the dataset. When the geometry type
 * names locations, the built dataset is passed through location matching, which uses the
 * descriptor's cache key.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.datasource.DataSet.FieldType;
import com.mivalor.geoanalytics.locationservice.LocationGeometryType;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.parser.ParseException;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;

/**
 * Handles SQL databases.
 */
public final class SqlDataSource extends AbstractDataSource {
	/**
	 * Either the configured select statement or "SELECT * FROM <table>"; the constructor refuses
	 * to build without one.
	 */
	private final String sql;
	private final String url;
	private final String user;
	private final String password;
	private final String keyField;
	private final DataSetBuilder builder;
	private final DatabaseUtils connector;
	private final GeometryFactory geometryFactory;
	private final WktValueSetter wktSetter;
	private static final Logger logger = LogManager.getLogger("com.mivalor.geoanalytics.datasource.SqlReader");
	/**
	 * Holds the whole configured geometry field name unless the geometry type is POINTLATLON, in
	 * which case it holds only the latitude column.
	 */
	private String latitudeField;
	private String longitudeField;
	private FieldType geometryFieldType;
	private boolean pointLatLon = false;
	private final String datasetName;
	private boolean singleRow;
	private boolean locationNamed = false;
	private LocationGeometryType locationGeometryType;
	private final String suffix;
	/**
	 * Taken from the context; a negative value turns the row limit off.
	 */
	private int maxRows;
	private DatasetDescriptor datasetOptions;
	private AbstractLocationOperation dataSetFilter;

	/**
	 * Configures the data source
	 * 
	 * @param config     The data source configuration.
	 * @param operation  The operation to be applied to the dataset. For location
	 *                   matching.
	 * @param context    The [[DataSourceContext]] for this data source.
	 * @param singleRow  Boolean flag set to true if the data source will only fetch
	 *                   a single row.
	 * @param dsOptions  Dataset descriptor for the data set.
	 * @throws OperationException
	 * 
	 */
	public SqlDataSource(Map<String, String> config, AbstractLocationOperation operation,
			DataSourceContext context, boolean singleRow, DatasetDescriptor dsOptions) throws OperationException {
		// Pulls each setting out of the config map by key and passes it on; the builder uses
		// keyField as its key.
		this(config, new DataSetBuilder(config.get("keyField"), context), new DatabaseUtils(), config.get("url"),
				config.get("userField"), config.get("passwordField"), config.get("tableField"),
				config.get("selectField"), config.get("keyField"), config.get("geometryField"),
				config.get("geometryType"), config.get("suffix"), config.get("_datasetName"), operation,
				context, singleRow, dsOptions);
	}

	/**
	 * Extended constructor for the SQL data source. Uses the select statement if
	 * given, otherwise selects everything from the table.
	 * 
	 * @throws OperationException if neither a select statement nor a table is given
	 */
	private SqlDataSource(Map<String, String> config, DataSetBuilder builder, DatabaseUtils connector, String url,
			String user, String password, String selectedTable, String sqlSelect, String keyField,
			String geometryFields, String geometryType, String suffix, String datasetName,
			AbstractLocationOperation operation, DataSourceContext context, boolean singleRow,
			DatasetDescriptor dsOptions) throws OperationException {
		super(config, context);
		this.geometryFactory = GeometryFactoryHolder.geometryFactory;
		this.builder = builder;
		this.url = url;
		this.user = user;
		this.password = password;
		// An empty select statement counts as missing, so the table is used instead; both empty or
		// null leads to the exception below.
		this.sql = sqlSelect != null && !sqlSelect.isEmpty() ? sqlSelect
				: (selectedTable != null && !selectedTable.isEmpty() ? "SELECT * FROM " + selectedTable : null);
		if (this.sql == null) {
			throw new OperationException("A SQL statement or a Table is needed to select data from.");
		} else {
			this.keyField = keyField;
			// This must be set before parseGeometryType, which overwrites it with the latitude
			// part for POINTLATLON; in the other order the split would be lost.
			this.latitudeField = geometryFields;
			this.geometryFieldType = this.parseGeometryType(geometryFields, geometryType);
			this.wktSetter = this.geometryFieldType == FieldType.WKT ? new WktValueSetter(builder, this.geometryFactory)
					: null;
			this.connector = connector;
			this.datasetName = datasetName;
			this.singleRow = singleRow;
			this.suffix = suffix;
			this.dataSetFilter = operation;
			this.maxRows = context.maxRows;
			this.datasetOptions = dsOptions;
		}
	}

	/**
	 * Parses the geometry type for the SQL data set.
	 * 
	 * @param geometryFields
	 * @param geometryType
	 * @return the geometry type as a [[FieldType]]
	 * @throws OperationException
	 */
	private FieldType parseGeometryType(String geometryFields, String geometryType) throws OperationException {
		
		try {
			// The match is case-sensitive on exact enum names; any other text falls through to the
			// case-insensitive special types below.
			return FieldType.valueOf(geometryType);
			
		} catch (IllegalArgumentException e) {
			String[] parts;
			// NONE gives a null geometry type, so no column is treated as geometry.
			if ("NONE".equalsIgnoreCase(geometryType)) {
				return null;
			}

			if ("POINTLATLON".equalsIgnoreCase(geometryType)) {
				this.pointLatLon = true;
				// For example "lat, lon" gives latitudeField "lat" and longitudeField "lon"; one
				// field or three fields are rejected.
				parts = geometryFields.split(",");
				if (parts.length != 2) {
					throw new OperationException(
							"If Latitude and Longitude Point is choosen two comma separated fields must be supplied as geometry field.");
				}

				this.latitudeField = parts[0].trim();
				this.longitudeField = parts[1].trim();
				return FieldType.POINT;
			}else if ("LOCATIONNAMEDPOINT".equalsIgnoreCase(geometryType) || "LOCATIONNAMEDAREA".equalsIgnoreCase(geometryType)) {
				this.locationNamed = true;
				// Both location-named types store the column as a plain string; the matching step
				// after loading turns the names into AREA or POINT geometry.
				this.locationGeometryType = (geometryType.toLowerCase().contains("area")) ? LocationGeometryType.AREA : LocationGeometryType.POINT;
				return FieldType.STRING;
			}  else {
				throw new OperationException("Illegal geomoetry type: " + geometryType);
			}
		}

	}

	@Override
	public final DataSet load() throws ServerException {
		// try-with-resources closes the result set and the connection on every path, including the
		// limit exception.
		try (Connection conn = DatabaseUtils.getConnection(this.url, this.user,
				this.password);) {
			
			try (ResultSet dbReponse = DatabaseUtils.executeQuery(conn, this.sql);) {
				int numRows = 0;
				ResultSetMetaData metaData = dbReponse.getMetaData();

				String errorMessage = null;

				while(true) {
					
					if (!dbReponse.next()) {
						if (errorMessage != null) {
							SqlDataSource.logger.debug(errorMessage);
						}

					
						break;
					}

					++numRows;
					// The check runs before the row is read: with maxRows 100, the 101st row
					// throws and nothing more is built.
					if (maxRows >= 0 && numRows > maxRows) {
						dbReponse.close();
						throw new DataSetException("Size of dataset " + this.datasetName
								+ " is higher than maximum size allowed by license. Please contact your Acmeware sales representative for upgrade options.");
					}

					// JDBC columns are 1-based, so every accessor below uses column + 1.
					int column = 0;
					while(column < metaData.getColumnCount()) {
						String columnName = metaData.getColumnName(column + 1);
						FieldType fieldType;
						try {
							int columnType = metaData.getColumnType(column + 1);
							// The JDBC type codes fall into four groups (string, boolean, int,
							// number); any other code skips the column rather than failing the
							// whole load.
							switch (columnType) {
							case -16:
							case -15:
							case -9:
							case -1:
							case 1:
							case 2005:
							case 12:
							case 91:
							case 92:
							case 93:
								fieldType = FieldType.STRING;
								break;
							case -7:
							case 16:
								fieldType = FieldType.BOOLEAN;
								break;
							case -6:
							case -5:
							case 4:
							case 5:
								fieldType = FieldType.INT;
								break;
							case 2:
							case 3:
							case 6:
							case 7:
							case 8:
								fieldType = FieldType.NUMBER;
								break;
							default:
								throw new DataSetException("The data type " + columnType + " is not supported.");
							}
						} catch (DataSetException e) {
							// Only the last skipped column's message is kept. It is logged at
							// debug level once, when the rows run out or after the single row.
							errorMessage = e.getMessage() + " Column " + columnName + " skipped.";
							++column;
							continue;
						}

						// The configured geometry column takes the parsed geometry type in place
						// of its JDBC type, but only if its JDBC type passed the mapping above.
						if (columnName.equalsIgnoreCase(this.latitudeField)) {
							fieldType = this.geometryFieldType;
							// Both coordinates become one point stored under the field "Geometry",
							// with longitude as x and latitude as y.
							if (this.pointLatLon) {
								double latitude = dbReponse.getDouble(column + 1);
								// The longitude column is read by its label, so its position in
								// the result does not matter.
								double longitude = dbReponse.getDouble(this.longitudeField);
								this.builder.addPoint("Geometry",
										this.geometryFactory.createPoint(new Coordinate(longitude, latitude)));

								++column;
								continue;
							}
						} else if (columnName.equalsIgnoreCase(this.keyField)) {
							fieldType = FieldType.STRING;
						} else if (columnName.equalsIgnoreCase(this.longitudeField)) {
							++column;
							continue;
						}

						switch (fieldType) {
						case STRING:
							String stringValue = dbReponse.getString(column + 1);
							this.builder.addString(columnName, stringValue);
							break;
						case BOOLEAN:
							boolean booleanValue = dbReponse.getBoolean(column + 1);
							this.builder.addBoolean(columnName, booleanValue);
							break;
						case LATITUDE:
						case LONGITUDE:
						case NUMBER:
							double doubleValue = dbReponse.getDouble(column + 1);
							this.builder.addNumber(columnName, doubleValue);
							break;
						case INT:
							int intValue = dbReponse.getInt(column + 1);
							this.builder.addInteger(columnName, intValue);
							break;
						case WKT:
							// wktSetter is only created when the geometry type is WKT, which is
							// also the only way this case is reached.
							this.wktSetter.putWkt(columnName, dbReponse.getString(column + 1));
							break;
						case POINT:
							// Point, line and polygon columns are expected to hold GeoJSON text; a
							// parse error ends the load through the ParseException handler below.
							Object geoJsonPoint = GeoJsonParser.parseString(dbReponse.getString(column + 1));
							Point point = GeoJsonParser.toPoint(geoJsonPoint, this.geometryFactory);
							this.builder.addPoint(columnName, point);
							break;
						case LINE:
							Object geoJsonLine = GeoJsonParser.parseString(dbReponse.getString(column + 1));
							MultiLineString lines = GeoJsonParser.toMultiLineString(geoJsonLine,
									this.geometryFactory);
							this.builder.addLine(columnName, lines);
							break;
						case POLYGON:
							Object geoJsonPolygon = GeoJsonParser.parseString(dbReponse.getString(column + 1));
							MultiPolygon polygons = GeoJsonParser.toMultiPolygon(geoJsonPolygon,
									this.geometryFactory);
							this.builder.addPolygon(columnName, polygons);
							break;
						default:
							break;
						}

						++column;
					}

					// Closes the builder's current row; every value added since the last call
					// belongs to it.
					this.builder.endRow();
					// In single-row mode only the first row is read and the rest of the result is
					// ignored.
					if (this.singleRow) {
						if (errorMessage != null) {
							SqlDataSource.logger.debug(errorMessage);
						}
						break;
					}
				}

			}
		} catch (SQLException | ParseException e) {
			// JDBC and GeoJSON failures are logged and turned into a DataSetException that names
			// the dataset.
			logger.error(e);
			throw new DataSetException("Could not load dataset " + this.datasetName + ": " + e.getMessage());
		}

		DataSet dataset = this.builder.build(this.datasetName);
		// latitudeField still holds the configured field name here, because location-named types
		// never split it.
		if(this.locationNamed) {
			dataset = this.matchLocations(dataset, this.locationGeometryType, this.suffix, this.latitudeField, this.datasetName, this.dataSetFilter, singleRow, null, this.datasetOptions.cacheKey);
		}
		// The source settings are attached to the dataset whether or not location matching ran.
		dataset.attributes = this.settings;
		return dataset;

	}
}

package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.geometry.Crs;
import com.mivalor.geoanalytics.locationservice.LocationGeometryType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.locationtech.jts.geom.Geometry;

/**
 * A data source of a query's DATASOURCE part: reads one data set from its parameters under the
 * limits of its context. The "crs" parameter names the data set's reference system; when it is
 * absent, empty or "auto", a source that finds one in its file sets {@link #crs} while loading.
 */
public abstract class AbstractDataSource {

	/** The data source parameters, kept as the attributes of the data set read. */
	protected final Map<String, String> settings;

	protected final DataSourceContext context;

	/** CRS name or WKT of the data set; null for the default. */
	protected String crs;

	private final boolean readCrs;

	protected AbstractDataSource(Map<String, String> settings, DataSourceContext context) {
		this.settings = settings;
		this.context = context;
		final String crsParameter = settings.get("crs");
		// A crs other than "auto" turns off reading it from the file and is kept as given.
		this.readCrs = crsParameter == null || crsParameter.isEmpty() || crsParameter.equalsIgnoreCase("auto");
		this.crs = this.readCrs ? null : crsParameter;
	}

	/** Reads the data set. */
	public abstract DataSet load() throws ServerException;

	/** Reads the data set and gives it its reference system. */
	public final DataSet read() throws ServerException {
		final DataSet dataSet = load();
		// Applied after load, so a reference system that a source set while loading is used; when
		// crs is null the data set's own crs is left untouched.
		if (this.crs != null)
			dataSet.crs = Crs.parse(this.crs);
		return dataSet;
	}

	/** True when the reference system is taken from the file. */
	protected final boolean shouldReadCrs() {
		return this.readCrs;
	}

	protected static String requireParam(String name, Map<String, String> params, String dataSetType) throws DataSetException {
		final String value = params.get(name);
		if (value == null || value.isEmpty())
			throw new DataSetException("The parameter '" + name + "' is required for a " + dataSetType + ".");
		return value;
	}

	protected static String optionalParam(String name, Map<String, String> params, String defaultValue) {
		final String value = params.get(name);
		// An empty value is returned as it is; only an absent one gets the default, whereas
		// requireParam rejects both.
		return value == null ? defaultValue : value;
	}

	/**
	 * Gives the rows of a data set whose name column holds place names the geometry of their
	 * place, looked up with a geometry service; rows whose name is not found, or is ambiguous,
	 * are left out. Without rows (headers only) nothing is looked up.
	 *
	 * @param dataSet the data set read
	 * @param geometryType point or area geometries
	 * @param suffix appended to each name, such as ",SE" for a country
	 * @param nameField the column with the names
	 * @param datasetName name of the data set, which names the geometry column
	 * @param locator the geometry service
	 * @param headersOnly true when only the columns are wanted
	 * @param country countries to restrict the names to, or null
	 * @param cacheKey cache key of the client
	 */
	protected final DataSet matchLocations(DataSet dataSet, LocationGeometryType geometryType, String suffix,
			String nameField, String datasetName, AbstractLocationOperation locator, boolean headersOnly,
			String country, String cacheKey) throws ServerException {
		if (locator == null)
			throw new DataSetException("There is no geometry service to look up the locations of " + datasetName + ".");
		final boolean area = geometryType == LocationGeometryType.AREA;
		final String[] names = dataSet.getColumnAsStrings(nameField);
		// With headersOnly no names are sent to the service.
		final List<String> lookup = headersOnly ? new ArrayList<String>() : Arrays.asList(names);
		final DataSet found = locator.execute("", country == null ? "" : country, suffix == null ? "" : suffix,
				datasetName, area, nameField, datasetName, lookup, cacheKey);
		final String[] foundNames = found.getIndexValues();
		final Geometry[] foundGeometries = found.getGeometries();
		final HashMap<String, Geometry> geometries = new HashMap<>();
		// If a name comes back twice, the later geometry wins.
		for (int i = 0; i < foundNames.length; i++)
			geometries.put(foundNames[i], foundGeometries[i]);

		// The added geometry column takes its name from the service's result.
		final String geometryColumn = found.columnNames[found.geometryIndex];
		// The index column of the input stays the index column.
		final DataSetBuilder builder = new DataSetBuilder(dataSet.getIndexColumnName(), this.context);
		// The columns are made first, so that a data set without any row found keeps them.
		for (int c = 0; c < dataSet.columns.length; c++)
			builder.getColumn(dataSet.columnNames[c], dataSet.columnTypes[c]);
		builder.getColumn(geometryColumn, area ? DataSet.FieldType.POLYGON : DataSet.FieldType.POINT);
		final int rows = dataSet.rowCount();
		for (int row = 0; row < rows; row++) {
			// Rows whose name has no geometry in the result are left out.
			final Geometry geometry = geometries.get(names[row]);
			if (geometry == null)
				continue;
			builder.reset();
			for (int c = 0; c < dataSet.columns.length; c++) {
				final String column = dataSet.columnNames[c];
				final Object value = dataSet.getObjectColumn(c)[row];
				// Each value is copied by its column type; the casts need the object column to
				// hold Integer, Double, Boolean, Geometry or String as that type says.
				switch (dataSet.columnTypes[c]) {
				case INT:
					builder.addInteger(column, (Integer) value);
					break;
				case NUMBER:
					builder.addNumber(column, (Double) value);
					break;
				case BOOLEAN:
					builder.addBoolean(column, (Boolean) value);
					break;
				case POINT:
				case LINE:
				case POLYGON:
					builder.addGeometry(column, (Geometry) value);
					break;
				default:
					builder.addString(column, (String) value);
				}
			}
			builder.addGeometry(geometryColumn, geometry);
			builder.endRow();
		}
		return builder.build(datasetName);
	}
}

/*
 * Assigns each point of a dataset to a rectangular grid cell and builds a hierarchy of coarser
 * cells, each level's cell size being the previous one times levelFactor. Cells are keyed as "x|y"
 * strings of floor-divided coordinates. Each level becomes a two-column table linking a finer key
 * to its coarser one; the first table links the dataset's own keys to base cells. execute fills
 * these tables from the points, while buildResult returns the same schema with empty tables and,
 * for inline datasets, a load script that repeats the calculation on the client.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.datasource.DataSet.FieldType;
import com.mivalor.geoanalytics.operations.OperationRequest;
import com.mivalor.geoanalytics.operations.OperationRequest.Client;
import com.mivalor.geoanalytics.operations.OperationResult;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.locationtech.jts.geom.Point;

/**
 * The SpatialIndex operation.
 */
public final class SpatialIndexOperation extends BaseOperation {

	/**
	 * Pipe is a regex metacharacter, so it is wrapped in a character class to split cell keys
	 * literally.
	 */
	private static final Pattern PIPE_PATTERN = Pattern.compile("[|]");

	private final String keyField;
	private final String[] ids;
	private final Point[] points;

	/**
	 * gridSize divides the y coordinate, and gridHeight (gridSize times the width/height ratio)
	 * divides the x coordinate.
	 */
	private final double gridSize;
	private final double gridHeight;

	private final int levelFactor;
	private final int nLevels;

	private final boolean isClientQlik;
	private final boolean isInline;
	private final String tableName;
	private final String xField;
	private String yField;
	private String cellField;

	public SpatialIndexOperation(OperationRequest request) throws ServerException {
		DataSet dataSet = request.getDataSets().get(request.getParameter("dataset"));

		if (dataSet == null)
			throw new InvalidRequestException(
					"Dataset named " + request.getParameter("dataset") + " not found in Spatial Index operation.");

		String mainType = dataSet.attributes.get("_mainType");
		// Only when this holds are tableName and the three field names read, and the inline script
		// generated.
		this.isInline = "inline".equalsIgnoreCase(mainType) && !"LOCATIONNAMEDPOINT".equalsIgnoreCase(dataSet.attributes.get("geometryType"));
		this.ids = dataSet.getIndexValues();
		this.keyField = dataSet.getIndexColumnName();
		// Any exception while reading the geometry column as points becomes an
		// InvalidRequestException.
		try {
			this.points = dataSet.getPointColumn(dataSet.requireGeometryColumn());
		} catch (Exception e) {
			throw new InvalidRequestException("The dataset in the binning operation must have point geometries.");
		}

		double gs = request.getDoubleParameter("gridSize", 0.04);
		double height = request.getDoubleParameter("gridWidthHeightRatio", 1.5);
		this.gridSize = gs;
		// With the defaults, gridSize 0.04 and ratio 1.5 give gridHeight 0.06.
		this.gridHeight = gs * height;
		this.nLevels = request.getIntParameter("nLevels", 6);
		this.levelFactor = request.getIntParameter("levelFactor", 4);

		isClientQlik = request.client == Client.QLIK;

		// The inline script uses xField for the geometry column, yField for the longitude column
		// and cellField for the latitude column. Outside inline mode, yField and cellField stay
		// null and are never read.
		if (isInline) {
			this.tableName = dataSet.attributes.get("tableName");
			FieldMapping fieldMapping = new FieldMapping(dataSet.attributes);
			this.xField = fieldMapping.geometryColumn;
			this.yField = fieldMapping.longitudeColumn;
			this.cellField = fieldMapping.latitudeColumn;
		} else {
			this.tableName = "";
			this.xField = null;
		}
	}

	@Override
	public final String getOperationName() {
		return "SpatialIndex";
	}

	/**
	 * Puts gridSize after the H and gridHeight after the W, turning dots into underscores to match
	 * the replace() in the generated script.
	 */
	private static String gridKeyName(double gridHeight, double gridSize) {
		return "MivalorSIndexH" + formatGridSize(gridSize) + 'W' +
				formatGridSize(gridHeight);
	}

	private static String formatGridSize(double gridSize) {
		return BinningOperation.formatNumber(gridSize).replace('.', '_');
	}

	@Override
	public final OperationResult buildResult() throws ServerException {
		OperationResult result = new OperationResult();

		// Generate field names and an empty table for each level
		String gridKeyName;

		// Local copies are scaled per level so the fields keep the base sizes needed by the inline
		// script.
		double gridHeight = this.gridHeight;
		double gridSize = this.gridSize;

		// Comma-separated list of every level's key name, used by both scripts.
		StringBuilder fieldNames = new StringBuilder();
		// The first table is indexed by the dataset's key field, and each later table by the
		// previous level's key, matching the tables execute fills.
		String parentID = this.keyField;
		for (int i = 0; i < nLevels; ++i) {
			gridKeyName = gridKeyName(gridHeight, gridSize);

			if (i > 0)
				fieldNames.append(',');
			fieldNames.append(gridKeyName);

			DataSet dataSet = new DataSet(gridKeyName + "Table",
					new String[] { parentID, gridKeyName },
					new FieldType[] { FieldType.STRING, FieldType.STRING },
					parentID,
					new Object[] { ArrayUtils.EMPTY_STRING_ARRAY, ArrayUtils.EMPTY_STRING_ARRAY });
			result.addDataSet(dataSet);

			parentID = gridKeyName;
			gridHeight *= levelFactor;
			gridSize *= levelFactor;
		}

		// If a Qlik client, prepend the list of index field names to the script
		if (isClientQlik)
			result.addScript(
					"_MivalorSIndexFields='" + fieldNames.toString() +  "'\n",
					OperationResult.ScriptMode.PREPEND);

		// If inline, generate a script that replaces the existing one
		if (isInline) {
			// Drops any qualifier up to the first dot, e.g. "Points.Id" becomes "Id". Without a
			// dot, indexOf gives -1 and the whole name is kept.
			String keyFieldStr = keyField.substring(keyField.indexOf('.') + 1);

			String script;
			script = "_MivalorSIndexFields='" + fieldNames.toString() + "'\n\n";
			// With separate longitude and latitude fields, the script divides them directly;
			// otherwise it takes the two comma-separated numbers between the brackets of the
			// geometry text. Both forms divide x by gridHeight and y by gridSize, as execute does.
			if (cellField != null) {
				script += String.format(Locale.US, "gridtype=replace('MivalorSIndexH%1$sW%2$s', '.', '_')\n[$(gridtype)Table]:\nLoad\n  [%3$s],\n  "
						+ "floor([%4$s]/%2$s) & '|' & floor([%5$s]/%1$s) as  \"$(gridtype)\"\nresident [%6$s]\n;\n\n",
						BinningOperation.formatNumber(this.gridSize), BinningOperation.formatNumber(this.gridHeight),
						keyFieldStr, this.yField, this.cellField, tableName);
			} else {
				script += String.format(Locale.US, "gridtype=replace('MivalorSIndexH%1$sW%2$s', '.', '_')\n[$(gridtype)Table]:\nLoad\n  [%3$s],\n  "
						+ "floor(subfield(TextBetween([%4$s], '[', ']'), ',' ,1)/%2$s) & '|' & floor(subfield(TextBetween([%4$s], '[', ']'), ',' ,2)/%1$s) as  \"$(gridtype)\"\nresident [%5$s]\n;\n\n",
						BinningOperation.formatNumber(this.gridSize), BinningOperation.formatNumber(this.gridHeight),
						keyFieldStr, this.xField, tableName);
			}
			
			// The appended loop derives the remaining nLevels - 1 coarser tables inside the
			// client.
			script += nestedGridScript(this.gridSize, this.gridHeight, this.nLevels, this.levelFactor);
			result.addScript(script, OperationResult.ScriptMode.REPLACE);
		}

		return result;
	}

	@Override
	public final OperationResult execute() throws ServerException {
		String gridKeyName = gridKeyName(gridHeight, gridSize);
		// ids and points are indexed together, so the point column must hold at least as many
		// entries as there are index values.
		int nValues = this.ids.length;
		String[] gridCellKeys = new String[this.ids.length];
		for (int i = 0; i < nValues; ++i) {
			Point point = points[i];
			// With the default sizes, point (0.13, -0.05) gives floor(2.17) = 2 and floor(-1.25) =
			// -2, so the key is "2|-2". floor sends negative coordinates to the cell below zero
			// instead of truncating them to 0.
			int cellX = (int) Math.floor(point.getX() / gridHeight);
			int cellY = (int) Math.floor(point.getY() / gridSize);
			gridCellKeys[i] = cellX + "|" + cellY;
		}

		String gridKeyTableName = gridKeyName + "Table";
		DataSet dataSet = new DataSet(gridKeyTableName,
				new String[] { keyField, gridKeyName },
				new FieldType[] { FieldType.STRING, FieldType.STRING },
				keyField,
				new Object[] { ids, gridCellKeys });
		OperationResult result = new OperationResult(dataSet);

		// Held as a double so the division below is floating point and floor rounds negatives
		// down: -2 / 4.0 = -0.5 floors to -1, whereas integer division would give 0.
		double levelFactor = this.levelFactor;
		double gridHeight = this.gridHeight;
		double gridSize = this.gridSize;

		String[] lastParentCells = gridCellKeys;

		// Level 0 is the base table created above; with nLevels of 1 or less, only that table is
		// returned.
		for (int i = 1; i < nLevels; ++i) {
			HashSet<String> parentCells = new HashSet<String>();

			gridHeight *= levelFactor;
			gridSize *= levelFactor;
			String parentKeyName = gridKeyName;
			gridKeyName = gridKeyName(gridHeight, gridSize);
			gridKeyTableName = gridKeyName + "Table";

			// The set removes duplicate cells so each finer cell appears once in this level's
			// table. Its iteration order, and so the row order, is unspecified.
			Collections.addAll(parentCells, lastParentCells);

			// Build colums
			String[] gridKeyColumn = new String[parentCells.size()];
			String[] parentKeyColumn = new String[parentCells.size()];
			int cellIndex = 0;
			for (String cell : parentCells) {
				String cellValues[] = PIPE_PATTERN.split(cell);
				// With levelFactor 4, cell "2|-2" maps to parent "0|-1".
				int cellX = (int) Math.floor(Integer.parseInt(cellValues[0]) / levelFactor);
				int cellY = (int) Math.floor(Integer.parseInt(cellValues[1]) / levelFactor);

				// The finer cell goes under the finer level's name (parentKeyName), and its
				// coarser cell under gridKeyName.
				parentKeyColumn[cellIndex] = cellX + "|" + cellY;
				gridKeyColumn[cellIndex] = cell;
				cellIndex++;
			}
			// The coarser keys, possibly repeated, feed the next level, whose set removes the
			// duplicates.
			lastParentCells = parentKeyColumn;

			// Create data set
			dataSet = new DataSet(gridKeyTableName,
					new String[] { parentKeyName, gridKeyName },
					new FieldType[] { FieldType.STRING, FieldType.STRING },
					parentKeyName,
					new Object[] { gridKeyColumn, parentKeyColumn });
			result.addDataSet(dataSet);
		}
		return result;
	}

	/**
	 * Builds the script loop that makes each coarser table from the previous one. Each pass
	 * multiplies both sizes by levelFactor and floor-divides cells by levelFactor as execute does,
	 * and the not exists test on a temporary field, dropped after each load, skips repeated cells.
	 * The script variable gridHeight is seeded with gridSize, so generated names keep
	 * gridKeyName's H/W order.
	 */
	private static String nestedGridScript(
			double gridSize,
			double gridHeight,
			int nLevels,
			double levelFactor) {

		return String.format(Locale.US, ""
				+ "gridHeight=%1$s\n"
				+ "gridWidth=%2$s\n"
				+ "\n"
				+ "\n"
				+ "for a=1 to %3$d\n"
				+ "  prevgridtype=gridtype\n"
				+ "  gridHeight=%4$s*gridHeight\n"
				+ "  gridWidth=%4$s*gridWidth\n"
				+ "  gridtype=replace('MivalorSIndexH'&$(#gridHeight)&'W'&$(#gridWidth),'.','_')\n"
				+ "  [$(gridtype)Table]:\n"
				+ "  Load\n"
				+ "    \"$(prevgridtype)\" as \"$(prevgridtype)\",\n"
				+ "    \"$(prevgridtype)\" as \"$(gridtype)$(prevgridtype)\",\n"
				+ "    floor(subfield(\"$(prevgridtype)\",'|',1)/%4$s) & '|' & floor(subfield(\"$(prevgridtype)\",'|',2)/%4$s) as \"$(gridtype)\"\n"
				+ "\n"
				+ "  resident [$(prevgridtype)Table]\n"
				+ "  where not exists('$(gridtype)$(prevgridtype)', \"$(prevgridtype)\")\n"
				+ "  ;\n"
				+ "  drop field \"$(gridtype)$(prevgridtype)\";\n"
				+ "\n"
				+ "Next\n",
						BinningOperation.formatNumber(gridSize),
						BinningOperation.formatNumber(gridHeight),
						nLevels - 1,
						levelFactor);
	}
}

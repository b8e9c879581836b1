/*
 * Builds an OperationRequest from the parse tree as ANTLR's walker fires enter and exit callbacks.
 * Two fields carry state between callbacks. currentSelect gathers column definitions until a
 * dataset, a sub-select or the outer select consumes it and clears it. datasourceParams gathers
 * key=value parameters plus an internal _mainType until a dataset or FROM part takes them.
 * exitDatasource checks permissions and the URL, reads the dataset by type, reprojects it and
 * enforces the row limit; callers read the result through getRequest after the walk.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.CsvReader;
import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.geometry.Crs;
import com.mivalor.geoanalytics.operations.OperationRequest;
import com.mivalor.geoanalytics.operations.OperationResult;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.antlr.v4.runtime.tree.TerminalNode;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class QueryParserListener extends SelectStatementParserBaseListener {

	private final OperationRequest request;
	private DatasetDescriptor context;
	private ServerContext config;
	private Map<String, String> datasourceParams;
	private StringBuilder text = new StringBuilder();
	private boolean hasHeader = false;

	public QueryParserListener(final ServerContext config, final DatasetDescriptor context, final boolean hasHeader) {
		super();
		this.request = new OperationRequest();
		this.config = config;
		this.context = context;
		this.hasHeader = hasHeader;
	}

	/**
	 * Column filter under construction. Null means no select list is pending, and consumers that
	 * find it null create new ColumnFilter(true) instead.
	 */
	private ColumnFilter currentSelect;

	@Override
	public final void enterSelectStatement(final SelectStatementParser.SelectStatementContext ctx) {
		this.currentSelect = new ColumnFilter();
	}

	@Override
	public final void exitColumnDef(final SelectStatementParser.ColumnDefContext ctx) {
		// Children are split at an "as" keyword in any case: parts before it form the column name
		// and parts after it form the alias, each joined by single spaces. For children [, first,
		// name, ], AS, fn the column is "first name" and the alias "fn". Without an alias, the
		// column name doubles as the alias.
		String columnAlias = "";
		boolean aliasPart = false;
		StringBuilder columnTitle = new StringBuilder();
		StringBuilder alias = new StringBuilder();
		for (int i = 0; i < ctx.children.size(); i++) {
			String part = ctx.getChild(i).toString();
			if (part.equals("[") | part.equals("]") ) continue;
			if (part.startsWith("[") && part.endsWith("]"))
				part = part.substring(1, part.length() - 1);
			if ("as".equalsIgnoreCase(part))
				aliasPart = true;
			else if (aliasPart)
				alias.append(part).append(" ");
			else
				columnTitle.append(part).append(" ");
		}
		if (columnTitle.length() == 0)
			throw new QueryException("Empty column defintion.");
		if (aliasPart && alias.length() == 0)			
			throw new QueryException("Empty alias definition for column "+columnTitle.toString()+".");
		String column = columnTitle.toString().trim();
		columnAlias = alias.toString().trim();
		final ColumnAlias spec = new ColumnAlias();
		if (columnAlias == null || columnAlias.isEmpty())
			columnAlias = column;
		spec.columnName = column;
		spec.columnTitle = column;
		spec.columnAlias = columnAlias;
		// A repeated column is only accepted when it keeps the same alias.
		if (this.currentSelect.columns.containsKey(column)) {
			final ColumnAlias existing = this.currentSelect.columns.get(column);
			if (!columnAlias.equals(existing.columnAlias))
				throw new QueryException("The column " + column
						+ " is specified twice in the SELECT statement. Please rename one of the columns.");
			ColumnFilter.log.warn("The column " + column
					+ " is specified twice in the SELECT statement but with the same alias, ingoring this.");
		}
		// The map is keyed by column name, so a repeat with the same alias just replaces the
		// earlier entry and the column is listed once.
		this.currentSelect.columns.put(column, spec);
	}

	@Override
	public final void exitSelectStatement(final SelectStatementParser.SelectStatementContext ctx) {
		// A select nested in a sub-select leaves its filter for exitSubSelectStatement; only the
		// outermost select becomes the request context.
		if (ctx.parent instanceof SelectStatementParser.SubSelectStatementContext)
			return;
		if (this.currentSelect == null)
			this.currentSelect = new ColumnFilter(true);
		this.request.context = this.currentSelect;
		this.currentSelect = null;
	}

	@Override
	public final void exitParameter(final SelectStatementParser.ParameterContext ctx) {
		// Expects exactly three children: key, separator and value. A quoted text value is
		// unwrapped with '' turned into ', so 'it''s' becomes it's; otherwise the number is kept
		// as written. A repeated key overwrites the earlier value.
		final int children = ctx.children.size();
		if (children != 3)
			throw new QueryException(
					"Internal error, expected parameters at form key=value.");
		final String key = ctx.getToken(20, 0).toString();
		final SelectStatementParser.ValueContext valueContext = ctx.value();
		final TerminalNode textNode = valueContext.getToken(18, 0);
		final String value;
		if (textNode != null) {
			final String raw = textNode.toString();
			// Drop the quote at begin and end and replace escaped quote with quote.
			value = raw.substring(1, raw.length() - 1).replace("''", "'");
		} else {
			final SelectStatementParser.ValueContext numberValue = ctx
					.value();
			value = numberValue.getToken(17, 0).toString();
		}
		this.datasourceParams.put(key, value);
	}

	@Override
	public final void enterDatasourceParams(final SelectStatementParser.DatasourceParamsContext ctx) {
		// Starts a fresh parameter map for each parameter list; the put calls in the exit
		// callbacks below rely on it being set.
		this.datasourceParams = new HashMap<>();
	}

	@Override
	public final void exitFromPart(final SelectStatementParser.FromPartContext ctx) {
		// Hands the collected parameters to the request as its operation parameters and clears the
		// field, so a later parameter list starts fresh.
		final String operationName = ctx.getToken(20, 0).toString();
		this.request.operationName = operationName;
		LOG.debug("Msg:Operation,name:" + operationName);
		this.request.parameters = this.datasourceParams;
		this.datasourceParams = null;
	}

	@Override
	public final void exitSseFromPart(final SelectStatementParser.SseFromPartContext ctx) {
		final String operationName = ctx.getToken(20, 0).toString();
		this.request.operationName = operationName;
		LOG.debug("Msg:Operation,name:" + operationName);
		this.request.parameters = this.datasourceParams;
		this.datasourceParams = null;
		if (this.currentSelect == null)
			this.currentSelect = new ColumnFilter(true);
		this.request.context = this.currentSelect;
		this.currentSelect = null;
	}

	@Override
	public final void exitCsv(final SelectStatementParser.CsvContext ctx) {
		// _mainType records which datasource kind was named; exitDatasource switches on it
		// case-insensitively.
		this.datasourceParams.put("_mainType", "CSV");
	}

	@Override
	public final void exitGeofile(final SelectStatementParser.GeofileContext ctx) {
		this.datasourceParams.put("_mainType", "GEOFILE");
	}

	@Override
	public final void exitLocationService(final SelectStatementParser.LocationServiceContext ctx) {
		this.datasourceParams.put("_mainType", "LOCATIONSERVICE");
	}

	@Override
	public final void exitDatabase(final SelectStatementParser.DatabaseContext ctx) {
		this.datasourceParams.put("_mainType", "DATABASE");
	}

	@Override
	public final void exitIntable(final SelectStatementParser.IntableContext ctx) {
		this.datasourceParams.put("_mainType", "INTABLE");
	}

	@Override
	public final void exitInline(final SelectStatementParser.InlineContext ctx) {
		// Inline data may arrive without a parameter list, so the map is created here if needed.
		// The data token loses its first and last characters and is read as CSV.
		if (this.datasourceParams == null)
			this.datasourceParams = new HashMap<>();
		this.datasourceParams.put("_mainType", "INLINE");
		this.datasourceParams.put("type", "csv");
		final String data = ctx.getToken(16, 0).toString();
		this.datasourceParams.put("_inlineData",
				data.substring(1, data.length() - 1));
	}

	@Override
	public final void exitDatasource(final SelectStatementParser.DatasourceContext ctx) {
		DataSet dataset;
		final String datasetName = ctx.getToken(20, 0).toString();
		this.datasourceParams.put("_datasetName", datasetName);
		try {
			final Map<String, String> params = this.datasourceParams;
			// A missing _mainType becomes the empty string, which still passes through the
			// permission and URL checks before it reaches the unknown-type default.
			String type = params.get("_mainType");
			if (type == null)
				type = "";
			// Both the permission check and the URL check run before any reader is created, so a
			// refused source is never opened.
			if (!config.permissions.canWrite(type, context))
				throw new DataSetException("Data source type \"" + type + "\" not available.");
			final String url = params.get("url");
			if (!config.isUrlAllowed(url, context, type))
				throw new DataSetException("URL not allowed.");
			final DataSourceContext limits = new DataSourceContext(config.permissions, context);
			switch (type.toLowerCase()) {
			// Readers are tried in a fixed order (GeoJSON, shape, EsriJSON, GML, DXF), and the
			// first match reads the file. An explicit type other than auto picks a reader by name.
			// With auto or no type the URL decides, so .../roads.geojson goes to GeoJSON and, in
			// default mode, .../parcels.zip goes to shape.
			case "geofile": {
				final String mainType = params.get("_mainType");
				final String fileType = params.get("type");
				final String fileUrl = params.get("url");
				final boolean isGeofile = mainType != null && mainType.equalsIgnoreCase("GEOFILE");
				final boolean autoType = fileType == null || fileType.equalsIgnoreCase("auto");

				final boolean geoJson;
				if (!isGeofile)
					geoJson = false;
				else if (!autoType)
					geoJson = fileType.equalsIgnoreCase("geojson");
				else if (fileUrl == null)
					throw new DataSetException("There need to be a url parameter pointing at the geojson file.");
				else
					geoJson = fileUrl.toLowerCase(Locale.US).contains("geojson");
				if (geoJson) {
					dataset = new GeoJsonDataSource(params, limits).read();
					break;
				}

				final boolean shape;
				if (!isGeofile)
					shape = false;
				else if (!autoType)
					shape = fileType.equalsIgnoreCase("shape");
				else if (fileUrl == null)
					throw new DataSetException("There need to be a url parameter pointing at the shape file.");
				else
					shape = GlobalSettings.isDefaultMode()
							? fileUrl.toLowerCase(Locale.US).contains("zip")
							: fileUrl.toLowerCase(Locale.US).contains(".shp");
				if (shape) {
					dataset = new ZippedShapeDataSource(params, GlobalSettings.getMaxShapeZipEntrySize(), limits).read();
					break;
				}

				// This check comes after GeoJSON, so a URL containing "geojson" never reaches it,
				// while a .json URL in default mode is read as EsriJSON.
				final boolean esriJson;
				if (!isGeofile)
					esriJson = false;
				else if (!autoType)
					esriJson = fileType.equalsIgnoreCase("esrijson");
				else if (!GlobalSettings.isDefaultMode())
					esriJson = false;
				else if (fileUrl == null)
					throw new DataSetException("There need to be a url parameter pointing at the geojson file.");
				else
					esriJson = fileUrl.toLowerCase(Locale.US).contains("json");
				if (esriJson) {
					dataset = new EsriJsonReader(params, limits).read();
					break;
				}

				if (GmlReader.accepts(params)) {
					dataset = new GmlReader(params, limits).read();
					break;
				}
				if (DxfDataSetReader.canHandle(params)) {
					dataset = new DxfDataSetReader(params, limits).read();
					break;
				}
				// The error names the given type or, failing that, the URL suffix from its last
				// dot, such as ".kml" for .../map.kml.
				String unreadableType = params.get("type");
				if (unreadableType == null && url != null)
					unreadableType = url.substring(url.lastIndexOf('.'));
				throw new DataSetException("Can not read the GEOFILE of type " + unreadableType
						+ " only possible to read files of the types GeoJson, Shape, EsriJson, GML and DXF.");
			}
			case "csv":
			case "inline": {
				// CSV and inline data share CsvReader with the default geometry service. The
				// inline text is removed from the parameter map once it has been read.
				final CsvReader reader = new CsvReader(params, config.services.findGeometry("default"), hasHeader, context, limits);
				dataset = reader.read();
				params.remove("_inlineData");
				text.append(new StringBuilder(64));
				break;
			}
			case "locationservice": {
				// serviceName falls back to "default", and using that service needs a separate
				// canCreate permission on top of the type check.
				final String serviceName = AbstractDataSource.optionalParam("serviceName", params, "default");
				if (!config.permissions.canCreate(serviceName, context))
					throw new DataSetException("You are not allowed to use the " + type + " dataset type.");
				dataset = new LocationDbDataSource(params, config.services, hasHeader, limits, context).read();
				break;
			}
			case "database": {
				// The database type is checked again here, with its own message, on top of the
				// general type check.
				if (!config.permissions.canWrite("database", context))
					throw new DataSetException("This server does not support database connections. It can be enabled in the module configuration.");
				dataset = new SqlDataSource(params, config.services.findGeometry("default"), limits, hasHeader, context).read();
				break;
			}
			case "intable": {
				dataset = new EmptyDataSource(params).read();
				break;
			}
			default:
				throw new DataSetException("Unknown dataset type: " + type);
			}
			// Datasets in another reference system are transformed, keeping their metadata.
			final Crs crs = dataset.crs;
			// Empty datasets skip reprojection. The transform yields a new dataset, so the
			// original attributes map is put back on it.
			if (!crs.equals(Crs.WGS84) && dataset.rowCount() > 0) {
				final Map metadata = dataset.attributes;
				final OperationResult transformed = new TransformOperation(dataset, new CrsProjectingFilter(crs)).execute();
				dataset = transformed.dataSets.get(0);
				dataset.attributes = metadata;
			}
			if (ServerContext.logger.isDebugEnabled())
				ServerContext.logger.debug("Msg:DataSize,for:" + type + ",bytes:" + dataset.estimateSize()
						+ ",nColumns:" + dataset.columnNames.length + ",nRows:" + dataset.rowCount());
			// A maxRows of zero or less means no row limit. Otherwise a dataset with even one row
			// more than the cap is refused.
			final int maxRows = limits.maxRows;
			if (maxRows > 0 && dataset.rowCount() > maxRows)
				throw new DatasetLimitException(true, "for dataset named " + dataset.name, maxRows);
		} catch (final ServerException e) {
			LOG.debug("Failed to create dataset " + datasetName + ".", e);
			throw new QueryException("Failed to create dataset " + datasetName
					+ ": " + e.getMessage(), e);
		} catch (final Exception e) {
			LOG.debug("Failed to create dataset " + datasetName + ".", e);
			throw new QueryException("Failed to create dataset " + datasetName
					+ ": " + e.getMessage());
		}
		// Datasets are stored by name and in input order; a repeated name replaces the map entry
		// while the list keeps both.
		if (this.request.dataSets == null)
			this.request.dataSets = new HashMap<>();
		this.request.dataSets.put(datasetName, dataset);
		this.request.inputDataSets.add(dataset);
		// A pending select list applies to this dataset and becomes a stage named after it.
		if (this.currentSelect != null) {
			this.currentSelect.name = datasetName;
			this.request.addStage(this.currentSelect);
			this.currentSelect = null;
		}
	}

	@Override
	public final void enterSubSelectStatement(final SelectStatementParser.SubSelectStatementContext ctx) {
		if (this.currentSelect == null)
			this.currentSelect = new ColumnFilter(true);
	}

	@Override
	public final void exitSubSelectStatement(final SelectStatementParser.SubSelectStatementContext ctx) {
		if (this.currentSelect == null)
			this.currentSelect = new ColumnFilter(true);
		// The sub-select becomes a stage named by its token, whether or not it listed any columns.
		final String operationName = ctx.getToken(20, 0).toString();
		this.currentSelect.name = operationName;
		this.request.addStage(this.currentSelect);
		this.currentSelect = null;
	}

	public final OperationRequest getRequest() {
		// request.text is only set here, so it stays unset until getRequest is called.
		this.request.text = text.toString();
		return this.request;
	}

	private static final Logger LOG = LogManager
			.getLogger("com.mivalor.geoanalytics.parser.QueryParserListener");
}

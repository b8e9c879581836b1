package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.operations.OperationRequest;
import com.mivalor.geoanalytics.operations.OperationResult;
import com.mivalor.geoanalytics.operations.RoutesOperation;
import com.mivalor.geoanalytics.operations.SimplifyOperation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs the queries of the connector servlet: a query is parsed into an operation request, its
 * data sources are read, and the operation's result is written in the reply format. "evaluate"
 * gives the result's tables without rows, "execute" runs the operation.
 */
public final class OperationService extends AbstractDataSetFilter {

	private static final Logger log = LogManager.getLogger("prirotor.server.geoanalyticsmodule.OperationService");

	/** The protocol versions of the reply format. */
	private static final String[] protocolVersions = { "1.0", "1.1", "1.2", "1.3" };

	/** The data set permissions that AccessPolicy2 checks under "geoanalytics:datasets:". */
	private static final String[] dataSourceNames = { "file", "inline", "locationservice", "bigdata", "plus", "localfile" };

	private final ResultWriter writer = new ResultWriter();

	public OperationService(AccessPolicy policy, ValueResolver resolver) {
		super(policy, resolver);
	}

	/** A request without a version takes the current one. */
	public static void checkProtocolVersion(String version) throws InvalidRequestException {
		// Only exact matches are accepted, so "1.0" passes and "1" does not. A null version
		// passes.
		if (version != null && !Arrays.asList(protocolVersions).contains(version))
			throw new InvalidRequestException("Unsupported protocol version '" + version + "'.");
	}

	/** The operation groups that AccessPolicy2 checks under "geoanalytics:operations:". */
	public static String[] getOperationNames() {
		return OperationFactory.getGroups();
	}

	public static String[] getDataSourceNames() {
		return dataSourceNames;
	}

	/**
	 * The descriptions of the operations this client may use, as JSON.
	 */
	public final String describeOperations(DatasetDescriptor descriptor) {
		// Without allowed route names, Routes and TravelAreas are left out and Closest uses its
		// bird definition.
		final boolean routes = !getAllowedNames().isEmpty();
		final String[][] operations = {
				{ "Simplify", SimplifyOperation.definition },
				{ "Closest", routes ? ClosestOperation.routeDefinition : ClosestOperation.birdDefinition },
				{ "Intersects", IntersectsOperation.NAME },
				{ "IntersectsMost", IntersectsMostOperation.NAME },
				{ "Routes", routes ? RoutesOperation.descriptor : null },
				{ "TravelAreas", routes ? TravelAreasOperation.NAME : null },
				{ "AddressPointLookup", AddressPointLookupOperation.operationId },
				{ "PointToAddressLookup", PointToAddressLookupOperation.operationName },
				{ "NamedPointLookup", NamedPointLookupOperation.NAME },
				{ "NamedAreaLookup", NamedAreaLookupOperation.NAME } };
		final StringBuilder json = new StringBuilder("{\"operations\":[");
		boolean first = true;
		for (final String[] operation : operations) {
			// Operations with a null definition, and operations the registry denies for this
			// client, are left out. For example, if only Simplify is left, the result is
			// {"operations":[<its definition>]}.
			if (operation[1] == null || !this.checker.registry.canRead(operation[0], descriptor))
				continue;
			if (!first)
				json.append(',');
			first = false;
			json.append(operation[1]);
		}
		return json.append("]}").toString();
	}

	/** Writes the tables the query's operation gives, without their rows. */
	public final void evaluateQuery(InputStream query, OutputStream output, DatasetDescriptor descriptor)
			throws ServerException, IOException {
		run(query, output, descriptor, true);
	}

	/** Runs the query's operation and writes its tables. */
	public final void executeQuery(InputStream query, OutputStream output, DatasetDescriptor descriptor)
			throws ServerException, IOException {
		run(query, output, descriptor, false);
	}

	private void run(InputStream query, OutputStream output, DatasetDescriptor descriptor, boolean headersOnly)
			throws ServerException, IOException {
		final OperationRequest request;
		try {
			// Parse failures keep their error code.
			request = this.reader.parse(query, descriptor, headersOnly);
		} catch (QueryException e) {
			throw new ServerException(e.getMessage(), e.getCode());
		}
		// The columns selected for a data set of the query.
		for (final ColumnFilter stage : request.stages) {
			final DataSet dataSet = request.getDataSets().get(stage.name);
			// A stage naming a data set the request does not have is skipped.
			if (dataSet == null)
				continue;
			final DataSet selected = OperationResult.selectDataSet(dataSet, stage);
			// Copied over, so the selected columns keep the source's settings and reference
			// system.
			selected.attributes = dataSet.attributes;
			selected.crs = dataSet.crs;
			request.getDataSets().put(stage.name, selected);
			// Also replaced among the inputs, so the operation reads only the selected columns.
			final int input = request.inputDataSets.indexOf(dataSet);
			if (input >= 0)
				request.inputDataSets.set(input, selected);
		}
		final BaseOperation operation = this.checker.createOperation(request, descriptor);
		// In evaluate mode, the result's tables are built without running the operation.
		final OperationResult result = headersOnly ? operation.buildResult() : operation.execute();
		if (!headersOnly) {
			// Usage is recorded only when the operation actually runs, counted by the request's
			// rows.
			this.checker.registry.noteUsage(operation.getOperationName(), descriptor, countRows(request));
			if (log.isDebugEnabled())
				log.debug("Msg:Operation,name:" + operation.getOperationName() + ",rows:" + countRows(result));
		}
		// The columns selected for the result.
		if (request.context != null && !result.dataSets.isEmpty())
			result.dataSets.set(0, OperationResult.selectDataSet(result.dataSets.get(0), request.context));
		// Only the first result table was narrowed to the context's columns. Other tables are
		// written whole.
		this.writer.writeReply(result, output, headersOnly, descriptor.table, descriptor.table);
	}
}

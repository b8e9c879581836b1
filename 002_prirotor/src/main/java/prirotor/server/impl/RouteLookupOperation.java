/*
 * Shared base for operations that query a remote routing service. The constructor finds the
 * service, checks the access policy and the dataset size, and keeps the client, dataset and
 * transport mode for subclasses. execute then runs a fixed sequence: it calls the subclass's
 * buildRequest, sends that node through the client under the operation's request name, and hands
 * the reply to the subclass's parseReply. Reply parse errors are logged and rethrown as
 * ServerException.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.operations.OperationRequest;
import com.mivalor.geoanalytics.operations.OperationResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import prirotor.misc.ConfigNode;

/**
 * A base class for routing-related operations.
 */
public abstract class RouteLookupOperation extends BaseOperation {

	private static final Logger logger = LogManager.getLogger("com.mivalor.geoanalytics.operations.RouteLookupOperation");

	/**
	 * Shared parameter descriptor that subclasses list in their parameter tables. Its options are
	 * value/label pairs, and its default matches the fallback the constructor uses for
	 * "transportation".
	 */
	public static final OperationParameter transportationField = new OperationParameter("transportation", "string",
			"Transportation");

	static {
		String[][] transportationOptions = { { "car", "Car" }, { "bike", "Bike" }, { "pedestrian", "Pedestrian" },
				{ "truck", "Truck" }, { "bird", "Bird" } };

		transportationField.options = transportationOptions;
		transportationField.defaultValue = "car";
	}

	private final String requestName;
	protected final DataSet dataSet;
	protected final String transportMode;

	protected final DistanceMatrixClient routeClient;

	public RouteLookupOperation(String opName, OperationRequest request, DatasetDescriptor routesDS,
			String serviceName, ServiceRegistry serviceRegistry, AccessPolicy policy, int maxSize)
			throws ServerException {
		this.requestName = opName;

		// Server settings
		NamedField routeService = serviceRegistry.findRoute(serviceName);
		// A missing service and a failed policy check on the service and routes descriptor throw
		// different exceptions. The client is built only after both checks pass.
		if (routeService == null)
			throw new ServerException("Could not find route service '" + serviceName
					+ "'  for Route operation. Please review your server settings and your user license.");
		else if (!policy.canDelete(serviceName, routesDS))
			throw new OperationException(
					"Routing is not allowed by license. Please contact your Acme sales representative for upgrade options.");
		routeClient = new DistanceMatrixClient(routeService, routesDS);

		// Routing option
		transportMode = request.getParameterOrDefault("transportation", "car");

		// Dataset
		dataSet = requireDataSet("dataset", request);
		// -1 disables the size limit when the policy allows loading the routes descriptor;
		// otherwise maxSize applies. For example, maxSize 100 rejects a 150-row dataset, while a
		// negative maxSize also leaves the size unlimited.
		int maxRows = policy.canLoad(routesDS) ? -1 : maxSize;
		if (maxRows >= 0 && dataSet.rowCount() > maxRows)
			throw new InvalidRequestException("Size of dataset " + dataSet.name + " is higher than maximum size"
					+ " allowed by license. Please contact your Acme sales representative for upgrade options.");
	}

	/** Parse the status of the reply (either ok or an error). */
	protected static String getStatus(ConfigNode replyNode) throws ConfigException2 {
		String status = replyNode.getValue("status");
		String message = replyNode.getValue("message", "");
		// Only a non-ok status gets the message appended, e.g. status "error" with message "no
		// route" gives "error: no route". An ok status is returned bare.
		if (!"ok".equals(status) && !message.isEmpty())
			status += ": " + message;
		return status;
	}

	/**
	 * Peforms the routing result retrieval, parses it and returns the resulting
	 * tables.
	 */
	@Override
	public OperationResult execute() throws ServerException {
		try {
			ConfigNode requestNode = buildRequest();
			// The request name labels the client call and also appears in the parse error message
			// below.
			ConfigNode replyNode = routeClient.sendRequest(requestNode, requestName);
			return parseReply(replyNode);
		} catch (ConfigException2 e) {
			logger.error("Failed to parse " + requestName + " reply", e);
			throw new ServerException("Failed to parse " + requestName + " reply: " + e.getMessage());
		}
	}

	/**
	 * Implementations read dataSet and transportMode, both set in the constructor, to build the
	 * request node.
	 */
	protected abstract ConfigNode buildRequest() throws ServerException;
			
	protected abstract OperationResult parseReply(ConfigNode root) throws DataSetException, ConfigException2;
}

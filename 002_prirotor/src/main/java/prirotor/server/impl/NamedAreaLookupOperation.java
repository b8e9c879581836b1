/*
 * Builds a location lookup from request parameters. It takes the dataset named by nameTable from
 * the request's datasets and passes nameField, type and country through, with an empty prefix and
 * the geometry kind "area".
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.operations.OperationRequest;

public final class NamedAreaLookupOperation extends LocationLookupOperation {

	/** Description of the operation and its parameters. */
	public static final String NAME = OperationParameter.toOperationJson(
			"NamedAreaLookup", null, PARAMETERS);


	public NamedAreaLookupOperation(OperationRequest request,
			ServiceRegistry registry, DatasetDescriptor settings)
			throws ServerException {

		super(request.getDataSets().get(
				request.getParameter("nameTable")), request
				.getParameter("nameField"), request.getParameter("type"),
				request.getParameter("country"), "", "area", registry, settings);
	}

	@Override
	public String getOperationName() {
		return "NamedAreaLookup";
	}
}

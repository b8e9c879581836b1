/*
 * Builds the same request-driven lookup as the area variant, but with geometry kind "point", which
 * makes lookupNames pass false as the locator's boolean flag; the prefix is empty.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.operations.OperationRequest;

public final class NamedPointLookupOperation extends LocationLookupOperation {

	/** Description of the operation and its parameters. */
	public static final String NAME = OperationParameter.toOperationJson(
			"NamedPointLookup", null, PARAMETERS);

	public NamedPointLookupOperation(OperationRequest request,
			ServiceRegistry registry, DatasetDescriptor settings)
			throws ServerException {

		super(request.getDataSets().get(
				request.getParameter("nameTable")), request
				.getParameter("nameField"), request.getParameter("type"),
				request.getParameter("country"), "", "point", registry, settings);
	}

	@Override
	public String getOperationName() {
		return "NamedPointLookup";
	}
}

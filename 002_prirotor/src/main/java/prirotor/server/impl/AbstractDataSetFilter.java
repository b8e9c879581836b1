package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.operations.OperationRequest;
import com.mivalor.geoanalytics.operations.OperationResult;

import java.util.Collection;

/**
 * Keeps a registry of the geometries, IP lookups, named fields and routes that
 * are registered with it, and sets up the query loader and operation factory
 * that use this registry.
 */
public abstract class AbstractDataSetFilter {

	private AccessPolicy policy;
	protected final QueryLoader reader;
	protected final OperationFactory checker;
	protected final ServerContext wrapper;
	private ServiceRegistry filters;

	/**
	 * Constructor for the AbstractedDatasetFilter. Creates the registry and the
	 * objects that use it together with the AccessPolicy.
	 * 
	 * @param policy   the AccessPolicy
	 * @param resolver the value resolver
	 * 
	 */
	protected AbstractDataSetFilter(AccessPolicy policy, ValueResolver resolver) {
		// The registry is shared by the checked filter, the query loader and the operation
		// factory, so registrations made through this class are visible to all three.
		this.filters = new ServiceRegistry(resolver);
		this.wrapper = new ServerContext(policy, this.filters);
		this.reader = new QueryLoader(this.wrapper);
		this.checker = new OperationFactory(policy, this.filters);
		this.policy = policy;
	}

	public final boolean acceptsDataSet(AbstractLocationOperation operation) {
		return this.filters.addGeometry(operation);
	}

	public final boolean acceptsColumn(BatchGeocodingService ipService) {
		return this.filters.addIpLookup(ipService);
	}

	/**
	 * Fields are registered under their own name; the result of the registration is returned to
	 * the caller.
	 */
	public final boolean acceptsField(NamedField field) {
		ServiceRegistry registry = this.filters;
		String name = field.getName();
		return ServiceRegistry.putIfAbsent(registry.routes, field, name);
	}

	public final boolean acceptsValue(GeocodingServiceFactory route) {
		ServiceRegistry registry = this.filters;
		String id = route.getName();
		return ServiceRegistry.putIfAbsent(registry.geocodes, route, id);
	}

	/**
	 * returns route ids
	 * 
	 * @return route ids
	 */
	public final Collection<String> getAllowedNames() {
		return this.filters.getRouteIds();
	}

	/**
	 * returns the names of the registered geometries.
	 * 
	 * @return geometry names
	 */
	public final Collection<String> getDataSetNames() {
		return this.filters.geometries.keySet();
	}

	/**
	 * Returns the names of the registered IP lookups.
	 * 
	 * @return IP lookup names
	 */
	public final Collection<String> getFieldNames() {
		return this.filters.iplookups.keySet();
	}

	/**
	 * Returns the number of rows is the dataset.
	 * 
	 * @param request The request to count the dataset rows for.
	 * @return the number of rows is the dataset
	 */
	protected static int countRows(OperationRequest request) {
		int rowCount = 0;

		for (DataSet data : request.getDataSets().values()) {
			rowCount += data.rowCount();
		}

		return rowCount;
	}

	/**
	 * Returns the number of rows in a result.
	 * 
	 * @param result The operation result to count rows for.
	 * @return the number of rows in a result.
	 */
	protected static int countRows(OperationResult result) {
		int rowCount = 0;
		for (DataSet data : result.dataSets) {
			rowCount += data.rowCount();
		}

		return rowCount;
	}
}

package prirotor.server.impl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * What the query parser needs to read the data sources of a query: the access policy that allows
 * data source types, services and URLs, and the registered services.
 */
public final class ServerContext {

	static final Logger logger = LogManager.getLogger("prirotor.server.impl.ServerContext");

	final AccessPolicy permissions;
	final ServiceRegistry services;

	public ServerContext(AccessPolicy permissions, ServiceRegistry services) {
		this.permissions = permissions;
		this.services = services;
	}

	/**
	 * A data source without a URL passes; a database URL is a connection string, allowed with the
	 * database type.
	 */
	final boolean isUrlAllowed(String url, DatasetDescriptor descriptor, String type) {
		// A null URL or the database type, compared without regard to case, skips the policy check
		// entirely.
		if (url == null || "database".equalsIgnoreCase(type))
			return true;
		// Every other URL is checked against the policy for this dataset.
		return new DataSourceContext(this.permissions, descriptor).isAllowed(url);
	}
}

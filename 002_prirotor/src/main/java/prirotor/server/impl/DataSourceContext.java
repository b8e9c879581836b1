package prirotor.server.impl;

import java.io.IOException;

/**
 * The limits and the URL permission under which one data set is read, taken from the access
 * policy of the client that asked for it. A limit of 0 or less means none.
 */
public final class DataSourceContext {

	/** No limits, and every URL allowed. */
	public static final DataSourceContext DEFAULT = new DataSourceContext(null, null);

	/** Rows a data set may hold; clients with the big data permission have no limit. */
	public final int maxRows;

	/** Estimated bytes a data set may hold; no limit with the big data permission. */
	public final int byteLimit;

	private final AccessPolicy policy;
	private final DatasetDescriptor descriptor;

	public DataSourceContext(AccessPolicy policy, DatasetDescriptor descriptor) {
		this.policy = policy;
		this.descriptor = descriptor;
		// Without a policy, or when the policy allows loading this descriptor, both limits are -1,
		// meaning none.
		final boolean unlimited = policy == null || policy.canLoad(descriptor);
		this.maxRows = unlimited ? -1 : GlobalSettings.getMaxPoints();
		this.byteLimit = unlimited ? -1 : GlobalSettings.getMaxDefaultDatasetSize();
	}

	/**
	 * Checks a URL that is opened while reading, redirects included.
	 */
	public final boolean isAllowed(String url) {
		// DEFAULT has no policy, so it allows every URL.
		if (policy == null)
			return true;
		try {
			return policy.canExport(url, descriptor);
		} catch (IOException e) {
			// A failed check denies the URL instead of failing the read.
			return false;
		}
	}
}

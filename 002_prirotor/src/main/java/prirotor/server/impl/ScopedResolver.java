package prirotor.server.impl;

/**
 * Implements scoped service URL formatting using the
 * {@link AccessManager#resolveServiceUrl(String, String, String)} method.
 */
public final class ScopedResolver implements ValueResolver {

    private final AccessManager formatter;
    private final String scope;

    /**
     * Creates a new scoped resolver.
     * @param scope the scope.
     * @param formatter the URL formatter.
     */
	public ScopedResolver(String scope, AccessManager formatter) {
		this.formatter = formatter;
		this.scope = scope;
	}

	@Override
	public final String resolve(String dataSource, String datasetName) {
		// The scope fixed at construction is passed on every call, adapting the two-argument
		// resolve to resolveServiceUrl.
		return formatter.resolveServiceUrl(scope, dataSource, datasetName);
	}
}

/*
 * Builds a dataset Url by resolving a route key, made by ServerUtils.buildRouteKey from the
 * dataset name and limit, against a fixed source Url.
 */
package prirotor.server.impl;

public final class EnvelopeSourceB implements DatasetSource
{
    private final Url source;

    public EnvelopeSourceB(Url source)
    {
	this.source = source;
    }

    @Override
    public final Url openDataset(String dataset, int limit)
    {
	return fetchFrom(source, dataset, limit);
    }

    /**
     * openDataset delegates here with its stored source, so callers can resolve against any source
     * without an instance.
     */
    public static Url fetchFrom(Url source, String dataset, int limit)
    {
	return source.resolve(ServerUtils.buildRouteKey(dataset, limit));
    }
}

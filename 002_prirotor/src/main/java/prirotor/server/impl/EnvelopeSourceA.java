package prirotor.server.impl;

public final class EnvelopeSourceA implements DatasetSource
{
    private final Url source;

    public EnvelopeSourceA(Url source)
    {
	this.source = source;
    }

    @Override
    public final Url openDataset(String dataset, int limit)
    {
	// The URL is built from the source, the dataset name and the limit by ServerUtils.buildRouteUrl.
	return ServerUtils.buildRouteUrl(source, dataset, limit);
    }
}

/*
 * Filters edges for snapping: an edge id passes when source.canTraverse returns true for it with
 * bounds.code and the boolean flag set either to true or to false.
 */
package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;

public final class BorderFilter extends RoadSnapper.Filter2
{
    private final Graph source;
    private final Transportation bounds;

    public BorderFilter(@NonNull final Graph source, @NonNull final Transportation bounds)
    {
        this.source = source;
        this.bounds = bounds;
    }

    @Override
    public final boolean accepts(final int eid)
    {
        return source.canTraverse(eid, true, bounds.code) || source.canTraverse(eid, false, bounds.code);
    }
}

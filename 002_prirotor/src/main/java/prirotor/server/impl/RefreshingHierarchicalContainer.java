/*
 * Hierarchical container that resets every Resettable filter just before each filtering pass, then
 * lets the base class filter as usual.
 */
package prirotor.server.impl;

import com.vaadin.data.Container;
import com.vaadin.data.util.HierarchicalContainer;

public final class RefreshingHierarchicalContainer extends HierarchicalContainer
{
    @Override
    protected boolean doFilterContainer(final boolean hasFiltersBeforeAdded)
    {
        for (final Container.Filter filter : getFilters())
        {
            if (filter instanceof Resettable)
                ((Resettable) filter).reset();
        }
        return super.doFilterContainer(hasFiltersBeforeAdded);
    }
}

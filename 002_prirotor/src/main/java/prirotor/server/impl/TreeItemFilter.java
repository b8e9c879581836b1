package prirotor.server.impl;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.util.filter.SimpleStringFilter;
import com.vaadin.ui.Tree;

import java.util.HashSet;

import org.eclipse.jdt.annotation.NonNull;

/**
 * {@link Container.Filter} implementation that requires a {@link Tree} to act
 * as filter to another component that is dependent on a {@link Tree}.
 * <p>
 * This filter allows items in the target component to pass if they are either
 * directly related to any entries in the tree or if a parent item in the target
 * container is related to an entry in the Tree.
 */
@SuppressWarnings("serial")
public final class TreeItemFilter extends TreeIndex
        implements Container.Filter, Resettable {
    /**
     * All item that match the filter (or the parents to any of those items) are
     * added to this set. The set is reset by {@link #reset()}.
     */
    private HashSet<Object> matchedItems;

    /**
     * The wrapped filter that is doing actual work.
     */
    private SimpleStringFilter filter;

    /**
     * Create a filter that will take its items from <code>treeComponent</code>.
     * 
     * @param propertyId
     *            the name of the property used the filter
     * @param filterString
     *            the text present in a searched item.
     * @param ignoreCase
     *            Unused; the case is always ignored.
     * @param onlyMatchPrefix
     *            Unused; the match is never limited to prefixes.
     * @param treeComponent
     *            {@link Tree} to use as the dependentComponent.
     */
    public TreeItemFilter(@NonNull String propertyId,
            @NonNull String filterString, boolean ignoreCase,
            boolean onlyMatchPrefix, @NonNull Tree treeComponent) {
        // Case is always ignored and matches may occur anywhere in the value, whatever the
        // constructor flags say.
        this.filter = new SimpleStringFilter(propertyId, filterString,
                true, false);
        indexTree(treeComponent);
    }

    /**
     * Does the real work in this filter.
     */
    @SuppressWarnings("null")
    @Override
    public final boolean passesFilter(Object itemId, Item item)
            throws UnsupportedOperationException {
        // An item whose parent passed earlier passes without being tested, and hands the pass on
        // to its own children. This relies on parents being filtered before their children.
        if (matchedItems.contains(itemId)) {
            matchedItems.addAll(childrenMap.get(itemId));
            return true;
        }
        boolean result = filter.passesFilter(itemId, item);
        // An item matching the string also lets its children pass.
        if (result && childrenMap.get(itemId) != null) {
            matchedItems.addAll(childrenMap.get(itemId));
        }
        return result;
    }

    @Override
    public final boolean appliesToProperty(Object propertyId) {
        return filter.appliesToProperty(propertyId);
    }

    @Override
    public final void reset() {
        // Must run before each new filtering pass, or matches from the previous pass would let
        // items through.
        matchedItems = new HashSet<>();
    }
}

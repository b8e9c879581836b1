/*
 * Decides, per tree item, whether a key or its grouping node stays visible under one of four mode
 * captions. Key items are judged by their validity and near-expiry state; other nodes pass in Show
 * All, or else only when some child passes, found by recursing through childrenMap.
 */
package prirotor.server.impl;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.ui.Tree;

import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Filter that controls which expired keys are visible.
 */
public final class ExpiryTreeFilter extends TreeIndex implements Container.Filter
{
    private final Tree tree;
    private final String mode;

    public ExpiryTreeFilter(final String mode, final Tree tree)
    {
        this.mode = mode;
        this.tree = tree;

        // Called once here, on the same tree that passesFilter reads, before the filter can be
        // used.
        this.indexTree(tree);
    }

    @Override
    public boolean passesFilter(final Object itemId, final Item item) throws UnsupportedOperationException
    {
        // The item argument is ignored and the item is re-read from the tree, which lets the
        // recursive calls below pass null.
        final @Nullable Item treeitem = tree.getItem(itemId);
        final @Nullable Object value = treeitem == null ? null : treeitem.getItemProperty("value").getValue();
        if (value instanceof AccessKey)
        {
            final AccessKey nvalue = (AccessKey) value;

            switch (mode)
            {
            case "Show All":
                return true;
            case "Show Expired":
                return !nvalue.isValid();
            // A key that has already expired is excluded here even when it would count as almost
            // expired.
            case "Show Almost Expired":
                return KeyPanel.isAlmostExpired(nvalue) && nvalue.isValid();
            case "Hide Expired":
                return nvalue.isValid();
            default:
                return false;
            }
        }
        else if (mode.equals("Show All"))
        {
            return true;
        }
        else
        {
            // For example, in Hide Expired a node holding one expired and one valid key passes
            // because of the valid child.
            @SuppressWarnings("null")
            final List<@NonNull Object > children = childrenMap.get(itemId);
            if (children != null)
            {
                for (final Object child : children)
                {
                    if (passesFilter(child, null))
                        return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean appliesToProperty(final Object propertyId)
    {
        return false;
    }
}

/*
 * A Vaadin tree over a hierarchical container whose filter changes and item, hierarchy and
 * expansion operations are serialized on one public lock object. Callers can synchronize on the
 * same lock to make several calls atomic against changes made from other threads.
 */
package prirotor.server.impl;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.util.HierarchicalContainer;
import com.vaadin.ui.Tree;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.jdt.annotation.NonNull;

public final class FilterableTree extends Tree {

	/**
	 * Public so outside code can hold it across multi-step reads or updates; the methods below
	 * take it only for a single call.
	 */
	public final Object lock = new Object();

	/**
	 * The same container given to the superclass, kept so filters can be applied to it directly.
	 */
	public final HierarchicalContainer container;

	public FilterableTree(HierarchicalContainer pContainer) {
		super((String)null, pContainer);

		container = pContainer;
	}

	/**
	 * Removes every container filter, making all items visible again.
	 */
	public final void clearFilters() {
		synchronized (lock) {
			container.removeAllContainerFilters();
		}
	}

	public final void addFilter(Container.Filter pFilter) {
		synchronized (lock) {
			container.addContainerFilter(pFilter);
		}
	}

	/**
	 * Filters on the string value of the given property; with pOnlyFilterFromStart only values
	 * that start with pFilterString match.
	 */
	public final void addPropertyFilter(Object pPropertyId, String pFilterString, boolean pIgnoreCase,
		boolean pOnlyFilterFromStart) {
		synchronized (lock) {
			// Applies the ignore-case and prefix-only arguments as given.
			container.addContainerFilter(pPropertyId, pFilterString, pIgnoreCase, pOnlyFilterFromStart);
		}
	}

	@Override
	public final Object addItem() throws UnsupportedOperationException {
		synchronized (lock) {
			return super.addItem();
		}
	}

	@Override
	public final Item addItem(Object pItemId) throws UnsupportedOperationException {
		synchronized (lock) {
			return super.addItem(pItemId);
		}
	}

	@Override
	public final boolean removeAllItems() throws UnsupportedOperationException {
		synchronized (lock) {
			return super.removeAllItems();
		}
	}

	@Override
	public final boolean setParent(Object pItemId, Object pNewParentId) {
		synchronized (lock) {
			return super.setParent(pItemId, pNewParentId);
		}
	}

	@Override
	public final boolean setChildrenAllowed(Object pItemId, boolean pAreChildrenAllowed) {
		synchronized (lock) {
			return super.setChildrenAllowed(pItemId, pAreChildrenAllowed);
		}
	}

	@Override
	public final Collection<?> rootItemIds() {
		synchronized (lock) {
			return super.rootItemIds();
		}
	}

	@Override
	public final boolean isExpanded(Object pItemId) {
		synchronized (lock) {
			return super.isExpanded(pItemId);
		}
	}

	@Override
	public final boolean expandItem(Object pItemId) {
		synchronized (lock) {
			return super.expandItem(pItemId);
		}
	}

	@Override
	public final boolean expandItemsRecursively(Object pStartingItemId) {
		synchronized (lock) {
			return super.expandItemsRecursively(pStartingItemId);
		}
	}

	@Override
	public final boolean collapseItem(Object pItemId) {
		synchronized (lock) {
			return super.collapseItem(pItemId);
		}
	}

	@Override
	public final boolean collapseItemsRecursively(Object pStartingItemId) {
		synchronized (lock) {
			return super.collapseItemsRecursively(pStartingItemId);
		}
	}

	/**
	 * Runs without the lock. Returns an empty list instead of null for items without children, so
	 * callers can iterate without a null check.
	 */
	@Override
	@NonNull
	public final Collection<?> getChildren(Object pItemId) {
		Collection<?> lChildren = super.getChildren(pItemId);

		if (lChildren != null) {
			return lChildren;
		}

		return new ArrayList<Object>();
	}
}

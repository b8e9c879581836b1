/*
 * Builds a map from every tree item to all of its descendants, walking down from each root.
 */
package prirotor.server.impl;

import com.vaadin.ui.Tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public abstract class TreeIndex {
	/**
	 * Maps each item id to all of its children (direct and transitive).
	 */
	protected HashMap<Object, List<Object>> childrenMap;

	/**
	 * Each call replaces the map, so it reflects only the tree's current state.
	 */
	protected final void indexTree(final Tree tree) {
		childrenMap = new HashMap<Object, List<Object>>();
		for(final Object item : tree.rootItemIds()) { collectDescendants(tree, item); }
	}

	/**
	 * Returns each subtree's list so the parent can append it; a leaf maps to an empty list.
	 * Example: root A, child B, grandchild C gives A→[B, C], B→[C], C→[].
	 */
	private List<Object> collectDescendants(final Tree tree, final Object item) {
		final List<Object> descendants = new ArrayList<Object>();
		final Collection<?> children = tree.getChildren(item);
		if(children != null) {
			descendants.addAll(children);
			for(final Object child : children) { descendants.addAll(collectDescendants(tree, child)); }
		}

		childrenMap.put(item, descendants);
		return descendants;
	}
}

package prirotor.server.impl;

import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.DefaultItemSorter;
import com.vaadin.data.util.HierarchicalContainer;
import com.vaadin.event.DataBoundTransferable;
import com.vaadin.event.Transferable;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.event.dd.acceptcriteria.And;
import com.vaadin.terminal.ExternalResource;
import com.vaadin.terminal.Resource;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Tree;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.Collection;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.RaveException;
import prirotor.server.accessmodule.AccessModule;

public abstract class AbstractKeyTree<T extends ConfigurableMap<?>> extends VerticalLayout implements ModelListener {
	protected final AccessManager source;
	protected final Window window;
	protected final FilterableTree tree;
	protected final T model;
	private final Cursor<T> modelHolder;
	protected Object selected;
	protected final boolean readOnly;

	public final void unregister() {
		model.removeListener(this);
		source.removeListener(this);
	}

	@Override public void modelChanged() {
		tree.removeAllItems();
		rebuild();
	}

	final class TreeDropHandler implements DropHandler {
		private AbstractKeyTree owner;
		private final Tree tree;

		TreeDropHandler(final Tree tree) {
			this.owner = AbstractKeyTree.this;
			this.tree = tree;
		}

		@Override public final void drop(final DragAndDropEvent event) {
			final Transferable t = event.getTransferable();
			// Only drags from this same tree that carry an item id are handled.
			final boolean isInternal = t.getSourceComponent() == tree && t instanceof DataBoundTransferable;
			if(!isInternal) { return; } // we do not undertake this operation (e.g. from another widget).

			final Tree.TreeTargetDetails details = (Tree.TreeTargetDetails)event.getTargetDetails();
			final DataBoundTransferable dataBound = (DataBoundTransferable)t;
			final Object sourceItemId = dataBound.getItemId();
			final Object targetItemId = details.getItemIdOver();
			if(sourceItemId != null && targetItemId != null) { owner.moveItem(targetItemId, sourceItemId); }
		}

		@SuppressWarnings("null")
		@Override public final AcceptCriterion getAcceptCriterion() {
			// A drop is accepted only onto the middle of a node that allows children, which means
			// re-parenting, not reordering.
			return new And(
					Tree.TargetItemAllowsChildren.get(),
					AbstractSelect.VerticalLocationIs.MIDDLE);
		}
	}

	protected abstract void handleError(WrappedServerException ex);
	protected abstract void reload();
	protected abstract void rebuild();
	protected abstract void onSelect(final Object item);
	protected abstract void moveItem(Object targetKey, Object sourceKey);

	AbstractKeyTree(final AccessModule source, final Window window, final Cursor<T> modelHolder, final boolean dragDrop) {
		// With a remote service the data comes from sync, so editing and drag-and-drop are turned
		// off.
		this.readOnly = source.hasRemoteService();
		this.source = source.accessManager;
		this.modelHolder = modelHolder;
		this.model = modelHolder.next();
		// Weak listeners stop the model and manager from holding this UI alive; unregister removes
		// them outright.
		this.model.addListener(new WeakModelListener(this, this.model));

		setMargin(true);
		setSpacing(true);
		this.source.addListener(new WeakModelListener(this, this.source));
		this.window = window;

		{
			// initialise tree
			final HierarchicalContainer container = new RefreshingHierarchicalContainer();
			container.addContainerProperty("value", Object.class, "");
			container.addContainerProperty("name", String.class, "");
			container.addContainerProperty("icon", Resource.class, null);
			// The collator sorts captions in a locale-aware order when sortByName runs.
			container.setItemSorter(new DefaultItemSorter(new CollatorComparator()));
			this.tree = new FilterableTree(container);
			UiFactory.enableExpandOnClick(tree);
			tree.setItemIconPropertyId("icon");
			tree.setItemCaptionPropertyId("name");

			tree.setImmediate(true);
			// Null selection lets onSelect receive null when the user deselects.
			tree.setNullSelectionAllowed(true);
			tree.addListener(new Property.ValueChangeListener() { @Override public final void valueChange(final Property.ValueChangeEvent event) {
				onSelect(tree.getValue());
			}});

			final Panel treePanel = new Panel();
			treePanel.setStyleName("empty");
			treePanel.setSizeFull();
			treePanel.setWidth("100%");
			treePanel.addComponent(tree);
			treePanel.setScrollable(true);
			addComponent(treePanel);
			setExpandRatio(treePanel, 1);

			if(!readOnly && dragDrop) {
				tree.setDragMode(Tree.TreeDragMode.NODE);
				tree.setDropHandler(new TreeDropHandler(tree));
			}
		}
	}

	protected final @Nullable Object getItemValue(final Object itemId) {
		final Item item = tree.getItem(itemId);
		if(item == null) { return null; }
		return item.getItemProperty("value").getValue();
	}

	/**
	 * Adds and item to the tree.
	 *
	 * @param value The value of the tree item.
	 * @param icon The icon to show on the node.
	 * @return The item id of the added item.
	 * @throws RaveException if the item can not be created.
	 */
	protected final Object addItem(final Object value, @Nullable final ExternalResource icon) throws RaveException {
		// A container-generated id is used here, so the same value may appear more than once,
		// unlike addItemWithCaption.
		final Object rootItemId = tree.addItem();
		if(rootItemId == null) { throw new RaveException("Could not add item to tree."); }
		final Item item = tree.getItem(rootItemId);
		setItemFields(item, value, value.toString(), icon);
		return rootItemId;
	}

	/**
	 * Adds an item to the tree.
	 *
	 * @param value The internal id of the tree item.
	 * @param caption The display name of the tree item.
	 * @param icon The icon to show on the node.
	 * @return The item id of the added item.
	 * @throws RaveException if the item can not be created.
	 */
	protected final Object addItemWithCaption(final Object value, final String caption, @Nullable final ExternalResource icon) throws RaveException {
		// The value itself is the item id, so adding it again just returns the existing item.
		if(tree.containsId(value)) { return value; }
		final Item item = tree.addItem(value);
		if(item == null) { throw new RaveException("Could not add item to tree."); }
		setItemFields(item, value, caption, icon);
		return value;
	}

	/**
	 * Sets properties for a tree item.
	 * This will fail for null value or item parameters.
	 *
	 * @param item The item to set properties for.
	 * @param hidden The hidden id of the tree item.
	 * @param caption The display name of the tree item.
	 * @param icon The icon to show on the node.
	 * @throws RaveException if the item can not be created.
	 */
	private static void setItemFields(final Item item, final Object hidden, final String caption, @Nullable final ExternalResource icon) throws RaveException {
		if(item == null) { throw new RaveException("Can not set properties for null item (caption: '"+caption+"')"); }
		setItemField(item, "value", hidden);
		setItemField(item, "name", caption);
		if(icon != null) { setItemField(item, "icon", icon); }
	}

	private static void setItemField(final Item item, final String field, final Object value) throws RaveException {
		// Any property error, such as a type mismatch, is rethrown as RaveException, keeping only
		// the message.
		try { item.getItemProperty(field).setValue(value); }
		catch(final Exception ex) { throw new RaveException("Could not set property '"+field+"': "+ex.getMessage()); }
	}

	protected final boolean hasChildren(final Object value) {
		@NonNull final Collection<?> children = tree.getChildren(value);
		return !children.isEmpty();
	}

	protected final void sortByName() {
		// The sort runs under the tree lock so it does not interleave with other container
		// changes.
		synchronized(tree.lock) { tree.container.sort(new Object[] {"name"}, new boolean[] {true}); }
	}

	protected final void saveAndNotify(final String message) {
		try {
			modelHolder.close();
			window.showNotification(message);
		}
		catch(final WrappedServerException ex) { handleError(ex); }
	}

	protected final void setItemIcon(final Object value, final ExternalResource icon) {
		final Property valueProperty = tree.getContainerProperty(value, "icon");
		// A value that is not in the tree has no property and is ignored.
		if(valueProperty != null) { valueProperty.setValue(icon); }
	}
}

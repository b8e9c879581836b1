package prirotor.server.impl;

import com.google.common.collect.ImmutableSortedSet;
import com.vaadin.event.DataBoundTransferable;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.event.Transferable;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.event.dd.acceptcriteria.And;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Button;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Tree;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Tree of configurations with their aliases as children, with buttons to add, edit and remove
 * aliases and drag and drop to move an alias to another configuration.
 */
public final class ConfigureAliasesPanel extends VerticalLayout {

    private static final Logger log = LogManager.getLogger("prirotor.server.misc.config.ConfigureAliasesPanel");

    /**
     * The store of aliases.
     */
    private final Cursor<AliasConfig> configStore;

    /**
     * The window in which dialogs and notifications are shown.
     */
    private final Window window;
    
    /**
     * The tree containing all configurations and their aliases.
     */
    private final Tree tree;

    /**
     * A button to add aliases to a configuration.
     */
    private final Button addButton;
    private final Button removeButton;
    private final Button editButton;

    private Collection<String> aliasNames;
    
    private Object selectedItem;
    
    /**
     * Kept in a field because it is registered only through weak wrappers; without this strong
     * reference it could be collected and the tree would stop refreshing.
     */
    private final ModelListener changeListener = this::refreshTree;

    /**
     * Create a new panel that displays alias settings
     *
     * @param window the module whose changes refresh the tree
     * @param aliasNames the names of configurations
     * @param configStore the store holding the aliases
     * @param editor the window in which dialogs and notifications are shown
     * @param allowEdit false to give the tree panel the "empty" style
     */
    public ConfigureAliasesPanel(AbstractServerModule window, Collection<String> aliasNames, Cursor<AliasConfig> configStore, Window editor, boolean allowEdit) {
        setMargin(true);
        setSpacing(true);

        // Save internal variables
        this.aliasNames = aliasNames;
        this.configStore = configStore;
        // The wrapper removes itself from the alias config once this panel's listener has been
        // collected.
        this.configStore.next().addListener(new WeakModelListener(changeListener, configStore.next()));

        window.addListener(new WeakModelListener(changeListener, window));

        this.window = editor;

        // Set up a tree that contains all configurations and the aliases
        // within each configuration
        tree = new Tree();
        UiFactory.enableExpandOnClick(tree);
        tree.setSizeFull();
        tree.setImmediate(true);
        // Each click first disables all buttons, then enables only those that fit the clicked
        // item: edit and remove for an alias, add for a configuration.
        tree.addListener((ItemClickEvent.ItemClickListener & Serializable) event -> {
            Object itemId = event.getItemId();
            disableButtons();
            selectedItem = itemId;
            // The click is handled before the tree updates its selection, so an item that is not
            // yet selected is being selected now; clicking a selected item deselects it and leaves
            // all buttons disabled.
            if (itemId != null && !tree.isSelected(itemId)) {
                if (selectedItem instanceof AliasEntry) {
                    ConfigureAliasesPanel.this.removeButton.setEnabled(true);
                    ConfigureAliasesPanel.this.editButton.setEnabled(true);
                } else {
                    ConfigureAliasesPanel.this.addButton.setEnabled(true);
                }
            }
        });
        tree.setDragMode(Tree.TreeDragMode.NODE);
        // Only one drop handler is bound, and it accepts only drops onto the middle of a node that
        // may have children.
        tree.setDropHandler(new AliasDropHandler(tree));

        // Add the tree to the layout
        tree.setSizeFull();
        rebuildTree();
        
        // Add the tree in a tree panel
        Panel treePanel = new Panel();
        treePanel.setSizeFull();
        treePanel.setWidth("100%");
        treePanel.addComponent(tree);
        treePanel.setScrollable(true);
        addComponent(treePanel);
        setExpandRatio(treePanel, 1f);
        // Margin was enabled at the top of the constructor; it is switched off here after the tree
        // panel has been added.
        setMargin(false);

        if (!allowEdit) {
            treePanel.setStyleName("empty");
        }

        // Set up a button to add aliases to configurations
        addButton = new Button("Add Alias");
        // The add button is enabled only while a configuration name is selected, which makes the
        // String cast hold.
        addButton.addListener((Button.ClickListener & Serializable) event
                -> this.window.addWindow(
                        new AliasDialog2((String) selectedItem, this::addAlias)));

        removeButton = new Button("Remove");
        removeButton.addListener((Button.ClickListener & Serializable) event -> {
            if (log.isDebugEnabled()) {
                log.debug("Removing alias " + selectedItem);
            }
            // The alias is removed from the store before the tree so the store change is in place
            // when the save runs.
            removeSelectedAlias();
            tree.removeItem(selectedItem);
            try {
                // Closing the cursor is what saves the change; with the transactional store this
                // writes and commits the file.
                configStore.close();
                disableButtons();
                this.window.showNotification("Alias removed");
            } catch (WrappedServerException ex) {
                showSaveError(ex);
            }
        });
        
        editButton = new Button("Edit");
        editButton.addListener((Button.ClickListener & Serializable) event -> {
            AliasEntry entry = (AliasEntry) selectedItem;
            this.window.addWindow(new AliasDialog2(entry, this::editAlias));
        });

        // Add all elements
        disableButtons();
        addComponent(UiFactory.horizontalLayout(addButton, editButton, removeButton));
        setSizeFull();
    }

    public void setAliasNames(Collection<String> aliasNames) {
        this.aliasNames = aliasNames;
        refreshTree();
    }

    private void refreshTree() {
        // Also called from model change notifications, so the whole tree is rebuilt instead of
        // patched.
        tree.removeAllItems();
        rebuildTree();
    }

    private void addAlias(AliasEntry entry) {
        // Null means the dialog was cancelled.
        if (entry == null) {
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug("Adding alias " + entry.alias + " for " + entry.aliasFor);
        }
        AliasConfig config = configStore.next();
        config.addAlias(entry.alias, entry);
        addAliasToTree(tree, entry);
        try {
            configStore.close();
            window.showNotification("Alias added");
        } catch (WrappedServerException ex) {
            showSaveError(ex);
        }
    }
    
    private void editAlias(AliasEntry entry) {
        if (entry == null) {
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug("Editing alias " + entry.alias + " for " + entry.aliasFor);
        }
        // The old entry is removed and the edited one added under the same alias name, so the
        // edited values replace it.
        removeSelectedAlias();
        AliasConfig config = configStore.next();
        config.addAlias(entry.alias, entry);
        tree.removeItem(selectedItem);
        addAliasToTree(tree, entry);
        try {
            configStore.close();
            window.showNotification("Alias modified");
        } catch (WrappedServerException ex) {
            showSaveError(ex);
        }
    }
    
    private void removeSelectedAlias() {
        AliasEntry entry = (AliasEntry) selectedItem;
        AliasConfig config = configStore.next();
        config.removeAlias(entry.alias);
    }
    
    private void showSaveError(WrappedServerException ex) {
        log.error("Failed to save aliases.", ex);
        this.window.showNotification("Failed to save aliases", Window.Notification.TYPE_ERROR_MESSAGE);
    }

    /**
     * Rebuild the tree with the configurations and, below each of them, its
     * aliases
     */
    private void rebuildTree() {
        tree.removeAllItems();
        // Add an item to the tree for each configuration
        for (String aliasName : ImmutableSortedSet.copyOf(aliasNames)) {
            tree.addItem(aliasName);
        }

        // Add each alias below its configuration
        AliasConfig config = configStore.next();
        for (String aliasName : config.getAliasNames()) {
            AliasEntry entry = config.getAlias(aliasName);
            addAliasToTree(tree, entry);
        }
    }

    /**
     * Add an alias to the tree.
     *
     * @param tree the tree to which a child is added
     * @param entry the alias to add to the tree
     */
    private void addAliasToTree(Tree tree, AliasEntry entry) {
        // The parent node exists only for shown configurations; adding an alias whose target is
        // not shown would leave an orphan item in the tree.
        if (!aliasNames.contains(entry.aliasFor)) {
            return; // Skip aliases of configurations that are not shown
        }
        tree.addItem(entry);
        // Aliases are leaves, which also keeps the drop criterion from accepting an alias as a
        // target.
        tree.setChildrenAllowed(entry, false);
        tree.setParent(entry, entry.aliasFor);
    }

    private void disableButtons() {
        addButton.setEnabled(false);
        removeButton.setEnabled(false);
        editButton.setEnabled(false);
    }

    /**
     * Drag and drop handler that moves aliases between configurations.
     * Dropping an alias onto a configuration makes it an alias for that
     * configuration.
     */
    final class AliasDropHandler implements DropHandler {

        /**
         * The tree which has requested the dropping.
         */
        private final Tree tree;

        /**
         * Create a new handler for the specified tree.
         *
         * @param tree the tree to which this handler if bound
         */
        public AliasDropHandler(Tree tree) {
            this.tree = tree;
        }

        /**
         * Create an accept crieterion that allows dropping of aliases onto the
         * trees intermediate nodes.
         *
         * @return the accept criterion
         */
        @Override
        public AcceptCriterion getAcceptCriterion() {
            return new And(Tree.TargetItemAllowsChildren.get(),
                    AbstractSelect.VerticalLocationIs.MIDDLE);
        }

        /**
         * Implement the dropping of an alias onto the tree.
         *
         * @param event describes the event to drop
         */
        @Override
        public void drop(DragAndDropEvent event) {
            // Ensure that the drag and drop comes from the correct tree
            Transferable t = event.getTransferable();
            // Only drags from this same tree that carry an item id are handled; other drops are
            // ignored.
            if (t.getSourceComponent() != tree
                    || !(t instanceof DataBoundTransferable)) {
                return;
            }

            // Get the alias and the configuration onto which it should be dropped
            Tree.TreeTargetDetails details = (Tree.TreeTargetDetails) event.getTargetDetails();
            Object data = ((DataBoundTransferable) t).getItemId();
            Object target = details.getItemIdOver();
            if (data == null) {
                return;
            }
            if (target == null) {
                return;
            }

            // Move the alias to the target configuration
            if (data instanceof AliasEntry) {
                AliasEntry entry = (AliasEntry) data;
                // The names are compared as strings because the parent and target ids are
                // configuration names.
                if (tree.getParent(data).toString().equals(target.toString())) {
                    return;        // Already below this configuration
                }
                if (log.isDebugEnabled()) {
                    log.debug("Moving alias " + entry.alias + " to configuration " + target);
                }
                // The entry is changed in place; the stored map holds the same object, so saving
                // writes the new target.
                entry.aliasFor = (String) target;
                tree.setParent(entry, target);
                try {
                    configStore.close();
                    window.showNotification("Alias moved");
                } catch (WrappedServerException ex) {
                    showSaveError(ex);
                }
            }
        }
    }
}

/*
 * Shows the services and aliases of one service module from a ServiceMap model in a Vaadin tree,
 * and lets the user add, edit, remove and drag aliases. rebuild fills the tree from
 * model.getEntries() and places each alias under its target: another alias, a service, or a
 * placeholder for a target missing from the map. The button handlers and moveItem change the
 * model, then call saveAndNotify and reload. reload only disables the action buttons, and onSelect
 * enables them again for the current selection. The selected field, inherited from
 * AbstractKeyTree, is the item every action works on.
 */
package prirotor.server.impl;

import com.vaadin.data.Property;
import com.vaadin.terminal.ExternalResource;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Tree;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import prirotor.RaveException;
import prirotor.server.accessmodule.AccessModule;

/**
 * A tab of the alias window that shows the aliases of one service module in
 * a tree.
 */
public final class AliasPanel extends AbstractKeyTree<ServiceMap> {
    private static final Logger LOG = LogManager.getLogger("prirotor.server.accessmodule.admin.AliasPanel");

    /**
     * The warning icon marks placeholders for missing targets, the mask icon marks items added
     * through addServiceIfAbsent, the databases icon marks LocalService instances, and the plain
     * database icon marks other services.
     */
    private static final ExternalResource databaseIcon = new ExternalResource("../access/shared/images/small/database-medium.png");
    private static final ExternalResource databaseWarningIcon = new ExternalResource("../access/shared/images/small/database-medium-exclamation.png");
    private static final ExternalResource maskIcon = new ExternalResource("../access/shared/images/small/mask.png");
    private static final ExternalResource databasesIcon = new ExternalResource("../access/shared/images/small/databases.png");

    private final Button addButton;
    private final Button removeButton;
    private final Button editButton;
    private final String serviceName;

	private final TextField filterField;

    /**
     * create an instance
     * 
     * @param store    the data store
     * @param window   the window to draw in
     */
    public AliasPanel(final AccessModule module, final Cursor<ServiceMap> store, final Window window,
            final String serviceName) {
        super(module, window, store, true);
        this.serviceName = serviceName;
        addButton = new Button("Add Alias");
        removeButton = new Button("Remove");
        editButton = new Button("Edit");

        // Runs before any listener is attached, so all three action buttons start disabled until
        // something is selected.
        reload();

        // In read-only mode no click listener is attached. Otherwise one listener serves all three
        // buttons and tells them apart by the clicked button.
        if (!readOnly) {
            // handle clicks on the action buttons
            Button.ClickListener onButtonClick = new Button.ClickListener() {
                @Override
                public void buttonClick(Button.ClickEvent event) {
                	// Every click first clears the tree filters and empties the filter field. The
                	// field's change listener then clears filters again and adds none for the
                	// empty string.
                	tree.clearFilters();
        			filterField.setValue("");
                    if (event.getButton() == addButton) {
                    	// The selection's id becomes the dialog's target, and the dialog's result
                    	// is handed to addAlias, whose ConfigException2 the dialog shows.
                    	ServiceIdentity service = (ServiceIdentity)selected;
                        try {
							AliasPanel.this.window.addWindow(new AliasDialog(service.getId(), newAlias -> addAlias(newAlias)));
						} catch (RaveException e) {
							getWindow().showNotification("Error adding alias<br/>", e.getMessage(), Window.Notification.TYPE_ERROR_MESSAGE);
							LOG.error("Error adding alias", e);
							return;
						}
                    } else if (event.getButton() == removeButton) {
                    	if (LOG.isDebugEnabled()) {
        					LOG.debug("Removing alias " + selected);
        				}
                    	Alias alias = (Alias)selected;
                    	// Descendants are removed first, then the alias itself. A single save
                    	// follows, and the buttons are disabled again.
                    	removeAliasWithChildren(alias);
                    	removeAlias(alias);
                    	saveAndNotify("Alias removed");	
                    	reload();                    
                    } else if (event.getButton() == editButton) {
                    	Alias alias = (Alias)selected;
                        try {
							AliasPanel.this.window.addWindow(new AliasDialog(alias, updatedAlias -> editAlias(updatedAlias)));
						} catch (RaveException e) {
							getWindow().showNotification("Error editing alias<br/>", e.getMessage(), Window.Notification.TYPE_ERROR_MESSAGE);						
							return;
						}
                    }
                    
                }};
            addButton.addListener(onButtonClick);
            removeButton.addListener(onButtonClick);
            editButton.addListener(onButtonClick);
        }
        
		// filterField is created before rebuild, which reads its value. The button listener above
		// only touches it on a click, after construction has finished.
		filterField = new TextField();
		filterField.setInputPrompt("Filter");
		filterField.setImmediate(true);
		filterField.addListener(new Property.ValueChangeListener() {
			@Override
			public void valueChange(final Property.ValueChangeEvent event) {
				// The text comes from the property's toString. A non-empty string adds a filter on
				// the "name" property; an empty one leaves the tree unfiltered.
				String filterString = event.getProperty().toString();
				tree.clearFilters();
				if (!filterString.isEmpty()) {
				   tree.addPropertyFilter("name", filterString, true, false);
				}
			}
		});

        // Add the components
        addComponent(UiFactory.horizontalLayout(addButton, editButton, removeButton, filterField));
        setSizeFull();
        rebuild();
    }

    /**
     * Add an alias.
     * @throws ConfigException2 if the alias already exists or causes a loop
     */
    private void addAlias(Alias alias) throws ConfigException2 {
    	if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("Adding alias '%s' for '%s'.", alias.getName(), alias.target));
		}

        // Model errors are rethrown as ConfigException2 with a readable message, which AliasDialog
        // catches and shows while staying open. The change is saved and the buttons disabled only
        // when adding succeeds.
        try {
			model.addService(alias);
		} catch (DuplicateAliasException e) {
			throw new ConfigException2("Alias or service with that name already exists.");
		} catch (AliasLoopException e) {
			throw new ConfigException2("Alias caused a loop.");
		}
    	
    	saveAndNotify("Alias added");
    	reload();
    }
    
    /**
     * Removes an alias
     */
    private void removeAlias(Alias alias){
    	// Drops the tree item and the model entry keyed by the alias id but does not save, so
    	// callers follow up with saveAndNotify.
    	tree.removeItem(alias);
    	model.removeService(alias.getId());
    }
    
    /**
     * Edits an alias and moves any child aliases in the tree.
     */
    private void editAlias(Alias alias){
    	if (LOG.isDebugEnabled()) {
			LOG.debug("Editing alias " + alias.getName() + " for " + alias.target);
		}
    	
    	// The children and the old alias are read from the selection before the model or tree
    	// changes, since removing the old alias also removes its tree item.
    	Collection<?> children = tree.getChildren(selected);
    	Alias oldAlias = ((Alias)selected);
    	try {
			// With an unchanged id the entry is updated in place. Otherwise the new alias is added
			// before the old one is removed, so a duplicate or loop error leaves the old alias
			// untouched.
			if(alias.getId().equals(oldAlias.getId())){
				model.updateService(alias);
			} else{
				model.addService(alias);
				removeAlias(oldAlias);
			}
			
			if (children != null) {
				// Move the old aliases children to the new alias
				for (Object childAliasObject : new ArrayList<>(children)) {
					Alias childAlias = ((Alias)childAliasObject);
		            // Each child is recreated with the edited alias's name as its target, keeping
		            // its module, service, name and description. For example, a child of an alias
		            // renamed from "old" to "new" now targets "new".
		            Alias newChildAlias = new Alias(
		            		childAlias.getModule(),
		            		childAlias.getService(), 
		            		childAlias.getName(), 
		            		alias.getName(), 
		            		childAlias.description);
		            // Grandchildren are read before the child is removed and are then reattached
		            // under the recreated child; only this one level is reattached.
		            Collection<?> grandChildren = tree.getChildren(childAlias);
		            removeAlias(childAlias);
		            try{ 
			            // A tree item for the new child is added first if absent so that setParent
			            // has an item. A RaveException here is logged and the loop continues with
			            // the next child.
			            addServiceIfAbsent(newChildAlias);
			            model.addService(newChildAlias);
			            tree.setParent(newChildAlias, alias);
	            	
			            if(grandChildren != null){
			            	for(Object grandChild : grandChildren){
			            		tree.setParent((Alias)grandChild, newChildAlias);
			            	}
			            }
		            } catch (RaveException e) {
						LOG.error("Error adding alias '"
		                        + newChildAlias.getId() + "' to tree.",
		                        e);
		            }
				}
			}			
			

			// One save covers the whole edit. A duplicate, loop or config error skips the save and
			// shows a notification instead.
			saveAndNotify("Alias modified");
	    	reload();
		} catch (DuplicateAliasException | ConfigException2
				| AliasLoopException e) {
			window.showNotification("Failed to edit alias<br/>", e.getMessage(), Window.Notification.TYPE_ERROR_MESSAGE);
			LOG.error("Failed to edit alias.", e);
		}    	
    }

    /**
     * Removes every descendant but not the alias itself. Deeper levels are removed inside
     * collectChildren's recursive calls, and the direct children gathered in the list are removed
     * after it returns.
     */
    private void removeAliasWithChildren(Alias alias) {
        List<Alias> children = new ArrayList<>();
        collectChildren(alias, children);
        for (Alias childAlias : children) {
            removeAlias(childAlias);
        }
    }

    private void collectChildren(Alias alias, List<Alias> children) {
        @SuppressWarnings("unchecked")
        Collection<Object> treeChildren = (Collection<Object>) tree
                .getChildren(alias);
        // A null child collection marks a leaf and ends the recursion.
        if (treeChildren == null) {
            return;
        }
        for (Object treeChild : treeChildren) {
            Alias childAlias = (Alias) treeChild;
            removeAliasWithChildren(childAlias);
            children.add(childAlias);
        }
    }

    // rebuild the tree from the model data
    @Override
    protected final void rebuild() {
        // make sure all items are removed in the tree
        tree.removeAllItems();
        // Items and filters are both cleared; the filter typed into filterField is applied again
        // at the end.
        tree.clearFilters();
        
        final Map<String, ServiceIdentity> serviceMap = model.getEntries();

        // make aliases have a different style than other services to indicate
        // parent-child relationships
        tree.setItemStyleGenerator(new Tree.ItemStyleGenerator() {
            @Override
			public String getStyle(Object itemId) {
                // Any item without children gets "no-children", an alias with children gets
                // "alias", and any other item with children gets no style.
                boolean hasChildren = hasChildren(itemId);
                if (itemId instanceof Alias) {
                    if (!hasChildren) {
                        return "no-children";
                    } else {
                        return "alias";
                    }
                } else {
                    if (!hasChildren) {
                        return "no-children";
                    } else {
                        return null;
                    }
                }
            }
        });
        tree.setItemDescriptionGenerator((AbstractSelect.ItemDescriptionGenerator & Serializable) (Component source, Object itemId, Object propertyId) -> {
        	// Only items whose class is exactly ServiceIdentity get a tooltip, so subclasses such
        	// as Alias get none. Those whose module is not "access" show "Service is not running".
        	if(itemId == null || !itemId.getClass().equals(ServiceIdentity.class)){
        		return null; 
        	}
        	ServiceIdentity service = (ServiceIdentity)itemId;
        	if(!service.getModule().equals("access")){
        		return "Service is not running";
        	}
        	return null; 
        });
        
        // add services to the tree
        for (ServiceIdentity service : serviceMap.values()) {
        	// Only entries whose module equals this panel's serviceName are shown.
        	if(!serviceName.equals(service.getModule())){
        		continue;
        	}
            try {
                if (service instanceof Alias) {
                	Alias alias = (Alias) service;
                    Object parentId = null;
                    // The parent is looked up in the same map by the alias's target string, which
                    // gives the three cases below.
                    ServiceIdentity parent = serviceMap.get(alias.target);
                    if (parent instanceof Alias) {
                        // the alias is a child of another alias
                        parentId = parent;
                        addServiceIfAbsent(parent);
                    } else if (parent == null) {
                        // the alias refers to a non-existent service
                        parentId = alias.target;
                        // create a dummy service so the item will be in the
                        // tree
                        try {
							parent = new ServiceIdentity(alias.target);							
							// The caption drops everything up to and including the first colon, so
							// a target "m:s:x" is shown as "s:x". If the placeholder cannot be
							// built, parentId stays the target string.
							addItemWithCaption(parent, alias.target.replaceFirst("^[^:]+:", ""), databaseWarningIcon);
							parentId = parent;
						} catch (ConfigException2 e) {
							LOG.error("Unable to add bad service", e);
						}
                    } else {
                        // the alias is a child of a service or bundle    
                        parentId = parent;
						addService(parent);
                    }

                    // add the alias to the tree, with its target as the
                    // parent
                    addServiceIfAbsent(alias);
                    // addServiceIfAbsent avoids adding an alias twice when it was already added as
                    // another alias's parent.
                    tree.setParent(alias, parentId);
                } else {
                    addService(service);
                }
            } catch (RaveException e) {
                LOG.error("Error adding service '"
                        + service.getId() + "' to tree.",
                        e);
            }
        }

        sortByName();
        
        String filterString = filterField.getValue().toString();
		tree.addPropertyFilter("name", filterString, true, false);
    }

    private void addService(ServiceIdentity service) throws RaveException {
    	// The caption is the service and name joined by a colon.
    	ExternalResource icon = service instanceof LocalService ? databasesIcon : databaseIcon;
        addItemWithCaption(service,
        		service.getService() + ":" + service.getName(),
                icon);
    }

    private void addServiceIfAbsent(ServiceIdentity service) throws RaveException {
        // A null service is ignored and an existing item is left as it is, so callers may call
        // this repeatedly. New items get their toString as caption and the mask icon.
        if(service == null){
        	return;
        }
    	if (tree.getItem(service) == null) {
            addItemWithCaption(service, service.toString(), maskIcon);
        }
    }

    // when a service is dragged, correct names and parents as needed
    @Override
    protected final void moveItem(Object dropParent, Object dragItem) {
        // Only aliases may be dragged; dragging a service just shows an error.
        boolean itemIsAlias = dragItem instanceof Alias;
        boolean dropIsAlias = dropParent instanceof Alias;
        Object servicePreDrop = tree.getParent(dragItem);
        
        if(!itemIsAlias){
        	window.showNotification("Cannot move a service", Window.Notification.TYPE_ERROR_MESSAGE);
        	return;
        }
        
        // No need to move if the item has no parent or the parents are the same
        // (compared by toString())
        if (servicePreDrop == null || servicePreDrop.toString().equals(dropParent.toString())) {
        	return;
        }
        
        try {
			if (dropIsAlias) {
			    // the drop is onto an alias - set the parent to that alias
				Alias dragItemAlias = (Alias)dragItem;
				Alias dropParentAlias = (Alias)dropParent;
				// aliases can only be moved in the tree to other aliases of the same service
				if(!dropParentAlias.getService().equals(dragItemAlias.getService())){
					window.showNotification("Cannot move an alias to another service", Window.Notification.TYPE_ERROR_MESSAGE);
					return;
				}
				
			    
			    // Move the alias and any child aliases
				Collection<?> children = tree.getChildren(dragItemAlias);
	            // The alias is recreated with the drop alias's name as its target, keeping its
	            // module, service, name and description. The old item leaves the tree and the
	            // model first.
	            Alias newAlias = new Alias(
	            		dragItemAlias.getModule(),
	            		dragItemAlias.getService(), 
	            		dragItemAlias.getName(), 
	            		dropParentAlias.getName(), 
	            		dragItemAlias.description);		        
			    removeAlias(dragItemAlias);
			    tree.addItem(newAlias);
			    // If the new alias forms a loop, the old alias is put back into the model and the
			    // exception reaches the outer catch.
			    try {
			        model.addService(newAlias);
			    } catch (AliasLoopException e) {
			        model.addService(dragItemAlias);
			        throw e;
			    }
			    tree.setParent(newAlias, dropParentAlias);
			    
			    // The children were read before removeAlias and are reattached under the new
			    // alias.
			    if (children != null) {
					// Move the old aliases children to the new alias
					for (Object childAliasObject : children) {
						Alias childAlias = ((Alias)childAliasObject);
			            tree.setParent(childAlias, newAlias);
					}
				}		  
			    
				saveAndNotify("Alias moved");
				reload();
			    
			} else {
			    // the drop is onto a service - create a new alias at top-level
				Alias alias = (Alias)dragItem;
				if(LOG.isDebugEnabled()){
					LOG.debug("Moving alias " + alias.getName() + " to configuration " + dropParent);
				}
	            // A drop target's toString is split on ':', and parts 0, 1 and 2 give the module,
	            // service and new target. For example, "m:s:x" yields an alias of service s
	            // targeting x. The move is refused when part 1 differs from the alias's service.
	            String[] targetParts = dropParent.toString().split(":");
	            String aliasTarget = targetParts[2];
				if (!targetParts[1].equals(alias.getService())) {
					window.showNotification("Cannot move an alias to another service", Window.Notification.TYPE_ERROR_MESSAGE);
					return;
				}
				model.removeService(alias.getId());
				
	            Alias newAlias = new Alias(
	            		targetParts[0],
	            		targetParts[1], 
	            		alias.getName(), 
	            		aliasTarget, 
	            		alias.description);
			    model.addService(newAlias);
			    
			    Collection<?> children = tree.getChildren(dragItem);
			    if (children != null) {
				    // The dragged item's children are reparented to the new alias before the
				    // dragged item leaves the tree.
				    for (Object destinChild : children) {
				        // change the parent of the decendent
				        tree.setParent(destinChild, newAlias);
				    }
			    }
			    
			    tree.removeItem(dragItem);
			    addServiceIfAbsent(newAlias);
			    tree.setParent(newAlias, dropParent);
			    saveAndNotify("Alias moved");
				reload();
			}
        } catch (Exception e) {
        	// Any failure in either branch shows its message and calls modelChanged from the base
        	// class.
        	window.showNotification("Error moving alias<br/>", e.getMessage(), Window.Notification.TYPE_ERROR_MESSAGE);
        	modelChanged();
        }
    }

    // record the selected item and update the action buttons
    @Override
    protected final void onSelect(Object item) {
        selected = item;
        // reload first disables every button. Add is then enabled for any non-null selection when
        // the panel is editable.
        reload();
        if (item == null || readOnly) {
            return;
        }
        addButton.setEnabled(true);
        
        // remove and edit are enabled for an alias, or for an id that maps to an alias
        if ((selected instanceof Alias) || 
        		(selected instanceof String && model.getEntries().get(selected) instanceof Alias)) {
        	removeButton.setEnabled(true);
        	editButton.setEnabled(true);
        }
    }

    // disable the action buttons
    @Override
    protected final void reload() {
        addButton.setEnabled(false);
        removeButton.setEnabled(false);
        editButton.setEnabled(false);
    }

    // log and show errors in a notification
    @Override
    protected final void handleError(WrappedServerException e) {
        // Save failures arrive here wrapped, and are logged and shown in the window.
        LOG.error("Failed to save aliases.", e);
        window.showNotification("Failed to save aliases<br/>", e.getMessage(), Window.Notification.TYPE_ERROR_MESSAGE);
    }
}

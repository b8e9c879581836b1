/*
 * Shows each local multi-alias in the registry model as a tree node with its members nested below
 * it. Unless the panel is read-only, it also lets the user add, rename and remove multi-aliases
 * and change their members. All four buttons share one click listener. It opens a dialog whose
 * callback changes the model and then calls saveAndNotify. The shared field `selected` is written
 * by onSelect and read by the selection helpers, so it decides both which button is enabled and
 * what each button acts on. The constructor registers the listeners, disables the selection
 * buttons through reload, lays out the button bar and fills the tree through rebuild last.
 */
package prirotor.server.impl;

import com.vaadin.terminal.ExternalResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Tree;
import com.vaadin.ui.Window;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.RaveException;
import prirotor.server.accessmodule.AccessModule;

/** Class for assisting with viewing and organizing the name multi-aliases */
public final class MultiAliasPanel extends AbstractKeyTree<@NonNull ServiceMap> {
  
  private final static Logger logger = LogManager.getLogger("prirotor.server.accessmodule.admin.MultiAliasPanel");
  
  /**
   * addTreeItem uses this icon for multi-alias nodes and DATABASE_ICON for plain service leaves.
   */
  private final static @NonNull ExternalResource DATABASES_ICON =  new ExternalResource("../access/shared/images/small/databases.png");
  
  private final static @NonNull ExternalResource DATABASE_ICON =  new ExternalResource("../access/shared/images/small/database-medium.png");
  
  /** Creates buttons for adding / removing multi alias's and services*/
  private final Button addButton = new Button("Add Multialias");
  /**
   * The three selection-dependent buttons start disabled through reload, and onSelect enables them
   * again according to what is selected.
   */
  private final Button servicesButton = new Button("Add / Remove Services");
  private final Button removeButton = new Button("Remove");
  private final Button editButton = new Button("Edit");
  
  /**
   * Creates a new multialias editing panel.
   * @param module The access module that the tree is part of.
   * @param window The owning window.
   * @param registry The name registry that the multialias registry is part of.
   */
  MultiAliasPanel(final @NonNull AccessModule module, final @NonNull Window window, final @NonNull Cursor<@NonNull ServiceMap> registry) {
    super(module, window, registry, false);
    
    // In read-only mode no listener is registered and addButton is disabled below, so the panel
    // can only display the tree.
    if (!readOnly) {
      // A single listener serves all four buttons and tells them apart by comparing
      // event.getButton() with each field by identity.
      final Button.ClickListener buttonListener = new Button.ClickListener() {
  
        @Override
        public final void buttonClick(final Button.ClickEvent event) {
          if (event.getButton() == addButton) {
            // The callback registers a new LocalService built only from the entered name.
            window.addWindow(new ServiceNameDialog("Add Multialias", Collections.emptyList(), null, true, name -> {
              model.addService(new LocalService(name));
              saveAndNotify("Added multialias");
            }));
          } else if (event.getButton() == servicesButton) {
            final @Nullable LocalService multiAlias;
            // The null check is done together with the assignment, so the branch does nothing when
            // no multi-alias is selected.
            if (isMultiAliasSelected() && (multiAlias = getSelectedMultiAlias()) != null) {
              // The keys are copied because Map.keySet() is a view: removing the alias's own id
              // from it directly would remove the entry from the registry's map. Removing that id
              // keeps an alias from being offered as its own member.
              final @NonNull Set<@NonNull String> possibleServices = new HashSet<>(model.getEntries().keySet());
              // Gives the callback a reference to the same alias that is typed @NonNull.
              final @NonNull LocalService localAlias = multiAlias;
              final @NonNull Set<@NonNull String> currentServices = multiAlias.members.keySet();
              possibleServices.remove(multiAlias.getId());
              
              window.addWindow(new ServiceSelectionWindow("Attach Services", model, currentServices, possibleServices, services -> {
                // If the chosen set equals the current members, the callback returns without
                // saving anything.
                if (services.equals(currentServices)) {
                  return;
                }
                final @NonNull Set<@NonNull ServiceIdentity> serviceNameSet = new HashSet<>();
                @Nullable ServiceIdentity memberAlias;
                for (final @NonNull String serviceName : services) {
                  try {
                    // Multi aliases are kept as they are, other names become plain services
                    if ((memberAlias = model.getEntries().get(serviceName)) instanceof LocalService) {
                      serviceNameSet.add(memberAlias);
                    } else {
                      serviceNameSet.add(new ServiceIdentity(serviceName));
                    }
                  } catch (final Exception e) {
                    // A name that fails is logged and skipped, and the remaining names are still
                    // added.
                    logger.error("Failed to add service.", e);
                  }
                }
                
                final @NonNull LocalService newMultiAlias = LocalService.withMembers(localAlias, serviceNameSet);
                try {
                  // If updateService throws AliasLoopException, saveAndNotify is skipped and the
                  // user sees an error notification instead.
                  model.updateService(newMultiAlias);
                  saveAndNotify("Edited services for multialias");
                  // After a successful edit the selection is cleared, so the helpers report
                  // nothing selected until onSelect runs again.
                  selected = null;
                } catch (final AliasLoopException e) {
                  window.showNotification("Loop created when editing multialiases", Window.Notification.TYPE_ERROR_MESSAGE);
                  logger.error("Failed to create multialiases.", e);
                }
              }));
            }
          } else if (event.getButton() == removeButton) {
            // A selected multi-alias is removed from the registry as a whole. A selected member is
            // removed only from its parent alias through replaceMember, and only when the tree
            // parent is a LocalService.
            if (isMultiAliasSelected()) {
              final @Nullable LocalService multiAlias;
              if ((multiAlias = getSelectedMultiAlias()) != null) {
                model.removeService(multiAlias.getId());
                saveAndNotify("Removed service '" + multiAlias.getId() + "'");
              }
            } else {
              final @Nullable ServiceIdentity serviceIdentity;
              final @Nullable Object parent;
              if (isServiceSelected() && (serviceIdentity = getSelectedService()) != null && (parent = getItemValue(tree.getParent(selected))) instanceof LocalService) {
                final @Nullable LocalService multiAlias = (@Nullable LocalService) parent;
                model.replaceMember(multiAlias, serviceIdentity);
                saveAndNotify("Removed service '" + serviceIdentity.getId() + "'");
              }
            }
            
          } else if (event.getButton() == editButton) {
            
            if (isMultiAliasSelected()) {
              final @Nullable LocalService multiAlias;
              if ((multiAlias = getSelectedMultiAlias()) != null) {
                // The dialog gets the current name both as its list and as its initial value. The
                // callback adds a LocalService under the new name with the same members and then
                // removes the entry under the old id.
                window.addWindow(new ServiceNameDialog("Rename Multialias", Collections.singletonList(multiAlias.getName()), multiAlias.getName(), true, name -> {
                  model.addService(new LocalService(name, multiAlias.members));
                  model.removeService(multiAlias.getId());
                  saveAndNotify("Renamed multialias");
                }));
              }
            } else {
              final @Nullable Object parent;
              final @Nullable LocalService multiAlias;
              // Editing a member: the candidates are all registry keys except the parent's current
              // members and the parent itself.
              if (isServiceSelected() && (parent = getItemValue(tree.getParent(selected))) instanceof LocalService) {
                multiAlias = (@Nullable LocalService) parent;
                final @Nullable ServiceIdentity oldService = getSelectedService();
                final @NonNull Set<@NonNull String> possibleServices = new HashSet<>(model.getEntries().keySet());
                possibleServices.removeAll(multiAlias.members.keySet());
                possibleServices.remove(multiAlias.getId());
                
                window.addWindow(new ServiceNameDialog("Change Service", possibleServices, oldService == null ? null : oldService.getId(), true, newServiceName -> {
                  // The members are copied, the old id is dropped and the new name is added as a
                  // plain ServiceIdentity. For example, members {a, b} with b changed to c become
                  // {a, c}.
                  final @NonNull Map<@NonNull String, @NonNull ServiceIdentity> newMembers = new HashMap<>(multiAlias.members);
                  if (oldService != null) {
                    newMembers.remove(oldService.getId());
                  }
                  newMembers.put(newServiceName, new ServiceIdentity(newServiceName));
                  final @NonNull LocalService newMultiAlias = new LocalService(multiAlias.getName(), newMembers);
                  try {
                    model.updateService(newMultiAlias);
                    saveAndNotify("Added service");
                  } catch (final AliasLoopException e) {
                    window.showNotification("Loop created when editing multialiases", Window.Notification.TYPE_ERROR_MESSAGE);
                    logger.error("Failed to edit multialiases.", e);
                  }
                }));
              }
            }
          }
        }
      };
      
      servicesButton.addListener(buttonListener);
      editButton.addListener(buttonListener);
      removeButton.addListener(buttonListener);
      addButton.addListener(buttonListener);
    }
    
    // Items without children get the "no-children" style. Returning null keeps the default style
    // for every other item.
    tree.setItemStyleGenerator(new Tree.ItemStyleGenerator() {
      @Override
      public final String getStyle(final Object itemId) {
        final boolean leaf;
        if (leaf = !hasChildren(itemId)) {
          return "no-children";
        }
        return null;
      }
    });
    
    // Disables the selection buttons before the panel is shown.
    reload();
    addButton.setEnabled(!readOnly);
    
    final HorizontalLayout buttonBar = UiFactory.horizontalLayout(addButton, servicesButton, editButton, removeButton);
    addComponent(buttonBar);
    setHeight("100%");
    setMargin(false);
    
    // The tree is filled only after the button bar is added.
    rebuild();
  }
  
  /** @return Whether the selected item in the tree is a multi alias object. */
  private boolean isMultiAliasSelected() {
    return getItemValue(selected) instanceof LocalService;
  }
  
  private @Nullable LocalService getSelectedMultiAlias() {
    if (selected != null && isMultiAliasSelected()) {
      return (@Nullable LocalService) getItemValue(selected);
    }
    return null;
  }
  
  private boolean isServiceSelected() {
    // The second test keeps a selected multi-alias from also counting as a service.
    return getItemValue(selected) instanceof ServiceIdentity && !isMultiAliasSelected();
  }
  
  private @Nullable ServiceIdentity getSelectedService() {
    if (selected != null && isServiceSelected()) {
      return (@Nullable ServiceIdentity) getItemValue(selected);
    }
    return null;
  }
  
  @Override
  protected final void handleError(final @NonNull WrappedServerException e) {
    logger.error("Failed to save multialiases.", e);
    // The user sees the message of the failed save, and the full exception goes to the log.
    window.showNotification("Failed to save multialiases<br/>", e.getMessage(), Window.Notification.TYPE_ERROR_MESSAGE);
  }
  
  @Override
  protected final void reload() {
    // Only the selection-dependent buttons are reset. addButton keeps the state set in the
    // constructor.
    servicesButton.setEnabled(false);
    removeButton.setEnabled(false);
    editButton.setEnabled(false);
  }
  
  @Override
  protected final void rebuild() {
    // Every LocalService entry in the registry becomes a tree item through addTreeItem. An alias
    // that throws RaveException is logged and skipped, and the tree is sorted by name at the end.
    LocalService localAlias;
    for (final @NonNull ServiceIdentity serviceAlias : model.getEntries().values()) {
      if (serviceAlias instanceof LocalService) {
        try {
          localAlias = (@NonNull LocalService) serviceAlias;
          addTreeItem(localAlias);
        } catch (final RaveException e) {
          logger.error("Error adding multi alias '" + serviceAlias.getId() + "' to tree.", e);
        }
      }
    }
    sortByName();
  }
  
  @Override
  protected final void onSelect(final @Nullable Object selected) {
    // Buttons are reset first and the new selection is stored before the buttons are enabled
    // again. For example, selecting a member leaf enables Remove and Edit but not the services
    // button.
    reload();
    this.selected = selected;
    if (!readOnly) {
      removeButton.setEnabled(isServiceSelected() || isMultiAliasSelected());
      editButton.setEnabled(isServiceSelected() || isMultiAliasSelected());
      servicesButton.setEnabled(isMultiAliasSelected());
    }
  }
  
  @Override
  protected final void moveItem(final @Nullable Object selected, final @Nullable Object newParent) {
    // Moving items is not supported
  }
  
  /**
   * Builds the subtree of one alias. A member whose id maps to a LocalService in the registry is
   * expanded recursively; any other member becomes a leaf that cannot have children. For example,
   * alias A with members B (an alias containing x) and y gives A→B→x and A→y. Returns the node
   * created for the alias.
   */
  private @NonNull Object addTreeItem(final @NonNull LocalService serviceAlias) throws RaveException {
    
    final @NonNull Object localTreeItem = addItem(serviceAlias, DATABASES_ICON);
    
    @Nullable ServiceIdentity referenced; 
    
    Object referencedTreeItem;
    for (final @NonNull ServiceIdentity aliasName : serviceAlias.members.values()) {
      
      final @NonNull String referencedName = aliasName.getId();
      if ((referenced = model.getEntries().get(referencedName))instanceof LocalService) {
        final @NonNull LocalService referencedAlias = (@NonNull LocalService) referenced;
        referencedTreeItem = addTreeItem(referencedAlias);
      } else {
        referencedTreeItem = addItem(aliasName, DATABASE_ICON);
        tree.setChildrenAllowed(referencedTreeItem, false);
      }
      tree.setParent(referencedTreeItem, localTreeItem);
    }
    return localTreeItem;
  }
}

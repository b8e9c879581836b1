/*
 * Shows the access keys of a KeyManager model as a tree, grouped either user → key or service →
 * user → key, and lets the user add, edit, move and remove keys and rename users. The constructor
 * builds a name filter field, an expiry combo and four buttons, then wires one click listener for
 * all of them. Editing opens a KeyEditPanel beside this panel in the shared parentLayout and
 * disables this panel; the edit listener re-enables it, resets filters, writes to the model and
 * calls saveAndNotify. rebuild fills the tree from the model and re-applies the current filters,
 * and onSelect enables buttons to suit the selection.
 */
package prirotor.server.impl;

import com.vaadin.data.Container;
import com.vaadin.data.Property;
import com.vaadin.event.FieldEvents;
import com.vaadin.terminal.ExternalResource;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Tree;
import com.vaadin.ui.Window;
import com.vaadin.ui.Window.Notification;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.RaveException;
import prirotor.server.accessmodule.AccessModule;

/**
 * The tree, model, source, selected, readOnly and window members used throughout come from
 * AbstractKeyTree.
 */
public final class KeyPanel extends AbstractKeyTree<KeyManager> {

    /** Log. */
    static final Logger LOG = LogManager.getLogger("prirotor.server.accessmodule.admin.KeyPanel");

    /** The icon for services. */
    private static final ExternalResource DATABASE_ICON =
            new ExternalResource("../access/shared/images/small/database-medium.png");

    /** The icon for keys. */
    private static final ExternalResource KEY_ICON =
            new ExternalResource("../access/shared/images/small/key.png");

    /** The icon for keys that have expired. */
    private static final ExternalResource EXPIRED_KEY_ICON =
            new ExternalResource("../access/shared/images/small/key--exclamation.png");

    /** The icon for username. */
    private static final ExternalResource USER_ICON =
            new ExternalResource("../access/shared/images/small/user.png");

    /**
     * Opens a KeyEditPanel for a key of a new user; it is enabled only when the panel is not
     * read-only, and selection changes never alter that.
     */
    private final Button addUserKeyButton;

    /**
     * Enabled by onSelect only when the panel is editable and exactly one user is selected.
     */
    private final Button addKeyButton;

    /**
     * The only button that gets its listener in read-only mode; there it is enabled for a single
     * key, and in edit mode for a single key or a single user.
     */
    private final Button propertiesButton;

    /**
     * Enabled for a single key, a single user, or a non-empty multi-selection made up only of keys
     * and users.
     */
    private final Button removeButton;

    /** The text box to filter the tree on. */
    private final TextField filterField;

    /** The Combo Box used to filter the tree on expired state. */
    private final ComboBox expiryCombo;

    /**
     * Picks which tree rebuild builds; it also decides the last argument passed to the superclass
     * constructor.
     */
    private final Mode mode;

    /** The main layout on which additional panels are added. */
    private final HorizontalLayout parentLayout;

    /** The holder of all aliases. */
    private final ServiceMap aliasHolder;

    /** The possible views, either by user or service. */
    public enum Mode {
        /**
         * BY_USER gives user → key nodes, BY_SERVICE gives service → user → key nodes.
         */
        BY_USER, BY_SERVICE;

        /** Returns a clone of the values of this enumeration. */
        public static Mode[] copyValues() {
            // Callers may change the returned array without affecting anyone else's copy.
            return values().clone();
        }
    }

    // CHECKSTYLE:IGNORE ParameterNumber FOR 1 LINE: XXX: refactor
    public KeyPanel(final AccessModule module, final Cursor<KeyManager> source, final ServiceMap aliasHolder,
            final Window window, final Mode mode, final HorizontalLayout parentLayout) {
        // The last argument is true for BY_USER and false for BY_SERVICE.
        super(module, window, source, (mode != Mode.BY_SERVICE));
        setHeight("100%");
        setMargin(false);
        this.aliasHolder = aliasHolder;
        // Registers this panel as a listener on the alias holder, whose entries rebuild also reads
        // to add alias nodes in BY_SERVICE mode.
        aliasHolder.addListener(this);
        this.mode = mode;
        this.parentLayout = parentLayout;
        filterField = new TextField();
        filterField.setInputPrompt("Filter");
        // Immediate mode sends text changes to the server as they happen, so the tree filters
        // while the user types.
        filterField.setImmediate(true);
        filterField.addListener(new FieldEvents.TextChangeListener() {
            @Override
            public void textChange(final FieldEvents.TextChangeEvent event) {
                // remove previous filters and re-apply all
                String expiryValue = expiryCombo.getValue().toString();
                // The event text is used rather than the field value, because it holds the text as
                // of this change.
                String nameValue = event.getText();
                // Clearing first keeps exactly one name filter and one expiry filter on the tree;
                // without it each keystroke would stack another filter on the old ones.
                tree.clearFilters();
                Container.Filter nameFilter = nameFilter(nameValue);
                Container.Filter expiryFilter = expiryFilter(expiryValue);
                tree.addFilter(nameFilter);
                tree.addFilter(expiryFilter);
            }
        });
        tree.addListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(final Property.ValueChangeEvent event) {
                // Every selection change forces the tree to repaint.
                tree.requestRepaint();
            }
        });
        // Item styles: keys get "expired", "almostExpired" or "ok"; a non-key item with children
        // gets no style, and a non-key leaf gets "no-children".
        tree.setItemStyleGenerator(new Tree.ItemStyleGenerator() {
            @Override
            public String getStyle(final Object itemId) {
                Object value = getItemValue(itemId);
                if (value instanceof AccessKey) {
                    AccessKey key = (AccessKey) value;
                    // A key that is no longer valid is styled and described as expired, and its
                    // icon is swapped for the warning icon. The expired check runs first, so an
                    // expired key never gets "almostExpired".
                    if (!key.isValid()) {
                        setItemIcon(itemId, EXPIRED_KEY_ICON);
                        return "expired";
                    }
                    if (isAlmostExpired(key)) {
                        return "almostExpired";
                    }
                    return "ok";
                }
                // For example, in BY_SERVICE mode a service that no key lists has no user children
                // and is styled "no-children".
                if (hasChildren(itemId)) {
                    return null;
                }
                return "no-children";
            }
        });
        // Supplies tooltip text for tree items; null means no tooltip, which is what valid keys
        // more than a month from expiry and every non-key item get.
        tree.setItemDescriptionGenerator(new AbstractSelect.ItemDescriptionGenerator() {
            @Override
            public String generateDescription(final Component source, final Object itemId, final Object propertyId) {
                Object value = getItemValue(itemId);
                if (value instanceof AccessKey) {
                    AccessKey key = (AccessKey) value;
                    if (!key.isValid()) {
                        // The expiry is joined through string concatenation, so it appears in the
                        // format of its toString.
                        return "Key expired on " + key.getExpiration();
                    }

                    if (isAlmostExpired(key)) {
                        return "Key will expire soon";
                    }
                }
                return null;
            }
        });
        // The chosen caption string is passed as-is to ExpiryTreeFilter by expiryFilter, so these
        // four captions are also the filter's inputs.
        expiryCombo = new ComboBox();
        expiryCombo.addItem("Show All");
        expiryCombo.addItem("Show Expired");
        expiryCombo.addItem("Show Almost Expired");
        expiryCombo.addItem("Hide Expired");
        // "Show All" is also the value resetFilters restores.
        expiryCombo.setValue("Show All");
        expiryCombo.setTextInputAllowed(false);
        // With text input off and null selection disallowed after a value is set, the listeners
        // can call toString on the combo value.
        expiryCombo.setNullSelectionAllowed(false);
        expiryCombo.setImmediate(true);
        expiryCombo.addListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(final Property.ValueChangeEvent event) {
                // remove previous filters and re-apply all
                String nameValue = filterField.getValue().toString();
                // The new combo value is read from the event; the name text is read from the
                // field.
                String expiryValue = event.getProperty().getValue().toString();
                // Same clear-then-reapply order as the text listener, so both filters always
                // reflect both controls.
                tree.clearFilters();
                Container.Filter nameFilter = nameFilter(nameValue);
                Container.Filter expiryFilter = expiryFilter(expiryValue);
                tree.addFilter(nameFilter);
                tree.addFilter(expiryFilter);
            }
        });
        // The buttons must exist before reload runs below, because reload disables three of them.
        addUserKeyButton = new Button("Add User / Key");
        addKeyButton = new Button("Add Key");
        propertiesButton = new Button("Properties");
        removeButton = new Button("Remove");
        // reload to set the proper enabled status of the buttons
        reload();
        // Set after reload, since reload does not touch this button.
        addUserKeyButton.setEnabled(!readOnly);
        // Multi-select lets selected hold a Collection; selectedItem reduces it to one item or
        // null.
        tree.setMultiSelect(true);
        // One listener serves all four buttons and branches on which button fired the event.
        Button.ClickListener buttonListener = new Button.ClickListener() {
            @Override
            public void buttonClick(final Button.ClickEvent event) {
                if (event.getButton() == addUserKeyButton) {
                    // Fixed to true, so below, any selection other than a service opens the
                    // new-user form.
                    final boolean newUser = true;
                    prirotor.server.impl.KeyEditPanel.KeyEditListener listener =
                            (key, user, description, allowedUrlPattern, expiry, services) -> {
                                // Re-enables the panel that was disabled when the edit panel
                                // opened, and clears filters so the tree shows everything again.
                                setEnabled(true);
                                resetFilters();
                                // A null key leaves the model unchanged and nothing is saved.
                                if (key != null) {
                                    if (LOG.isDebugEnabled()) {
                                        LOG.debug("Adding key " + key + " for " + user);
                                    }
                                    try {
                                        // The chosen services set becomes the array addKey takes;
                                        // an empty set gives an empty array.
                                        String[] servicesArr = services.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
                                        model.addKey(user, key, expiry, description, allowedUrlPattern,
                                                servicesArr);
                                        saveAndNotify("Key added");
                                    } catch (ServiceException e) {
                                        LOG.error(String.format("Failed to create key '%s'.", key), e);
                                        // A ServiceException is reported as a '|' problem in the
                                        // key. Any other failure is reported as a duplicate key.
                                        // Both are rethrown as ConfigException2 for the caller to
                                        // show.
                                        throw new ConfigException2(
                                                "Failed to create key. Make sure the key does not contain |.");
                                    } catch (Exception e) {
                                        LOG.error(String.format("Failed to create key '%s'.", key), e);
                                        throw new ConfigException2(
                                                "Failed to create key. Make sure the key is unique.");
                                    }
                                }
                            };
                    // If we have a service or user selected store it's value as a pre-fill in the create key dialog.
                    Object key = getItemValue(selectedItem());
                    String selectedUser = null;
                    String selectedService = null;
                    // selectedItem is null when no items or several items are selected, so no
                    // pre-fill happens then.
                    if (key != null) {
                        // A selected user pre-fills the user, a selected service pre-fills the
                        // service, and a selected key pre-fills nothing.
                        if (hasSingleUser()) {
                            selectedUser = key.toString();
                        } else if (hasSingleService()) {
                            selectedService = key.toString();
                        }
                    }
                    // The panel stays disabled until the edit listener calls setEnabled(true).
                    setEnabled(false);
                    // The edit panel constructor chosen is: service pre-filled, new user, or
                    // existing user pre-filled.
                    if (selectedService != null && hasSingleService()) {
                        parentLayout.addComponent(new KeyEditPanel(model, selectedService, aliasHolder,
                                parentLayout, KeyPanel.this, readOnly, listener));
                    } else if (newUser) {
                        parentLayout.addComponent(new KeyEditPanel(model, aliasHolder, parentLayout,
                                KeyPanel.this, readOnly, listener));
                    } else {
                        parentLayout.addComponent(new KeyEditPanel(selectedUser, model,
                                aliasHolder, parentLayout, KeyPanel.this, readOnly, listener));
                    }
                } else if (event.getButton() == addKeyButton) {
                    // Fixed to false, so a selection other than a service opens the form for
                    // selectedUser; the button is enabled only for a single user, so that value is
                    // normally set.
                    final boolean newUser = false;
                    prirotor.server.impl.KeyEditPanel.KeyEditListener listener =
                            (key, user, description, allowedUrlPattern, expiry, services) -> {
                                // Same callback as for the new-user case: re-enable, reset
                                // filters, then add the key unless it is null.
                                setEnabled(true);
                                resetFilters();
                                if (key != null) {
                                    if (LOG.isDebugEnabled()) {
                                        LOG.debug("Adding key " + key + " for " + user);
                                    }
                                    try {
                                        String[] servicesArr = services.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
                                        model.addKey(user, key, expiry, description, allowedUrlPattern,
                                                servicesArr);
                                        saveAndNotify("Key added");
                                    } catch (ServiceException e) {
                                        LOG.error(String.format("Failed to create key '%s'.", key), e);
                                        throw new ConfigException2(
                                                "Failed to create key. Make sure the key does not contain |.");
                                    } catch (Exception e) {
                                        LOG.error(String.format("Failed to create key '%s'.", key), e);
                                        throw new ConfigException2(
                                                "Failed to create key. Make sure the key is unique.");
                                    }
                                }
                            };
                    // If we have a service or user selected store it's value as a pre-fill in the create key dialog.
                    Object key = getItemValue(selectedItem());
                    String selectedUser = null;
                    String selectedService = null;
                    if (key != null) {
                        if (hasSingleUser()) {
                            selectedUser = key.toString();
                        } else if (hasSingleService()) {
                            selectedService = key.toString();
                        }
                    }
                    setEnabled(false);
                    // Same choice as for the new-user button, except that the last branch passes
                    // selectedUser.
                    if (selectedService != null && hasSingleService()) {
                        parentLayout.addComponent(new KeyEditPanel(model, selectedService, aliasHolder,
                                parentLayout, KeyPanel.this, readOnly, listener));
                    } else if (newUser) {
                        parentLayout.addComponent(new KeyEditPanel(model, aliasHolder, parentLayout,
                                KeyPanel.this, readOnly, listener));
                    } else {
                        parentLayout.addComponent(new KeyEditPanel(selectedUser, model,
                                aliasHolder, parentLayout, KeyPanel.this, readOnly, listener));
                    }
                } else if (event.getButton() == removeButton) {
                    Object selectedItem = selectedItem();
                    // Checked in order: a single key removes that key, a single user removes the
                    // user, and a multi-selection of only keys and users removes them all.
                    if (hasSingleKey() && selectedItem != null) {
                        UserKeyRemover remover =
                                new UserKeyRemover(model, KeyPanel.this.window, KeyPanel.this, selectedItem);
                        remover.removeKey();
                    } else if (hasSingleUser() && selectedItem != null) {
                        UserKeyRemover remover =
                                new UserKeyRemover(model, KeyPanel.this.window, KeyPanel.this, selectedItem);
                        remover.removeUser();
                    } else if (allKeysOrUsers()) {
                        final UserKeyRemover remover =
                                new UserKeyRemover(model, KeyPanel.this.window, KeyPanel.this, selected);
                        // The same map instance is handed to buildRemovalMessage, set as the
                        // action's pending map and passed to the dialog.
                        Map<User, List<AccessKey>> users = new HashMap<>();
                        String message = remover.buildRemovalMessage(users);
                        // A non-empty message stops the removal and is shown as an error instead
                        // of opening the confirmation dialog.
                        if (!message.isEmpty()) {
                            remover.window.showNotification(message, Notification.TYPE_ERROR_MESSAGE);
                            return;
                        }
                        final RemoveAllAction removeAllAction = new RemoveAllAction(remover);
                        removeAllAction.pending = users;
                        remover.showRemovalDialog(users, removeAllAction);
                    }
                } else if (event.getButton() == propertiesButton) {
                    Object item = getItemValue(selectedItem());
                    // A key opens the key edit panel, a user opens a rename dialog, and any other
                    // item does nothing.
                    if (item instanceof AccessKey) {
                        final AccessKey key = (AccessKey) item;
                        setEnabled(false);
                        // The edit panel receives readOnly, which is how read-only mode can still
                        // open key properties.
                        parentLayout.addComponent(new KeyEditPanel(key, model, aliasHolder, parentLayout, KeyPanel.this, readOnly,
                                new KeyEditPanel.KeyEditListener() {
                                    @Override
                                    public void onDialogResult(final String newKey, final String user,
                                    final String description, final String allowedUrlPattern, final Date expiry,
                                    final Set<String> services) {
                                        setEnabled(true);
                                        resetFilters();
                                        if (newKey != null) {
                                            if (LOG.isDebugEnabled()) {
                                                LOG.debug("Editing key " + newKey + " for " + user);
                                            }
                                            // The key is read from the selection again when the
                                            // result arrives; if it is null, only a warning is
                                            // logged and the model stays unchanged.
                                            AccessKey k = (AccessKey) getItemValue(selectedItem());
                                            if (k == null) {
                                                LOG.warn("Trying to edit null key.");
                                                return;
                                            }
                                            try {
                                                String[] servicesArr =
                                                        services.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
                                                // An unchanged key string is replaced in place; a
                                                // changed one is added first and the old one removed
                                                // after. For example, editing "abc" to "abd" adds
                                                // "abd" and then removes "abc", so if addKey throws,
                                                // "abc" is kept.
                                                if (newKey.equals(k.key)) {
                                                    model.replaceKey(user, newKey, expiry, description,
                                                            allowedUrlPattern, servicesArr);
                                                } else {
                                                    model.addKey(user, newKey, expiry, description,
                                                            allowedUrlPattern, servicesArr);
                                                    model.removeKey(k.key);
                                                }
                                                saveAndNotify("Key modified");
                                            } catch (Exception e) {
                                                LOG.error(String.format("Failed to create key '%s'.",
                                                        newKey), e);
                                                KeyPanel.this.window.showNotification("Failed to create key<br/>",
                                                        e.getMessage(),
                                                        Notification.TYPE_ERROR_MESSAGE);
                                            }
                                        }
                                    }
                                }));
                    } else if (item instanceof User) {
                        final User user = (User) item;
                        // The field starts with the user's current name.
                        final TextField nameField = new TextField("New name:", user.name);
                        nameField.setWidth("100%");
                        KeyPanel.this.window.addWindow(new ConfirmDialog("Edit User", nameField, "Save", "Cancel",
                                new ConfirmDialog.Callback() {
                                    @Override
                                    public void confirm() {
                                        resetFilters();
                                        // A user is renamed by rewriting every key whose user
                                        // equals the old name through replaceKey with the new
                                        // name, keeping key string, expiry, description, referrer
                                        // and services.
                                        Map<String, AccessKey> keys = model.getEntries();
                                        for (String key : keys.keySet()) {
                                            AccessKey k = keys.get(key);
                                            // The old name comes from the User captured when the
                                            // dialog opened.
                                            String usr = user.name;
                                            if (usr.equals(k.user)) {
                                                try {
                                                    model.replaceKey(nameField.getValue().toString(), k.key,
                                                            k.expiration, k.description, k.getAllowedReferrer(),
                                                            k.getServices().toArray(
                                                                    ArrayUtils.EMPTY_STRING_ARRAY));
                                                } catch (Exception e) {
                                                    LOG.error(String.format("Failed to edit key '%s'.", k.key), e);
                                                    // A failed key is reported and the loop moves on to
                                                    // the other keys of that user.
                                                    KeyPanel.this.window.showNotification("Failed to edit key<br/>",
                                                            e.getMessage(),
                                                            Notification.TYPE_ERROR_MESSAGE);
                                                }
                                            }
                                        }
                                        // Saves once after the loop, including when some keys
                                        // failed.
                                        saveAndNotify("User modified");
                                    }

                                    // Cancelling leaves the model and the filters unchanged.
                                    @Override
                                    public void cancel() {
                                    }
                                }));
                    }
                }
            }
        };
        // The properties listener is attached in every mode, so a read-only view can still inspect
        // keys.
        propertiesButton.addListener(buttonListener);
        // In read-only mode the other three buttons get no listener, so clicking them does
        // nothing.
        if (!readOnly) {
            addUserKeyButton.addListener(buttonListener);
            addKeyButton.addListener(buttonListener);
            removeButton.addListener(buttonListener);
        }
        addComponent(UiFactory.horizontalLayout(addUserKeyButton, addKeyButton, propertiesButton, removeButton,
                filterField, expiryCombo));
        // First fill of the tree; rebuild also applies the initial "Show All" and empty-name
        // filters.
        rebuild();
    }

    /**
     * Determine if the given key is within a month of it's expiration date.
     *
     * @param akey the key to check
     * @return boolean
     */
    static boolean isAlmostExpired(final AccessKey akey) {
        // The cutoff is one calendar month from now; Calendar.add clamps the day, so from 31
        // January the cutoff is the last day of February.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, 1);
        AccessKey key = akey;
        // This is also true for keys that have already expired, which is why the style and
        // description code checks isValid first.
        return key.expiration.before(cal.getTime());
    }

    /**
     * Builds a filter that applies on the expiration value of AccessKey.
     *
     * @param expiryValue String
     * @return Filter
     */
    private Container.Filter expiryFilter(final String expiryValue) {
        // A new filter is built on every call and given the tree it filters.
        return new ExpiryTreeFilter(expiryValue, tree);
    }

    /**
     * Builds a filter that applies on the item caption of the tree.
     *
     * @param nameValue String
     * @return Filter
     */
    private Container.Filter nameFilter(final String nameValue) {
        // Matches against the items' "name" property using nameValue.
        return new TreeItemFilter("name", nameValue, true, false, tree);
    }

    @Override
    protected final void rebuild() {
        // Filters are lifted while items are added and re-applied at the end from the current
        // field and combo values, so a rebuild keeps what the user chose.
        tree.clearFilters();
        switch (mode) {
        case BY_SERVICE:
            // Maps each service name to a map of user name to that user's keys for the service.
            HashMap<String, HashMap<String, ArrayList<AccessKey>>> services = new HashMap<>();
            // Every service from the source gets a node, even if no key lists it.
            for (String l : source.getServices().keySet()) {
                services.put(l, new HashMap<String, ArrayList<AccessKey>>());
            }
            // As a service alias is considered to be a separate service also show the aliases
            // This will result in duplicate showing of keys.
            Map<String, ServiceIdentity> layers = new TreeMap<>(aliasHolder.getEntries());
            for (ServiceIdentity l : layers.values()) {
                if (l instanceof Alias) {
                    Alias alias = (Alias) l;
                    String service = alias.getId();
                    String layer = alias.target;
                    // Both the alias target and the alias id are added if missing, so each shows
                    // as its own service node.
                    if (!services.containsKey(layer)) {
                        services.put(layer, new HashMap<String, ArrayList<AccessKey>>());
                    }
                    if (!services.containsKey(service)) {
                        services.put(service, new HashMap<String, ArrayList<AccessKey>>());
                    }
                }
            }
            tree.requestRepaint();
            Map<String, AccessKey> keys = model.getEntries();
            // Keys are walked in sorted id order, so each user's key list fills in that order.
            TreeSet<String> idSet = new TreeSet<>(keys.keySet());
            for (String id : idSet) {
                AccessKey key = keys.get(id);
                // The null check covers ids whose entry maps to null.
                if (key == null || key instanceof LicenseKey2) {
                    // Skip license keys and keys that are no longer present.
                    continue;
                }
                String user = key.user;
                // A key is listed under each of its services that has a node; a service name with
                // no node is dropped. For example, services [s1, x] with only s1 known puts the
                // key under s1 alone.
                for (String layer : key.getServices()) {
                    if (services.containsKey(layer)) {
                        HashMap<String, ArrayList<AccessKey>> serviceOrg = services.get(layer);
                        if (!serviceOrg.containsKey(user)) {
                            serviceOrg.put(user, new ArrayList<AccessKey>());
                        }
                        ArrayList<AccessKey> keysForUser = serviceOrg.get(user);
                        keysForUser.add(key);
                    }
                }
            }
            for (String serviceName : new TreeSet<>(services.keySet())) {
                try {
                    // If ServiceItem creation throws, that service and its whole subtree are
                    // logged and skipped.
                    ServiceItem serviceId = new ServiceItem(serviceName);
                    Object serviceItem = addItemWithCaption(serviceId, serviceId.toString(), DATABASE_ICON);
                    HashMap<String, ArrayList<AccessKey>> users = services.get(serviceName);
                    for (String userName : users.keySet()) {
                        // A failure for one user skips only that user's subtree.
                        try {
                            User userId = new User(userName);
                            Object userItem = addItem(userId, USER_ICON);
                            tree.setParent(userItem, serviceItem);
                            ArrayList<AccessKey> keysForUser = users.get(userName);
                            for (AccessKey key : keysForUser) {
                                try {
                                    Object item = addItem(key, KEY_ICON);
                                    tree.setParent(item, userItem);
                                    // Keys are leaves, so they never get children.
                                    tree.setChildrenAllowed(item, false);
                                } catch (RaveException e) {
                                    LOG.error("Error adding key '" + key.key + "' to tree.", e);
                                }
                            }
                        } catch (RaveException e) {
                            LOG.error("Error adding user '" + userName + "' to tree.", e);
                        }
                    }
                } catch (RaveException | ConfigException2 e) {
                    LOG.error("Error adding service '" + serviceName + "' to tree.", e);
                }
            }
            break;
        case BY_USER:
            tree.requestRepaint();
            // keys and idSet were declared in the BY_SERVICE case; Java scopes them over the whole
            // switch but not their values, so they are assigned again here.
            keys = model.getEntries();
            idSet = new TreeSet<>(keys.keySet());
            for (String id : idSet) {
                AccessKey key = keys.get(id);
                if (key instanceof LicenseKey2) {
                    // Skip license keys.
                    continue;
                }
                try {
                    User userId = new User(key.user);
                    // addItemWithCaption is called for every key of a user. User equality by
                    // name lets these calls resolve to one node.
                    Object userItem = addItemWithCaption(userId, userId.toString(), USER_ICON);
                    Object item = addItem(key, KEY_ICON);
                    tree.setChildrenAllowed(item, false);
                    tree.setParent(item, userItem);
                } catch (RaveException e) {
                    LOG.error("Error adding key '" + key.key + "' to tree.", e);
                }
            }
            break;
        // Both modes are handled above, so this case adds nothing.
        default:
        }

        // Sorting happens before the filters are added again.
        sortByName();
        String nameValue = filterField.getValue().toString();
        String expiryValue = expiryCombo.getValue().toString();
        Container.Filter nameFilter = nameFilter(nameValue);
        Container.Filter expiryFilter = expiryFilter(expiryValue);
        tree.addFilter(nameFilter);
        tree.addFilter(expiryFilter);
    }

    /** Executes the reset of all the selected filter. */
    final void resetFilters() {
        // Clears the tree filters and puts both controls back to their defaults, which are an
        // empty name and "Show All".
        tree.clearFilters();
        filterField.setValue("");
        expiryCombo.setValue("Show All");
    }

    private boolean hasSingleKey() {
        // True for exactly one selected item that maps to an AccessKey, whether selected is a
        // plain item or a one-element collection.
        return getItemValue(selectedItem()) instanceof AccessKey;
    }

    private boolean allKeysOrUsers() {
        // True only for a non-empty Collection where every item maps to a key or a user; one
        // service in the mix, or a plain non-collection selection, gives false.
        if (selected instanceof Collection) {
            Collection<?> items = (Collection<?>) selected;
            if (items.isEmpty()) {
                return false;
            }
            for (Object item : items) {
                if (!(getItemValue(item) instanceof AccessKey || getItemValue(item) instanceof User)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private boolean hasSingleService() {
        // ServiceItem extends ServiceIdentity, so a selected service node matches here.
        return getItemValue(selectedItem()) instanceof ServiceIdentity;
    }

    private boolean hasSingleUser() {
        return getItemValue(selectedItem()) instanceof User;
    }

    /**
     * A one-element collection yields that element, an empty or larger collection yields null, and
     * a non-collection selection is returned unchanged.
     */
    final @Nullable Object selectedItem() {
        Object sel = selected;
        if (selected instanceof Collection) {
            Collection<?> items = (Collection<?>) selected;
            if (items.size() == 1) {
                sel = items.iterator().next();
            } else {
                sel = null;
            }
        }
        return sel;
    }

    @Override
    protected final void onSelect(final Object itemId) {
        // reload disables three buttons first; selected must be set before the checks below
        // because they read it.
        reload();
        selected = itemId;
        if (readOnly) {
            // Read-only mode enables only properties, and only for a single key.
            propertiesButton.setEnabled(hasSingleKey());
        } else {
            addKeyButton.setEnabled(hasSingleUser());
            propertiesButton.setEnabled(hasSingleUser() || hasSingleKey());
            // Removal is allowed for a single key, a single user, or a selection of keys and
            // users.
            removeButton.setEnabled(hasSingleKey() || hasSingleUser() || allKeysOrUsers());
        }
    }

    @Override
    protected final void reload() {
        // These three depend on the selection; addUserKeyButton does not and is left alone.
        addKeyButton.setEnabled(false);
        propertiesButton.setEnabled(false);
        removeButton.setEnabled(false);
    }

    @Override
    protected final void handleError(final @NonNull WrappedServerException e) {
        LOG.error("Failed to save keys.", e);
        // Save failures are logged and shown as an error notification with the exception message.
        window.showNotification("Failed to save keys<br/>", e.getMessage(),
                Notification.TYPE_ERROR_MESSAGE);
    }

    @Override
    protected final void moveItem(final Object newParent, final Object item) {
        // This needs to be done to avoid dropping items from being removed to the filter
        resetFilters();
        // Only key items can be moved; dropping a user or service does nothing.
        Object value = getItemValue(item);
        if (value instanceof AccessKey) {
            // A key moves only onto a User node; any other target is ignored.
            if (item == null || !(newParent instanceof User)) {
                return;
            }
            AccessKey key = (AccessKey) getItemValue(item);
            if (key == null) {
                return;
            }
            // Dropping a key on its current owner changes nothing and saves nothing.
            if (!key.user.equals(newParent.toString())) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Moving key " + key + " to user " + newParent.toString());
                }
                String[] services = key.getServices().toArray(ArrayUtils.EMPTY_STRING_ARRAY);
                try {
                    // The key keeps its string, expiry, description, referrer and services, with
                    // only the owner set to the target user's name.
                    model.replaceKey(newParent.toString(), key.key, key.expiration, key.description,
                            key.getAllowedReferrer(), services);
                } catch (Exception e) {
                    LOG.error(String.format("Failed to move key '%s'.", key.key), e);
                    window.showNotification("Failed to move key<br/>", e.getMessage(),
                            Notification.TYPE_ERROR_MESSAGE);
                }
                // Saves even when replaceKey threw above.
                saveAndNotify("Key moved");
            }
        }
    }

    /** Simple immutable class that can wrap a service alias or a service id for display. */
    static final class ServiceItem extends ServiceIdentity {

        /**
         * Create a ServiceItem from a ServiceId.
         *
         * @param serviceId ServiceId
         */
        ServiceItem(final String serviceId) throws RaveException, ConfigException2 {
            super(serviceId);
        }

        @Override
        public final int hashCode() {
            // The hash uses only the id, which matches equals, so two ServiceItems for one name
            // are the same tree item.
            final int prime = 31;
            int result = 1;
            result = prime * result + (id.hashCode());
            return result;
        }

        @Override
        public final boolean equals(final Object obj) {
            // Equal only to another ServiceItem with the same id.
            if (obj instanceof ServiceItem && id.equals(((ServiceItem) obj).id)) {
                return true;
            }
            return false;
        }
    }

    /** Simple immutable class that can wrap a username for display. */
    static final class User {

        /** The user name. */
        public final String name;

        /** Create a username holder. */
        User(final @NonNull String newName) {
            // The name is the value toString shows as the tree caption in BY_USER mode.
            this.name = newName;
        }

        @Override
        public final String toString() {
            return name;
        }

        @Override
        public final int hashCode() {
            final int prime = 31;
            int result = 1;
            // The hash uses only the name, which matches equals.
            result = prime * result + name.hashCode();
            return result;
        }

        @Override
        public final boolean equals(final @Nullable Object obj) {
            // Two User objects are equal exactly when their names are equal.
            if (!(obj instanceof User)) {
                return false;
            }
            User other = (User) obj;
            if (!name.equals(other.name)) {
                return false;
            }
            return true;
        }
    }

}

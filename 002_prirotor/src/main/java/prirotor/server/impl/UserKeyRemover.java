/*
 * Confirms and performs removal of users and keys shown in a KeyPanel. Each entry point reads the
 * selected item through view.getItemValue(target), builds an HTML message and opens a
 * ConfirmDialog on the given window; removal happens only in the dialog callbacks. Removing never
 * calls anything but store.removeKey per key, preceded by view.resetFilters and followed by
 * view.saveAndNotify; no separate user removal call is made. The rule that a user keeps at least
 * one key is checked in removeKey and buildRemovalMessage. For bulk removal, buildRemovalMessage
 * fills a user-to-keys map, with lone keys under the null key, which showRemovalDialog displays
 * and access$400 applies.
 */
package prirotor.server.impl;

import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

import prirotor.server.impl.KeyPanel.User;
import prirotor.server.impl.ConfirmDialog.Callback;

/**
 * Class for confirming the removal of selected users or keys.
 */
final class UserKeyRemover {

    private static final Logger LOG = LogManager
            .getLogger("prirotor.server.accessmodule.admin.UserAndKeyRemoveManager");

    final Window window;
    KeyManager store;
    /**
     * A single item id for removeUser and removeKey, or a Collection of item ids for
     * buildRemovalMessage; any other value there leaves the message empty and the map untouched.
     */
    private Object target;
    KeyPanel view;

    UserKeyRemover(@NonNull KeyManager store, @NonNull Window client,
            @NonNull KeyPanel view, @NonNull Object target) {
        this.store = store;
        this.target = target;
        this.view = view;
        window = client;

    }

    /**
     * Attempts to remove a user.
     */
    final void removeUser() {

        // The target must resolve to a User or null; any other item type fails the cast.
        final User user = (User) view.getItemValue(target);
        if (user == null) {
            LOG.warn("Tried to remove null user.");
            return;
        }

        // Get list of keys
        final List<AccessKey> keys = keysForUser(user);

        // Build message string
        StringBuilder msg = new StringBuilder(
                "Are you sure you want to remove user '<i>").append(user)
                        .append("</i>' and all its associated keys?<p><ul>");
        for (AccessKey key : keys) {
            msg.append("<li>Key: <i>").append(key.key).append("</i></li>");
        }
        msg.append("</ul></p>");

        // Receives remove confirmation and removes user and all its keys
        window.addWindow(new ConfirmDialog("Remove User", msg.toString(),
                "Remove User and Keys", "Cancel", new Callback() {
                    @Override
                    public void confirm() {
                        view.resetFilters();
                        for (AccessKey key : keys) {
                            if (LOG.isDebugEnabled()) {
                                LOG.debug("Removing key '" + key + "'.");
                            }
                            // The key list was captured when the dialog opened, so keys added to
                            // the user afterwards are not removed.
                            store.removeKey(key.key);
                        }
                        view.saveAndNotify(
                                "User '" + user.toString() + "' removed");
                    }

                    @Override
                    public void cancel() {
                        // Nothing to do
                    }
                }));
    }

    /**
     * Asks for confirmation and removes the selected key.
     */
    protected final void removeKey() {
        final AccessKey key = (AccessKey) view.getItemValue(target);
        if (key == null) {
            LOG.warn("Tried to remove null key.");
            return;
        }
        // Removing a user's only key is refused; the whole user must be removed instead.
        if (keyIdsForUser(key.user).size() <= 1) {
            window.showNotification(
                    "A user must have at least one key.<br>"
                            + "Remove user if the last key should be removed.",
                    Window.Notification.TYPE_ERROR_MESSAGE);
            return;
        }
        String msg = "Are you sure you want to remove the selected key '<i>"
                + key.key + "</i>'?";
        window.addWindow(new ConfirmDialog("Remove Key", msg,
                "Remove Key", "Cancel", new Callback() {
                    @Override
                    public void confirm() {
                        view.resetFilters();
                        // The key is looked up again from the target after filters are reset, and
                        // nothing is removed if the lookup yields null.
                        final AccessKey removed = (AccessKey) view
                                .getItemValue(target);
                        if (removed == null) {
                            LOG.warn("Tried to remove null key.");
                            return;
                        }
                        store.removeKey(removed.key);
                        view.saveAndNotify(
                                "Key '" + removed.key + "' removed");
                    }

                    @Override
                    public void cancel() {
                        // Nothing to do
                    }
                }));
    }

    /**
     * Gets the keys of a user.
     * 
     * @param user
     *            The user
     * @return The keys of the user.
     */
    @NonNull
    private List<AccessKey> keysForUser(@NonNull User user) {
        // Keys are matched by comparing AccessKey.user with user.toString(), and each match is
        // fetched again through store.getKey.
        Map<String, AccessKey> keys = store.getEntries();
        List<AccessKey> keysForUser = new ArrayList<AccessKey>();
        for (Map.Entry<String, AccessKey> key : keys.entrySet()) {
            if (key.getValue().user.equals(user.toString())) {
                keysForUser.add(store.getKey(key.getKey()));
            }
        }
        return keysForUser;
    }

    /**
     * Build the removal Message for the users and keys in when calling
     * removeall.
     * 
     * @param users
     *            Filled with the users and keys that should be removed.
     * @return Error messages to be presented to the user.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    String buildRemovalMessage(
            @NonNull final Map<User, List<AccessKey>> users) {
        String msg = "";
        if (target instanceof Collection<?>) {
            List<String> currentUsers = new ArrayList<>();
            final Collection<Object> itemIds = (Collection<Object>) target;
            // The null entry collects keys removed on their own, without their user.
            users.put(null, new ArrayList<>());
            // Selected users are known before the keys are checked, whatever the selection order
            for (Object o : itemIds) {
                if (view.getItemValue(o) instanceof User) {
                    currentUsers.add(view.getItemValue(o).toString());
                }
            }
            for (Object o : itemIds) {
                final Object item = view.getItemValue(o);

                if (item instanceof AccessKey) {
                    final AccessKey aKey = (AccessKey) item;
                    // Catch the case where all keys of a user is selected
                    final String user = aKey.user;
                    // A key whose user is also selected passes the check, since the user's entry
                    // already removes all its keys.
                    final boolean contains = currentUsers.contains(user);
                    // Counts this user's keys already queued, so selecting several keys of one
                    // user is checked cumulatively. Example: a user with 3 keys, all selected but
                    // not the user: the first gives 3-0=3 and is queued, the second 3-1=2 and is
                    // queued, the third 3-2=1 and adds an error message.
                    int queued = 0;
                    for (AccessKey k : users.get(null)) {
                        if (k.user.equals(user)) {
                            queued++;
                        }
                    }
                    if (keyIdsForUser(user).size() - queued <= 1 && !contains) {
                        msg += "A user must have at least one key."
                                + "<br> By removing the key " + aKey.key
                                + ". The user " + user + " will "
                                + "not have any keys. Please remove "
                                + "the user instead.<br>";
                    } else {
                        // Keys of a selected user are not queued separately, so they are neither
                        // listed nor removed twice.
                        if (!contains) {
                            users.get(null).add(aKey);
                        }
                    }

                } else if (item instanceof User) {
                    // Add it to the keys map
                    final User currentUser = (User) item;
                    final List<AccessKey> keys = keysForUser(currentUser);
                    // The user's entry holds all keys found in the store, not only the selected
                    // ones.
                    users.put(currentUser, keys);
                }

            }

        }
        // An empty string means no key would leave its user without keys; otherwise the map still
        // holds the entries accepted so far.
        return msg;
    }

    @SuppressWarnings("serial")
    void showRemovalDialog(@NonNull final Map<User, List<AccessKey>> users,
            @NonNull Callback callback) {
        // Build message string
        StringBuilder msg = new StringBuilder();
        msg.append("Are you sure you want to remove the following users "
                + "and keys?<p><ul>");
        for (Map.Entry<User, List<AccessKey>> entry : users.entrySet()) {
            // Entries with a user show its name and all its keys; the null entry shows each lone
            // key with its owner.
            if (entry.getKey() != null) {

                msg.append("<li>User (and associated keys): <i>")
                        .append(entry.getKey().name)
                        .append("</i></li>");
                msg.append("<ul>");
                for (AccessKey key : entry.getValue()) {
                    msg.append("<li>Key: <i>").append(key.key)
                            .append("</i></li>");
                }
                msg.append("</ul>");
            } else {
                // Mostly single keys
                for (AccessKey key : entry.getValue()) {
                    msg.append("<li>Key: <i>").append(key.key)
                            .append("</i> (for user <i>")
                            .append(key.user)
                            .append("</i>)</li>");
                }
            }
        }
        msg.append("</ul></p>");

        // Receives remove confirmation and removes user and all its keys
        final ConfirmDialog dialog = new ConfirmDialog(
                "Remove Users and Keys", msg.toString(),
                "Remove Users and Keys", "Cancel", callback);
        // A fixed-size resizable dialog, since a long list of users and keys can exceed the
        // default size.
        dialog.setResizable(true);
        dialog.setWidth("400px");
        dialog.setHeight("300px");
        window.addWindow(dialog);
    }

    /**
     * Gets keys belonging to given user.
     * 
     * @param user
     *            for which the keys will be returned.
     * @return Set of the ids of the keys belonging to given user.
     */
    @NonNull
    private Set<String> keyIdsForUser(@NonNull String user) {
        // The returned ids are the store's map keys whose AccessKey.user equals the given name
        // exactly.
        Set<String> keys = new HashSet<String>();
        Map<String, AccessKey> entries = store.getEntries();
        for (Map.Entry<String, AccessKey> entry : entries.entrySet()) {
            AccessKey key = entry.getValue();
            if (key.user.equals(user)) {
                keys.add(entry.getKey());
            }
        }

        return keys;
    }

    /**
     * Removes all keys in the given map and notifies the view.
     */
    static void access$400(UserKeyRemover remover,
            Map<User, List<AccessKey>> users) {
        // Every key in every entry is removed, whether it belongs to a user entry or to the null
        // entry, then one notification is sent; an empty map still resets filters and notifies.
        remover.view.resetFilters();
        for (Map.Entry<User, List<AccessKey>> entry : users.entrySet()) {
            if (entry.getKey() != null) {
                for (AccessKey key : entry.getValue()) {
                    remover.store.removeKey(key.key);
                }
            } else {
                for (AccessKey key : entry.getValue()) {
                    remover.store.removeKey(key.key);
                }
            }
        }
        remover.view.saveAndNotify("Users and keys have been removed");
    }

}

/*
 * Shows a modal dialog that asks for an alias name and an expiry date for one target name. The
 * first constructor sets it up for adding an alias. The second constructor reuses it for editing
 * an existing entry. Add or Save passes a new entry to the callback, and Cancel passes null. The
 * dialog closes itself before the callback runs.
 */
package prirotor.server.impl;

import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.Date;

public final class AliasDialog2 extends Window {

    private final DialogResultHandler callback;
    private final TextField aliasField;
    private final ExpiryPanel expiryField;
    private final Button addButton;
    private final String targetName;

    public AliasDialog2(String targetName, DialogResultHandler callback) {
        super("Add Alias for " + targetName);
        this.targetName = targetName;
        setModal(true);
        this.callback = callback;
        
        // Text field for the alias name
        aliasField = new TextField("Alias:");
        aliasField.setWidth("100%");
        aliasField.focus();
        // The intersection cast makes the method-reference listener serializable, since Vaadin may
        // serialize components with the session.
        addButton = new Button("Add", (Button.ClickListener & Serializable) this::onAdd);
        addButton.addStyleName("default");
        
        Button cancelButton = new Button("Cancel", (Button.ClickListener & Serializable) this::onCancel);
        
        // Trigger button clicks with enter and escape
        addButton.setClickShortcut(KeyCode.ENTER);
        cancelButton.setClickShortcut(KeyCode.ESCAPE);
        
        expiryField = new ExpiryPanel(false);
        
        HorizontalLayout buttons = UiFactory.horizontalLayout(addButton, cancelButton);

        // Set up the vertical layout
        VerticalLayout layout = UiFactory.verticalLayout(aliasField, expiryField, buttons);
        layout.setComponentAlignment(buttons, Alignment.MIDDLE_RIGHT);
        addComponent(layout);
        setResizable(false);
        setWidth("300px");
    }
    
    /**
     * Edit mode keeps the entry's target and disables the alias field, so only the expiry date can
     * change. The alias name stays the same as the entry's key.
     */
    public AliasDialog2(AliasEntry entry, DialogResultHandler callback) {
        this(entry.aliasFor, callback);
        addButton.setCaption("Save");
        setCaption("Edit Alias");
        aliasField.setValue(entry.alias);
        aliasField.setEnabled(false);
        expiryField.setDate(entry.getExpireDate());
    }
    
    /**
     * Removes the dialog only if it is still attached to a parent window.
     */
    private void closeDialog() {
        Window parent;
        if ((parent = getParent()) != null) {
            parent.removeWindow(this);
        }
    }
    
    /**
     * The handler for the Cancel button action.
     * @param event the button click event
     */
    private void onCancel(Button.ClickEvent event) {
        closeDialog();
        callback.onDialogResult(null);
    }
    
    /**
     * The handler for the Add button action.
     * @param event the button click event
     */
    private void onAdd(Button.ClickEvent event) {
        // The name is trimmed first, so "  foo " becomes "foo" and a blank entry becomes null.
        String alias = aliasField.getValue().toString().trim();
        alias = alias.isEmpty() ? null : alias;
        if (alias == null) {
            // An empty name only shows an error, and the dialog stays open for another try.
            showNotification("Invalid alias name", Notification.TYPE_ERROR_MESSAGE);
        }
        if (alias != null) {
            Date date = expiryField.getDate();
            closeDialog();
            // The result is always a new entry for the target given at construction, built from
            // the trimmed name and the chosen date.
            callback.onDialogResult(new AliasEntry(targetName, alias, date));
        }
    }

    /**
     * Receives the entry to store, or null when the user cancelled.
     */
    public interface DialogResultHandler {
        public void onDialogResult(AliasEntry alias);
    }

}

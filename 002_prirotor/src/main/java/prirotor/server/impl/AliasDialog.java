/*
 * Shows a modal Vaadin dialog that collects an alias name and description for a target coordinate
 * and passes a new Alias to a DialogResultListener. The first constructor builds the fields and
 * buttons. The second reuses it, then relabels the dialog and fills in the fields for editing. On
 * save the listener is called before the dialog closes, so a ConfigException2 from the listener
 * keeps the dialog open and shows the error.
 */
package prirotor.server.impl;

import com.vaadin.data.Validator;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.terminal.UserError;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import prirotor.RaveException;

/**
 * Handles modal dialog display for adding and editing aliases
 */
public final class AliasDialog extends Window {

	/** Receives the result of the dialog. */
	public static interface DialogResultListener {
		/** Called on a successful dialog result. 
		 * @throws ConfigException2 if the alias cannot be applied */
		public void onDialogResult(Alias alias) throws ConfigException2;
	}
	
    private static final Logger LOG = LogManager.getLogger("prirotor.server.accessmodule.admin.AccessAliasDialog");

    private final DialogResultListener listener;
    private final TextField aliasField;
    private final TextField descriptionField;
    private final Button saveButton;
    private final String aliasTarget;

    public AliasDialog(String aliasTarget, DialogResultListener listener)
            throws RaveException {
        super("Add Alias for " + aliasTarget);
        // The target is checked before any field is built, so an invalid target fails construction
        // with a RaveException.
        if (!ArtifactUtil.isCoordinate(aliasTarget)) {
            throw new RaveException("Invalid alias target: " + aliasTarget);
        }
        this.aliasTarget = aliasTarget;
        setModal(true);
        this.listener = listener;
        aliasField = new TextField("Alias:");
        descriptionField = new TextField("Description:");
        descriptionField.setWidth("100%");
        aliasField.setWidth("100%");
        aliasField.setRequired(true);
        aliasField.focus();

        saveButton = new Button("Add", new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                try {
					// Required-field validation runs first. An empty alias shows a notification
					// and returns without calling the listener.
					aliasField.validate();
				} catch (Validator.InvalidValueException e1) {
					showNotification("Missing required value",
                            Notification.TYPE_ERROR_MESSAGE);
					return;
				}
                String name = aliasField.getValue().toString();
                String description = descriptionField.getValue().toString();
                // Parts 0 to 2 of the target are read, so the target must split into at least
                // three parts. For a target "a:b:c", "a" and "b" become the alias's first two
                // fields, "c" becomes its target, and "a:b:" plus the typed name must itself pass
                // the coordinate check.
                String[] parts = AliasDialog.this.aliasTarget.split(":");
               
				if(!ArtifactUtil.isCoordinate(parts[0] + ":" + parts[1] + ":" + name)){
					showNotification("Invalid alias name", Notification.TYPE_ERROR_MESSAGE);
					return; 
				}

                try {
					listener.onDialogResult(new Alias(parts[0], parts[1], name, parts[2], description));
				} catch (ConfigException2 e) {
					LOG.error("Failed to create alias", e);
					showNotification(
	                        "Failed to create alias<br/>", e.getMessage(),
	                        Window.Notification.TYPE_ERROR_MESSAGE);
                    // Besides the notification, the message is attached to the alias field.
                    // Returning here leaves the dialog open so the name can be corrected.
                    aliasField.setComponentError(new UserError(e.getMessage()));
					return;
				}
                closeDialog();
            }
        });
        saveButton.addStyleName("default");
        Button cancelButton = new Button("Cancel", new Button.ClickListener() {            
            @Override
            public void buttonClick(Button.ClickEvent event) {
                closeDialog();
            }
        });
        
        // Enter runs the save listener and Escape runs the cancel listener.
        saveButton.setClickShortcut(KeyCode.ENTER);
        cancelButton.setClickShortcut(KeyCode.ESCAPE);
        
        HorizontalLayout buttons = UiFactory.horizontalLayout(saveButton,
                cancelButton);
        VerticalLayout content = UiFactory.verticalLayout(aliasField,
                descriptionField, buttons);
        content.setComponentAlignment(buttons, Alignment.MIDDLE_RIGHT);
        addComponent(content);
        setWidth("300px");
    }
    
    /**
     * Creates a dialog for editing an existing alias.
     * 
     * @param alias     the alias to edit
     * @param listener  receives the edited alias
     * @throws RaveException if the alias target is invalid
     */
    public AliasDialog(Alias alias, DialogResultListener listener) throws RaveException{
       // Delegates to the first constructor with the alias's target, so the same coordinate check
       // applies. It then switches the captions from adding to editing and fills in the current
       // name and description.
       this(alias.target, listener);
       this.saveButton.setCaption("Save");
       this.setCaption("Edit alias");
       this.aliasField.setValue(alias.getName());
       this.descriptionField.setValue(alias.description);
       
    }

    /**
     * Removes this dialog from its parent window; a dialog without a parent is left alone.
     */
    private void closeDialog() {
        Window parent = getParent();
        if (parent != null) {
            parent.removeWindow(this);
        }
    }
}

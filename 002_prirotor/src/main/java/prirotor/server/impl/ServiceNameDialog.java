/*
 * Modal window that asks for a service name and reports it to a listener. The choices are the
 * given services, the selected service and, for each versioned service, its stripped and shortened
 * forms, sorted in a TreeSet. With more than one choice a filterable combo box is shown, otherwise
 * a plain text field. Save (or Enter) validates the required value and passes it to the listener;
 * the window closes only if the listener returns normally, and a thrown exception is shown as a
 * notification and as an error on the field. Cancel (or Escape) just closes the window.
 */
package prirotor.server.impl;

import com.vaadin.data.Validator;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.terminal.UserError;
import com.vaadin.ui.AbstractField;
import com.vaadin.ui.AbstractSelect.Filtering;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jdt.annotation.Nullable;

@SuppressWarnings("serial")
public final class ServiceNameDialog extends Window {

    /**
     * Implementations signal a rejected name by throwing; the exception message is shown to the
     * user and the dialog stays open.
     */
    public interface DialogResultListener {
        void onDialogResult(String name) throws Exception;
    }

    private final Button addButton;
    private final AbstractField input;
    private final DialogResultListener listener;

    public ServiceNameDialog(String caption, Collection<String> services,
            @Nullable String selectedService, boolean newItemAllowed,
            DialogResultListener listener) {
        super(caption);
        setModal(true);
        this.listener = listener;

        // The set removes duplicates between the services, the selected service and the derived
        // variants before they are sorted.
        Set<String> serviceNames = Collections
                .newSetFromMap(new ConcurrentHashMap<String, Boolean>());
        serviceNames.addAll(services);
        // The selected service is added so it can be preselected even when it is not among the
        // services; no version variants are derived from it.
        if (selectedService != null)
            serviceNames.add(selectedService);

        // Collect all possible service name variations
        for (String ser : services) {
            if (ArtifactUtil.isVersion(ser)) {
                serviceNames.add(ArtifactUtil.shortenVersion(ser));
                serviceNames.add(ArtifactUtil.stripVersion(ser));
            }
        }

        // Sorting fixes the display order and makes first() the alphabetically smallest name,
        // which becomes the default value.
        TreeSet<String> servicesTree = new TreeSet<>(serviceNames);
        // Plain text field when there is nothing to choose from, else a combo box
        if (servicesTree.size() <= 1) {
            // With zero or one choice, free text is always accepted, so newItemAllowed has no
            // effect.
            input = new TextField("Service name:");
        } else {
            // This local shadows the field until it is assigned below, so the combo-box-specific
            // setters can be called on it.
            ComboBox input = new ComboBox("Service:", servicesTree);
            input.setNewItemsAllowed(newItemAllowed);
            // Typing filters the list to names containing the typed text anywhere, not only at the
            // start.
            input.setFilteringMode(Filtering.FILTERINGMODE_CONTAINS);
            this.input = input;
        }
        if (selectedService != null) {
            input.setValue(selectedService);
        } else {
            // Select first item in the list.
            input.setValue(servicesTree.isEmpty() ? "" : servicesTree.first());
        }

        // Being required makes validate() throw on an empty value, which the Save handler turns
        // into a notification.
        input.setRequired(true);
        input.setWidth("100%");
        input.focus();

        addButton = new Button("Add", new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                try {
                    input.validate();
                } catch (Validator.InvalidValueException e) {
                    showNotification("Missing required value",
                            Notification.TYPE_ERROR_MESSAGE);
                    return;
                }
                String name = input.getValue().toString();
                try {
                    listener.onDialogResult(name);
                    // Closing comes after the listener call, so an exception skips it and keeps
                    // the entered value for correction.
                    closeDialog();
                } catch (Exception e) {
                    showNotification("Error<br/>", e.getMessage(),
                            Notification.TYPE_ERROR_MESSAGE);
                    input.setComponentError(new UserError(e.getMessage()));
                }
            }

        });
        addButton.addStyleName("default");
        // The caption given at construction is replaced, so the button reads Save.
        addButton.setCaption("Save");
        Button cancelButton = new Button("Cancel", new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                closeDialog();
            }
        });

        addButton.setClickShortcut(KeyCode.ENTER);
        cancelButton.setClickShortcut(KeyCode.ESCAPE);

        HorizontalLayout buttonRow = UiFactory.horizontalLayout(addButton,
                cancelButton);

        VerticalLayout content = UiFactory.verticalLayout(input, buttonRow);
        content.setComponentAlignment(buttonRow,
                Alignment.MIDDLE_RIGHT);
        addComponent(content);

        setResizable(false);
        setWidth("300px");
    }

    /**
     * Does nothing when the window is not attached to a parent.
     */
    private void closeDialog() {
        Window parent = ServiceNameDialog.this.getParent();
        if (parent != null) {
            parent.removeWindow(ServiceNameDialog.this);
        }
    }

}

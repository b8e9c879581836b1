/*
 * Side panel, shown inside a horizontal layout, for entering a new access key or editing an
 * existing one. The main constructor builds the fields and buttons; the other three chain to it
 * and then pin the user name, preselect one service, or load every value of an existing AccessKey.
 * Add validates the user and key fields, gathers all values and hands them to the KeyEditListener;
 * the panel removes itself from the parent layout on success or on Cancel. The attached services
 * are the items of servicesList, edited through a ServiceSelectionWindow.
 */
package prirotor.server.impl;

import com.vaadin.data.Validator;
import com.vaadin.terminal.UserError;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.ListSelect;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class KeyEditPanel extends Panel
{
    private final TextField nameField; // "User"
    private final TextField refererField;
    /**
     * Only re-enabled, by Cancel; nothing in this class disables it.
     */
    private final KeyPanel owner;
    private final TextField descriptionField; // "Description"
    private final TextField keyField; // "Key"
    private final HorizontalLayout parentLayout;
    private final KeyEditListener listener;
    private final ExpiryPanel expirationField;
    /**
     * Holds the attached service names as its items; what is selected in it plays no part in what
     * Add sends.
     */
    private final ListSelect servicesList;
    private final Button addButton;
    private final ServiceMap serviceCatalog;
    /**
     * When true, Generate, Add and the service button are disabled, and the editing constructor
     * also locks the key, description, referer and expiry fields; Cancel stays usable.
     */
    private final boolean readOnly;

    public KeyEditPanel(
            final @NonNull KeyManager keyManager,
            final @NonNull ServiceMap serviceCatalog,
            final @NonNull HorizontalLayout parentLayout,
            final @NonNull KeyPanel owner,
            final boolean readOnly,
            final @NonNull KeyEditListener listener)
    {
        this.setWidth("280px");
        this.setHeight("100%");
        this.addStyleName("light");
        this.addStyleName("keyEditPanel");
        this.setScrollable(true);
        this.readOnly = readOnly;

        this.owner = owner;
        this.parentLayout = parentLayout;
        this.listener = listener;
        this.serviceCatalog = serviceCatalog;

        nameField = new TextField("User:");
        nameField.setRequired(true);
        nameField.setWidth("100%");
        nameField.setDescription("A user must have at least one key.");

        servicesList = new ListSelect("Allowed Services");
        servicesList.setWidth("100%");
        servicesList.setRows(10);
        servicesList.setImmediate(true);
        servicesList.setNullSelectionAllowed(false);
        servicesList.setMultiSelect(true);

        keyField = new TextField("Key:");
        keyField.setRequired(true);
        keyField.setWidth("100%");
        // A fresh key is generated up front, so a new panel never starts with an empty key field;
        // the editing constructor overwrites it.
        keyField.setValue(keyManager.generateKey());

        final Button generateKeyButton = new Button("Generate");
        if (this.readOnly) generateKeyButton.setEnabled(false);
        else
        {
            generateKeyButton.addListener(new Button.ClickListener()
            {
                @Override
                public void buttonClick(final ClickEvent event)
                {
                    keyField.setValue(keyManager.generateKey());
                }
            });
        }
        generateKeyButton.setWidth(90.0f, UNITS_PIXELS);

        final HorizontalLayout keyLayout = new HorizontalLayout();
        keyLayout.addComponent(keyField);
        keyLayout.addComponent(generateKeyButton);
        keyLayout.setSpacing(true);
        keyLayout.setComponentAlignment(generateKeyButton, Alignment.BOTTOM_RIGHT);
        keyLayout.setExpandRatio(keyField, 1.0f);
        keyLayout.setSizeFull();

        refererField = new TextField("Referer:");
        refererField.setWidth("100%");

        descriptionField = new TextField("Description:");
        descriptionField.setWidth("100%");


        // Alias for this, needed because inside the anonymous listeners this refers to the
        // listener object.
        final KeyEditPanel panel = this;

        addButton = new Button("Add");
        if (this.readOnly) addButton.setEnabled(false);
        else
        {
            addButton.addListener(new Button.ClickListener()
            {
                @Override
                public void buttonClick(final ClickEvent event)
                {
                    try
                    {
                        // Both fields are marked required, so validate throws when either is
                        // empty; the handler then stops before reading any values.
                        nameField.validate();
                        keyField.validate();
                    }
                    catch (final Validator.InvalidValueException e)
                    {
                        panel.getWindow().showNotification("Missing required value", Window.Notification.TYPE_ERROR_MESSAGE);
                        return;
                    }

                    final String key = keyField.getValue().toString();
                    final String userName = nameField.getValue().toString();
                    final String description = descriptionField.getValue().toString();
                    final String referer = refererField.getValue().toString();
                    // expirationField is assigned only further down in the constructor; this read
                    // works because it happens at click time, after construction has finished.
                    final Date expiration = expirationField.getDate();

                    final Set<String> services = new HashSet<>();
                    // All items are taken, not just the selected ones, since the list's items are
                    // the key's service set.
                    for (final Object item : servicesList.getItemIds())
                    {
                        if (item instanceof String)
                            services.add((String) item);
                    }

                    try
                    {
                        listener.onDialogResult(key, userName, description, referer, expiration, services);
                        // Closing happens only if the listener returned normally; a
                        // ConfigException2 leaves the panel open with the message shown and
                        // attached to the key field.
                        panel.close();
                    }
                    catch (final ConfigException2 e)
                    {
                        panel.getWindow().showNotification(e.getMessage(), Window.Notification.TYPE_ERROR_MESSAGE);
                        keyField.setComponentError(new UserError(e.getMessage()));
                    }
                }
            });
        }

        final Button cancelButton = new Button("Cancel", new Button.ClickListener()
        {
            @Override
            public void buttonClick(final ClickEvent event)
            {
                owner.setEnabled(true);
                panel.close();
            }
        });

        final ExpiryPanel expiryField = new ExpiryPanel(false, true);
        final Calendar cal = Calendar.getInstance();
        // Default expiry is one month ahead; Calendar clamps the day, so January 31 becomes the
        // last day of February.
        cal.add(Calendar.MONTH, 1);
        expiryField.setDate(new Date(cal.getTimeInMillis()));
        expiryField.setCaption("Expiration Date:");
        expiryField.setWidth("100%");

        final ExpiryPanel expiration = expiryField;
        expirationField = expiration;

        final KeyEditPanel self = this;

        final Button addServiceBtn = new Button("Add / Remove Services");
        if (self.readOnly) addServiceBtn.setEnabled(false);
        else
        {
            addServiceBtn.addListener(new ClickListener() {

                @Override
                public void buttonClick(final ClickEvent event)
                {
                    final Set<String> currentServices = new HashSet<>();
                    for (final Object item : self.servicesList.getItemIds())
                    {
                        if (item instanceof String)
                            currentServices.add((String) item);
                    }

                    // Opens the selection dialog with the current items as allowed and every
                    // catalog key as available; the callback replaces the list's items with the
                    // chosen set, so removals made in the dialog carry over.
                    self.getWindow().addWindow(new ServiceSelectionWindow("Attach Services", serviceCatalog, currentServices, serviceCatalog.getEntries().keySet(), selected -> {
                            self.servicesList.removeAllItems();
                            for (final String service : selected) self.servicesList.addItem(service);
                    }));
                }
            });
        }

        final VerticalLayout servicesLayout = new VerticalLayout();
        servicesLayout.setSpacing(true);

        servicesLayout.setWidth("100%");
        servicesLayout.addComponent(this.servicesList);
        servicesLayout.addComponent(addServiceBtn);

        final VerticalLayout panelLayout = servicesLayout;
        final HorizontalLayout okButtonLayout = UiFactory.horizontalLayout(addButton, cancelButton);

        // Fields are stacked in this order: user, key with its Generate button, expiry, referer,
        // description, services and the Add/Cancel row.
        final VerticalLayout keyEditLayout = UiFactory.verticalLayout(
                nameField, keyLayout, expirationField, refererField, descriptionField, panelLayout, okButtonLayout);

        addComponent(keyEditLayout);
        keyEditLayout.setSizeFull();
    }

    /**
     * A non-null name is filled in and made read-only, for adding another key to a known user;
     * null leaves the field editable and focused.
     */
    public KeyEditPanel(
            final @Nullable String name,
            final @NonNull KeyManager keyManager,
            final @NonNull ServiceMap serviceCatalog,
            final @NonNull HorizontalLayout parentLayout,
            final @NonNull KeyPanel owner,
            final boolean readOnly,
            final @NonNull KeyEditListener listener)
    {
        this(keyManager, serviceCatalog, parentLayout, owner, readOnly, listener);

        if (name != null)
        {
            nameField.setValue(name);
            nameField.setReadOnly(true);
        }
        else
        {
            nameField.focus();
        }
    }

    /**
     * Starts a new key with the given service already attached.
     */
    public KeyEditPanel(
            final @NonNull KeyManager keyManager,
            final @NonNull String service,
            final @NonNull ServiceMap serviceCatalog,
            final @NonNull HorizontalLayout parentLayout,
            final @NonNull KeyPanel owner,
            final boolean readOnly,
            final @NonNull KeyEditListener listener)
    {
        this(keyManager, serviceCatalog, parentLayout, owner, readOnly, listener);

        servicesList.addItem(service);
    }

    /**
     * Edit mode: chains through the name constructor with the key's user, which fixes that name,
     * then loads the key's stored values and relabels Add as Save.
     */
    public KeyEditPanel(final AccessKey nvalue,
            final KeyManager keyManager,
            final ServiceMap serviceCatalog,
            final HorizontalLayout parentLayout,
            final KeyPanel owner,
            final boolean readOnly,
            final KeyEditListener listener)
    {
        this(nvalue.user, keyManager, serviceCatalog, parentLayout, owner, readOnly, listener);

        final KeyEditPanel panel = this;
        addButton.setCaption("Save");
        panel.nameField.setValue(nvalue.user);
        panel.keyField.setValue(nvalue.key);
        panel.descriptionField.setValue(nvalue.description);
        panel.refererField.setValue(nvalue.getAllowedReferrer());
        panel.expirationField.setDate(nvalue.expiration);

        // The read-only flag from the caller decides whether the loaded values can be changed.
        panel.keyField.setReadOnly(readOnly);
        panel.descriptionField.setReadOnly(readOnly);
        panel.refererField.setReadOnly(readOnly);
        panel.expirationField.setReadOnly(readOnly);

        // Services are added in sorted order, so the list shows them alphabetically whatever order
        // getServices returns.
        final List<String> sorted = new ArrayList<>(nvalue.getServices());
        Collections.sort(sorted);
        for (final String service : sorted)
            panel.servicesList.addItem(service);
    }

    /**
     * Removes the panel from the layout it was added to; no other state is reset.
     */
    private void close()
    {
        parentLayout.removeComponent(this);
    }

    /**
     * Receives the entered values on Add; expiration may be null and services may be empty.
     * Throwing ConfigException2 rejects the input and keeps the panel open showing the exception's
     * message.
     */
    public static interface KeyEditListener
    {
        void onDialogResult(
                final @NonNull String key,
                final @NonNull String userName,
                final @NonNull String description,
                final @NonNull String referer,
                final @Nullable Date expiration,
                final @NonNull Set<@NonNull String> services) throws ConfigException2;
    }
}

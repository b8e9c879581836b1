/*
 * Administers the licenses held by the server's license source. A table lists them, the selected
 * ones can be removed, and pasted license text can be added. refreshTable rebuilds every row from
 * the source and runs after construction, after removal, and after a successful add. The table
 * listener stores the selection in selectedIds, which the remove confirmation later reads. Removal
 * works only when the source is an XmlLicenseSource. Adding runs validate on a new thread whose
 * finally block restores the controls and shows the outcome. Both changes end by rebuilding the
 * host's tabs and refreshing the parent menu.
 */
package prirotor.server.impl;

import com.vaadin.data.Property;
import com.vaadin.event.FieldEvents;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.ProgressIndicator;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import prirotor.misc.ConfigNode;

public final class LicenseWindow extends Window {

	private static final Logger logger = LogManager.getLogger("prirotor.server.admin.LicenseWindow");

	private static final DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
			DateFormat.MEDIUM);

	private final LicenseManager licenseContext;

	private final ModuleWindow windowHost;

	private final Table licenseTable;

	/**
	 * Latest table selection as a set of item ids, which are license IDs. It is null until the
	 * first selection event.
	 */
	private Set<String> selectedIds;

	private final TextArea licenseText;

	private final PasswordField controlNumberField;

	private final Button addButton;

	private final Button clearButton;

	private final Button removeButton;

	private final ProgressIndicator progressIndicator;

	public LicenseWindow(final PriroTorServer server, final ModuleWindow windowHost) {

		super("License Administration");

		setName("licenses");

		this.licenseContext = server.licenses;
		this.windowHost = windowHost;

		licenseTable = new Table();
		licenseTable.setImmediate(true);
		licenseTable.setSelectable(true);
		// With multi-select the table value is a Set of item ids, which the selection listener
		// casts.
		licenseTable.setMultiSelect(true);
		licenseTable.setHeight("300px");
		licenseTable.setWidth("100%");

		// Property order must match the values array built in refreshTable, because addItem fills
		// the columns by position.
		licenseTable.addContainerProperty("id", String.class, null);
		licenseTable.addContainerProperty("class", String.class, null);
		licenseTable.addContainerProperty("status", String.class, null);
		licenseTable.addContainerProperty("hostname", String.class, null);
		licenseTable.addContainerProperty("validFrom", String.class, null);
		licenseTable.addContainerProperty("expiration", String.class, null);
		licenseTable.addContainerProperty("info", String.class, null);

		licenseTable.setColumnHeaders(new String[] {
				"License ID", "Class", "Status", "Host Name", "Valid From", "Expiration", "Additional Information"
		});

		licenseText = new TextArea();
		licenseText.setHeight("300px");
		licenseText.setWidth("100%");

		addButton = new Button("Add License");
		addButton.setEnabled(false);
		addButton.setImmediate(true);

		clearButton = new Button("Clear");
		clearButton.setEnabled(false);
		clearButton.setImmediate(true);

		progressIndicator = new ProgressIndicator();
		progressIndicator.setIndeterminate(true);
		progressIndicator.setEnabled(false);
		progressIndicator.setVisible(false);

		final VerticalLayout mainLayout = new VerticalLayout();
		mainLayout.setMargin(true);
		mainLayout.setSpacing(true);

		setContent(mainLayout);

		mainLayout.addComponent(UiFactory.heading1Label("Available Licenses"));
		mainLayout.addComponent(licenseTable);

		final HorizontalLayout actionLayout = new HorizontalLayout();
		actionLayout.setSpacing(true);
		mainLayout.addComponent(actionLayout);

		removeButton = new Button("Remove License");
		removeButton.setEnabled(false);
		actionLayout.addComponent(removeButton);

		// refreshTable ends by enabling removeButton, so it can only run after removeButton has
		// been assigned above.
		refreshTable();

		removeButton.addListener((Button.ClickListener & Serializable) event -> {

			// The plural suffix follows the selection size; selecting two rows gives "Remove
			// Licenses" as the dialog title and button text.
			final String suffix = selectedIds != null && selectedIds.size() > 1 ? "s" : "";
			final ConfirmDialog.Callback callback = new ConfirmDialog.Callback() {

				@Override
				public final void cancel() {

				}

				@Override
				public final void confirm() {

					final LicenseManager context = licenseContext;
					final LicenseSource source = context.license;
					// Only an XmlLicenseSource supports removal. For any other source, confirming
					// does nothing.
					if (selectedIds != null && source instanceof XmlLicenseSource) {
						final XmlLicenseSource xmlSource = (XmlLicenseSource) source;
						int removedCount = 0;
						int failedCount = 0;
						String message = "";
						int messageStatus = Notification.TYPE_HUMANIZED_MESSAGE;
						// Each ID is removed separately. A failure is logged and counted without
						// stopping the loop, so one bad entry does not block the rest.
						for (final String id : selectedIds) {
							try {
								xmlSource.removeLicense(id);
								licenseTable.removeItem(id);
								logger.info(String.format("Removed license with ID '%s'.", id));
								removedCount++;
							}
							catch (final Exception e) {
								logger.error("Error removing license.", e);
								failedCount++;
							}
						}
						windowHost.rebuildTabs();

						if (removedCount > 0) {
							message = String.format("Successfully removed %d license%s", removedCount,
									(removedCount > 1) ? "s" : "");
						}

						// With 2 removed and 1 failed the message is "Successfully removed 2
						// licenses<br/>Failed to remove 1 license" as a warning. With 0 removed
						// and 1 failed only the failure line is shown, as an error.
						if (failedCount > 0) {
							if (removedCount > 0) {
								message += "<br/>";
								messageStatus = Notification.TYPE_WARNING_MESSAGE;
							}
							else {
								messageStatus = Notification.TYPE_ERROR_MESSAGE;
							}
							message += String.format("Failed to remove %d license%s", failedCount,
									(failedCount > 1) ? "s" : "");
						}

						// The table is rebuilt from the source, so it matches the source even
						// after a partial failure.
						refreshTable();
						showNotification(message, messageStatus);
						ModuleWindow.refreshParentMenu(getWindow());
					}
				}
			};
			addWindow(new ConfirmDialog("Remove License" + suffix,
					String.format("Are you sure that you want to remove the selected license%s?",
							suffix),
					"Remove License" + suffix,
					"Cancel",
					callback));
		});

		final Button refreshButton = new Button("Refresh Licenses");
		refreshButton.addListener((Button.ClickListener & Serializable) event -> {

			try {
				licenseContext.license.refresh();
			}
			catch (final ConfigException2 e) {
				logger.error("Failed to refresh licenses.", e);
			}
		});
		actionLayout.addComponent(refreshButton);

		licenseTable.addListener((Property.ValueChangeListener & Serializable) event -> {
			// The value is the Set of selected item ids, meaning license IDs, because the table is
			// multi-select.
			selectedIds = (Set<String>) event.getProperty().getValue();
			final LicenseManager context = licenseContext;
			// Remove is enabled only when at least one row is selected and the source supports
			// removal.
			final boolean licenseManage = selectedIds.size() > 0
					&& context.license instanceof XmlLicenseSource;
			removeButton.setEnabled(licenseManage);
		});


		mainLayout.addComponent(UiFactory.heading1Label("Add License"));

		final Label editLabel = new Label("Paste the new license in the box below.");
		mainLayout.addComponent(editLabel);

		mainLayout.addComponent(licenseText);

		controlNumberField = new PasswordField("Control number (for LEF):");
		controlNumberField.setColumns(16);
		mainLayout.addComponent(controlNumberField);

		final HorizontalLayout addLayout = new HorizontalLayout();
		addLayout.setSpacing(true);
		mainLayout.addComponent(addLayout);


		addLayout.addComponent(addButton);
		addButton.addListener((Button.ClickListener & Serializable) event -> {

			// The controls are disabled before the thread starts, so further clicks cannot start a
			// second add while the first one is still running.
			addButton.setEnabled(false);
			clearButton.setEnabled(false);
			progressIndicator.setVisible(true);
			progressIndicator.setEnabled(true);

			new Thread(() -> {

				LicenseSource.LoadResult result = null;
				String message = "";
				String errorMessage = "";
				int messageStatus = Notification.TYPE_HUMANIZED_MESSAGE;
				try {
					final String resource = (String) licenseText.getValue();
					// Both field values are read on the background thread and passed to validate
					// together with the pasted text.
					result = licenseContext.validate(resource,
							(String) controlNumberField.getValue());
					// The table refresh and form reset run only when validate returns. After an
					// exception the pasted text stays in place.
					refreshTable();
					resetForm();
				}
				catch (final Exception e) {
					message = "Error adding license<br/>";
					errorMessage = e.getMessage();
					messageStatus = Notification.TYPE_ERROR_MESSAGE;
					logger.error("Error when adding license.", e);
				}
				finally {

					// The result's status is taken as the success count and its count as the
					// failure count. Both are 0 when validate threw.
					final int successCount = result == null
							? 0
							: result.status;
					final int failureCount = result == null
							? 0
							: result.count;

					logger.info(String.format("Added %d licenses.", successCount));
					if (failureCount > 0) {
						logger.warn(String.format("Failed to add %d licenses.", failureCount));
					}

					// The buttons are re-enabled here in every case, including after resetForm
					// disabled them on success.
					addButton.setEnabled(true);
					clearButton.setEnabled(true);
					windowHost.rebuildTabs();

					progressIndicator.setEnabled(false);
					progressIndicator.setVisible(false);

					// Example: status 2 and count 1 give a two-line message joined by <br/> and a
					// warning status. Status 0 and count 1 give only the failure line, as an
					// error.
					if (successCount == 1) {
						message = "Successfully added license.";
					}
					else if (successCount > 1) {
						message = String.format("Successfully added %d license", successCount);
					}

					if (failureCount > 0) {
						if (successCount > 0) {
							message += "<br/>";
							messageStatus = Notification.TYPE_WARNING_MESSAGE;
						}
						else {
							messageStatus = Notification.TYPE_ERROR_MESSAGE;
						}

						if (failureCount == 1) {
							message += "Failed to add license";
						}
						else {
							message += String.format("Failed to add %d license", failureCount);
						}
					}

					// The exception text, when present, is shown as the notification's description
					// beneath the caption message.
					if (!errorMessage.isEmpty()) {
						showNotification(message, errorMessage, messageStatus);
					}
					else {
						showNotification(message, messageStatus);
					}
					ModuleWindow.refreshParentMenu(getWindow());
				}
			}).start();
		});

		addLayout.addComponent(clearButton);
		clearButton.addListener((Button.ClickListener & Serializable) event -> {

			resetForm();
		});

		licenseText.addListener((FieldEvents.TextChangeListener & Serializable) event -> {

			// Add and Clear are enabled together, only while the text area holds any text.
			addButton.setEnabled(event.getText().length() > 0);
			clearButton.setEnabled(event.getText().length() > 0);
		});

		addLayout.addComponent(progressIndicator);
		addLayout.setComponentAlignment(progressIndicator, Alignment.MIDDLE_RIGHT);
	}

	/**
	 * Clears the input fields and disables the add and clear buttons.
	 */
	private void resetForm() {
		addButton.setEnabled(false);
		clearButton.setEnabled(false);
		licenseText.setValue("");
		controlNumberField.setValue("");
	}

	private void refreshTable() {

		final LicenseManager context = licenseContext;
		final LicenseSource source = context.license;

		licenseTable.removeAllItems();
		// Each entry becomes one row whose item id is its licenseId; the remove path uses that id
		// for both the source and the table.
		for (final License license : source.getEntries()) {
			final Date revokedAt = license.revokedAt;
			final Date now = new Date();
			final List<String> reasons = new ArrayList<>();

			// At most one of "Not yet Valid", "Expired" and "In Use" applies, checked in that
			// order. The host check is independent of them. For example, an expired license for
			// another host shows "Expired, Not Valid for Host".
			if (revokedAt != null && revokedAt.after(now)) {
				reasons.add("Not yet Valid");
			}
			else if (license.expires.before(now)) {
				reasons.add("Expired");
			}
			else if (source.hasDuplicate(license)) {
				reasons.add("In Use");
			}

			if (!source.accepts(license)) {
				reasons.add("Not Valid for Host");
			}

			// The order follows the container properties. revokedAt fills the Valid From column
			// and is empty when null.
			final String[] values = new String[] {
					license.licenseId,
					license.className,
					StringUtils.join(reasons, ", "),
					license.hostname,
					(revokedAt == null) ? "" : dateTimeFormat.format(revokedAt),
					dateTimeFormat.format(license.expires),
					serialize(license.licenseNode)
			};

			licenseTable.addItem(values, license.licenseId);
		}
		// Here Remove is enabled by source type alone; the selection listener narrows this to a
		// non-empty selection.
		removeButton.setEnabled(source instanceof XmlLicenseSource);
	}

	private static String serialize(final ConfigNode node) {

		// Writes the node as XML, decodes it as UTF-8, and strips "<License " and "/>", so a text
		// such as <License a="1" b="2"/> shows as a="1" b="2". Any failure is logged and gives an
		// empty cell.
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try {
			new XmlConfigWriter(node).writeTo(stream, false);
			return stream.toString("UTF-8")
					.replace("<License ", "")
					.replace("/>", "");
		}
		catch (final Exception e) {
			logger.error("Failure serializing configuration node.", e);
			return "";
		}
	}
}

/*
 * Vaadin panel for editing one alias's allowed sites and its non-referred flag. It takes the
 * alias's AliasAccessInfo from the store once, at construction, and changes that object directly.
 * Each change (add, edit, remove, checkbox) calls save(), which calls close() on the store and
 * shows a notification; refreshTable() then rebuilds the table. Rows are keyed by list index, so
 * edit and remove map a row straight to a position in allowedSites. Edit and Remove are offered
 * both as buttons that need a selected row and as table context actions.
 */
package prirotor.server.impl;

import com.vaadin.data.Property;
import com.vaadin.event.Action;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class AllowedSitesPanel extends Panel
{
	private static final Logger logger = LogManager
			.getLogger("prirotor.server.webmapmodule.admin.AllowedSitesForAlias");

	private final static Action EDIT_ACTION = new Action("Edit");
	private final static Action REMOVE_ACTION = new Action("Remove");
	private final static Action[] ACTIONS = { EDIT_ACTION, REMOVE_ACTION };

	private final Cursor<AccessInfoMapConfig> accessInfoStore;
	/**
	 * Shared with the dialog listeners, which change its list and flag in place.
	 */
	final AliasAccessInfo accessInfo;
	private final Window parentWindow;

	private final Table table;
	private final Button editButton;
	private final Button removeButton;
	/**
	 * Item id of the selected row, which is its index in allowedSites, or null when nothing is
	 * selected.
	 */
	private Integer selectedRow;

	/**
	 * Clears and refills the table from allowedSites, giving rows ids 0 to n-1 in list order. The
	 * Order column shows the same index, which is also the first-match order.
	 */
	final void refreshTable()
	{
		this.table.removeAllItems();

		int i = 0;
		for (final AllowedSite allowedSite : this.accessInfo.allowedSites)
		{
			final String expiry = ExpiryPanel.formatDate(allowedSite.getExpireDate());

			this.table.addItem(new Object[] { Integer.valueOf(i), allowedSite.prefix, expiry, allowedSite.comment },
					Integer.valueOf(i));
			i++;
		}
	}

	public AllowedSitesPanel(final String alias, final Cursor<AccessInfoMapConfig> accessInfoStore,
			final Window parentWindow)
	{
		super(alias);
		final AllowedSitesPanel panel = this;

		this.accessInfoStore = accessInfoStore;
		// For a non-null alias, an unknown name gets a new empty entry, so the panel has a list to
		// edit.
		this.accessInfo = accessInfoStore.next().getOrCreateAccessInfo(alias);
		this.parentWindow = parentWindow;

		this.table = new Table();
		this.table.addContainerProperty("Order", Label.class, null);
		this.table.addContainerProperty("URL Prefix", Label.class, null);
		this.table.addContainerProperty("Expiration Date", Label.class, null);
		this.table.addContainerProperty("Comment", Label.class, null);
		this.table.setSizeFull();
		this.table.setSelectable(true);
		this.table.setImmediate(true);
		this.table.addListener(new Property.ValueChangeListener()
		{
			@Override
			public final void valueChange(final Property.ValueChangeEvent event)
			{
				// The table value is the selected item id, an Integer index, or null when the
				// selection is cleared; null disables Edit and Remove.
				panel.selectedRow = (Integer) event.getProperty().getValue();
				panel.setButtonsEnabled(panel.selectedRow != null);
			}
		});
		this.table.addActionHandler(new Action.Handler()
		{
			@Override
			public Action[] getActions(final Object target, final Object sender)
			{
				return ACTIONS;
			}

			@Override
			public void handleAction(final Action action, final Object sender, final Object target)
			{
				if (EDIT_ACTION.equals(action))
				{
					// target is the item id of the clicked row, that is, its list index.
					final int rowIndex = ((Integer) target).intValue();
					final AddAllowedSiteWindow dialog = new AddAllowedSiteWindow(new AddAllowedSiteWindow.Listener()
					{
						@Override
						public final void onSiteAdded(final AllowedSite site)
						{
							if (site != null)
							{
								// Replacing at the same index keeps the rule's position, so its
								// match priority is unchanged.
								panel.accessInfo.allowedSites.set(rowIndex, site);
								AllowedSitesPanel.this.save("Saved access rule");
								panel.refreshTable();
							}
						}
					});
					// Pre-fills the dialog with the current rule and switches its captions to edit
					// wording before it is shown.
					editSite(panel.accessInfo.allowedSites.get(rowIndex), dialog);
					panel.parentWindow.addWindow(dialog);
				}
				else if (REMOVE_ACTION.equals(action))
				{
					final int rowIndex = ((Integer) target).intValue();
					// Removal shifts later rules up. Removing row 1 of [a, b, c] leaves [a, c],
					// and refreshTable renumbers them 0 and 1.
					panel.accessInfo.allowedSites.remove(rowIndex);
					AllowedSitesPanel.this.save("Removed access rule");
					panel.refreshTable();
				}
			}
		});

		refreshTable();

		final CheckBox notReferredBox = new CheckBox("Allow non-referred requests",
				this.accessInfo.allowNotReferred);
		notReferredBox.setImmediate(true);
		notReferredBox.addListener(new Property.ValueChangeListener()
		{
			@Override
			public final void valueChange(final Property.ValueChangeEvent event)
			{
				final boolean state = ((Boolean) event.getProperty().getValue()).booleanValue();
				// The flag changes in memory before save runs, and it stays changed if save
				// reports a failure.
				panel.accessInfo.allowNotReferred = state;
				AllowedSitesPanel.this
						.save((state ? "Allowing" : "Not allowing") + " non-referred requests.");
			}
		});

		final VerticalLayout layout = (VerticalLayout) getContent();

		final Button addButton = new Button("Add");
		addButton.addListener(new Button.ClickListener()
		{
			@Override
			public final void buttonClick(final Button.ClickEvent event)
			{
				panel.parentWindow.addWindow(new AddAllowedSiteWindow(new AddAllowedSiteWindow.Listener()
				{
					@Override
					public final void onSiteAdded(final AllowedSite site)
					{
						if (site != null)
						{
							// New rules go to the end of the list and so match after all existing
							// ones.
							panel.accessInfo.allowedSites.add(site);
							AllowedSitesPanel.this.save("Added access rule");
							panel.refreshTable();
						}
					}
				}));
			}
		});

		this.editButton = new Button("Edit");
		this.editButton.addListener(new Button.ClickListener()
		{
			@Override
			public final void buttonClick(final Button.ClickEvent event)
			{
				// This button is enabled only while a row is selected, so selectedRow is set here.
				final int rowIndex = AllowedSitesPanel.this.selectedRow.intValue();
				final AddAllowedSiteWindow dialog = new AddAllowedSiteWindow(new AddAllowedSiteWindow.Listener()
				{
					@Override
					public final void onSiteAdded(final AllowedSite site)
					{
						if (site != null)
						{
							panel.accessInfo.allowedSites.set(rowIndex, site);
							AllowedSitesPanel.this.save("Saved access rule");
							panel.refreshTable();
						}
					}
				});
				editSite(panel.accessInfo.allowedSites.get(rowIndex), dialog);
				panel.parentWindow.addWindow(dialog);
			}
		});

		this.removeButton = new Button("Remove");
		this.removeButton.addListener(new Button.ClickListener()
		{
			@Override
			public final void buttonClick(final Button.ClickEvent event)
			{
				final int rowIndex = AllowedSitesPanel.this.selectedRow.intValue();
				panel.accessInfo.allowedSites.remove(rowIndex);
				panel.save("Removed access rule");
				panel.refreshTable();
				panel.refreshTable();
			}
		});

		// No row is selected yet, so Edit and Remove start disabled.
		setButtonsEnabled(false);

		layout.addComponent(this.table);
		layout.setExpandRatio(this.table, 1.0F);
		layout.addComponent(notReferredBox);
		layout.addComponent(UiFactory.horizontalLayout(addButton, this.editButton, this.removeButton));
		layout.setSizeFull();
		setSizeFull();
	}

	private static void editSite(final AllowedSite site, final AddAllowedSiteWindow dialog)
	{
		dialog.submitButton.setCaption("Save");
		dialog.setCaption("Edit an Allowed Site");
		// Switches the loose-prefix warning's confirm caption to match the edit wording.
		dialog.submitCaption = "Save Anyway";

		dialog.prefixField.setValue(site.prefix);
		dialog.expireField.setDate(site.getExpireDate());
		dialog.commentField.setValue(site.comment);
	}

	/**
	 * close() on the store is the step treated as saving. A WrappedServerException is logged and
	 * shown as an error notification instead of the success message.
	 */
	private void save(final String successMessage)
	{
		try
		{
			this.accessInfoStore.close();
			this.parentWindow.showNotification(successMessage);
		}
		catch (final WrappedServerException e)
		{
			showSaveError(e);
		}
	}

	private void showSaveError(final WrappedServerException e)
	{
		logger.error("Failed to save access info.", e);
		this.parentWindow.showNotification("Failed to save access info",
				Window.Notification.TYPE_ERROR_MESSAGE);
	}

	private void setButtonsEnabled(final boolean enabled)
	{
		this.editButton.setEnabled(enabled);
		this.removeButton.setEnabled(enabled);
	}
}

/*
 * Modal dialog that collects a URL prefix, an expiry date and a comment, builds an AllowedSite
 * from them and hands it to a Listener. On click, the submit button counts the slashes and colons
 * in the prefix. For loose prefixes it opens a ConfirmDialog whose confirm path runs the same
 * submit(). Cancel closes the window and reports null to the listener. Callers such as the edit
 * flow may overwrite captions and field values after construction and before showing the window.
 */
package prirotor.server.impl;

import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.Date;

public final class AddAllowedSiteWindow extends Window
{
	private final Listener listener;

	final TextField prefixField;
	final TextField commentField;
	final ExpiryPanel expireField;
	final Button submitButton;
	/**
	 * Caption of the confirm button in the warning dialog. It is read at click time, so setting it
	 * after construction changes the warning.
	 */
	String submitCaption = "Add Anyway";

	public AddAllowedSiteWindow(final Listener listener)
	{
		super("Add an Allowed Site");
		this.setModal(true);
		this.listener = listener;

		this.prefixField = new TextField("URL Prefix:");
		this.prefixField.setWidth("100%");
		this.prefixField.focus();
		this.commentField = new TextField("Comment:");
		this.commentField.setWidth("100%");
		this.submitButton = new Button("Add", new Button.ClickListener()
		{
			@Override
			public final void buttonClick(final Button.ClickEvent event)
			{
				final String prefix = getPrefix();
				int slashCount = 0;
				int colonCount = 0;

				final int length = prefix.length();
				for (int i = 0; i < length; i++)
				{
					final char c = prefix.charAt(i);
					if (c == '/')
						slashCount++;
					else if (c == ':')
						colonCount++;
				}

				// A prefix without a path part would also match longer host names, so warn before adding it
				final boolean validPrefix = slashCount > 2 || colonCount > 1;
				if (!validPrefix)
				{
					final ConfirmDialog dialog = new ConfirmDialog("Warning",
							"<p>The URL you entered may not be as restrictive as you think.</p>"
									+ "<p>For example, if you allow the prefix <b>http://www.mapsite.example</b>, someone "
									+ "at <b>fishydomain.com</b> may use it from pages at "
									+ "<b>http://www.mapsite.example.fishydomain.com</b>.</p>"
									+ "<p>To avoid this, it is better to specify the prefix as <b>http://www.mapsite.example/"
									+ "</b> (note the trailing slash).</p>",
							"Cancel", submitCaption, new ConfirmDialog.Callback()
							{
								@Override
								public void cancel()
								{
								}

								@Override
								public void confirm()
								{
									AddAllowedSiteWindow.this.submit();
								}
							});
					dialog.setWidth("600px");
					// The warning is added to this window's parent, so this window must already be
					// attached when the button is clicked.
					AddAllowedSiteWindow.this.getParent().addWindow(dialog);
				}
				else
					submit();
			}
		});
		this.submitButton.addStyleName("default");

		final Button cancelButton = new Button("Cancel", new Button.ClickListener()
		{
			@Override
			public final void buttonClick(final Button.ClickEvent event)
			{
				AddAllowedSiteWindow.this.dismiss();
				// A null site signals cancellation; the listeners in AllowedSitesPanel change
				// nothing when they receive null.
				listener.onSiteAdded(null);
			}
		});

		this.submitButton.setClickShortcut(KeyCode.ENTER);
		cancelButton.setClickShortcut(KeyCode.ESCAPE);

		this.expireField = new ExpiryPanel(true);

		final Label aliasNote = new Label("<i>" + "The preferred way is to use expiring alias instead of "
				+ "expiring \"Allowed Sites\" rules." + "<i>");
		aliasNote.setContentMode(Label.CONTENT_XHTML);

		final HorizontalLayout btnBar = UiFactory.horizontalLayout(this.submitButton, cancelButton);
		final VerticalLayout layout = UiFactory.verticalLayout(this.prefixField, this.expireField,
				aliasNote, this.commentField, btnBar);
		layout.setComponentAlignment(btnBar, Alignment.MIDDLE_RIGHT);

		this.addComponent(layout);
		this.setWidth("300px");
	}

	private void dismiss()
	{
		final Window parent = getParent();
		if (parent != null)
			parent.removeWindow(this);
	}

	private String getPrefix()
	{
		return this.prefixField.getValue().toString();
	}

	/**
	 * Reads all three fields at the moment of submission, closes the window, then passes the new
	 * AllowedSite to the listener. AllowedSite trims the prefix and turns a null comment into an
	 * empty one.
	 */
	final void submit()
	{
		final String prefix = getPrefix();
		final String comment = this.commentField.getValue().toString();
		final Date date = this.expireField.getDate();
		this.dismiss();
		this.listener.onSiteAdded(new AllowedSite(prefix, date, comment));
	}

	public interface Listener
	{
		void onSiteAdded(AllowedSite site);
	}
}

package prirotor.server.impl;

import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A window for showing migration results.
 * Contains a text area and an OK button.
 */
public final class MigrationResultWindow extends Window {

	/**
	 * A window that shows a TextArea with a stringbuffer and OK button.
	 * @param message A stringbuffer with notification text
	 */
	@SuppressWarnings("synthetic-access")
	public MigrationResultWindow(final @NonNull StringBuilder message) {
		super("Migration Result");
		setPositionX(200);
		setPositionY(100);
		setWidth(600, UNITS_PIXELS);
		setHeight(400, UNITS_PIXELS);
		setResizable(false);
		final TextArea text = new TextArea();
		text.setValue(message);
		text.setRows(13);
		text.setWidth("100%");
		text.setReadOnly(true);
		
		final Button okButton = new Button("OK", new Button.ClickListener() {
			@Override
			public final void buttonClick(final Button.ClickEvent event) {
				// Closes the subwindow through its parent; the window must be attached when OK is
				// pressed.
				getWindow().getParent().removeWindow(getWindow());
			}
		});
		okButton.setClickShortcut(KeyCode.ENTER);
		// This second call replaces the ENTER shortcut, so only ESCAPE triggers OK.
		okButton.setClickShortcut(KeyCode.ESCAPE);
		
		final HorizontalLayout buttonContainer = UiFactory.horizontalLayout(okButton);
		final VerticalLayout panel = UiFactory.verticalLayout(text, buttonContainer);
		panel.setComponentAlignment(buttonContainer, Alignment.BOTTOM_RIGHT);
		addComponent(panel);
	}

	
}

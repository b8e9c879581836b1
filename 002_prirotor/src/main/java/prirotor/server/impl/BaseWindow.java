package prirotor.server.impl;

import com.vaadin.ui.Window;

/**
 * A window of the admin application; its name makes it reachable under its own URL.
 */
public class BaseWindow extends Window {

	protected BaseWindow(final String caption) {
		super(caption);
	}

	protected BaseWindow(final String caption, final String name) {
		super(caption);
		setName(name);
	}
}

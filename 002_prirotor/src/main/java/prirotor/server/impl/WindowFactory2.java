package prirotor.server.impl;

import com.vaadin.ui.Window;

import java.util.Collection;

/**
 * Creates the admin UI windows of a module.
 */
public interface WindowFactory2 {

	Collection<Window> createVaadinWindows();
}

package prirotor.server.impl;

import com.vaadin.ui.Window;

import java.util.Collection;

/**
 * Supplies the Vaadin windows a module contributes.
 */
public interface WindowFactory2
{
	Collection<Window> createVaadinWindows();
}

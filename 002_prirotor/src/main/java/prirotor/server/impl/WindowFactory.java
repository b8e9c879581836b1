/*
 * Supplies the module's two admin panels, module status and key diagnostics, each built with the
 * same WebMap5Module. Each createVaadinWindows call returns a new list of new panels.
 */
package prirotor.server.impl;

import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;

import prirotor.server.webmap5module.WebMap5Module;

/**
 * Factory for Vaadin window panels.
 *
 */
public final class WindowFactory implements WindowFactory2 {

	private final WebMap5Module module;

	static {
		LogManager.getLogger("prirotor.server.webmap5module.admin.WebMap5WindowsFactory");
	}

	public WindowFactory(WebMap5Module module) {
		this.module = module;
	}

	@Override
	public final Collection<Window> createVaadinWindows() {
		List<Window> windows = new ArrayList<>();
		windows.add(new ModuleStatusWindow(module));
		windows.add(new KeyDiagnosticsWindow(module));
		return windows;
	}
}

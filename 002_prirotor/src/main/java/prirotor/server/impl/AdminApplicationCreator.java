/*
 * Supplies the admin module's user interface as a fixed set of Vaadin windows built from the
 * server context, the server and web settings cursors, and the module manager. Each call to
 * getWindows builds new window objects and returns them in the list's order.
 */
package prirotor.server.impl;

import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault
public final class AdminApplicationCreator implements ModuleUi {

	private final PriroTorServer context;

	private final Cursor<ServerConfig> settings;

	private final ModuleManager moduleManager;

	private final Cursor<MetaMap> webSettings;

	public AdminApplicationCreator(
		final PriroTorServer context,
		final Cursor<ServerConfig> settings,
		final ModuleManager moduleManager,
		final Cursor<MetaMap> webSettings
	) {
		this.context = context;
		this.settings = settings;
		this.moduleManager = moduleManager;
		this.webSettings = webSettings;
	}

	@Override
	public final String getName() { return "admin"; }

	@Override
	public final Collection<Window> getWindows() {
		// The license info view is built first because one and the same instance is handed to
		// ModuleWindow and also added to the list, so both windows work on that one object.
		final LicenseInfoView licenseInfoView = new LicenseInfoView(this.moduleManager);
		final ModuleWindow moduleWindow = new ModuleWindow(this.moduleManager, licenseInfoView);
		final List<Window> components = new ArrayList<>();
		components.add(licenseInfoView);
		components.add(new ServerStatusWindow(this.context));
		components.add(new ServerSettingsWindow(this.settings));
		components.add(new LicenseWindow(this.context, moduleWindow));
		components.add(moduleWindow);
		components.add(new LogWindow(this.context));
		components.add(new ServiceAdminView(this.webSettings, this.context));
		return components;
	}

	@Override
	public final String toString() { return "AdminApplicationCreator"; }
}

package prirotor.server.impl;

import com.vaadin.ui.Table;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Lists the modules that the licences load, with their state. The module window refreshes it
 * after a module was started or stopped.
 */
@SuppressWarnings("serial")
public final class LicenseInfoView extends BaseWindow {

	private final ModuleManager modules;

	private final Table table = new Table();

	public LicenseInfoView(@NonNull final ModuleManager modules) {
		super("Licensed Modules", "license_info");
		this.modules = modules;
		addComponent(UiFactory.heading1Label("Licensed Modules"));
		table.addContainerProperty("Module", String.class, "");
		table.addContainerProperty("Class", String.class, "");
		table.addContainerProperty("Status", String.class, "");
		table.setWidth("100%");
		addComponent(table);
		// Filled once here, then kept current by the module events once attached.
		refresh();
		attachView(modules);
	}

	/** Lists the modules again. */
	public final void refresh() {
		// Cleared first, so modules that were unloaded or renamed do not stay listed.
		table.removeAllItems();
		final List<ModuleHolder> items = new ArrayList<>(modules.getModules());
		// Sorted by class name, so the order is the same on every refresh.
		items.sort(Comparator.comparing(holder -> holder.className));
		for (final ModuleHolder holder : items) {
			if (holder.module == null) {
				// Holders without a module are not listed.
				continue;
			}
			// The class name is the item id.
			table.addItem(new Object[] { holder.getId(), holder.className, holder.started ? "Started" : "Stopped" },
				holder.className);
		}
	}

	@Override
	public final void onModuleLoaded(final @NonNull ModuleHolder module) {
		// Every module event rebuilds the whole table.
		refresh();
	}

	@Override
	public final void onModuleUnloaded(final @NonNull ModuleHolder module) {
		refresh();
	}

	@Override
	public final void onModuleStarted(final @NonNull ModuleHolder module) {
		refresh();
	}

	@Override
	public final void onModuleStopped(final @NonNull ModuleHolder module) {
		refresh();
	}
}

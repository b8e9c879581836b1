package prirotor.server.impl;

import com.vaadin.ui.Table;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Lists the services configured for the modules (config/data/Services.xml): their id, file,
 * whether they are enabled and why a service is broken. The services servlet starts and stops
 * them.
 */
@SuppressWarnings("serial")
public final class ServiceAdminView extends BaseWindow {

	private final Cursor<MetaMap> services;

	private final Table table = new Table();

	public ServiceAdminView(@NonNull final Cursor<MetaMap> services, @NonNull final PriroTorServer server) {
		super("Services", "services");
		this.services = services;
		addComponent(UiFactory.heading1Label("Services"));
		table.addContainerProperty("Service", String.class, "");
		table.addContainerProperty("File", String.class, "");
		table.addContainerProperty("Enabled", String.class, "");
		table.addContainerProperty("Error", String.class, "");
		table.setWidth("100%");
		addComponent(table);
		// Fills the table before the view is attached, so it is not empty when first shown.
		onInit();
		attachView(services.next());
	}

	/** Lists the services again. */
	@Override
	protected final void onInit() {
		// onInit runs again on every refresh, so the old rows are removed before the list is added
		// again.
		table.removeAllItems();
		final List<MetaService> items = new ArrayList<>(services.next().services.values());
		// Sorted by id so the order stays the same between refreshes; each id also serves as the
		// row's item id.
		items.sort(Comparator.comparing(MetaService::getId));
		for (final MetaService service : items) {
			table.addItem(new Object[] { service.getId(), service.getFilePath(), Boolean.toString(service.enabled),
				service.error }, service.getId());
		}
	}
}

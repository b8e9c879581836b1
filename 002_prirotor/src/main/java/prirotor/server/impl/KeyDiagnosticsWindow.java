/*
 * Diagnostics panel that lets the user pick an access key in a combo box and lists the maps
 * reachable with that key. Each map with a link gets one to its diagnostics page. Choosing a key
 * in the combo stores it and calls the inherited onInit. populateTable rebuilds the combo list,
 * shows the selected key's access problem as a component error, and adds one table row per map
 * with a registered service.
 */
package prirotor.server.impl;

import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.terminal.ExternalResource;
import com.vaadin.terminal.Sizeable;
import com.vaadin.terminal.SystemError;
import com.vaadin.terminal.UserError;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import prirotor.server.webmap5module.WebMap5Module;

/**
 * A list of diagnostics pages for each map service associated to an AccessKey.
 *
 */
public final class KeyDiagnosticsWindow extends DiagnosticsPagesPanel implements Property.ValueChangeListener {

	/**
	 * Orders keys by their "user > key" label through CollatorComparator, which is the order the
	 * combo box lists them in.
	 */
	private static final Comparator<AccessKey> LABEL_ORDER = (new Comparator<AccessKey>() {
		private final CollatorComparator collator = new CollatorComparator();

		@Override
		public final int compare(AccessKey a, AccessKey b) {
			return collator.compare(formatLabel(a), formatLabel(b));
		}
	});

	private final PriroTorServer module;

	private final ComboBox keyCombo;

	private AccessKey selectedKey;

	public KeyDiagnosticsWindow(WebMap5Module module) {
		super(module, "Keys");

		this.module = module.server;

		AccessManager permissionService = this.module.getAccessServices();
		KeyManager keyTable = permissionService.keyCache.next();
		keyTable.addListener(new WeakModelListener(windowAction, keyTable));

		keyCombo = new ComboBox();
		keyCombo.setNullSelectionAllowed(false);
		keyCombo.setNewItemsAllowed(false);
		keyCombo.setImmediate(true);
		keyCombo.setWidth(20, Sizeable.UNITS_EM);
		((VerticalLayout)getContent()).addComponent(UiFactory.horizontalLayout(new Label("Key to check:"), keyCombo), 1);

		Table table = getTable("Keys");
		table.addContainerProperty("unpublished", Boolean.class, Boolean.FALSE);
		table.setVisibleColumns(new Object[]{"NAME", "LINK"});
		// Rows whose hidden unpublished column is TRUE get the invalid style.
		table.setCellStyleGenerator((Table.CellStyleGenerator & Serializable) (itemId, propertyId) -> {
			Item item = table.getItem(itemId);

			if (item != null && item.getItemProperty("unpublished").getValue().equals(Boolean.TRUE))
				return "invalid";

			return null;
		});

		// The first selection is the inherited settings key, which populateTable captions as [All
		// maps].
		setSelectedKey(settings);
	}

	private static String formatLabel(AccessKey key) {
		return new StringBuilder().append(key.user).append(" > ").append(key.key).toString();
	}

	private void setSelectedKey(AccessKey key) {
		selectedKey = key;
		onInit();
	}

	@Override
	public final void valueChange(Property.ValueChangeEvent event) {
		// Values that are not an AccessKey, including null, are ignored.
		if (keyCombo.getValue() instanceof AccessKey)
			setSelectedKey((AccessKey) keyCombo.getValue());
	}

	@Override
	public final void populateTable(String key, final Table table) {
		AccessManager permissionService = this.module.getAccessServices();

		keyCombo.removeAllItems();

		// Passing the values through a HashSet drops duplicate AccessKey entries, so each key is
		// listed once.
		ArrayList<AccessKey> keys = new ArrayList(new HashSet<>(permissionService.keyCache.next().getEntries().values()));
		Collections.sort(keys, LABEL_ORDER);

		for (AccessKey accessKey : keys) {
			AccessManager.AccessResult result = permissionService.checkAccess(accessKey.key, WebMap5Module.loginKey, "Diagnostic Pages", null, false);
			// Missing keys and keys without the needed service are left out of the combo, but an
			// expired key is still listed.
			if (result != AccessManager.AccessResult.KEY_NOT_FOUND && result != AccessManager.AccessResult.BAD_SERVICE) {
				keyCombo.addItem(accessKey);
				if (accessKey == settings) {
					keyCombo.setItemCaption(accessKey, "[All maps]");
				}
				else {
					keyCombo.setItemCaption(accessKey, formatLabel(accessKey));
				}
			}
		}

		// Without this, setValue could fire valueChange and call setSelectedKey, running onInit
		// again while the table is being filled.
		keyCombo.removeListener(this); // Avoiding catching a spurious event.

		keyCombo.setValue(selectedKey);

		keyCombo.addListener(this);

		// Access is checked again for the selected key, which may be absent from the combo list.
		// Any result other than the three shown clears an earlier error.
		switch (permissionService.checkAccess(selectedKey.key, WebMap5Module.loginKey, "Diagnostic Pages", null, false)) {
		case EXPIRED:
			keyCombo.setComponentError(new UserError("Key has expired"));
			break;
		case KEY_NOT_FOUND:
			keyCombo.setComponentError(new SystemError("Key does not exist"));
			break;
		case BAD_SERVICE:
			keyCombo.setComponentError(new UserError("Key is missing WebMap5 script service"));
			break;
		default:
			keyCombo.setComponentError(null);
			break;
		}

		HashSet<String> mapNames = GeoUtils.collectMapNames(selectedKey.key, permissionService);
		// The emptyTypes names are added for every key, and their rows get a link whenever a
		// service is found.
		mapNames.addAll(WebMap5Module.emptyTypes);

		for (String mapName : mapNames) {
			String address = permissionService.getServiceUrl("webmap5:map:" + mapName);
			String path = "../webmap5/diagnostics_pages/index.html?map=" +
					ArtifactUtil.stripVersion(address);

			// The path always contains ?map=, so the key is appended with &.
			String appendix = (path.contains("?") ? "&" : "?") + "key=" + selectedKey.key;
			ServiceIdentity service = this.module.getAccessServices().getServices().get("webmap5:map:" + address);
			// Maps with no registered service get no row at all.
			if (service != null) {
				Item row = table.getItem(table.addItem());
				row.getItemProperty("NAME").setValue(new Label(mapName));
				// Rows that fail this test get no link and are marked unpublished instead, which
				// the style generator draws as invalid.
				if (WebMap5Module.emptyTypes.contains(mapName) || service instanceof FixedService)
					row.getItemProperty("LINK").setValue(new Link("Go to Diagnostics Pages", new ExternalResource(path + appendix)));
				else
					row.getItemProperty("unpublished").setValue(Boolean.TRUE);
			}
		}
	}
}

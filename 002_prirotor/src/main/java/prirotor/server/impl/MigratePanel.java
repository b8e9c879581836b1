package prirotor.server.impl;

import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;

import java.io.File;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.server.mapmodule.MapModule2;
import prirotor.server.webmap5module.WebMap5Module;
import prirotor.server.webmapmodule.WebMapModule2;

/**
 * Contains tables etc. for managing migration.
 */
@SuppressWarnings({ "nls", "synthetic-access" })
final class MigratePanel extends HorizontalLayout implements ModelListener {

	private static final Logger logger =
		LogManager.getLogger("prirotor.server.accessmodule.admin.MigratePanel");
	private final ServerModule module;
	
	/**
	 * Table containing keys or aliases.
	 */
	private final Table table;
	
	/**
	 * A temporary list used during migration of keys.
	 */
	private ArrayList<AccessKey> keys;
	
	/**
	 * A temporary list used during migration of aliases.
	 */
	private ArrayList<String> aliases;
	
	/**
	 * The confirm button will start the migration (if valid) when pressed.
	 */
	private final Button confirmButton;

	private MigrationHelper helper;
	private MigrationConfigReader configReader;

	/**
	 * Use to migrate keys or aliases to new access module.
	 * @param module Must be an instance of {@link WebMap5Module} or
	 * {@link WebMapModule2}.
	 * @param store Only used if module instance of {@link WebMap5Module}.
	 */
	MigratePanel(final @NonNull ServerModule module,
		final @NonNull Cursor<KeyManager> store) {
		
		this.module = module;
		
		// Columns depend on the module type; reload() and fillTable() must add item rows whose
		// width matches these columns (five for WebMap5Module, one for WebMapModule2).
		final Table table = new Table();
		if (this.module instanceof AbstractServerModule) {
			if (this.module instanceof WebMap5Module) {
				table.addContainerProperty("User", String.class, null);
				table.addContainerProperty("Key", String.class, null);
				table.addContainerProperty("Expiration", String.class, null);
				table.addContainerProperty("Description", String.class, null);
				table.addContainerProperty("Allowed Referrer", String.class, null);
			} else if (this.module instanceof WebMapModule2) {
				table.addContainerProperty("Name", String.class, null);
				table.setWidth("300px");
			}
		}
		table.setSizeFull();
		this.table = table;
		
		// The helper holds the store cursor; the confirm handler copies the current keys and
		// aliases into it just before migrating.
		this.helper = new MigrationHelper(this.module, store);
		this.configReader = new MigrationConfigReader(this.module);
		this.confirmButton = new Button("Confirm Migration");
		// Stays disabled until reload() finds at least one key or alias to migrate. reload() never
		// disables it again, so an empty reload keeps its earlier state.
		this.confirmButton.setEnabled(false);
		
		// Anything other than an AbstractServerModule gets an empty panel with no buttons,
		// listeners or data.
		if (this.module instanceof AbstractServerModule) {
			final Button refreshButton = new Button("Refresh");
			refreshButton.setEnabled(true);
			refreshButton.addListener(new Button.ClickListener() { @Override public final void buttonClick(
				Button.ClickEvent event) {
				reload();
			}});
			
			//add listener for button which migrates to access control
			this.confirmButton.addListener(new Button.ClickListener() {
				@Override
				public final void buttonClick(final Button.ClickEvent event) {
					// Hand over the lists reload() last filled, so the migration uses exactly the
					// rows shown in the table.
					helper.keys = keys;
					helper.aliases = aliases;
					final StringBuilder message = new StringBuilder();
					if (helper.module instanceof WebMap5Module) {
						helper.addKeys(message);
						//keep the old keys file as a backup
						final AbstractServerModule serverModule = (AbstractServerModule) helper.module;
						if (serverModule.moduleDir != null) {
							final String path = new File(new File(serverModule.moduleDir, "config"),
								"keys.xml").getPath();
							// After the rename, the next reload() finds no old keys.xml, so the
							// same keys are not offered for a second migration. The result of
							// renameTo is ignored.
							new File(path).renameTo(new File(path + ".bak"));
						}
						// The restart runs after the rename, so the restarted module no longer
						// sees the old keys file.
						helper.restartModule(message, WebMap5Module.class.getCanonicalName());
					} else if (helper.module instanceof WebMapModule2) {
						helper.saveAliases(message);
					}
					//show results if there are any notifications
					if (message.length() > 0) {
						getWindow().addWindow(new MigrationResultWindow(message));
					}
					// The notification is shown whether or not the message holds errors.
					reload();
					getWindow().showNotification(
						"Successfully migrated keys and aliases");
				}
			});
			
			setSpacing(true);
			setMargin(true);
			setHeight(null);
			
			//the info on the right side
			final VerticalLayout info = new VerticalLayout();
			info.setSpacing(true);
			info.setMargin(true);
			info.setWidth(600, UNITS_PIXELS);
			final Label beware = new Label();
			beware.setContentMode(Label.CONTENT_XHTML);
			beware.setValue("<h2>Beware</h2>Pressing the 'Confirm Migration' button will " +
				"try to migrate all keys from the old module to the new Access Module or creating" +
				" aliases in order to ensure that older configurations will work with the new " +
				"access control system.");
			
			final Label description = new Label();
			description.setContentMode(Label.CONTENT_XHTML);
			if (this.module instanceof WebMap5Module) {
				description.setValue(
					"<b>Migration</b><br>" +
					"Migrates the old type of WebMap5 keys to the new kind of keys and " +
					"adds them to the new access control system.<br><br>" +
					"By default all migrated keys will have access to a multi alias called 'webmap5default'" +
					" which needs to exist and contain the right services for the migrated keys to " +
					"work (see documentation).<br><br>" +
					"<b>Duplicates</b><br><br>");
			} else if (this.module instanceof WebMapModule2) {
				description.setValue(
					"<b>Migration</b><br>" + 
					"In order for the old WebMap configurations to be allowed access to " +
					"their required tile cachers, the migration code will need to create " +
					"some new aliases in the old alias system for the map module.<br><br>");
			}
			
			info.addComponent(beware);
			info.addComponent(description);
	
			//the panel in the middle
			final VerticalLayout panel = new VerticalLayout();
			panel.setSpacing(true);
			panel.setMargin(true);
			panel.addComponent(UiFactory.heading1Label(this.module.getModuleKey()));
			panel.addComponent(table);
			
			final HorizontalLayout buttons = new HorizontalLayout();
			buttons.setSpacing(true);
			buttons.addComponent(this.confirmButton);
			buttons.addComponent(refreshButton);
			panel.addComponent(buttons);
		
			addComponent(panel);
			addComponent(info);
			
			//initial loading of data.
			reload();
			
			//will call reload if config file changes
			final AbstractServerModule mod = (AbstractServerModule) this.module;
			// A weak listener is used, so the module's listener list does not keep a discarded
			// panel alive.
			mod.addListener(new WeakModelListener(this, mod));
		}
		
	}

	/**
	 * Called by model when config file has changed.
	 */
	@Override
	public final void modelChanged() {
		reload();
	}

	/**
	 * Will reload keys.xml from file or old configs (aliases etc.)
	 * Note: will not re-read the keys.xml file of the new Access Module 
	 * (as might be out of sync if a save-operation has occurred). 
	 */
	private void reload() {
		if (module instanceof WebMap5Module) {
			//read keys from old kind of keys.xml
			if (keys == null) {
				// This list is replaced on the next assignment; only the readKeys result is used.
				keys = new ArrayList<AccessKey>();
			} else {
				keys.clear();
			}
			// readKeys never returns null, so isEmpty below is safe on a missing or unreadable
			// file.
			keys = configReader.readKeys("keys.xml");
			fillTable(keys);
			if (keys.isEmpty() == false) {
				confirmButton.setEnabled(true);
			}
		} else if (module instanceof WebMapModule2) {
			//read alias entries that is needed by the old WebMap module.
			table.removeAllItems();
			if (aliases == null) {
				aliases = new ArrayList<String>();
			} else {
				aliases.clear();
			}
			
			ServerModule wpg2 = findModule(WebMapModule2.class);
			ServerModule mpg2 = findModule(MapModule2.class);
			// Either module may be missing or not yet started; the table then stays empty.
			if (wpg2 instanceof WebMapModule2 == false || 
					mpg2 instanceof MapModule2 == false) {
				return;
			}
			final WebMapModule2 wm = (WebMapModule2) wpg2;
			final MapModule2 map = (MapModule2) mpg2;

			//get tile generator from mapModule and registry from webmapModule2
			final WebMapRegistry registry = wm.webMapRegistry;
			final TileService tiling = map.tiling;
			final TileCacheManager tileGenerator = tiling == null ? null : tiling.tileGenerator;
			if (tileGenerator == null || registry == null) {
				return;
			}
			
			//for each map referenced by the webmap registry we check if
			//the cacher (which can be an alias too) is allowed access or needs to
			//be added to the aliases file
			final AliasConfig config = tileGenerator.aliases.next();
			for (String name : registry.getWebMapNames()) {
				final PendingEntry pe = registry.getTiledMap(name);
				if (pe == null) {
					logger.warn("Tiled map config '" + name + "' not found.");
					continue;
				}
				// Only entries without a loaded map are checked; their name is used directly as
				// the tile cacher id.
				if (pe.parent == null) { //only need to check names
					final String tileCacheId = pe.name;
					// A name is added only if a cacher by that id exists and no alias for it
					// exists yet, so aliases already created are never proposed again.
					if (tileGenerator.getTileCacher(tileCacheId) != null && 
							!config.containsAlias(tileCacheId)) {
						aliases.add(tileCacheId);
					}
				}
			}
			for (String alias : aliases) {
				// The alias string serves as both the cell value and the item id; a duplicate name
				// would collide.
				table.addItem(new Object[]{alias}, alias);
			}
			if (aliases.isEmpty() == false) {
				confirmButton.setEnabled(true);
			}
			
		}
	}

	@Nullable
	private ServerModule findModule(final @NonNull Class moduleClass) {
		final ModuleHolder mh = helper.findEntry(moduleClass);
		return mh == null ? null : mh.module;
	}

	/**
	 * Fill the existing table with new key objects.
	 * @param newkeys A list of up-to-date keys
	 */
	private void fillTable(final @NonNull ArrayList<AccessKey> newkeys) {
		table.removeAllItems();
		for (int i = 0; i < newkeys.size(); i++) {
			final AccessKey k = newkeys.get(i);
			// The list index is the item id, so ids are 0..n-1 in read order.
			table.addItem(new Object[] { k.user, k.key, k.getExpiration(),
				k.description, k.getAllowedReferrer() }, Integer.valueOf(i));
		}
	}

}

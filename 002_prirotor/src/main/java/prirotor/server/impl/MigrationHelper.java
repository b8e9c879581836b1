package prirotor.server.impl;

import java.util.ArrayList;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.server.mapmodule.MapModule2;

/**
 * This helper class is used by the MigratePanel.
 */
final class MigrationHelper {

	private static final Logger logger =
		LogManager.getLogger("prirotor.server.accessmodule.admin.MigrationHelper");
	final ServerModule module;
	private final Cursor<KeyManager> store;

	/**
	 * A temporary list used during migration of keys.
	 */
	ArrayList<AccessKey> keys;
	
	/**
	 * A temporary list used during migration of aliases.
	 */
	ArrayList<String> aliases;

	/**
	 * Construct with reference to module.
	 * @param module
	 * @param store 
	 */
	@SuppressWarnings("synthetic-access")
	MigrationHelper(final @NonNull ServerModule module,
		final @NonNull Cursor<KeyManager> store) {
		this.module = module;
		this.store = store;
	}

	/**
	 * Finds a non-null module holder entry by moduleclass.
	 * @param clazz
	 * @return module holder or null if not found.
	 */
	@Nullable
	final ModuleHolder findEntry(final @NonNull Class clazz) {
		// Throws if the module isn't started, because getServer() then returns null.
		final ModuleManager mm = ((AbstractServerModule) this.module).getServer().moduleManager;
		final ModuleHolder mh = mm.getModule(clazz.getCanonicalName());
		if (mh == null) {
			return null;
		}
		return mh;
	}

	@SuppressWarnings("synthetic-access")
	void saveAliases(final @NonNull StringBuilder message) {
		//save aliases for older WebMap to be able to work
	
		final ModuleHolder me = findEntry(MapModule2.class);
		if (me == null) {
			return;
		}
		final ServerModule me_module = me.module;
		if (me_module instanceof MapModule2 == false) {
			return;
		}
		final MapModule2 map = (MapModule2) me_module;
		//get tile generator
		final TileService tiling = map.tiling;
		final TileCacheManager tileGenerator = tiling == null ? null : tiling.tileGenerator;
		if (tileGenerator == null) {
			return;
		}
		//add every cacher to aliases.
		final AliasConfig config = tileGenerator.aliases.next();
		// Aliases map each name to itself, so old configs that refer to the cacher by name
		// resolve.
		for (final String alias : this.aliases) {
			config.addAlias(alias, new AliasEntry(alias, alias));
		}
		try {
			tileGenerator.aliases.close();
			// Every alias counts as migrated; addAlias has no failure path here.
			appendSummary(message, this.aliases.size(), this.aliases.size());
		} catch (final WrappedServerException e) {
			logError(message, "Failed to save map module aliases", e);
		}
		
	}

	/**
	 * Add keys to store. Keys that already exist are not migrated.
	 * The default aliases must be setup for this to work ("access:multi:webmap5default")
	 * 
	 * Will log errors such as duplicate keys and invalid characters.
	 * @param message a notification string builder
	 */
	void addKeys(final @NonNull StringBuilder message) {
		int amount = 0;
		for (final AccessKey key : this.keys) {
			final String user = key.user;
			final String sKey = key.key;
			final Date expiration = key.expiration;
			final String description = key.description;
			final String allowedReferrer = key.getAllowedReferrer();
			try {
				// next() and close() bracket the batch; all keys added are saved together by
				// close().
				this.store.next().addKey(user, sKey, expiration, description, allowedReferrer, 
					new String[]{"access:multi:webmap5default"});
				amount++;
			} catch (final DuplicateAliasException e) {
				final String errMessage = 
					String.format("Failed to add key '%s' for user '%s': Key is not unique.", sKey, user);
				logError(message, errMessage, null);
			} catch (final ServiceException e) {
				final String errMessage = 
					String.format("Failed to add key '%s' for user '%s': Key contain invalide characters.",
						sKey, user);
				logError(message, errMessage, null);
			}
		}
		try {
			this.store.close();
			appendSummary(message, amount, this.keys.size());
		} catch (final WrappedServerException e) {
			// A failed save is logged but not added to message, so the result window shows no
			// summary for it.
			logger.error("Could not save keys.", e);
		}
	
	}

	private static void appendSummary(final @NonNull StringBuilder message, final int migrated,
		final int number) {
		final StringBuilder summary = new StringBuilder();
		summary.append(migrated).append(" aliases of ").append(number).append(" migrated.\n");
		if (migrated != number) {
			summary.append("See below for errors.\n--------------------------------------------------\n");
		}
		// Inserted at the front so the count is read before the error lines; e.g. 3 of 5 gives "3
		// aliases of 5 migrated." followed by the divider.
		message.insert(0, summary);
	}

	/**
	 * Restart specified module
	 * @param message notification message
	 * @param key canonical name of module to restart.
	 */
	void restartModule(final @NonNull StringBuilder message, final @NonNull String key) {
		try {
			final PriroTorServer server = ((AbstractServerModule) this.module).getServer();
			final ModuleHolder me = server.moduleManager.getModule(key);
			if (me != null) {
				// Stopping then starting makes the module reread its configuration after the
				// migration.
				me.stop();
				me.start();
			}
		} catch (final Exception e) {
			final String errMessage = String.format("Failed to restart module '%s'.", this.module.getModuleKey());
			logError(message, errMessage, null);
		}
		
	}

	/**
	 * Log an error both to logfile and message stringbuffer for notifications.
	 * @param message Notification message
	 * @param errMessage Error message
	 * @param e Exception, may be null
	 */
	private static void logError(final @NonNull StringBuilder message,
		final @NonNull String errMessage, final @Nullable Exception e) {
	
		message.append(errMessage);
		message.append("\n");
		if (e == null) {
			logger.error(errMessage);
		} else {
			logger.error(errMessage, e);
		}
		
	}

}

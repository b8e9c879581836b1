package prirotor.server.impl;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.regex.PatternSyntaxException;

import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;

/**
 * Migration config reader helper class.
 * Several config readers functions is needed by the Migrate panel.
 */
final class MigrationConfigReader {
	
    private static final Logger logger =
    	LogManager.getLogger("prirotor.server.accessmodule.admin.MigrationConfigReader");
    
	@NonNull
	private final ServerModule module;
	
	/**
	 * Construct with reference to module.
	 * @param module
	 */
	MigrationConfigReader(final @NonNull ServerModule module) {
		this.module = module;
	}
	
	/**
	 * Try to read keys from keys.xml by using simple static xmlreader and no
	 * config validations at all.
	 * @param string relative file path
	 * @return a non-null list of keys.
	 */
	@SuppressWarnings("boxing")
	@NonNull
	final ArrayList<AccessKey> readKeys(final @NonNull String string) {
		final ArrayList<AccessKey> keys = new ArrayList<AccessKey>();
		final ConfigNode[] subNodes = loadConfigNodes(string);
		if (subNodes != null) {
			// Nodes without a key attribute are skipped without a message; a missing user falls
			// back to a placeholder name.
			for (final ConfigNode subNode : subNodes) { //for each <key ...> node in keys.xml
				final String key = subNode.getValue("key", (String) null);
				String user = subNode.getValue("user", (String) null);
				final String expiration = subNode.getValue("expiration", (String) null);
				final String description = subNode.getValue("description", (String) null);
				final String allowedReferrer = subNode.getValue("allowedReferrer", (String) null);
				if (user == null || user.isEmpty()) {
					user = "unspecifiedMigratedUser";
				}
				if (key != null) {
					try {
						// A one-byte placeholder secret is used because these keys are only shown
						// and re-added, never used to sign.
						keys.add(new AccessKey(new SecretKeySpec(new byte[]{0}, "dummy") , 
							user.trim(), key, expiration, description,
							allowedReferrer));
					} catch (final ParseException e) {
						logger.error("Failed to add Key to temporary list.", e);
					} catch (final ServiceException e) {
						logger.error("Failed to add Key to temporary list.", e);
					} catch (PatternSyntaxException e) {
		                logger.error("Failed to add Key to temporary list.", e);
					}
				}
			}
		}
		return keys;
	}

	/**
	 * Load ConfigNodes from specified XML file relative to the module's
	 * config folder.
	 * @param filename the filename
	 * @return an array of config nodes or null if file not found
	 * or an error occurred when reading.
	 */
	@Nullable
	private ConfigNode[] loadConfigNodes(final @NonNull String filename) {
		// Stays null when moduleDir is null; XmlConfig then fails and the method returns null.
		String configFilename = null;
		
		final AbstractServerModule mod = (AbstractServerModule) this.module;
		if (mod.moduleDir != null) {
			final File cfgFile = new File(new File(mod.moduleDir, "config"), filename);
			configFilename = cfgFile.getPath();
		}
		
		try {
			final XmlConfig xmlConfig = new XmlConfig(configFilename);
			return xmlConfig.getSubNodes();
		} catch (final Exception e) {
			return null;
		}
		
	}
	
	
}

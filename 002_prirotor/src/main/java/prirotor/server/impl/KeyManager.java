package prirotor.server.impl;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.ConfigNode;

/**
 * A model representing all of the access keys.
 */
public final class KeyManager extends ConfigurableMap<AccessKey> {
	/**
	 * The logger name is fixed and does not follow this class name, so log configuration keyed on
	 * that name still applies.
	 */
	private static final Logger LOG = LogManager.getLogger("prirotor.server.accessmodule.KeyMap");

	// source of randomness for generated secrets and key values
	private static final SecureRandom RANDOM = new SecureRandom();

	private final @NonNull SecretKeySpec secretKey;

	private void recordAudit(@NonNull final String action, @NonNull final AccessKey key) {
		if(eventSink != null) {
			eventSink.log(action, key.key, key.user, StringUtils.join(key.getServices(), ","), key.getExpiration(), key.getAllowedReferrer());
		}
	}

	public KeyManager() {
		// The fallback secret is 16 random bytes (a 128-bit AES key), so
		// it changes on every start and is not persisted.
		this(new SecretKeySpec(randomKeyBytes(), "AES"));
	}

	private static byte[] randomKeyBytes() {
		final byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		return bytes;
	}

	private KeyManager(@NonNull final SecretKeySpec secretKey) {
		this(secretKey, null);
	}

	public KeyManager(@NonNull final SecretKeySpec secretKey, @Nullable final AbstractLogWriter eventSink) {
		super(eventSink, "Keys");
		this.secretKey = secretKey;
	}

	@Override
	protected @NonNull final List<AccessKey> parseEntries(@NonNull final ConfigNode node) throws ConfigException2 {
		final List<AccessKey> keys = new ArrayList<AccessKey>();
		for(final ConfigNode keyNode : node.getSubNodes("Key")) {
			// One bad entry is logged and skipped so that the rest of the keys still load.
			try { keys.add(new AccessKey(secretKey, keyNode)); }
			catch(final Exception ex) { LOG.error(String.format("Failed to read key '%s'.", keyNode.getValue("key", "unknown")), ex); }
		}

		return keys;
	}

	@Override
	protected final void replaceEntries(@NonNull final List<AccessKey> newItems) {
		// Entries are put over existing ones but never cleared here, so a key missing from the new
		// list stays in the map.
		for(final AccessKey item: newItems) {
			entries.put(item.key, item);
		}
	}

	@Override
	protected final void writeConfig(@NonNull final ConfigBuilder builder) {
		for(final AccessKey item : entries.values()) {
			final ConfigNode node = item.toConfigNode();
			// toConfigNode may return null, and such a key is left out of the written config.
			if(node != null) { builder.setNode(node); }
		}
	}
	
	/**
	 * Adds an AccessKey to the manager and triggers a save operation.
	 *
	 * @return The added key.
	 * @throws DuplicateAliasException If another alias with the same value already exists.
	 * @throws ServiceException If the item is not valid.
	 */
	public final @NonNull AccessKey addKey(@NonNull final String user, @NonNull final String key, @NonNull final Date expiration, @Nullable final String description, @Nullable final String allowedReferrer, @NonNull final String... services) throws ServiceException, DuplicateAliasException {
		return addKey(user, key, expiration, description, allowedReferrer, true, services);
	}

	/**
	 * Adds an AccessKey to the manager and, if requested, triggers a save operation.
	 *
	 * @param save Whether to save after adding.
	 * @return The added key.
	 * @throws DuplicateAliasException If another alias with the same value already exists.
	 * @throws ServiceException If the item is not valid.
	 */
	public final @NonNull AccessKey addKey(@NonNull final String user, @NonNull final String key, @NonNull final Date expiration, @Nullable final String description, @Nullable final String allowedReferrer, final boolean save, @NonNull final String... services) throws ServiceException, DuplicateAliasException {
		// ":" is rejected, presumably because it separates fields elsewhere, such as user:password
		// credentials.
		if(key.contains(":")) { throw new ServiceException("Keys may not contain the : character."); }
		final AccessKey ret = new AccessKey(secretKey, user, key, expiration, description, allowedReferrer, services);
		// putIfAbsent checks and inserts in one step, so two concurrent adds of the same key
		// cannot both succeed. The key is built before this, so validation errors leave the map
		// unchanged.
		if(entries.putIfAbsent(key, ret) != null) { throw new DuplicateAliasException("Key '"+key+"' already exists."); }
		recordAudit("Added", ret);
		if(save) { notifySync(); }
		return ret;
	}

	/**
	 * Stores an AccessKey under its key, replacing any existing one, and triggers a save operation.
	 *
	 * @return The stored key.
	 * @throws ServiceException If the item is not valid.
	 */
	public final @NonNull AccessKey replaceKey(@NonNull final String user, @NonNull final String key, @NonNull final Date expiration, @Nullable final String description, @Nullable final String allowedReferrer, @NonNull final String... services) throws ServiceException {
		final AccessKey ret = new AccessKey(secretKey, user, key, expiration, description, allowedReferrer, services);
		// Unlike addKey, this overwrites silently and has no ":" check.
		entries.put(key, ret);
		recordAudit("Replaced", ret);
		notifySync();
		return ret;
	}

	/**
	 * Generates a random value for an access key.
	 * This method checks for conflicts against all existing AccessKey
	 * values to ensure no conflicts occur.
	 *
	 * @return A unique alias value.
	 */
	public final @NonNull String generateKey() {
		@NonNull String newKey;
		// 15 alphanumeric characters; the loop retries while the value is already in use. Another
		// thread can still take the value before the caller stores it, which is why
		// createDiagnostics checks again with putIfAbsent.
		do { newKey = RandomStringUtils.random(15, 0, 0, true, true, null, RANDOM); }
		while(entries.containsKey(newKey));
		return newKey;
	}

	/**
	 * Removes an alias from the manager and triggers a save operation.
	 *
	 * @param key The key to remove.
	 * @return The removed AccessKey object, or null if no object
	 * matched the given key.
	 */
	public final @Nullable AccessKey removeKey(@NonNull final String key) {
		final AccessKey ret = entries.remove(key);
		// Nothing is audited or saved when the key was absent.
		if(ret != null) {
			recordAudit("Removed", ret);
			notifySync();
		}

		return ret;
	}

	/**
	 * Retrieves an AccessKey based on its key.
	 *
	 * @param key The unique key of the object to retrieve.
	 * @return The AccessKey defined by key, or null if no object has been assigned that key.
	 */
	public final @Nullable AccessKey getKey(@NonNull final String key) {
		return entries.get(key);
	}

	/**
	 * Creates and registers a diagnostics key with a unique generated value.
	 *
	 * @param accessManager
	 *
	 * @return The new alias.
	 */
	public final @NonNull LicenseKey2 createDiagnostics(@NonNull final AccessManager accessManager) {
		LicenseKey2 ret;
		// The loop repeats until putIfAbsent stores the new key, closing the gap between
		// generateKey and insertion.
		do { ret = new LicenseKey2(secretKey, "Diagnostics", generateKey(), accessManager); }
		while(entries.putIfAbsent(ret.key, ret) != null);
		return ret;
	}
}

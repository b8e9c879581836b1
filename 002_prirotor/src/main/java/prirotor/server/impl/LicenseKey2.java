package prirotor.server.impl;

import java.util.Collections;
import java.util.Set;

import javax.crypto.spec.SecretKeySpec;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.ConfigNode;

/**
 * An access key that grants access to all services of an access manager.
 */
public final class LicenseKey2 extends AccessKey {

	/**
	 * Services are read from the manager on each call, so they follow the live registry.
	 */
	private final AccessManager accessManager;

	/**
	 * Creates a new access key with the specified components.
	 * 
	 * @param key
	 *        the symmetric key.
	 * @param user
	 *        the user name associated with a key.
	 * @param id
	 *        a unique identifier for tracking the key.
	 * @param accessManager
	 *        the access manager whose services the key grants.
	 */

	LicenseKey2(final @NonNull SecretKeySpec key, final @NonNull String user, final @NonNull String id, final @NonNull AccessManager accessManager) {
		super(key, user, id);
		this.accessManager = accessManager;
	}

	@Override
	public final @Nullable ConfigNode toConfigNode() {
		// Returns null, so this key has no configuration form and is never written out.
		return null;
	}

	@Override
	public final @NonNull Set<String> getServices() {
		// Reflects every registered service name at the time of the call; the view cannot be
		// modified.
		return Collections.unmodifiableSet(this.accessManager.getServices().keySet());
	}

	@Override
	public final boolean matchesService(@Nullable String service) {
		// Matches any service, including null.
		return true;
	}
}

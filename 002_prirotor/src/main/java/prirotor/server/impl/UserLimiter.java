package prirotor.server.impl;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import prirotor.server.impl.AccessManager.AccessResult;

/**
 * Container object for managing access to a single service.
 */
public final class UserLimiter {

	/** Metadata for a user of this service. */
	static final class UserEntry {

		/**
		 * The last time (in milliseconds since midnight, January 1, 1970
		 * UTC) that this user accessed the service.
		 */
		public long lastSeen;

		/** The hostname of the user. */
		public String hostname;

		/** The key that the user is using. */
		private String key;

		/** The referer of the user. */
		private String referer;

		/** The source system of the user. */
		private String source;

		/**
		 * Creates a new user entry for the specified user.
		 * 
		 * @param lastSeen
		 *        the last time (in milliseconds since midnight, January 1,
		 *        1970 UTC) that this user accessed the service.
		 * @param hostname
		 *        the hostname of the user.
		 * @param key
		 *        the key that the user is using.
		 * @param referer
		 *        the referer of the user.
		 * @param source
		 *        the source system of the user.
		 */
		public UserEntry(final long lastSeen, final String hostname, final String key, final String referer, final String source) {
			this.lastSeen = lastSeen;
			this.hostname = hostname;
			this.key = key;
			this.referer = referer;
			this.source = source;
		}
	}

	/** The name of the service governed by this container. */
	public String id;

	/** The maximum number of users. */
	private int maxUsers;

	/** A map of all users using the service, keyed by key. */
	private Map<String, ArrayList<UserEntry>> usersByKey = new ConcurrentHashMap<String, ArrayList<UserEntry>>();

	/**
	 * Creates a new user container using the meta service provided. Metadata
	 * will be extracted from the specified meta service and added to the
	 * container.
	 * 
	 * @param service
	 *        a meta service governing this service's access.
	 */
	public UserLimiter(final MetaService service) {
		this.id = service.getName();
		// Defaults to 2 concurrent hosts per key when "users" is not configured.
		this.maxUsers = service.config.getValue("users", 2); //$NON-NLS-1$
	}

	/**
	 * Checks whether the specified user adheres to the user restrictions for
	 * this service.
	 * 
	 * @param key
	 *        the key being used by the user.
	 * @param hostname
	 *        the hostname of the user.
	 * @param source
	 *        the source system of the user.
	 * @return {@link AccessResult#OK} if the user is accepted;
	 *         {@link AccessResult#BAD_HOSTNAME} if no hostname is given; or
	 *         {@link AccessResult#TOO_MANY_USERS} if there are too many users
	 *         of the key.
	 */
	public final AccessManager.AccessResult checkUserLimit(final String key, final String hostname, final String source) {
		// Limits apply only to the source "server", matched case-insensitively; all other sources
		// pass. A null source throws NullPointerException.
		if (!source.equalsIgnoreCase("server")) { //$NON-NLS-1$
			return AccessResult.OK;
		}
		if (hostname == null) {
			return AccessResult.BAD_HOSTNAME;
		}

		if (this.usersByKey.containsKey(key)) {
			final ArrayList<UserEntry> list = this.usersByKey.get(key);
			boolean found = false;
			for (final UserEntry ue : list) {
				// Hosts are compared case-insensitively; a host that is already listed is never
				// counted against the limit.
				if ((ue.hostname != null) && (ue.hostname.equalsIgnoreCase(hostname))) {
					found = true;
					break;
				}
			}
			if (!found) {
				// get rid of records that have hit the timeout
				final long now = System.currentTimeMillis();
				// Entries idle for more than 30 minutes (1800000 ms) are dropped before counting,
				// which frees their slots.
				list.removeIf(keyEntry -> (now - keyEntry.lastSeen) > (30 * 60000));
				if (list.size() < this.maxUsers) {
					// The source is stored in the referer field and the literal "ip" in the source
					// field.
					list.add(new UserEntry(System.currentTimeMillis(), hostname, key, source, "ip"));
					return AccessResult.OK;
				}
				else {
					return AccessResult.TOO_MANY_USERS;
				}
			}
			else {
				// The host was found in the first loop, so found2 is non-null here unless the list
				// changed in between.
				UserEntry found2 = null;
				for (final UserEntry ue : list) {
					if (ue.hostname.equalsIgnoreCase(hostname)) {
						found2 = ue;
						break;
					}
				}
				found2.lastSeen = System.currentTimeMillis();
				return AccessResult.OK;
			}
		}
		else {
			// The first host for a key is always accepted. The plain lists and the
			// containsKey-then-put sequence are not atomic under concurrent calls.
			final ArrayList<UserEntry> entries = new ArrayList<UserEntry>();
			entries.add(new UserEntry(System.currentTimeMillis(), hostname, key, source, "ip"));
			this.usersByKey.put(key, entries);
			return AccessResult.OK;
		}
	}
}

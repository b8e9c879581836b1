package prirotor.server.impl;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.RaveException;

/**
 * Loads access keys and checks for validity.
 */
public final class AccessManager extends ServiceMapBase {

	/**
	 * The logger name is fixed under the accessmodule package rather than this class's own
	 * package, so log configuration must target that name.
	 */
	public static final Logger LOG = LogManager.getLogger("prirotor.server.accessmodule.AccessManager");

	/**
	 * Fixed-size list from Arrays.asList; add and remove throw UnsupportedOperationException.
	 */
	public static final List<String> DEFAULT_SERVICES = Arrays.asList("webmap5", "map2", "geocode2", "geoanalytics", "route2");

	//
	// configuration
	//
	private long keyTtlMillis = 21600000L;

	//
	// dynamic properties
	//

	/** The set of service types published by the server. */
	public final Set<String> publishedTypes;

	/** The cursor holding the key database. */
	public Cursor<KeyManager> keyCache;

	/** The cursor holding the LEF key cache. */
	public Cursor<KeyManager> lefCache;

	/** The current service map. */
	public Cursor<ServiceMap> serviceRegistry;

	/** The diagnostic key. */
	public @NonNull LicenseKey2 diagnosticKey;

	/** An object for logging accesses. */
	public @Nullable AbstractLogWriter eventSink;

	/** The currently loaded license. */
	public @Nullable LicenseManager licenseHolder;

	/** An object used to load remote keys. */
	private final LefLoader lefLoader;

	/** An optional regular expression to match LEF keys against. */
	public Pattern lefFilter = null;

	{
		// Default stores so every cursor is usable before configure runs; configure replaces them.
		this.keyCache = ConfigStoreAdapter.wrap(new KeyManager());
		this.serviceRegistry = ConfigStoreAdapter.wrap(new ServiceMap());

		// Built from the default key store, so a key exists even if configure is never called;
		// configure regenerates it.
		this.diagnosticKey = this.keyCache.next().createDiagnostics(this);

		// Concurrent set because types are added and removed by publish calls that may overlap
		// with access checks.
		this.publishedTypes = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

		this.lefLoader = new LefLoader();
	}

	public AccessManager() {
	}

	/**
	 * Access result enum used for access checking functions.
	 */
	public enum AccessResult {
		/**
		 * The only constant whose isSuccess is true; every other result falls back to 403 with its
		 * own message.
		 */
		OK {
			@Override
			public final int getStatus() {
				return HttpServletResponse.SC_OK;
			}

			@Override
			public final boolean isSuccess() {
				return true;
			}
		}, KEY_NOT_FOUND {
			@Override
			public final @NonNull String getMessage() {
				return "Key not found.";
			}
		}, EXPIRED {
			@Override
			public final @NonNull String getMessage() {
				return "Key has expired.";
			}
		}, BAD_REFERER {
			@Override
			public final @NonNull String getMessage() {
				return "Access denied from this page.";
			}
		}, TOO_MANY_USERS {
			@Override
			public final @NonNull String getMessage() {
				return "Too many users using key.";
			}
		}, BAD_HOSTNAME {
			@Override
			public final @NonNull String getMessage() {
				return "Invalid hostname.";
			}
		}, BAD_SERVICE {
			@Override
			public final @NonNull String getMessage() {
				return "Unknown service/name or key is not allowed to use service.";
			}
		};

		/**
		 * Returns a copy, so callers may modify the array without affecting values().
		 */
		public static final AccessResult[] all() {
			return values().clone();
		}

		/**
		 * Sends an appropriate error for this result to the specified
		 * response object.
		 * 
		 * @param response
		 *        the HTTP response to send to.
		 * @exception IOException
		 *            if the error cannot be sent.
		 */
		public final void sendError(final @NonNull HttpServletResponse response) throws IOException {
			response.sendError(getStatus(), getMessage());
		}

		/**
		 * Default for all denial results; only OK overrides it with 200.
		 */
		public int getStatus() {
			return HttpServletResponse.SC_FORBIDDEN;
		}

		public @NonNull String getMessage() {
			return "";
		}

		public boolean isSuccess() {
			return false;
		}
	}

	/**
	 * Synchronized so the cursors and diagnostic key are swapped together. A ttlMillis of zero or
	 * less keeps the current key lifetime, which starts at six hours (21600000 ms).
	 */
	public final synchronized void configure(final @Nullable AbstractLogWriter eventSink, final @NonNull Cursor<KeyManager> keyCache, final @Nullable Cursor<KeyManager> lefCache, final @NonNull Cursor<ServiceMap> serviceRegistry, final long ttlMillis) {
		this.eventSink = eventSink;
		this.keyCache = keyCache;
		this.lefCache = lefCache;
		this.serviceRegistry = serviceRegistry;

		// Regenerated from the new key store so the diagnostic key belongs to the store now in
		// use.
		this.diagnosticKey = this.keyCache.next().createDiagnostics(this); // Refresh
		if (LOG.isInfoEnabled()) {
			LOG.info(String.format("Generated diagnostic key '%s'.", this.diagnosticKey.key)); // $NON-NLS-1$
		}

		if (ttlMillis > 0) {
			this.keyTtlMillis = ttlMillis;
		}

	}

	/**
	 * Publishes services provided by the modules of the specified server.
	 * 
	 * @param server
	 *        the server containing the modules to publish services for.
	 */
	public final void publishModules(final @NonNull PriroTorServer server) {
		// Clears all published types first, so only types republished later remain.
		this.publishedTypes.clear();
		for (ModuleHolder module : server.moduleManager.getModules()) {
			if (module.module != null) {
				// Publish services; errors are logged.
				try {
					// For each module this unpublishes its services and then calls onStart; a
					// runtime failure is logged and the loop moves on to the next module.
					unpublishModule(module.module.getName2());
					module.module.onStart();
				}
				catch (RuntimeException e) {
					LOG.error(String.format("Error publishing module '%s'.", module.module.getName2()), e); // $NON-NLS-1$
				}
			}
		}

	}

	/**
	 * Publishes a service type. Services of this type will be accepted by the
	 * service matching function.
	 * 
	 * @param type
	 *        the service type ({@code "module:service"}) to publish.
	 */
	public final void publishServiceType( final @NonNull String type) {
		this.publishedTypes.add(type);
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("Published service type '%s'.", type)); // $NON-NLS-1$
		}
	}

	/**
	 * Publishes a service to the services registry, replacing an existing
	 * service of the same name.
	 * 
	 * @param service
	 *        the full service coordinate to publish.
	 * @param refresh
	 *        if {@code true}, the server will be refreshed after publishing
	 *        the service.
	 */
	public final void publishService(final @NonNull String service, final boolean refresh) {
		// Any failure below is logged and not rethrown, so callers cannot tell whether publishing
		// succeeded.
		try {
			final FixedService mapEntry = new FixedService(service);
			try {
				// With refresh the entry is added through addService; otherwise insertService is
				// used. A duplicate alias is handled the same way in both paths.
				if (refresh) {
					this.serviceRegistry.next().addService(mapEntry);
				}
				else {
					this.serviceRegistry.next().insertService(mapEntry);
				}
			}
			catch (DuplicateAliasException e) {
				// Replace service
				LOG.warn(String.format("Replacing existing service with published service '%s'.", service)); // $NON-NLS-1$
				// A duplicate alias is replaced rather than rejected, so the last publisher of a
				// name wins.
				this.serviceRegistry.next().updateService(mapEntry);
			}
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Published service '%s'.", service)); // $NON-NLS-1$
			}
			if (refresh) {
				refresh();
			}
		}
		catch (RaveException | ConfigException2 | AliasLoopException e) {
			LOG.error(String.format("Could not publish service '%s'.", service), e); // $NON-NLS-1$
		}
	}

	/**
	 * Unpublishes all services and service types on behalf of the specified
	 * module, both registered and added by the specified module.
	 * 
	 * @param module
	 *        the name of the module to unpublish services for.
	 */
	public final void unpublishModule(final @NonNull String module) {

		try {
			// Clean up service type map
			this.publishedTypes.removeIf(type -> type.startsWith(module + ':'));

			// Only FixedService entries are removed. Entries that came from configuration stay
			// even when their module matches.
			for (ServiceIdentity entry : this.serviceRegistry.next().getEntries().values()) {
				if (entry instanceof FixedService && entry.getModule().equals(module)) {
					// Passing false defers the registry refresh to the single refresh call after
					// the loop.
					this.serviceRegistry.next().removeServiceEntry(entry.getId(), false);
				}
			}

			this.serviceRegistry.next().refresh();
		}
		catch (Exception e) {
			LOG.error(new StringBuilder("Failed to unpublish services for module ").append(module).toString(), e); // $NON-NLS-1$
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("Unpublished module '%s'.", module)); // $NON-NLS-1$
		}

		// Runs even when unpublishing failed, so dependent state is refreshed in every case.
		refresh();
	}

	/**
	 * Returns the services provided by this access manager.
	 * 
	 * @return a map of service names to service information objects.
	 */
	public final @NonNull Map<String, ServiceIdentity> getServices() {
		return this.serviceRegistry.next().getEntries();
	}

	/**
	 * Records access to a service (full service coordinate) from the
	 * specified request using the key associated with the request. This
	 * method will look up and append key information. The name of the
	 * service used for recording will be the full service coordinate.
	 * 
	 * @param request
	 *        the request to log.
	 * @param groupId
	 *        the group component of the service coordinate.
	 * @param artifactId
	 *        the name component of the service coordinate.
	 * @param version
	 *        the version component of the service coordinate.
	 * @param extract
	 *        the access count; the access is recorded with a count of one.
	 */
	public final void recordAccess(final @NonNull HttpServletRequest request, final @NonNull String groupId, final @NonNull String artifactId, final @NonNull String version, final int extract) {
		// The extract argument is ignored; access is always recorded with a count of one.
		recordAccessWithKey(request, groupId, artifactId, version, null, 1);
	}

	/**
	 * Records access to a service (full service coordinate) from the
	 * specified request using the specified key. This method will look up
	 * and append key information.
	 * 
	 * @param request
	 *        the request to log.
	 * @param groupId
	 *        the group component of the service coordinate.
	 * @param artifactId
	 *        the name component of the service coordinate.
	 * @param version
	 *        the version component of the service coordinate.
	 * @param key
	 *        the key to record service accesses with, or {@code null} to use
	 *        the key from the request.
	 * @param extract
	 *        the number of entries extracted for the response.
	 */
	public final void recordAccessWithKey(final @NonNull HttpServletRequest request, final @NonNull String groupId, final @NonNull String artifactId, final @NonNull String version, final @Nullable String key, final int extract) {
		if (this.eventSink != null) {
			// A null key falls back to the request's key parameter. An unknown key is logged with
			// its text up to the colon, and a known key is logged with its stored key name.
			final String useKey = (key == null) ? GeoUtils.getKeyParameter(request) : key;
			final AccessKey accessKey = findKey(useKey);
			sendAccessRecord(ArtifactUtil.toCoordinate(groupId, artifactId, version), (accessKey == null) ? null :
					accessKey.user, (accessKey == null) ? GeoUtils.stripAfterColon(useKey) : accessKey.key, request
					.getHeader("referer"), RequestUtils.getNormalizedClientAddress(request), extract);
		}
	}

	public final void sendAccessRecord(final @NonNull String service, final @Nullable String user, final @Nullable String key, final @Nullable String referer, final @Nullable String hostname, final int extract) {
		if (this.eventSink != null) {
			// The referer is reduced to its host before logging, and the count is passed as a
			// string.
			this.eventSink.log(service, user, key, RequestUtils.getOriginFromUrl(referer), hostname, String.valueOf(extract));
		}
	}

	/**
	 * Checks access to a service (full service coordinate) using the
	 * specified request and appropriate key extracted from the request.
	 * 
	 * @param request
	 *        an HTTP request carrying the key.
	 * @param groupId
	 *        the group component of the service coordinate.
	 * @param artifactId
	 *        the name component of the service coordinate.
	 * @param version
	 *        the version component of the service coordinate.
	 * @param record
	 *        {@code true} to log the access if permitted.
	 * @return the access result, indicating whether or not access is granted
	 *         and why.
	 */
	public final @NonNull AccessResult checkRequestAccess(final @NonNull HttpServletRequest request, final @NonNull String groupId, final @NonNull String artifactId, final @NonNull String version, final boolean record) {
		return checkAccess(GeoUtils.getKeyParameter(request), ArtifactUtil.toCoordinate(groupId, artifactId, version),
				request.getHeader("referer"), RequestUtils.getNormalizedClientAddress(request), record); //$NON-NLS-1$
	}

	/**
	 * Checks access to a service (full service coordinate) using the
	 * specified credentials.
	 * 
	 * @param key
	 *        the key used to access the service, optionally suffixed with a
	 *        colon and further data.
	 * @param service
	 *        the full service coordinate to check access to.
	 * @param referer
	 *        the {@code referer} HTTP header of the calling page.
	 * @param hostname
	 *        the remote hostname of the caller.
	 * @param record
	 *        {@code true} to log the access if permitted.
	 * @return the outcome of the check. If {@link AccessResult#isSuccess()}
	 *         is {@code false}, the status will indicate why access was
	 *         denied.
	 */
	public final @NonNull AccessResult checkAccess(final @Nullable String key, final @NonNull String service, final @Nullable String referer, final @Nullable String hostname, final boolean record) {
		// Only the part before the colon is logged, so any suffix after the key never reaches the
		// trace log.
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("Checking access for service '%s' with key '%s'.", service, //$NON-NLS-1$
					GeoUtils.stripAfterColon(key)));
		}
		// The key is looked up before the restriction check so that open services can still record
		// the caller's user.
		final AccessKey accessKey = findKey(key);
		// Unrestricted services return OK even for missing or expired keys.
		if (!isRestricted(service)) {
			// Service is not protected by any key, let anyone in
			if (record) {
				final String userName = (accessKey == null) ? null : accessKey.user;
				final String keyName = (accessKey == null) ? GeoUtils.stripAfterColon(key) : accessKey.key;
				sendAccessRecord(service, userName, keyName, referer, hostname, 1);
			}
			return AccessResult.OK;
		}
		if (accessKey == null) {
			// Key does not exist
			if (LOG.isTraceEnabled()) {
				LOG.trace(String.format("Key '%s' not found.", GeoUtils.stripAfterColon(key))); // $NON-NLS-1$
			}
			return AccessResult.KEY_NOT_FOUND;
		}
		if (!accessKey.isValid()) {
			// Key has expired
			if (LOG.isTraceEnabled()) {
				LOG.trace(String.format("Key '%s' has expired (%s).", GeoUtils.stripAfterColon(key), AccessKey
						.formatDate(accessKey.expiration))); //$NON-NLS-1$
			}
			return AccessResult.EXPIRED;
		}

		// The raw name is tried first, then its canonical form, then any service the key lists
		// that depends on the requested one.
		boolean serviceAuthorized = accessKey.matchesService(service);
		final String canonical = normalizeService(service);
		if (!serviceAuthorized && !service.equals(canonical)) {
			serviceAuthorized = accessKey.matchesService(canonical);
		}
		if (!serviceAuthorized) {
			for (String token : accessKey.getServices()) {
				serviceAuthorized = this.serviceRegistry.next().dependsOn(token, service);
				if (serviceAuthorized) {
					break;
				}
			}
		}
		if (!serviceAuthorized) {
			// Key does not have access to specified service
			if (LOG.isTraceEnabled()) {
				LOG.trace(String.format("Key '%s' does not have access to service '%s'.", GeoUtils.stripAfterColon(key),
						service)); // $NON-NLS-1$
			}
			return AccessResult.BAD_SERVICE;
		}
		// The referer is checked last, so a key that lacks the service reports BAD_SERVICE even
		// when its referer is also wrong.
		if (!accessKey.allowsReferrer(referer)) {
			// Caller referer is not allowed
			if (LOG.isTraceEnabled()) {
				LOG.trace(String.format("Key '%s' can not be used with referer '%s'.", GeoUtils.stripAfterColon(key), referer)); // $NON-NLS-1$
			}
			return AccessResult.BAD_REFERER;
		}
		if (record) {
			sendAccessRecord(service, accessKey.user, accessKey.key, referer, hostname, 1);
		}

		return AccessResult.OK;
	}

	/**
	 * Looks up a key, caching and loading as needed.
	 * 
	 * @param keyText
	 *        the key to load.
	 * @param expiration
	 *        the expiration time stamp to compare cached keys against.
	 * @return an access key representing the key if found; {@code null}
	 *         otherwise.
	 */
	private @Nullable AccessKey lookupLef(final @NonNull String keyText, final long expiration) {
		// Returns null when the serial fails lefFilter. Otherwise the result is a cached key
		// within its TTL, or whatever the loader returns.
		final AccessKey accessKey;
		// Strip spaces from the serial
		final String localKey = keyText.replace(" ", "");

		if (this.lefFilter != null) {
			final Matcher matcher = this.lefFilter.matcher(localKey);
			if (!matcher.matches()) {
				if (LOG.isDebugEnabled()) {
					LOG.debug(new StringBuilder("LEF serial '").append(localKey)
							.append("' denied, did not match LEF filter pattern.").toString()); //$NON-NLS-1$
				}
				return null;
			}
		}

		// Check if this key already has been loaded
		AccessKey foundAccess = this.lefCache.next().getKey(localKey);
		if (foundAccess != null) {
			final long accessEpoch = foundAccess.created.getTime();
			// Reload when the cached copy is older than the TTL, or when it was loaded before the
			// caller's expiration stamp and would still be cached after it. Example with a TTL of
			// 6 h: a key loaded at 10:00 and checked against an expiration of 12:00 is reloaded.
			if ((accessEpoch + this.keyTtlMillis < System.currentTimeMillis())
					|| ((accessEpoch < expiration) && (accessEpoch + this.keyTtlMillis > expiration))) {
				// We have a cached key and it has either timed out, or it was
				// loaded before the specified expiration time and is still
				// cached after it. Load from LEF again.
				this.lefCache.next().removeKey(localKey);
				foundAccess = null;
			}
		}

		// Key is not in memory, lookup using LEF cursor.
		final AccessKey newAccess = foundAccess != null ? foundAccess : this.lefLoader.load(localKey, this.lefCache);

		accessKey = newAccess;

		return accessKey;
	}

	/**
	 * Returns the full service coordinate for the specified service.
	 * 
	 * @param service
	 *        the alias or full coordinate to resolve.
	 * @return the full service coordinate of the service.
	 */
	
	public final @NonNull String getServiceUrl(final @NonNull String service) {
		return this.serviceRegistry.next().getCanonicalId(service);
	}

	/**
	 * Returns the service URL (full service coordinate) of the service with
	 * the specified name.
	 * 
	 * @param groupId
	 *        the group component of the service coordinate.
	 * @param artifactId
	 *        the name component of the service coordinate.
	 * @param version
	 *        the version component of the service coordinate.
	 * @return a service URL of the form {@code module:name:version}.
	 */
	
	public final @NonNull String resolveServiceUrl(final @NonNull String groupId, final @NonNull String artifactId, final @NonNull String version) {
		return getServiceUrl(ArtifactUtil.toCoordinate(groupId, artifactId, version));
	}

	/**
	 * Returns the full, unambiguous service coordinate for the specified
	 * service if it exists; otherwise the service is returned as is.
	 * 
	 * @param service
	 *        the alias or full coordinate of the service.
	 * @return the canonical coordinate of the service, or the unmodified
	 *         alias.
	 */
	private @NonNull String normalizeService(final @NonNull String service) {
		return this.serviceRegistry.next().resolveAlias(service);
	}

	/**
	 * Returns a set of services that the specified key is able to access.
	 * 
	 * @param key
	 *        the key whose services to list.
	 * @return a set of service ids accessible with the key.
	 */
	public final @NonNull Set<String> getAccessibleServices(final @Nullable String key) {
		// Starts from every service that requires a key, so the result is a superset even when the
		// key is null or unknown.
		final Set<String> result = new HashSet<String>(this.serviceRegistry.next().getKeyRequiredIds());
		AccessKey accessKey;
		if (key != null && (accessKey = findKey(key)) != null) {
			// Add the dependencies of services that this key lists
			for (String serviceId : accessKey.getServices()) {
				// Each listed service is expanded so that its dependencies are included too.
				result.addAll(this.serviceRegistry.next().expandIds(serviceId));
			}
		}
		return result;
	}

	/**
	 * Returns whether the service is restricted or not.
	 * 
	 * @param service
	 *        the service to check.
	 * @return {@code true} if the specified service is restricted to valid
	 *         keys; {@code false} if it is available to anyone.
	 */
	public final boolean isRestricted(final @NonNull String service) {
		// Aliases are resolved first, so an alias follows the same restriction as its target.
		return this.serviceRegistry.next().requiresKey(normalizeService(service));
	}

	/**
	 * Sets whether the specified service requires a key.
	 * 
	 * @param service
	 *        the service ID.
	 * @param requiresKey
	 *        whether to require the key.
	 * @exception WrappedServerException
	 *            if the service map cannot be saved.
	 */
	public final void updateServices(final @NonNull String service, final boolean requiresKey) throws WrappedServerException {
		final ServiceMap map = this.serviceRegistry.next();
		map.setRequiresKey(service, requiresKey);
		map.refresh();
		// Closing the cursor after the change lets the updated map be saved; WrappedServerException comes
		// from this close.
		this.serviceRegistry.close();
		refresh();
	}

	/**
	 * Looks up the access key for the specified key text, loading it from
	 * LEF if needed.
	 * 
	 * @param keyText
	 *        the key (possibly suffixed, see
	 *        {@link #lookupLef(String, long)}) to look up.
	 * @return the access key, or {@code null} if none was found.
	 */
	public final @Nullable AccessKey findKey(final @Nullable String keyText) {
		if (keyText == null) {
			// No key
			return null;
		}
		// Text after the colon carries an expiration stamp, which is used only to decide whether a
		// cached LEF key must be reloaded.
		final String lefSerial = GeoUtils.stripAfterColon(keyText);
		final long expiration = GeoUtils.parseTrailingLong(keyText);

		AccessKey result;

		// Look up in the local key database
		result = this.keyCache.next().getKey(lefSerial);
		// Lookup order: local database, then the loaded license's control number, then LEF. Only
		// the first match counts.
		if ((result == null) && (this.licenseHolder != null)) {
			final String licenseControl = this.licenseHolder.license.getControlNumber();
			if (licenseControl != null && licenseControl.equals(lefSerial)) {
				if (this.licenseHolder.license instanceof LefLicenseSource) {
					final LefLicenseSource lef = (LefLicenseSource)this.licenseHolder.license;
					AccessKey useKey;
					// A LEF license that produces a key is returned directly, skipping the LEF
					// lookup below.
					if ((useKey = LefLoader.fromLicense(lef.license, this.keyCache)) != null) {
						return useKey;
					}
				}
				// Fall back to a key that grants access to all services
				result = new LicenseKey2(new SecretKeySpec(new byte[] { 0 }, "dummy"), "License", licenseControl, this); //$NON-NLS-1$
			}
		}
		// LEF is tried only when a LEF cache is configured and the serial has the LEF format.
		if ((result == null) && (this.lefCache != null) && LefUtils.isSerialFormat(lefSerial)) {
			// Key does not exist, attempt to load it from LEF
			result = lookupLef(lefSerial, expiration);
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see ServiceMapBase#refresh()
	 */
	@Override
	public final void refresh() {
		super.refresh();
		this.serviceRegistry.next().refresh();
	}

}

/*
 * Periodically pulls key and service configuration from a remote access server over HTTP and loads
 * it into the local models. The constructor reads the remote URL, optional 'user:password'
 * credentials and an interval in minutes from the config node, then schedules syncAll on this
 * timer with no initial delay. Each run fetches keys, then services, sending the model's
 * last-modified timestamp; an HTTP 304 answer leaves that model untouched.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlParseException;

public final class AccessSyncTimer extends Timer {
	private static final Logger LOG = LogManager.getLogger("prirotor.server.accessmodule.RemoteAccessManager");
	public final @NonNull String baseUrl;
	private final @Nullable String authorization;
	private final @NonNull Cursor<KeyManager> keySource;
	private final @NonNull Cursor<ServiceMap> serviceSource;

	public AccessSyncTimer(@NonNull final Cursor<KeyManager> keySource, @NonNull final Cursor<ServiceMap> serviceSource, @NonNull final ConfigNode node, final boolean isRemote) throws LocatedConfigException {
		// The second argument makes the timer thread a daemon, so it does not keep the JVM alive.
		super("Access Sync", true);

		// baseUrl
		try { baseUrl = node.getValue("remoteUrl").replaceAll("/$", ""); }
		catch(final ConfigException2 ex) { throw new LocatedConfigException(node, ex.getMessage()); }

		// authorization
		authorization = node.getValue("remoteAuth", (String) null);
		// The pattern needs at least one character on each side of a colon, so 'admin:' and
		// ':secret' are rejected.
		if(authorization != null && !authorization.matches(".+:.+")) {
			final String msg = "Invalid value for remoteAuth. Needs to be in the form 'user:password'.";
			LOG.error(msg);
			throw new LocatedConfigException(node, msg);
		}

		this.keySource = keySource;
		this.serviceSource = serviceSource;
		// The interval is in minutes: the default 15 gives a period of 15 * 1000 * 60 = 900000 ms.
		final int interval = node.getValue("syncInterval", 15);
		super.scheduleAtFixedRate(new TimerTask() { @Override public final void run() { syncAll(); } }, 0L, interval * 1000 * 60);
	}

	/**
	 * Synchronized so a direct call cannot overlap a scheduled run. An IOException while fetching
	 * keys also skips services for that run.
	 */
	public synchronized final void syncAll() {
		if(LOG.isInfoEnabled()) { LOG.info("Synchronizing access data with server at: "+baseUrl); }
		try {
			syncResource("Keys", keySource);
			syncResource("Services", serviceSource);
		}
		catch(final IOException ex) {
			LOG.error("Error synchronizing data with remote access module.", ex);
		}
	}

	private <T extends ConfigurableMap<?>> void syncResource(@NonNull final String resourceName, @NonNull final Cursor<T> buffer) throws IOException {
		// The current model's lastModified value lets the server decide whether anything newer
		// exists.
		final @SuppressWarnings("null") String[] params = {"timestamp", String.valueOf(buffer.next().lastModified)};
		// A null resource is allowed in try-with-resources; closing is then skipped.
		try(InputStream configStream = fetch("get"+resourceName, params)) {
			if(configStream != null) {
				if(LOG.isInfoEnabled()) { LOG.info(String.format("Loading new '%s' from remote server.", resourceName.toLowerCase())); }
				buffer.next().load(configStream, baseUrl);
				buffer.close();
			}
			else if(LOG.isInfoEnabled()) {
				LOG.info(String.format("'%s' have not changed since last synchronization.", resourceName));
			}
		}
		catch(final ConfigException2 ex) {
			LOG.error("Error reading XML.", ex);
		}
		catch(final XmlParseException ex) {
			LOG.error("Error parsing XmlConfig.", ex);
		}
		catch(final WrappedServerException ex) {
			LOG.error(String.format("Error saving '%s'.", resourceName.toLowerCase()), ex);
		}
	}

	private @Nullable InputStream fetch(@NonNull final String path, @NonNull final String[] params) throws IOException {
		try {
			final String url = baseUrl+"/prirotor/access/api/"+path;
			final UrlBuilder builder = new UrlBuilder(url);
			final int count = 2;
			// With count 2 and step 2 this loop runs once, adding the single timestamp pair.
			for(int i=0; i<count; i+=2) { builder.addParam(params[0], params[1]); }
			final URL urlObj = new URL(builder.toString());
			final HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();

			// set headers
			conn.setRequestMethod("GET");
			conn.setDoInput(true);

			// set authorization header, if appropriate.
			if(authorization != null) {
				final String authValue = authorization;
				@SuppressWarnings("null")
				String authHeader = "Basic "+Base64Codec.getInstance().encode(authValue.getBytes(StandardCharsets.UTF_8));
				conn.setRequestProperty("Authorization", authHeader); 
			}

			conn.connect();
			// For other statuses, getInputStream throws IOException on error codes, which is
			// logged and rethrown below.
			if(conn.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) { return null; } // we do not trigger the client to drop data.
			else { return conn.getInputStream(); }
		}
		catch(final IOException ex) {
			LOG.error(String.format("Failed to request '%s' at '%s'.", path, baseUrl), ex);
			throw ex;
		}
	}
}

/*
 * Static helpers for the vector module: decoding and validating handle strings with a fixed key,
 * building the configured access controller by reflection, building the user tracker with its log
 * targets from configuration, and deciding whether a database is hidden for a method. Handles
 * decrypt to a buffer whose byte 9 must be 11 and whose database name starts at offset 12.
 */
package prirotor.server.impl;

import java.util.Date;
import java.util.Properties;

import javax.servlet.ServletException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import prirotor.misc.ConfigNode;
import prirotor.server.common.AccessController;
import prirotor.server.vectormodule.VectorServiceAccessController;

public final class VectorModuleUtils {
	
	// key used to encrypt and decrypt handles
	private final static byte[] handleKey = new byte[] {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
	
	/**
	 * Decodes the database name from a handle.
	 */
	public static String decodeHandle(String handle) throws ServletException {
		final HandleBuffer buffer;
		try {
			buffer = new HandleBuffer(handle, handleKey);
		} catch (Exception e) {
			throw new ServletException("Invalid handle");
		}
		// Needs more than 12 bytes and byte 9 equal to 11; the rest from offset 12 is the database
		// name.
		if (buffer.data.length <= 12 || buffer.data[9] != (byte) 11) {
			throw new ServletException("Invalid handle");
		}
		return buffer.readString(12, -1);
	}
	
	private final static Logger logger = LogManager.getLogger("prirotor.server.vectormodule.VectorModuleUtils");
	
	/**
	 * Checks run in order: null key, decryption, layout, type, then expiry, each with its own
	 * exception; only a handle passing all of them yields the name and the int at offset 5.
	 */
	public static HandleResult parseHandle(String key, short type) throws InvalidHandleException, AccessDeniedException {
		if (key == null) throw new InvalidHandleException("Invalid handle.");
		final HandleBuffer buffer;
		try {
			buffer = new HandleBuffer(key, handleKey);
		} catch (Exception e) {
			throw new InvalidHandleException("Invalid handle.");
		}
		if (buffer.data.length <= 12 || buffer.data[9] != (byte) 11) {
			throw new InvalidHandleException("Invalid handle.");
		}
		// Bytes 10 and 11 must hold the low and high bytes of type; e.g. type 0x0102 needs 2 then
		// 1.
		if (buffer.data[10] != (byte) type || buffer.data[11] != (byte) (type >> 8)) {
			throw new AccessDeniedException("Handle not valid for the specified IP.");
		}
		final int dno = buffer.readInt(5);
		final long expirationDate = buffer.readInt(1);
		Date expiry;
		final Date now = new Date();
		// Zero means no expiry; otherwise the value counts 65,535 ms units, so 1 is 65,535 ms
		// after the epoch, and a time before now is rejected.
		if (expirationDate != 0l && (expiry = new Date(expirationDate * 65535l)).before(now)) {
			if (logger.isDebugEnabled()) {
				logger.debug("Handle has expired, rejected, handle=" + key);
			}
			throw new AccessDeniedException("Handle has expired.");
		}
		final String databaseName = buffer.readString(12, -1);
		return new HandleResult(databaseName, dno);
	}
	
	public static byte[] getHandleKey() {
		return handleKey;
	}
	
	/**
	 * @param root the access controller configuration, or null if none is configured
	 * @param loader the class loader used to load the access controller class
	 * @return an instance of the configured access controller, or null if none is configured.
	 * @throws Exception
	 */
	public static Object createAccessController(ConfigNode root, ClassLoader loader) throws Exception {
		Object accessController = null;
		if (root == null) {
			logger.info("No plugin access controller in use.");
		} else {
			final String accessControllerClass = root.getValue("class", (String) null);
			try {
				// Any load or instantiation failure is logged and rethrown wrapped with its cause.
				accessController = loader.loadClass(accessControllerClass).newInstance();
			} catch (Exception e) {
				logger.warn("Dataset configuration invalid, failed to create access controller " + e.getClass().getName() + " (" + e.getMessage() + ")");
				throw new Exception("Failed to create access controller", e);
			}
			// The instance must implement one of the two controller interfaces; either kind then
			// gets the same Properties read from the config node.
			if (!(accessController instanceof AccessController)
					&& !(accessController instanceof VectorServiceAccessController)) {
				final String err = "Access controller is neither an AccessController nor a VectorServiceAccessController.";
				logger.error(err);
				throw new Exception(err);
			}
			// read the controller arguments
			final Properties args = new Properties();
			ServerUtils.readArguments(root, args);
			if (accessController instanceof AccessController) {
				((AccessController) accessController).config(args);
			} else {
				((VectorServiceAccessController) accessController).config(args);
			}
			logger.info("Access controller " + accessControllerClass + " is in use.");
		}
		return accessController;
	}
	
	public static UserTracker createAccessLog(ConfigNode config, int maxUsers) {
		UserTracker accessLog;
		final boolean trackUsers = config.getValue("trackUsers", true);
		// A plain UserTracker is used only when tracking is off and maxUsers is below 999; e.g.
		// trackUsers false with maxUsers 1000 still tracks.
		if (!trackUsers && maxUsers < 999) {
			accessLog = new UserTracker();
		} else {
			accessLog = new UserTrackingAccessLog(maxUsers);
		}
		// Request and tile logs each take their own file and optional format; a missing or empty
		// format leaves the tracker's own.
		accessLog.addRequestListener(getLogFile(config, "accessLogFile"));
		{
			final String accessLogFormat = config.getValue("accessLogFormat", (String) null);
			if (accessLogFormat != null && !accessLogFormat.isEmpty()) {
				accessLog.setUserColumns(accessLogFormat);
			}
		}
		accessLog.addTileListener(getLogFile(config, "accessLogFile2"));
		{
			final String accessLogFormat = config.getValue("accessLogFormat2", (String) null);
			if (accessLogFormat != null && !accessLogFormat.isEmpty()) {
				accessLog.setTileColumns(accessLogFormat);
			}
		}
		return accessLog;
	}
	
	private static Url getLogFile(ConfigNode root, String key) {
		final String str = root.getValue(key, "");
		// Blank or whitespace-only values mean no log file; others resolve against the config node
		// before parsing.
		if (StringUtils.trimToNull(str) == null) return null;
		final Url url = Url.parsePath(root.absolutePath(str));
		return url;
	}
	
	public static boolean isHidden(DatabaseInfo databaseInfo, String method) {
		final DatasetInfo dataset = databaseInfo.getDataset(method);
		// A hidden dataset hides the database; a detached database is hidden only when it has no
		// dataset for the method.
		if (dataset != null && dataset.hidden) return true;
		return databaseInfo.detached && dataset == null;
	}
}

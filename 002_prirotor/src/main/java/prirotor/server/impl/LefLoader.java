package prirotor.server.impl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Loads the access key of a LEF serial: the LEF is requested from the LEF servers
 * ({@link LefConnector}) and must pass its checksum; the key is the one held for the serial.
 */
final class LefLoader {

	private static final Logger LOG = LogManager.getLogger("prirotor.server.accessmodule.lef.LefLoader");

	/**
	 * @param serial the LEF serial without spaces.
	 * @param lefCache the keys loaded from LEF.
	 * @return the key, or null when the servers give no valid LEF for the serial.
	 */
	final @Nullable AccessKey load(@NonNull final String serial, @NonNull final Cursor<KeyManager> lefCache) {
		final String text;
		try {
			text = LefConnector.requestLef(serial, "1", "PriroTorServer", "PriroTorServer", false);
		} catch (final LefException e) {
			// A refused request is logged and yields null, the same as no LEF.
			LOG.warn("LEF request for '" + serial + "' refused: " + e.getMessage());
			return null;
		}
		// No text from the servers gives null without a log entry.
		if (text == null) {
			return null;
		}
		final LefParser parser = new LefParser();
		// A LEF that fails parsing, including its checksum, gives null.
		if (!parser.parse(text)) {
			LOG.warn("Invalid LEF received for '" + serial + "'.");
			return null;
		}
		return fromLicense(parser.response, lefCache);
	}

	/**
	 * @return the key held for the serial of the licence, or null.
	 */
	static @Nullable AccessKey fromLicense(@Nullable final LicenseBlock license, @NonNull final Cursor<KeyManager> keys) {
		if (license == null || license.header == null) {
			return null;
		}
		// Spaces are removed from the header, because keys are held by serials without spaces.
		return keys.next().getKey(license.header.replace(" ", ""));
	}
}

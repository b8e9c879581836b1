package prirotor.server.impl;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.ConfigNode;

/**
 * Eine Liste mit Nachschlagefehlern (fehlende Adressen und doppeldeutige Adressen)
 * ausgeben.
 */
public final class LookupFailureListener extends GeometryService {

	/**
	 * May be null; then processRow logs nothing.
	 */
	private final AbstractLogWriter listener;

	/**
	 * Konstruiert einen neuen Loskup-Fehler-Listener.
	 *
	 * @param     configDir             the configDir
	 * @param     configName            the configName
	 * @param     classLoader
	 * @param     listener             the listener or null to log nothing
	 * @throws     ConfigException2
	 * @throws     IOException
	 */
	public LookupFailureListener(@NonNull ConfigNode configDir, @NonNull String configName, @NonNull ClassLoader classLoader, @Nullable AbstractLogWriter listener) throws ConfigException2, IOException {
		super(configDir, configName, classLoader);

		this.listener = listener;
	}

	/**
	 * Only states 0 (unresolved) and 2 (ambiguous) are logged; all other states are ignored.
	 */
	@Override
	public final void processRow(LocationRecord record, String defaultLookupSrc) {
		// Falls das Feld nicht zugeordnet wurde (0) oder mehrdeutig ist (2), müssen wir einen Fehler ausgeben
		if (listener != null && (record.state == 0 || record.state == 2)) {
			String message;
			if (record.state == 0) {
				message = "Unresolved";
			} else {
				message = "Ambiguous";
			}

			listener.log("LocationLookup", "Failed", record.name, message, defaultLookupSrc);
		}
	}
}

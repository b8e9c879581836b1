package prirotor.server.impl;

import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Level;
import org.eclipse.jdt.annotation.NonNull;

import prirotor.misc.ConfigNode;

/**
 * The server's own settings, kept in config/ServerSettings.xml: log level and format, whether
 * modules without a saved state start, and the control number of a LEF licence.
 */
public final class ServerConfig implements ConfigLoader {

	/** Written under this object's lock; {@link #apply()} hands a change to the listeners. */
	Level logLevel = Level.INFO;

	private LogFormat logFormat = LogFormat.DEFAULT;

	private boolean autoStartModules = true;

	private String controlNumber = null;

	private final CopyOnWriteArrayList<Runnable> changeListeners = new CopyOnWriteArrayList<>();

	public final synchronized @NonNull Level getLogLevel() {
		return logLevel;
	}

	public final synchronized @NonNull LogFormat getLogFormat() {
		return logFormat;
	}

	public final synchronized boolean isAutoStartModules() {
		return autoStartModules;
	}

	public final synchronized String getControlNumber() {
		return controlNumber;
	}

	public final synchronized void setControlNumber(final String controlNumber) {
		this.controlNumber = controlNumber;
	}

	/** The listener runs on every {@link #apply()}. */
	public final void addChangeListener(@NonNull final Runnable listener) {
		changeListeners.add(listener);
	}

	/** Puts changed settings into effect. */
	public final void apply() {
		// Runs without the lock; the copy-on-write list lets listeners be added while this loop
		// runs.
		for (final Runnable listener : changeListeners) {
			listener.run();
		}
	}

	@Override
	public final synchronized void load(final ConfigNode config) throws ConfigException2 {
		if (!config.getName().equals("ServerSettings")) {
			throw new ConfigException2("The server settings must be configured using a \"ServerSettings\" configuration.");
		}
		// The current value is the default, so a key missing from the file keeps the setting that
		// was in effect.
		final String level = config.getValue("logLevel", logLevel.name());
		// With a null default, an unknown name gives null, so a wrong level fails the load instead
		// of quietly turning into another level.
		final Level parsedLevel = Level.toLevel(level, null);
		if (parsedLevel == null) {
			throw new ConfigException2("Unknown log level '" + level + "'.");
		}
		// An error on a later setting leaves this level already changed.
		logLevel = parsedLevel;
		final String format = config.getValue("logFormat", logFormat.name());
		try {
			// Upper-cased first, so the file may give the format name in any case.
			logFormat = LogFormat.valueOf(format.toUpperCase());
		} catch (final IllegalArgumentException e) {
			throw new ConfigException2("Unknown log format '" + format + "'.");
		}
		autoStartModules = config.getValue("autoStartModules", autoStartModules);
		controlNumber = config.getValue("controlNumber", controlNumber);
	}

	@Override
	public final synchronized ConfigNode getConfig() {
		// An unset control number is left out instead of being written as an empty value.
		return ConfigBuilder.create("ServerSettings")
			.setProperty("logLevel", logLevel.name())
			.setProperty("logFormat", logFormat.name())
			.setProperty("autoStartModules", Boolean.toString(autoStartModules))
			.setPropertyIfNotNull("controlNumber", controlNumber)
			.getNode();
	}
}

package prirotor.server.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;
import prirotor.misc.XmlParseException;

/**
 * Provides an abstraction of a map that is configurable from an XML
 * configuration.
 * 
 * @param <T>
 *        the type of objects that this map contains.
 */
public abstract class ConfigurableMap<T> extends ServiceMapBase implements ConfigLoader {

	/**
	 * The element defining a whole map.
	 */
	@NonNull
	private final String elementName;

	/** A map of entries, keyed by entry name/alias/id. */
	@NonNull
	protected final ConcurrentHashMap<String, T> entries;

	/** An optional sink to send events to. */
	@Nullable
	protected final AbstractLogWriter eventSink;

	/**
	 * A timestamp representing the last model change. Initialized to the
	 * current time.
	 */
	public long lastModified;

	/**
	 * Shares its monitor with load, so changes made during a load do not move lastModified.
	 */
	private final ModelListener modelListener = new ModelListener() {

		@Override
		public final void modelChanged() {
			synchronized (ConfigurableMap.this.modelListener) {
				// Timestamps are updated only while the listener is registered. load removes the
				// listener until it is done, so notifications during a load are ignored.
				if (ConfigurableMap.this.hasListener(this)) {
					ConfigurableMap.this.lastModified = System.currentTimeMillis();
				}
			}
		}
	};

	/**
	 * Creates a new configurable map for the specified element.
	 * 
	 * @param eventSink
	 *        an optional sink to send events to.
	 * @param elementName
	 *        the configuration element that is the container of the map
	 *        definition.
	 */
	public ConfigurableMap(final @Nullable AbstractLogWriter eventSink, final @NonNull String elementName) {
		this.eventSink = eventSink;
		this.elementName = elementName;
		this.entries = new ConcurrentHashMap<String, T>();
		this.lastModified = System.currentTimeMillis();
		addListener(this.modelListener);
	}

	/**
	 * Configures this map using the XML configuration read from the
	 * specified stream, and optionally logs the event.
	 * 
	 * @param stream
	 *        an input stream from which to read the configuration.
	 * @param path
	 *        the path where the configuration was loaded from.
	 * @exception ConfigException2
	 *            if the configuration is invalid.
	 * @exception XmlParseException
	 *            if the XML for the configuration could not be parsed.
	 * @exception IOException
	 *            if the file could not be loaded.
	 */
	public final void load(final @NonNull InputStream stream, final @NonNull String path) throws ConfigException2, XmlParseException, IOException {
		// The listener is removed while parsing so that the timestamp from the file wins, and added
		// back after, so later changes move it again.
		synchronized (this.modelListener) {
			removeListener(this.modelListener);
			try {
				load(new XmlConfig(stream, this.elementName));
			}
			finally {
				addListener(this.modelListener);
			}
			if (this.eventSink != null) {
				this.eventSink.log("Sync", path); // $NON-NLS-1$
			}
		}
	}

	/** Tells the listeners that the map has changed, which moves lastModified, and logs a sync event. */
	public final void notifySync() {
		refresh();
		if (this.eventSink != null) {
			this.eventSink.log("Sync"); // $NON-NLS-1$
		}
	}

	/** Stops the event sink; the map logs no events after this. */
	public final void close() {
		if (this.eventSink != null) {
			this.eventSink.stop();
		}
	}

	/**
	 * Returns an unmodifiable view of the entries of this configurable map.
	 * 
	 * @return a map of all the entries in this map.
	 */
	public final @NonNull Map<String, T> getEntries() {
		return Collections.unmodifiableMap(this.entries);
	}

	/**
	 * Returns the configuration of this map.
	 */
	@Override
	public final @NonNull ConfigNode getConfig() {
		final ConfigBuilder go = ConfigBuilder.create(this.elementName);
		// The timestamp is written out so that a later load restores the same lastModified.
		go.setProperty("time", String.valueOf(this.lastModified)); // $NON-NLS-1$
		// Write map configuration
		writeConfig(go);
		return go.getNode();
	}

	/**
	 * Performs a configuration on this map using the specified configuration.
	 * 
	 * @param config
	 *        a configuration element containing properties and nested
	 *        elements describing the map.
	 * @exception ConfigException2
	 *            if the configuration is invalid.
	 */
	@Override
	public final void load(final @Nullable ConfigNode config) throws ConfigException2 {
		// A null config throws NullPointerException here despite the annotation.
		if (!config.getName().equals(this.elementName)) {
			throw new LocatedConfigException(config, new StringBuilder("This configurable map must be configured using a '") //$NON-NLS-1$
					.append(this.elementName).append("' configuration.") //$NON-NLS-1$
					.toString());
		}
		// Entries are parsed before anything is cleared, so a parse error leaves the current
		// entries untouched.
		final List<T> newTokens = parseEntries(config);

		// The timestamp is optional and defaults to the current time.
		final String time = config.getValue("time", (String)null); // $NON-NLS-1$
		long src_time = System.currentTimeMillis();
		if (time != null) {
			try {
				src_time = Long.parseLong(time);
			}
			catch (final NumberFormatException e) {
				throw new LocatedConfigException(config, "Malformed timestamp."); // $NON-NLS-1$
			}
		}

		// Runs only after the timestamp has been validated, so a malformed time does not leave a
		// half-replaced map.
		applyEntries(newTokens, src_time);
	}

	/**
	 * Order matters: set the time, clear, replace, then refresh so that listeners see the complete
	 * new set.
	 */
	private void applyEntries(final @NonNull List<T> newEntries, final long newModificationTime) {

		// Set new modification time
		this.lastModified = newModificationTime;
		// Clear existing entries
		clearEntries();
		// Replace entries by parsed entries
		replaceEntries(newEntries);
		// Map has changed, propagate changes
		refresh();
		// Keep the loaded time even if a listener moved it during refresh
		this.lastModified = newModificationTime;
	}

	protected void clearEntries() {
		this.entries.clear();
	}

	/**
	 * Merges the specified configuration into the existing configuration.
	 * 
	 * @param config
	 *        the configuration to merge with the existing configuration.
	 * @throws ConfigException2
	 *         if the configuration is invalid.
	 */
	public final void mergeConfig(final @NonNull ConfigNode config) throws ConfigException2 {
		// Unlike load, this does not clear entries or change lastModified; existing names are kept
		// unless replaceEntries overwrites them.
		final List<T> newTokens = parseEntries(config);
		replaceEntries(newTokens);

		refresh();
	}

	/**
	 * Collects all elements with the specified name inside the specified
	 * parent configuration node.
	 * 
	 * @param parent
	 *        the parent node to search (may have the specified element as
	 *        name).
	 * @param elementName
	 *        the element to search for.
	 * @return a list of nodes matching the element name.
	 * @exception ConfigException2
	 *            if the configuration cannot be read.
	 */
	protected static @NonNull List<ConfigNode> collectNodes(final @NonNull ConfigNode parent, final @NonNull String elementName) throws ConfigException2 {
		// The matching sub-nodes come first and the parent itself is appended last when its name
		// matches.
		List<ConfigNode> nodes = new ArrayList<ConfigNode>(Arrays.asList(parent.getSubNodes(elementName)));
		// Add the config itself if its name matches the specified element
		if (parent.getName().equals(elementName)) {
			nodes.add(parent);
		}
		return nodes;
	}

	/**
	 * Returns whether the named entry is contained in the configurable map.
	 * 
	 * @param entryName
	 *        the entry name to check.
	 * @return {@code true} if the entry is contained in this map;
	 *         {@code false} otherwise.
	 */
	public final boolean contains(final @NonNull String entryName) {
		return this.entries.containsKey(entryName);
	}

	/**
	 * Creates entries from the specified configuration.
	 * 
	 * @param config
	 *        a configuration element containing properties and nested
	 *        elements describing the entries.
	 * @return a list of fully constructed entry objects.
	 * @exception ConfigException2
	 *            if the configuration is invalid.
	 */
	protected abstract @NonNull List<T> parseEntries(@NonNull ConfigNode config) throws ConfigException2;

	/**
	 * Writes this map to the specified builder.
	 * 
	 * @param builder
	 *        the builder to append configuration to.
	 */
	protected abstract void writeConfig(@NonNull ConfigBuilder builder);

	/**
	 * Adds the specified entries to this map.
	 * 
	 * @param newTokens
	 *        the entries to set.
	 */
	protected abstract void replaceEntries(@NonNull List<T> newTokens);

}

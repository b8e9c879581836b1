package prirotor.server.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.SharedResources;
import prirotor.misc.ConfigNode;

/**
 * Just a collection of potentially multiple GeocodingScheme objects.
 * Related GeocodingScheme objects may share data.
 */
public final class GeocodingSchemes implements GeocodingScheme.SchemeResolver
{
	public static final Logger LOG = LogManager.getLogger("prirotor.server.geocodemodule.GeocodingSchemes");

	public final Map<String,GeocodingScheme> schemes = new ConcurrentHashMap<>();

	private final String name;

	public final Cursor<AliasConfig> aliases;

	private final ClassLoader classLoader;

	private final SharedResources resources;

	String defaultScheme;

	/**
	 * Creates a base context for all geocoding schemes.
	 *
	 * @param name Base directory passed on to the schemes
	 * @param aliases Alias configuration cursor
	 * @param classLoader Classloader to be used by the datasets. If null, then the default classloader is used.
	 * @param resources System-wide resources.
	 */
	public GeocodingSchemes(@NonNull String name, @NonNull Cursor<AliasConfig> aliases, @Nullable ClassLoader classLoader,
			@NonNull SharedResources resources)
		throws ConfigException2
	{
		this.name = name;
		this.aliases = aliases;
		this.classLoader = classLoader;
		this.resources = resources; 
	}


	/**
	 * Loads a set of scheme objects from the given source.
	 * 
	 * @param source Data source
	 * @throws ConfigException2 if loading schemes fails
	 */
	public final void loadSchemes(@NonNull ConfigNode source) throws ConfigException2
	{
		// The default scheme is used when getScheme receives null.
		defaultScheme = source.getValue("defaultScheme", (String)null);
		for (ConfigNode n: source.getSubNodes("GeocodingScheme"))
		{
			String name = "";
			try
			{
				// An alias entry only registers the name mapping; no scheme object is built for
				// it.
				if (n.hasValue("aliasFor"))
				{
					name = n.getValue("name");
					String key = n.getValue("aliasFor");
					aliases.next().addAlias(name, new AliasEntry(key,name));
					LOG.info("Created alias "+name+" for "+key);
				}
				else
					loadScheme(n,null);
			}
			catch (Throwable t)
			{
				LOG.error("Failed to load scheme "+name+".",t);
			}
		}
	}

	/**
	 * Adds a scheme from given configuration data source to this collection of schemes.
	 *
	 * @param conf Data source from which the scheme configuration is loaded.
	 * @param name Forced name (if null, name is read from source).
	 * @throws Exception if the scheme can not be created
	 */
	public final void loadScheme(@NonNull ConfigNode conf, @Nullable String name) throws Exception
	{
		// loadOnDemand defaults to true and can be overridden again per scheme inside
		// GeocodingScheme.
		boolean loadOnDemand = conf.getValue("loadOnDemand", true);
		GeocodingScheme scheme = new GeocodingScheme(conf,name,this,this.name,loadOnDemand,classLoader,resources);
		// A scheme with an existing name replaces the earlier entry.
		schemes.put(scheme.name, scheme);
		LOG.info("Loaded scheme "+scheme.name);
	}

	@Override
	public final GeocodingScheme getScheme(@Nullable String name)
	{
		if (name == null)
			name = defaultScheme;
		if (name == null)
			return null;
		// Alias lookup happens after defaulting, so the default scheme name may itself be an
		// alias.
		String f = aliases.next().getAliasFor(name);
		if (f != null)
			name = f;
		return schemes.get(name);
	}

	@NonNull public final Collection<String> getSchemeNames()
	{
		// Returns a copy so callers can iterate while schemes change.
		return new ArrayList<>(schemes.keySet());
	}

	/**
	 * Releasing children is harmless since release() only frees resources for root schemes.
	 */
	public final void clearSchemes()
	{
		for (GeocodingScheme s:  schemes.values())
			s.release();
		schemes.clear();
	}

}

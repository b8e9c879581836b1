/*
 * Holds all web map configurations by name and resolves lookups through aliases. The constructor
 * first builds every "WebMap" config node, logging and skipping any that throw
 * LocatedConfigException. It then adds the given dynamic maps through loadWebMap, which may also
 * be called later. getWebMap, getAppletMap and getTiledMap all pass the name through the alias
 * resolver first.
 */
package prirotor.server.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import prirotor.RaveException;
import prirotor.misc.ConfigNode;

public final class WebMapRegistry
{
	private static final Logger logger = LogManager.getLogger("prirotor.server.webmapmodule.WebMapConfigs");

	public final ConcurrentHashMap<String, WebMapConfig> webMaps;
	private final AliasConfig aliasResolver;
	private final ServiceState appletFactory;
	private final TileService tiledFactory;
	public final boolean logAccess;

	public WebMapRegistry(final ConfigNode cfg, final ArrayList<MetaService> dynmaps,
			final AliasConfig aliasResolver, final ServiceState appletFactory, final TileService tiledFactory)
					throws Exception
	{
		this.aliasResolver = aliasResolver;
		this.logAccess = cfg.getValue("logAccess", false);
		this.webMaps = new ConcurrentHashMap<String, WebMapConfig>();

		this.appletFactory = appletFactory;
		this.tiledFactory = tiledFactory;

		for (final ConfigNode mapCfg : cfg.getSubNodes("WebMap"))
		{
			try
			{
				final WebMapConfig webMap = new WebMapConfig(mapCfg, appletFactory, tiledFactory);
				// put lets a later static node replace an earlier one with the same name.
				this.webMaps.put(webMap.name, webMap);
			}
			catch (final LocatedConfigException e)
			{
				final String name = mapCfg.getValue("name", "<unknown>");
				logger.error("Failed to initialize WebMap with name " + name + ".", e);
			}
		}

		if (dynmaps != null)
			for (final MetaService dynmap : dynmaps)
				loadWebMap(dynmap);
	}

	public void loadWebMap(final MetaService dynmap)
	{
		try
		{
			final WebMapConfig webMap = new WebMapConfig(dynmap.config, this.appletFactory, tiledFactory);
			// Dynamic maps are keyed by getName(), not by the name inside their config, and never
			// replace an entry. Because static maps load first, a dynamic map whose name is
			// already taken fails here.
			if (this.webMaps.putIfAbsent(dynmap.getName(), webMap) != null)
				throw new RaveException("WebMap with name '" + dynmap.getName() + "' already exists");
		}
		catch (final Exception e)
		{
			// Failures are not thrown; the message is stored in dynmap.error and a log line is
			// written.
			dynmap.error = e.getMessage();
			logger.error("Failed to initialize WebMap with name " + dynmap.getName() + ".");
		}
	}

	public final WebMapConfig getWebMap(final String name)
	{
		final String aliasResult = this.aliasResolver.getAliasFor(name);
		// An alias result takes precedence over the plain name; with no alias, the name itself is
		// the key.
		return this.webMaps.get(aliasResult != null ? aliasResult : name);
	}

	public final AppletMapConfig getAppletMap(final String name)
	{
		final WebMapConfig renderer = getWebMap(name);
		if (renderer != null)
			return renderer.appletMap;
		else
			return null;
	}

	public final PendingEntry getTiledMap(final String name)
	{
		final WebMapConfig renderer = getWebMap(name);
		if (renderer != null)
			return renderer.tiledMap;
		else
			return null;
	}

	public final Collection<String> getWebMapNames()
	{
		// The read-only view follows the live key set, so maps added later by loadWebMap appear in
		// it.
		return Collections.unmodifiableCollection(this.webMaps.keySet());
	}
}

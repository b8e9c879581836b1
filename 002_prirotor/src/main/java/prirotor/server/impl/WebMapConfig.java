/*
 * Builds one web map's settings from its config node: its name, a session timeout, and optional
 * applet and tiled map parts, each made from its own sub-node. Errors are rethrown as
 * LocatedConfigException, tied to the node that failed.
 */
package prirotor.server.impl;

import org.apache.commons.lang3.StringUtils;

import prirotor.misc.ConfigNode;

public final class WebMapConfig
{
	final String name;
	final long sessionTimeout;
	public AppletMapConfig appletMap = null;
	public PendingEntry tiledMap = null;

	public WebMapConfig(final ConfigNode cfg, final ServiceState appletFactory, final TileService tiledFactory)
			throws LocatedConfigException
	{
		final ConfigNode appletConfig;
		final ConfigNode tiledNode;

		try
		{
			this.name = cfg.getValue("name");
			appletConfig = cfg.getSubNode("AppletMap");
			tiledNode = cfg.getSubNode("TiledMap");
		}
		catch (final Exception e)
		{
			throw new LocatedConfigException(cfg, e.getMessage());
		}

		final String copyright = cfg.getValue("copyright", (String) null);

		final String timeout = cfg.getValue("sessionTimeout", "");
		// A blank or missing sessionTimeout gives 15 * 60 * 1000 = 900000 ms. A non-numeric value
		// throws NumberFormatException, which no try block here wraps.
		if (StringUtils.isNotBlank(timeout))
			this.sessionTimeout = Long.parseLong(timeout);
		else
			this.sessionTimeout = 15 * 60 * 1000;

		if (appletConfig != null)
		{
			try
			{
				this.appletMap = new AppletMapConfig(this.name, appletConfig, copyright, appletFactory);
			}
			catch (final Exception e)
			{
				throw new LocatedConfigException(appletConfig, e.getMessage());
			}
		}

		if (tiledNode != null)
		{
			try
			{
				this.tiledMap = new PendingEntry(tiledNode, tiledFactory, copyright);
			}
			catch (final Exception e)
			{
				throw new LocatedConfigException(tiledNode, e.getMessage());
			}
		}
	}
}

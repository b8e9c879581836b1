/*
 * Keeps per-alias referer access rules in a map keyed by alias name. It loads them from an
 * "AccessInfoMap" config node, writes them back in the same shape, and answers access checks.
 * checkAccess and getOrCreateAccessInfo share the map. A lookup for an unknown alias adds an empty
 * entry with no sites and non-referred requests denied, and getConfig then writes that entry out
 * too.
 */
package prirotor.server.impl;

import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

import prirotor.misc.ConfigNode;

public final class AccessInfoMapConfig implements ConfigLoader
{
	private final HashMap<String, AliasAccessInfo> accessInfos;

	public AccessInfoMapConfig()
	{
		this.accessInfos = new HashMap<String, AliasAccessInfo>();
	}

	@Override
	public final void load(final ConfigNode cfg) throws ConfigException2
	{
		if (!cfg.getName().equals("AccessInfoMap"))
			throw new ConfigException2("This configurable map must be configured "
					+ "using a \"AccessInfoMap\" configuration.");

		for (final ConfigNode aliasAccessCfg : cfg.getSubNodes("AccessInfo"))
		{
			final AliasAccessInfo access = new AliasAccessInfo(aliasAccessCfg);
			// A later AccessInfo with the same name replaces the earlier one in the map.
			this.accessInfos.put(access.name, access);
		}
	}

	@Override
	public final ConfigNode getConfig()
	{
		final ConfigBuilder cfg = ConfigBuilder.create("AccessInfoMap");
		for (final AliasAccessInfo access : this.accessInfos.values())
		{
			final ConfigBuilder onc = cfg.createChild("AccessInfo");
			onc.setProperty("name", access.name);
			onc.setProperty("allowNotReferred", Boolean.toString(access.allowNotReferred));
			for (final AllowedSite site : access.allowedSites)
			{
				final ConfigBuilder ac = ConfigBuilder.create("AllowedSite");
				ac.setProperty("prefix", site.prefix);
				// The expiry is written with formatHttpDate, the format AllowedSite's config
				// constructor reads back with parseHttpDate, so a load and save round-trip keeps
				// it.
				ac.setProperty("expireDate", HttpDates.formatHttpDate(site.expireTime));
				ac.setProperty("comment", site.comment);
				onc.setNode(ac.getNode());
			}
		}
		return cfg.getNode();
	}

	// Returns 1 when access is allowed, 2 when it is denied and 3 when the matching rule has expired.
	public final int checkAccess(final String alias, final String referer)
	{
		final AliasAccessInfo info = getOrCreateAccessInfo(alias);
		if (StringUtils.isBlank(referer))
		{
			if (info.allowNotReferred)
				return 1;
			else
				return 2;
		}

		for (final AllowedSite allowedSite : info.allowedSites)
		{
			if (referer.startsWith(allowedSite.prefix))
			{
				if (allowedSite.expireTime < new Date().getTime())
					return 3;
				else
					return 1;
			}
		}

		return 2;
	}

	final AliasAccessInfo getOrCreateAccessInfo(final String alias)
	{
		if (alias == null)
			return null;

		AliasAccessInfo info = this.accessInfos.get(alias);
		if (info == null)
		{
			info = new AliasAccessInfo(alias);
			this.accessInfos.put(alias, info);
		}
		return info;
	}
}

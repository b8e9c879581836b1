/*
 * Holds one alias's access rules: its name, an ordered list of allowed sites that checkAccess
 * scans first-match, and whether requests with a blank referer are allowed.
 */
package prirotor.server.impl;

import java.util.ArrayList;
import java.util.List;

import prirotor.misc.ConfigNode;

public final class AliasAccessInfo
{
	public final String name;
	public final List<AllowedSite> allowedSites = new ArrayList<AllowedSite>();
	public boolean allowNotReferred = false;

	AliasAccessInfo(final ConfigNode cfg) throws ConfigException2
	{
		this.name = cfg.getValue("name");
		// A missing allowNotReferred defaults to false. Sites are added in config order, which is
		// also their match order.
		this.allowNotReferred = cfg.getValue("allowNotReferred", false);

		for (final ConfigNode site : cfg.getSubNodes("AllowedSite"))
			this.allowedSites.add(new AllowedSite(site));
	}

	AliasAccessInfo(final String name)
	{
		this.name = name;
	}
}

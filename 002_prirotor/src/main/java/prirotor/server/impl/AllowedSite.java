/*
 * Access rule made of a trimmed URL prefix, an expiry stored as epoch milliseconds, and a comment
 * that is never null. It can be built from a config node or from plain values.
 */
package prirotor.server.impl;

import java.util.Date;

import prirotor.misc.ConfigNode;

public final class AllowedSite
{
	final String prefix;
	final long expireTime;
	final String comment;

	public AllowedSite(final ConfigNode cfg) throws ConfigException2
	{
		this(cfg.getValue("prefix"), HttpDates.parseHttpDate(cfg.getValue("expireDate")), cfg.getValue("comment", ""));
	}

	public AllowedSite(final String prefix, final Date expireDate, final String comment)
	{
		this.prefix = prefix.trim();
		this.expireTime = expireDate.getTime();
		this.comment = comment != null ? comment : "";
	}

	/**
	 * Returns a fresh Date on each call, so callers cannot change the stored expiry through it.
	 */
	public final Date getExpireDate()
	{
		return new Date(this.expireTime);
	}
}

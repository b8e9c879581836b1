/*
 * HTTP endpoint that adds an allowed-site rule to an alias. GET and POST both go through doPost,
 * which requires an alias parameter and looks it up in the access-info store, creating an empty
 * entry if absent. For command "add" it parses the prefix, an optional comment and an optional
 * expiry, and appends the rule. It then calls close() on the store and answers with an empty JSON
 * response. Errors are logged and returned as JSON carrying a code and an HTTP status.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class AliasAdminServlet extends HttpServlet
{
	private static final Logger logger = LogManager.getLogger("prirotor.server.admin.Aliases");

	private final Cursor<AccessInfoMapConfig> accessInfoStore;

	/**
	 * SimpleDateFormat is not thread-safe, so this shared instance is used only inside a
	 * synchronized block.
	 */
	private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	public AliasAdminServlet(final Cursor<AccessInfoMapConfig> accessInfoStore)
	{
		this.accessInfoStore = accessInfoStore;
	}

	@Override
	public final void doGet(final HttpServletRequest req, final HttpServletResponse resp)
			throws ServletException, IOException
	{
		doPost(req, resp);
	}

	@Override
	public final void doPost(final HttpServletRequest req, final HttpServletResponse resp)
			throws ServletException, IOException
	{
		final String cmd = req.getParameter("command");

		final String alias = req.getParameter("alias");
		if (alias == null)
		{
			sendError(req, resp, "PARAM_ERROR", "Missing parameter: alias", HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		// The lookup runs before the command is checked, so a request with no command or any other
		// command still adds an empty entry for a new alias.
		final AliasAccessInfo access = this.accessInfoStore.next().getOrCreateAccessInfo(alias);

		if ("add".equals(cmd))
		{
			final AllowedSite allowedSite = parseAllowedSite(req, resp);
			if (allowedSite == null)
				return;
			if (logger.isDebugEnabled())
				logger.debug("Adding allowed site " + allowedSite.prefix + " for " + alias + " via http.");
			// Appended at the end, the new rule matches only after every existing rule in
			// first-match order.
			access.allowedSites.add(allowedSite);

			try
			{
				// The rule is already in the in-memory list when close() runs. A
				// WrappedServerException from close() is answered with a 500 error.
				this.accessInfoStore.close();
				final StructuredWriter writer = ServerUtils.createResponse(req, resp, "json", "UTF-8", true);
				writer.finish();
			}
			catch (final WrappedServerException e)
			{
				sendError(req, resp, "INTERNAL_ERROR", "Could not save new alias!", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			}
		}
	}

	private static AllowedSite parseAllowedSite(final HttpServletRequest req, final HttpServletResponse resp)
			throws IOException
	{
		final String allowedSite = req.getParameter("prefix");
		final String comment = req.getParameter("comment");

		if (allowedSite == null)
		{
			sendError(req, resp, "PARAM_ERROR", "Missing parameter: prefix", HttpServletResponse.SC_BAD_REQUEST);
			return null;
		}

		final Date expire;
		final String expireStr = req.getParameter("expire");
		if (expireStr == null)
		{
			// A missing expire parameter gives a far-future expiry rather than no expiry.
			expire = HttpDates.farFutureDate();
		}
		else
		{
			try
			{
				synchronized (dateFormat)
				{
					// Parsed in the server's default time zone as midnight. "2030-01-01" therefore
					// makes checkAccess treat the rule as expired from the start of that day.
					expire = dateFormat.parse(expireStr);
				}
			}
			catch (ParseException e)
			{
				sendError(req, resp, "PARAM_ERROR", "Wrong date format, should be \"yyyy-MM-dd\"",
						HttpServletResponse.SC_BAD_REQUEST);
				return null;
			}
		}

		return new AllowedSite(allowedSite, expire, comment);
	}

	private static void sendError(final HttpServletRequest req, final HttpServletResponse resp, final String code,
			final String msg, final int httpCode)
					throws IOException
	{
		final StructuredWriter w = ServerUtils.createResponse(req, resp, "json", "UTF-8", true);
		logger.error(msg);
		w.writeError(code, msg, httpCode);
	}
}

/*
 * Builds the template model for a web map's diagnostics page and keeps the shared pre-check URL
 * filter in step with whether diagnostics are enabled for that map. For an enabled map, the page's
 * base URL is added to the filter's allowed prefixes. For a disabled map, it is removed and the
 * request gets 403. A name that resolves to no web map gives 404; otherwise the model carries the
 * name and a debug flag.
 */
package prirotor.server.impl;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class DiagnosticsPagesServlet extends ServletBase
{
	private static final Logger logger = LogManager
			.getLogger("prirotor.server.webmapmodule.WebMapDiagnosticsPagesServlet");

	private final WebMapRegistry webMaps;
	private final DiagnosticsPagesSettings aliasAccess;
	private final AccessState diagnostics;

	public DiagnosticsPagesServlet(final WebMapRegistry webMaps, final DiagnosticsPagesSettings aliasAccess,
			final AccessState diagnostics, final boolean v1Compat)
	{
		super("/prirotor/server/webmapmodule/diagnostics_pages/name/html/", v1Compat);
		this.webMaps = webMaps;
		this.aliasAccess = aliasAccess;
		this.diagnostics = diagnostics;
	}

	@Override
	public final Map<String, Object> buildModel(final HttpServletRequest req, final String cfgname)
			throws HttpStatusException
	{
		final String reqUrl = req.getRequestURL().toString();
		final String url = reqUrl.substring(0, reqUrl.lastIndexOf(cfgname + "/")) + cfgname;

		if (this.aliasAccess.isEnabled(cfgname))
		{
			final BaseAccessController urlFilter = this.diagnostics.preCheck;
			if (BaseAccessController.log.isDebugEnabled())
				BaseAccessController.log.debug("allow diagnostic pages with url: " + url);
			// The prefix is added before the map is looked up, so it stays in the filter even when
			// the lookup below ends in 404.
			urlFilter.allowedPrefixes.add(url);
		}
		else
		{
			final BaseAccessController urlFilter = this.diagnostics.preCheck;
			if (BaseAccessController.log.isDebugEnabled())
				BaseAccessController.log.debug("forbid diagnostic pages with url: " + url);
			urlFilter.allowedPrefixes.remove(url);
			logger.warn("Trying to access diagnostics page that is disabled.");
			throw new HttpStatusException(HttpServletResponse.SC_FORBIDDEN);
		}

		final WebMapConfig renderer = this.webMaps.getWebMap(cfgname);
		if (renderer == null)
		{
			logger.warn("Can't get diagnostics page since a configuration named " + cfgname + "does not exist.");
			throw new HttpStatusException(HttpServletResponse.SC_NOT_FOUND);
		}
		// Only "true" in any letter case turns debug on; a missing parameter leaves it off.
		final boolean debug = "true".equalsIgnoreCase(req.getParameter("debug"));

		final Map<String, Object> model = new HashMap<String, Object>();
		model.put("mapConfigurationName", cfgname);
		model.put("debug", debug);
		return model;
	}
}

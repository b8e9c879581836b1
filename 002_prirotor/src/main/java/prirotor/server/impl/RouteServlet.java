/*
 * Answers routing requests over HTTP: it sets CORS and no-cache headers, picks a response writer
 * from the format and callback parameters, reads an optional XML body on POST, checks access for
 * the requested service and key, and then dispatches the path info as a command to that service's
 * RouteEngine. Successful calls are recorded against the key, with the count returned by the
 * multi-item commands; failures go out through the same writer as coded errors.
 */
package prirotor.server.impl;

import com.mivalor.route.RouteEngine;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.XmlConfig;
import prirotor.misc.XmlParseException;
import prirotor.server.route2module.Route2Module;

public final class RouteServlet extends HttpServlet
{
	private final Map<String, RouteService> routeServices;
	private final Route2Module module;

	public RouteServlet(final @NonNull Route2Module module)
	{
		this.module = module;
		// A read-only view of the module's routes, so lookups see later changes to that map but
		// cannot modify it.
		this.routeServices = Collections.unmodifiableMap(this.module.routes);
	}

	@Override
	protected final void doGet(final HttpServletRequest rq, final HttpServletResponse rs) throws ServletException, IOException
	{
		// GET and POST share one handler; only POST reads a body.
		doPost(rq, rs);
	}

	@Override
	protected final void doPost(final HttpServletRequest rq, final HttpServletResponse rs) throws ServletException, IOException
	{
		RequestUtils.setCorsHeaders(rs, "*", "GET,POST");
		rs.setHeader("Cache-Control", "no-cache");

		final String pFormat = rq.getParameter("format");

		final GeoResponseWriter out;
		try
		{
			out = new GeoResponseWriter(pFormat, rs, rq.getParameter("callback"));
		}
		catch (Exception e)
		{
			// No writer exists yet, so format errors go out as a plain HTTP 400.
			rs.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
			return;
		}

		XmlConfig rootConfig = null;
		if ("POST".equals(rq.getMethod()))
		{
			try
			{
				rootConfig = new XmlConfig(rq.getInputStream(), null);
			}
			catch (XmlParseException e)
			{
				out.writeError("FAILED_ROUTE", e.getMessage(), 400);
				return;
			}
		}

		// Values from the posted body serve as defaults for the request parameters; with neither,
		// the service is default and the key is empty.
		final String pService = readParameter("service", rq, rootConfig, "default");
		if (pService == null)
		{
			out.writeError("PARAM_ERROR", "Missing service parameter.", 400);
			return;
		}
		
		final String pKey = readParameter("key", rq, rootConfig, "");

		final AccessManager accessManager = this.module.getServer().getAccessServices(); 
		// Access is checked before the service lookup, and a denial sends back the access result's
		// own message and status.
		final AccessManager.AccessResult access = accessManager.checkAccess(pKey, ArtifactUtil.toCoordinate("route2", "route", pService), rq.getHeader("referer"), RequestUtils.getClientAddress(rq), false);
		if (!access.isSuccess())
		{
			out.writeError("ACCESS_DENIED", access.getMessage(), access.getStatus());
			return;
		}

		// The service name is resolved through the access manager before the map lookup.
		final RouteService s = routeServices.get(accessManager.resolveServiceUrl("route2", "route", pService));
		if (s == null)
		{
			out.writeError("NO_SERVICE", "Could not find route service '" + pService + "'.", 400);
			return;
		}

		final String command = RequestUtils.getTrimmedPathInfo(rq);

		final MemoryConfigNode params = buildParameters(rq);
		try
		{
			final RouteEngine engine = s.engine;
			// Both capitalisations are accepted for the multi-word commands; usage is recorded
			// only after the engine call returns.
			switch (command)
			{
			case "route":
				engine.route(params, out);
				accessManager.recordAccessWithKey(rq, "route2", "route", pService, pKey, 1);
				break;
			case "distanceMatrix":
			case "distancematrix":
				// A posted body, when present, replaces the request parameters as the matrix
				// input.
				engine.matrix(rootConfig == null ? params : rootConfig, out);
				accessManager.recordAccessWithKey(rq, "route2", "route", pService, pKey, 1);
				break;
			case "routes":
				// routes and travelAreas need a posted body; without one the thrown Exception is
				// reported as INTERNAL_ERROR with status 500.
				if (rootConfig == null) throw new Exception("Tried to use 'routes' without posting any data.");
				final int routeCount = engine.routes(rootConfig, out);
				accessManager.recordAccessWithKey(rq, "route2", "route", pService, pKey, routeCount);
				break;
			case "travelarea":
			case "travelArea":
				engine.travelArea(params, out);
				accessManager.recordAccessWithKey(rq, "route2", "route", pService, pKey, 1);
				break;
			case "travelareas":
			case "travelAreas":
				if (rootConfig == null) throw new Exception("Tried to use 'travelAreas' without posting any data.");
				final int areaCount = engine.travelAreas(out, rootConfig);
				accessManager.recordAccessWithKey(rq, "route2", "route", pService, pKey, areaCount);
				break;
			default:
				out.writeError("NO_SERVICE", "Undefined command " + command, 400);
			}
		}
		catch (ConfigException2 e)
		{
			out.writeError("PARAM_ERROR", e.getMessage(), 400);
		}
		catch (Throwable t)
		{
			out.writeError("INTERNAL_ERROR", t.getMessage(), 500);
		}
	}

	/**
	 * Copies each request parameter's first value into a fresh node named Parameters.
	 */
	private static MemoryConfigNode buildParameters(final @NonNull HttpServletRequest rq)
	{
		final MemoryConfigNode params = new MemoryConfigNode("Parameters");
		final Enumeration<String> parameterNames = rq.getParameterNames();
		while (parameterNames.hasMoreElements())
		{
			final String pName = parameterNames.nextElement();
			params.putValue(pName, rq.getParameter(pName));
		}
		return params;
	}

	private static @Nullable String readParameter(final @NonNull String name, final @NonNull HttpServletRequest rq, final @Nullable XmlConfig doc, final @Nullable String def)
	{
		final String paramDefault = doc == null ? def : doc.getValue(name, def);
		return RequestUtils.getParameterOrDefault(rq, name, paramDefault);
	}
}

/*
 * Builds an HTML map page by checking the center and a single size parameter, then resolving the
 * map producer as the other map servlets do. It then loads a page template and replaces its
 * placeholders with a GetMap image URL and with MapPage links that pan and zoom. Templates are
 * cached per style name in a static map shared by all instances. Extra request parameters travel
 * in every generated URL, so a client's options persist while it navigates.
 */
package prirotor.server.impl;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Generates an HTML map page from a style file, filling in the GetMap image URL and the links for panning and zooming. Parameters
 * other than the reserved ones are passed on to all generated URLs.
 */
public final class MapPageServlet extends HttpServlet {
	/**
	 * These are rebuilt for each generated URL, so they are left out of the extra parameters.
	 */
	private static final String[] RESERVED_PARAMS = { "name", "style", "geox", "geoy", "geoh", "geow" };

	/**
	 * Shared by all servlet instances and guarded by locking on itself; an entry is never removed
	 * or reloaded, and a failed load is not stored, so it is tried again on the next request.
	 */
	private static final HashMap<String, MapPageStyle> styleCache = new HashMap<>();

	private static final Logger LOG = LogManager.getLogger("prirotor.server.mapmodule.mapproducer.MapPage");

	private final MapProducers producers;

	private final File styleDir;

	private final BaseAccessController aliases;

	private final AccessManager accessChecker;

	public MapPageServlet(final MapProducers producers, final File styleDir, final BaseAccessController aliases,
			final AccessManager accessChecker) {
		this.producers = producers;
		this.styleDir = styleDir;
		this.aliases = aliases;
		this.accessChecker = accessChecker;
	}

	@Override
	protected final void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException,
			IOException {
		doPost(req, resp);
	}

	@Override
	protected final void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException,
			IOException {
		final String name;
		final String styleName;
		final double centerX;
		final double centerY;

		try {
			// Any missing or unparsable required parameter is answered with 400 and the
			// exception's message.
			name = ServerUtils.getRequiredParameter(req, "name");
			styleName = ServerUtils.getRequiredParameter(req, "style");
			centerX = Double.parseDouble(ServerUtils.getRequiredParameter(req, "geox"));
			centerY = Double.parseDouble(ServerUtils.getRequiredParameter(req, "geoy"));
		} catch (final Exception e) {
			resp.sendError(HttpURLConnection.HTTP_BAD_REQUEST, e.getMessage());
			return;
		}

		final String geoHeightStr = req.getParameter("geoh");
		final String geoWidthStr = req.getParameter("geow");

		if (geoWidthStr == null && geoHeightStr == null) {
			resp.sendError(HttpURLConnection.HTTP_BAD_REQUEST, "Missing parameter: One of geow and geoh is required");
			return;
		}

		// Exactly one size is accepted because the generated links carry only that one size
		// parameter.
		if (geoWidthStr != null && geoHeightStr != null) {
			resp.sendError(HttpURLConnection.HTTP_BAD_REQUEST, "Parameter error: Only one of geow and geoh is allowed.");
			return;
		}

		final double geoSize;

		try {
			// geoSize is whichever size was given; the links below shift and scale it in its own
			// unit.
			geoSize = geoWidthStr != null ? Double.parseDouble(geoWidthStr) : Double.parseDouble(geoHeightStr);
		} catch (final Exception e) {
			resp.sendError(HttpURLConnection.HTTP_BAD_REQUEST, e.getMessage());
			return;
		}

		MapProducerInfo producer = null;

		if (producers.aliases.next().containsAlias(name)) {
			final int authResult = aliases.isAccessAllowed(name, req.getRequestURL().toString());

			// 3: the alias has expired
			if (authResult == 3) {
				resp.sendError(HttpURLConnection.HTTP_BAD_REQUEST, String.format("Alias '%s' has expired.", name));
				return;
			}

			producer = producers.getProducer(producers.resolveAlias(name));

			if (producer != null) {
				accessChecker.recordAccess(req, "map2", "map", name, 1);
			}
		} else {
			// Unlike the alias branch, a denied check ends the request with the error that the
			// access result sends.
			final AccessManager.AccessResult isAllowed = accessChecker.checkRequestAccess(req, "map2", "map", name, true);

			if (!isAllowed.isSuccess()) {
				isAllowed.sendError(resp);
				return;
			}

			final String requestUrl = accessChecker.resolveServiceUrl("map2", "map", name);
			producer = producers.getProducer(requestUrl);
		}

		if (producer == null) {
			resp.sendError(HttpURLConnection.HTTP_BAD_REQUEST, String.format("No map producer with name '%s'.", name));
			return;
		}

		// all non-reserved parameters, sorted by name, passed on to the generated URLs
		final StringBuilder extraParams = new StringBuilder();
		final List<String> paramNames = new ArrayList<>(req.getParameterMap().keySet());
		// Sorting makes the parameter order in the generated URLs the same for equal requests.
		Collections.sort(paramNames);

		for (final String paramName : paramNames) {
			if (!ServerUtils.arrayContains(paramName, RESERVED_PARAMS)) {
				// Every value of a repeated parameter is kept, e.g. layers=a&layers=b yields both
				// pairs.
				for (final String paramValue : req.getParameterValues(paramName)) {
					extraParams.append("&").append(encode(paramName)).append("=").append(encode(paramValue));
				}
			}
		}

		final String upDownLeftRightInOutPart = extraParams.toString();
		final MapPageStyle style = loadStyle(styleName);
		final boolean useGeow = geoWidthStr != null;
		// Example: name=m, geox=100, geoy=200, geow=50 and a 400 by 300 style give
		// GetMap?name=m&geox=100.0&geoy=200.0&geow=50.0&width=400&height=300, followed by the
		// extra parameters.
		final String getMapStr = String.format("GetMap%s&%s=%s&width=%s&height=%s%s", buildPageQuery(name, centerX, centerY),
				useGeow ? "geow" : "geoh", geoSize, style.width, style.height, upDownLeftRightInOutPart);
		// Panning moves the center by half the size on either axis, and zooming halves or doubles
		// the size; with geox=100, geoy=200 and geow=50, up gives geoy=225.0, left gives
		// geox=75.0, in gives geow=25.0 and out gives geow=100.0.
		final String upUri = buildPageUrl(name, centerX, centerY + (geoSize / 2.0), useGeow, geoSize, styleName, upDownLeftRightInOutPart);
		final String downUri = buildPageUrl(name, centerX, centerY - (geoSize / 2.0), useGeow, geoSize, styleName, upDownLeftRightInOutPart);
		final String leftUri = buildPageUrl(name, centerX - (geoSize / 2.0), centerY, useGeow, geoSize, styleName, upDownLeftRightInOutPart);
		final String rightUri = buildPageUrl(name, centerX + (geoSize / 2.0), centerY, useGeow, geoSize, styleName, upDownLeftRightInOutPart);
		final String inUri = buildPageUrl(name, centerX, centerY, useGeow, geoSize / 2.0, styleName, upDownLeftRightInOutPart);
		final String outUri = buildPageUrl(name, centerX, centerY, useGeow, geoSize * 2.0, styleName, upDownLeftRightInOutPart);
		// Placeholders are replaced one after another; an inserted value cannot create a later
		// placeholder, because URL encoding turns every dollar sign into %24 and the numbers
		// contain none.
		final String content = StringUtils.replace(style.content, "$url$", getMapStr);
		final String contentUp = StringUtils.replace(content, "$up$", upUri);
		final String contentDown = StringUtils.replace(contentUp, "$down$", downUri);
		final String contentLeft = StringUtils.replace(contentDown, "$left$", leftUri);
		final String contentRight = StringUtils.replace(contentLeft, "$right$", rightUri);
		final String contentIn = StringUtils.replace(contentRight, "$in$", inUri);
		final String finalContent = StringUtils.replace(contentIn, "$out$", outUri);
		resp.setContentType("text/html");

		try (PrintWriter writer = resp.getWriter()) {
			writer.print(finalContent);
		}
	}

	private MapPageStyle loadStyle(final String styleName) throws ServletException {
		// The whole lookup and load runs under the lock, so concurrent requests for an uncached
		// style do not load it twice.
		synchronized (styleCache) {
			MapPageStyle style = styleCache.get(styleName);

			if (style == null) {
				try {
					style = new MapPageStyle(styleName, styleDir);
					LOG.info("Loaded new style " + styleName);
					LOG.info("width=" + style.width);
					LOG.info("height=" + style.height);
				} catch (final Throwable e) {
					LOG.fatal("Loading style failed.", e);
					throw new ServletException(e);
				}

				styleCache.put(styleName, style);
			}

			return style;
		}
	}

	private static String buildPageUrl(final String name, final double centerX, final double centerY, final boolean useGeow,
			final double geoSize, final String styleName, final String extraParams) {
		// Example: buildPageUrl("m", 100.0, 225.0, true, 50.0, "s", "") gives
		// MapPage?name=m&geox=100.0&geoy=225.0&geow=50.0&style=s.
		return "MapPage" + buildPageQuery(name, centerX, centerY) + "&" + (useGeow ? "geow" : "geoh") + "=" + geoSize + "&style="
				+ encode(styleName) + extraParams;
	}

	private static String buildPageQuery(final String name, final double centerX, final double centerY) {
		return "?name=" + encode(name) + "&geox=" + centerX + "&geoy=" + centerY;
	}

	// request values are written into the HTML page, so they are URL-encoded
	private static String encode(final String value) {
		// Spaces become plus signs and non-ASCII characters are UTF-8 percent-encoded; a null
		// value would be written as the text "null".
		return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
	}
}

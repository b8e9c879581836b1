/*
 * Answers map requests with CORS headers allowing any origin for GET and POST. A listMaps
 * parameter returns the comma-separated map names available to the caller's key. Otherwise the map
 * parameter is access-checked, resolved to a service name and looked up, and that map's script is
 * returned as JavaScript. Any exception becomes a 503 response carrying its message.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

import prirotor.RaveException;

/**
 * Serves WebMap.
 * <p>
 * Returns the script of a configured map, or the list of available maps.
 */
public final class GetMapServlet extends HttpServlet {

	private static final Logger logger = LogManager.getLogger("prirotor.server.webmap5module.GetMap");

	private final AccessManager mapService;
	private final Map<String, WebMapConfigService> maps;

	public GetMapServlet(@NonNull AccessManager mapService, @NonNull Map<String, WebMapConfigService> maps) {
		this.mapService = mapService;
		this.maps = maps;
	}

	@Override
	protected final void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

	@Override
	protected final void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		RequestUtils.setCorsHeaders(response, "*", "GET,POST");

		try {
			String sessionKey = GeoUtils.getKeyParameter(request);
			String map = request.getParameter("map");

			// listMaps only has to be present, with any value, and takes precedence over map.
			boolean listMaps = request.getParameter("listMaps") != null;

			if (listMaps == true) {
				response.setContentType("text/plain;charset=UTF-8");

				writeText(response, StringUtils.join(GeoUtils.collectMapNames(sessionKey, mapService), ","));
				return;
			}

			if (map == null) {
				throw new RaveException("Bad parameters.");
			}

			AccessManager.AccessResult accessResult = mapService.checkRequestAccess(request, "webmap5", "map", map, true);

			if (!accessResult.isSuccess()) {
				accessResult.sendError(response);
				return;
			}

			// The access check uses the name as given, and only then is it resolved; an empty
			// resolved name ends the request with nothing written.
			map = mapService.resolveServiceUrl("webmap5", "map", map);

			if (map.isEmpty()) {
				return;
			}

			final WebMapConfigService context = maps.get(map);

			if (context == null) {
				throw new RaveException("Map not found");
			}

			response.setContentType("application/javascript;charset=UTF-8");

			writeText(response, context.script);
		}
		catch (Exception e) {
			String errorMessage = "Error processing request: " + e.getMessage();

			// Bad parameters and unknown maps arrive here as RaveException and get the same 503
			// and error log as any other failure.
			response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, errorMessage);
			logger.error(errorMessage, e);
			return;
		}
	}

	/**
	 * Encodes the text as UTF-8 and closes the response stream, so nothing can be written after
	 * it.
	 */
	private static void writeText(@NonNull HttpServletResponse out, @NonNull String text) throws IOException {
		try (OutputStream writer = out.getOutputStream()) {
			writer.write(text.getBytes(StandardCharsets.UTF_8));
			writer.flush();
		}
	}
}

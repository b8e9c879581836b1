/*
 * Answers a map-description request with an XML document built through a StructuredWriter. It
 * resolves the name parameter to a map producer the same way GetMapServlet2 does: through the
 * alias controller for aliases and through the access manager otherwise. Every failure is written
 * as an XML error with a code and an HTTP status. On success it reports the producer's MapInfo
 * snapshot, converting the center back into request coordinates with the coordinate factor.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Writes the name, layer names, length unit, coordinate factor, center and scale range of a map as XML. Request URL:
 *
 * MapInfo?name=nnn
 */
public final class MapInfoServlet extends HttpServlet {
	private final MapProducers producers;

	private final BaseAccessController aliases;

	private final AccessManager accessChecker;

	public MapInfoServlet(final MapProducers producers, final BaseAccessController aliases, final AccessManager accessChecker) {
		this.producers = producers;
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
		RequestUtils.setCorsHeaders(resp, "*", "GET,POST");
		// No-cache headers keep clients from reusing an older answer.
		ServerUtils.setNoCacheHeaders(resp);
		final String name = req.getParameter("name");
		StructuredWriter writer;

		if (name == null) {
			// Each error branch creates its own XML response before writing the error, since the
			// writer is created only once the outcome is known.
			writer = ServerUtils.createResponse(req, resp, "xml", null, true);
			writer.writeError("PARAM_ERROR", "Missing parameter: name", HttpURLConnection.HTTP_BAD_REQUEST);
		} else {
			MapProducerInfo producer = null;

			if (producers.aliases.next().containsAlias(name)) {
				final int authResult = aliases.isAccessAllowed(name, req.getRequestURL().toString());

				// 3: the alias has expired
				if (authResult == 3) {
					writer = ServerUtils.createResponse(req, resp, "xml", null, true);
					writer.writeError("PARAM_ERROR", String.format("Alias '%s' has expired.", name), HttpURLConnection.HTTP_BAD_REQUEST);
					return;
				}

				producer = producers.getProducer(producers.resolveAlias(name));

				if (producer != null) {
					// As in GetMapServlet2, alias access is recorded only when the alias resolves
					// to a producer.
					accessChecker.recordAccess(req, "map2", "map", name, 1);
				}
			} else {
				final AccessManager.AccessResult isAllowed = accessChecker.checkRequestAccess(req, "map2", "map", name, false);

				if (!isAllowed.isSuccess()) {
					writer = ServerUtils.createResponse(req, resp, "xml", null, true);
					writer.writeError("ACCESS_DENIED", isAllowed.getMessage(), isAllowed.getStatus());
					return;
				}

				final String requestUrl = accessChecker.resolveServiceUrl("map2", "map", name);
				producer = producers.getProducer(requestUrl);
			}

			if (producer == null) {
				writer = ServerUtils.createResponse(req, resp, "xml", null, true);
				writer.writeError("PARAM_ERROR", String.format("No map producer with name '%s'.", name), HttpURLConnection.HTTP_BAD_REQUEST);
			} else {
				writer = ServerUtils.createResponse(req, resp, "xml", null, true);
				MapInfo mapInfo = producer.map;
				double coordFactor = producer.coordFactor;
				writer.beginObject("mapInfo");
				writer.writeString("name", name);

				writer.beginArray("layerNames");
				// The names come from MapInfo already sorted and without duplicates.
				for (final String layerName : mapInfo.layerNames) {
					writer.writeString("layerName", layerName);
				}
				writer.endArray();

				writer.writeString("lengthUnitCode", mapInfo.lengthUnitCode);
				writer.writeValue("coordFactor", Double.toString(coordFactor));
				writer.beginObject("geoCenter");
				// Multiplying by coordFactor undoes the division in GetMapRequest, e.g. a map
				// center x of 5.0 with factor 1000 is reported as 5000.0.
				writer.writeValue("x", Double.toString(mapInfo.geoCenterX * coordFactor));
				writer.writeValue("y", Double.toString(mapInfo.geoCenterY * coordFactor));
				writer.endObject();
				// The scale range is written as taken from the map, without the coordinate factor.
				writer.writeValue("minScale", Integer.toString(mapInfo.minScale));
				writer.writeValue("maxScale", Integer.toString(mapInfo.maxScale));
				writer.endObject();
				writer.finish();
			}
		}
	}
}

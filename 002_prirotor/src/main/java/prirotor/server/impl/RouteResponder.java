/*
 * Writes the reply after a route has been generated and records the access in the route module's
 * log. The short form prints only the route id as plain text. The long form writes a resultset
 * with one Route object holding id, length and time, plus the route's segments read back from the
 * saved files unless the extent is S. Both forms build the id with buildRouteId and record usage
 * only after a successful reply.
 */
package prirotor.server.impl;

import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.io.PrintStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import prirotor.Route;
import prirotor.server.routemodule.RouteModule1;

/**
 * Sends a completed route to the client.
 */
final class RouteResponder {
	final RouteModule1 routeModule;
	private static final ImmutableSet<String> validExtents;
	static final Logger logger = LogManager.getLogger("prirotor.server.routemodule.GeneratedRouteSender");

	public RouteResponder(final RouteModule1 routeModule) {
		this.routeModule = routeModule;
	}

	void writeResponse(final HttpServletRequest request, final HttpServletResponse response, final long id, final String routeDirName, final RoutingScheme scheme, final String schemeParam) throws IOException {
		try (PrintStream printS = new PrintStream(response.getOutputStream())) {
			response.setContentType("text/plain");
			printS.println(buildRouteId(routeDirName, id));
		}
		this.recordUsage(request, schemeParam, scheme);
	}

	void writeResponse(final HttpServletRequest request, final HttpServletResponse response, final RouteBuilder builder, final long id, final String dirName, final RoutingScheme scheme, final String schemeParam) throws IOException {
		final StructuredWriter xmlStream;
		(xmlStream = ServerUtils.createResponse(request, response, "text", "UTF-8", false)).beginArray("resultset");
		final String routeId = buildRouteId(dirName, id);
		xmlStream.beginObject("Route");
		xmlStream.writeString("id", routeId);
		xmlStream.writeString("length", new StringBuilder().append(builder.totalLength).toString());
		xmlStream.writeString("time", new StringBuilder().append(builder.totalTime).toString());
		
		// Write route segments as well:

		final String outputExtent = normalizeExtent(request.getParameter("outputExtent"));
		if (!"S".equalsIgnoreCase(outputExtent)) {
			if (RouteResponder.logger.isDebugEnabled()) {
				RouteResponder.logger.debug("Including route segments for route with ID " + routeId);
			}

			// L asks the segment writer for full detail, while M writes segments without it.
			final boolean fullDetail = "L".equalsIgnoreCase(outputExtent);
			final Url baseUri = Url.parse("file:///" + this.routeModule.routeDirectory.getAbsolutePath());
			final RouteStore store = new RouteStore(baseUri, scheme.getLevel(0).xScale, scheme.getLevel(0).yScale, this.routeModule.sharedResources);
			try {
				// Open the stored route and stream its segments:

				final String routeDir = ServerUtils.extractId(routeId);
				final Url routeUri = store.baseUri.resolve(routeDir + "/");
				final Url dataUri = EnvelopeSourceB.fetchFrom(routeUri, routeId, -1);
				final EnvelopeSourceB files = new EnvelopeSourceB(routeUri);
				final byte[] data = ByteLoader.fromSource(dataUri).readBytes();
				final Route route = new Route(routeId, store.xScale, store.yScale, data, store.resources.runService_, files);
				try {
					streamSegments(route, xmlStream, fullDetail);
				} finally {
					route.close();
				}
			} catch (InterruptedException exc) {
				// Restores the interrupt flag before reporting, so code further up the stack can
				// still see the interruption.
				Thread.currentThread().interrupt();
				sendError(request, response, exc);
				return;
			} catch (Exception exc2) {
				// After an error reply the method returns, so the Route object is not finished and
				// usage is not recorded.
				sendError(request, response, exc2);
				return;
			}
		}
		xmlStream.endObject();
		xmlStream.endArray();
		xmlStream.finish();
		this.recordUsage(request, schemeParam, scheme);
	}

	void recordUsage(final HttpServletRequest request, final String schemeParam, final RoutingScheme scheme) {
		// Logs under code GR with the scheme parameter, or with the resolved scheme's name when
		// none was given, together with the client address.
		this.routeModule.logAccess("GR", (schemeParam == null) ? scheme.name : schemeParam, RequestUtils.getClientAddress(request));
	}

	static void streamSegments(final Route route, final StructuredWriter writer, final boolean b) {
		new RouteSegmentList(route).writeXml(writer, b, new Point2(route.getFactorX(), route.getFactorY()));
	}

	static void sendError(final HttpServletRequest request, final HttpServletResponse response, final Exception ex) throws IOException {
		GeoUtils.writeErrorResponse(request, response, "INTERNAL_ERROR", "Could not generate response!");
		RouteResponder.logger.error("RouteIterator threw exception", ex);
	}

	static String buildRouteId(final String routeDirName, final long x) {
		// The id is R, then the directory name, then the sequence number, followed by a check
		// letter.
		String s = "R" + routeDirName + Long.toString(x);
		final String string = s;
		final int hashed = s.hashCode() ^ 55;
		s = string;
		// Example: a masked hash of 27 gives 27 % 25 + 65 = 67, which is the letter C.
		final int masked = hashed & 65535;
		final int checkChar;
		// Append a check letter in the range A..Y derived from the hash.
		s += (char) (checkChar = masked % 25 + 65);
		return s;
	}

	static String normalizeExtent(String s) {
		final String str = s;
		// Returns the input only when it is exactly S, M or L; anything else, including null,
		// gives M.
		if (RouteResponder.validExtents.contains(str)) {
			s = str;
			return s;
		}
		s = "M";
		return s;
	}

	static {
		validExtents = ImmutableSet.of("S", "M", "L");
	}
}

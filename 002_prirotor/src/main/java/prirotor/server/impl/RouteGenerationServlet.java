/*
 * Handles a route request from start to finish. It checks access for the requested scheme,
 * resolves the scheme, and parses the request into RouteParams. It then creates a fresh directory
 * under the route module's route directory, where a RouteBuilder computes and saves the route.
 * RouteResponder sends the result, either as just the route id or, when outputFormat is given, as
 * a structured document; each failure writes an error response and returns early.
 */
package prirotor.server.impl;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

import prirotor.server.routemodule.RouteModule1;

/**
 * Generates and stores a new route on disk.
 */
public final class RouteGenerationServlet extends HttpServlet {
	private final RouteModule1 routeModule;
	private final RouteResponder responder;
	private final UniqueIdGenerator fileNamer;
	private final BaseAccessController aliasManager;
	private static final Logger logger = LogManager.getLogger("prirotor.server.routemodule.GenerateRoute");

	public RouteGenerationServlet(final @NonNull RouteModule1 routeModule, final @NonNull BaseAccessController aliasManager) {
		this.routeModule = routeModule;
		this.aliasManager = aliasManager;
		this.responder = new RouteResponder(routeModule);
		// The id generator is seeded with the module's instance number, and its value is read for
		// each new route directory name.
		this.fileNamer = new UniqueIdGenerator(routeModule.instanceNo);
	}

	protected final void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		this.doPost(request, response);
	}

	protected final void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		// Validate scheme:

		final String schemeName = request.getParameter("scheme");
		final int access;
		// An access result of 3 is treated as an expired alias and ends the request; any other
		// result lets it continue.
		if ((access = this.aliasManager.isAccessAllowed(schemeName, request.getRequestURL().toString())) == 3) {
			GeoUtils.writeErrorResponse(request, response, "NO_SERVICE", "Expired alias: " + schemeName);
			return;
		}

		// Look up the scheme, falling back to the default one and resolving aliases:

		String schemeKey = schemeName;
		// With no scheme parameter the route manager's default scheme is used, and the key is then
		// replaced by its alias target if one exists.
		if (schemeKey == null) {
			schemeKey = this.routeModule.routeManager.defaultScheme;
		}
		RoutingScheme scheme = null;
		if (schemeKey != null) {
			final String resolved;
			if ((resolved = this.routeModule.routeManager.mapProducers.next().getAliasFor(schemeKey)) != null) {
				schemeKey = resolved;
			}
			scheme = this.routeModule.routeManager.schemes.get(schemeKey);
		}
		if (scheme == null) {
			GeoUtils.writeErrorResponse(request, response, "NO_SERVICE", "Scheme " + schemeName + " not available!");
			return;
		}

		// The scheme's first transportation type supplies the transport used when the request has
		// no transp parameter.
		final TransportationType transportType = scheme.transportationTypes[0];
		final String defaultTransport = transportType.name;

		// Build the route:

		final RouteParams params;
		// A null result means parseRequest has already written the error response.
		if ((params = new RouteParams().parseRequest(request, response, defaultTransport)) == null) {
			return;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("scheme=" + scheme.name + " " + params.toString());
		}

		// Build a unique directory name for the route:

		final StringBuffer dirNameBuffer = new StringBuffer();
		// generateId writes the directory name into the buffer and returns the sequence number
		// that is later passed to save and encoded into the route id.
		final long routeSeq = UniqueIdGenerator.generateId(dirNameBuffer, this.fileNamer.value);
		final String routeDirName = dirNameBuffer.toString();
		(new File(this.routeModule.routeDirectory, routeDirName)).mkdir();

		if (logger.isDebugEnabled()) {
			logger.debug("Creating route to " + new File(this.routeModule.routeDirectory, routeDirName).getAbsolutePath());
		}

		final RouteBuilder builder;
		try {
			builder = new RouteBuilder(scheme, params.transportMode);
			params.applyTo(builder);
			// A false result sends NO_REPLY and the route is not saved.
			if (!builder.connectViaPoints(builder.startLink, builder.startPosition, builder.endLink, builder.endPosition, builder.viaPoints, builder.viaIndices, builder.enabled)) {
				GeoUtils.writeErrorResponse(request, response, "NO_REPLY", "A route could not be generated!");
				return;
			}
			logger.debug("Route constructed, writing...");
			builder.save(new File(this.routeModule.routeDirectory, routeDirName), routeSeq);
		} catch (Throwable t) {
			// A point that cannot be snapped to a road is reported as NO_REPLY with the original
			// message and is not logged; any other throwable becomes PROCESSING_ERROR and is
			// logged with its stack trace.
			if (t.getMessage() != null && t.getMessage().contains("No road found near")) {
				GeoUtils.writeErrorResponse(request, response, "NO_REPLY", t.getMessage());
				return;
			}

			GeoUtils.writeErrorResponse(request, response, "PROCESSING_ERROR", t.getMessage());
			logger.error(t.getClass().getName() + ": " + t.getMessage(), t);
			return;
		}
		final String outputFormat = request.getParameter("outputFormat");
		if (logger.isDebugEnabled()) {
			logger.debug("Sending route in output format " + outputFormat);
		}
		// Any outputFormat value selects the structured reply with length, time and segments;
		// otherwise only the route id is sent as plain text.
		if (outputFormat != null) {
			this.responder.writeResponse(request, response, builder, routeSeq, routeDirName, scheme, schemeName);
			return;
		}

		this.responder.writeResponse(request, response, routeSeq, routeDirName, scheme, schemeName);
	}

}

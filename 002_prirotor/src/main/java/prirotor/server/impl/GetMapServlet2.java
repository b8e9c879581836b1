/*
 * Answers map-image requests by finding the map producer for the name parameter, checking access,
 * handing a GetMapRequest job to that producer's workers and writing the resulting image. Alias
 * names go through the alias controller and are only recorded. Other names go through the access
 * manager's check before the producer is resolved. A failure at each stage is answered with an
 * HTTP error status instead of an image, and a usage log entry is written only after an image was
 * written.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketException;

import javax.imageio.IIOException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Servlet for creating a map image. Can be called by GET or POST. Request URL:
 *
 * GetMap?name=nnn&geox=nnn&geoy=nnn[&geow=nnn][&geoh=nnn]&width=nnn&height=nnn[&rotation=nnn&format=nnn&layers=nnn;nnn
 * &background=f6faff]
 *
 * At least one of geow and geoh is required.
 */
public final class GetMapServlet2 extends HttpServlet {
	private static final Logger LOG = LogManager.getLogger("prirotor.server.mapmodule.mapproducer.GetMap");

	private final MapProducers producers;

	private final AccessManager accessChecker;

	private final AbstractLogWriter usageLogger;

	private final BaseAccessController aliases;

	/**
	 * Passed to every GetMapRequest as the upper limit for the requested width and height.
	 */
	private final int maxDimension;

	public GetMapServlet2(final MapProducers producers, final AbstractLogWriter usageLogger, final BaseAccessController aliases,
			final AccessManager accessChecker, final int maxDimension) {
		this.producers = producers;
		this.usageLogger = usageLogger;
		this.aliases = aliases;
		this.accessChecker = accessChecker;
		this.maxDimension = maxDimension;
	}

	@Override
	protected final void doGet(final HttpServletRequest request, final HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

	@SuppressWarnings("resource")
	@Override
	protected final void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException,
			IOException {
		// Start of the timing, so the logged production time covers access checking and rendering,
		// not only drawing.
		final long requestTime = System.currentTimeMillis();
		RequestUtils.setCorsHeaders(response, "*", "GET,POST");
		final String name = request.getParameter("name");

		if (name == null) {
			response.sendError(HttpURLConnection.HTTP_BAD_REQUEST, "Missing parameter: name");
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Request: " + request.getQueryString());
			}

			MapProducerInfo info = null;
			AccessManager.AccessResult checkResult = null;

			// For alias names checkResult stays null, so the access-denied branch below is skipped
			// for them.
			if (producers.aliases.next().containsAlias(name)) {
				final int result = aliases.isAccessAllowed(name, request.getRequestURL().toString());

				// 3: the alias has expired
				if (result == 3) {
					response.sendError(HttpURLConnection.HTTP_BAD_REQUEST, String.format("Alias '%s' has expired.", name));
					return;
				}

				info = producers.getProducer(producers.resolveAlias(name));

				if (info != null) {
					// Access is recorded only when the alias resolves to a producer.
					accessChecker.recordAccess(request, "map2", "map", name, 1);
				}
			} else {
				checkResult = accessChecker.checkRequestAccess(request, "map2", "map", name, true);
				info = producers.getProducer(accessChecker.resolveServiceUrl("map2", "map", name));
			}

			if (info == null) {
				response.sendError(HttpURLConnection.HTTP_BAD_REQUEST, (String.format("No map producer with name '%s'.", name)));
			} else if (checkResult != null && !checkResult.isSuccess()) {
				checkResult.sendError(response);
			} else {
				// When the pools report overload, the request is answered with 503 and no job is
				// created.
				final boolean preventRetry = PoolRegistry.isOverloaded();

				if (preventRetry) { // create image or send error
					if (LOG.isTraceEnabled()) {
						LOG.trace(name + ": preventing GetMap");
					}

					response.sendError(HttpURLConnection.HTTP_UNAVAILABLE);
				} else {
					final GetMapRequest mapRequest = new GetMapRequest(info, request, maxDimension);
					// The job's outcome fields are read right after this call, so the code relies
					// on processJob having finished the job when it returns.
					info.workers.processJob(mapRequest);

					// A failed job is treated as a parameter error and gets 400; a job that did
					// not fail but has no image gets 500 with its error message.
					if (mapRequest.failed) {
						final String error = String.format("Missing parameter(s): %s", mapRequest.errorMessage);
						response.sendError(HttpURLConnection.HTTP_BAD_REQUEST, error);
						LOG.warn(error);
					} else if (mapRequest.image == null) {
						LOG.error(mapRequest.errorMessage);
						response.sendError(HttpURLConnection.HTTP_INTERNAL_ERROR, mapRequest.errorMessage);
					} else {
						final long productionTime = System.currentTimeMillis();

						if (LOG.isDebugEnabled()) {
							LOG.debug("Writing image " + name);
						}

						try {
							GeoUtils.writeResponse(response, mapRequest);
						} catch (final SocketException | javax.imageio.IIOException e) {
							return;
						} catch (final Exception e) {
							LOG.error(e, e);
							throw new ServletException(e);
						}

						if (LOG.isDebugEnabled()) {
							LOG.debug("Map production time=" + (productionTime - requestTime) + " map writing time="
									+ (System.currentTimeMillis() - productionTime));
						}

						// Only producers with logAccess set get an entry, written with the code
						// "GM", the map name and the client address.
						if (info.logAccess) { // write access log
							usageLogger.log("GM", name, RequestUtils.getClientAddress(request));
						}
					}
				}
			}
		}
	}
}

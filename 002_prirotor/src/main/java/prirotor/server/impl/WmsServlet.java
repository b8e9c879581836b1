/*
 * Answers WMS GetCapabilities and GetMap requests. Each request is wrapped, a response version is
 * chosen from SUPPORTED_VERSIONS, and REQUEST and NAME are read. The producer is then found either
 * through an unexpired alias or through a key access check followed by name resolution. GetMap
 * runs a WmsGetMapJob on the producer's workers and writes the image; GetCapabilities delegates to
 * the producer's capabilities writer. Every MissingParameterException raised on the way, including
 * wrapped job, write and capabilities failures, becomes an XML ServiceExceptionReport in the
 * negotiated version.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.net.SocketException;

import javax.imageio.IIOException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

/** WmsModule - web map service returns map as image. */
public final class WmsServlet extends HttpServlet {

	/** Logger where errors and usage are reported. */
	private static final @NonNull Logger LOG = LogManager.getLogger("prirotor.server.mapmodule.wms.Wms");

	/** Registry of wms producers..*/
	private final @NonNull WmsProducers serviceRegistry;

	/** Output log for accounting of responses. */
	private final @NonNull AbstractLogWriter usageReporter;

	/** Service access manager. */
	private final @NonNull AccessManager accessChecker;

	/** Maximal allowed width or height of requested images. */
	private final int maxTileSize;

	/** Supported versions. */
	public static final @NonNull String[] SUPPORTED_VERSIONS = {"1.1.0", "1.1.1", "1.3.0"};

	/** Creates WMS servlet. */
	public WmsServlet(@NonNull WmsProducers serviceRegistry, @NonNull AbstractLogWriter usage, @NonNull AccessManager accessChecker, int maxTileSize) {
		this.serviceRegistry = serviceRegistry;
		this.usageReporter = usage;
		this.accessChecker = accessChecker;
		this.maxTileSize = maxTileSize;
	}

	@Override
	protected final void doGet(@NonNull HttpServletRequest request, @NonNull HttpServletResponse response) throws IOException {
		doPost(request, response);
	}

	@Override
	protected final void doPost(@NonNull HttpServletRequest request, @NonNull HttpServletResponse response) throws IOException {
		RequestUtils.setCorsHeaders(response, "*", "GET,POST");

		if (LOG.isDebugEnabled()) {
			LOG.debug("Request: " + request.getQueryString());
		}

		// wrap request
		request = new RequestWrapper(request);

		// make sure we respond using same version as was requested
		String negotiatedVersion = negotiateVersion(request.getParameter("VERSION"));
		if (LOG.isTraceEnabled()) {
			LOG.trace("Negotiated version is set to: " + negotiatedVersion);
		}

		// The producer is resolved before the operation is chosen. Even an unsupported operation
		// therefore needs a valid NAME and must pass the access check before it is answered with
		// OperationNotSupported.
		try {
			String requestType = WmsExceptionHandler.getRequiredParameter("REQUEST", request);
			String name = WmsExceptionHandler.getRequiredParameter("NAME", request);
			WmsRequest wmsRequest = new WmsRequest(name, requestType, negotiatedVersion,
					maxTileSize);
			WmsProducer wmsProducer = retrieveWmsProducer(request, wmsRequest.name);

			// process request
			if (wmsRequest.isRequest("GetCapabilities")) {
				writeCapabilities(request, response, wmsProducer, wmsRequest);
			} else if (wmsRequest.isRequest("GetMap")) {
				writeImage(request, response, wmsProducer, wmsRequest);
			} else {
				throw new MissingParameterException("Unsupported operation", "OperationNotSupported");
			}
		} catch (MissingParameterException e) {
			if (LOG.isTraceEnabled()) {
				LOG.trace(e.getMessage());
			}
			// The report uses the negotiated version; the handler's format becomes the version
			// attribute. A null parameterName leaves out the code attribute.
			WmsExceptionHandler exceptionHandler = new WmsExceptionHandler(negotiatedVersion, response);
			exceptionHandler.writeXml(ConfigBuilder.create("ServiceExceptionReport")
					.setProperty("version", exceptionHandler.format)
					.createChild("ServiceException")
					.setPropertyIfNotNull("code", e.parameterName)
					.setName(e.getMessage()).getParent().getNode());
		}
	}

	private void writeImage(@NonNull HttpServletRequest request, @NonNull HttpServletResponse response, @NonNull WmsProducer service, @NonNull WmsRequest wmsRequest) throws MissingParameterException {
		// these params are required but not fully checked
		WmsExceptionHandler.getRequiredParameter("VERSION", request);
		WmsExceptionHandler.getRequiredParameter("LAYERS", request);
		// check format
		String format = WmsExceptionHandler.getRequiredParameter("FORMAT", request);
		// FORMAT may arrive as a MIME type: "image/png" becomes "png" before the support check.
		// Any value ImageFormats rejects produces InvalidFormat, and the message quotes the value
		// as sent.
		String imageFormat = format;
		if (imageFormat.startsWith("image/")) {
			imageFormat = imageFormat.substring(6);
		}
		if (ImageFormats.isSupported(imageFormat) == false) {
			imageFormat = null;
		}

		if (imageFormat == null) {
			throw new MissingParameterException("Unsupported format: " + format, "InvalidFormat");
		}

		// generateTime starts before the job runs, so its total includes writing time. writeTime
		// starts only after processJob returns.
		StopWatch generateTime = new StopWatch();

		WmsGetMapJob job = new WmsGetMapJob(imageFormat, request, wmsRequest.version, wmsRequest.limit);
		// writeJob reads failed and image immediately afterwards, so processJob must finish the
		// job before returning.
		service.workers.processJob(job);

		StopWatch writeTime = new StopWatch();
		writeJob(job, response);

		// Usage is logged only for producers with logAccess set, and only when writeJob did not
		// throw. A write that ended on a socket or image I/O error returns normally, so it is
		// still logged.
		if (service.logAccess == true) {
			usageReporter.log("WM", wmsRequest.name, RequestUtils.getClientAddress(request));
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("Written image " + wmsRequest.name + ", writing time=" + writeTime.getElapsedMillis() + ", total production time=" + generateTime.getElapsedMillis());
		}
	}

	/** Writes capabilities of requested producer. */
	private static void writeCapabilities(@NonNull HttpServletRequest request, @NonNull HttpServletResponse response, @NonNull WmsProducer service, @NonNull WmsRequest wmsRequest)
			throws MissingParameterException {
		// check parameters (ignore VERSION)
		WmsExceptionHandler.getRequiredParameter("SERVICE", request);

		// write description from service
		try {
			// Any failure of the capabilities writer becomes a ServiceException without a code,
			// carrying the failure's message.
			service.capabilities.writeCapabilities(wmsRequest, request.getRequestURL().toString(), response);
		} catch (Exception e) {
			throw new MissingParameterException(e.getMessage(), null);
		}
	}

	/** Finds out requested WMS producer. */
	private @NonNull WmsProducer retrieveWmsProducer(@NonNull HttpServletRequest request, @NonNull String name) throws MissingParameterException {
		WmsProducer service;
		// Aliases are checked first, in the registry returned by next(). The alias path skips the
		// key check and only records access. expireTime is compared with the current time in
		// milliseconds, so an alias expiring at 5000 is rejected from 5000 on.
		if (serviceRegistry.resourceRegistry.next().containsAlias(name)) {
			// try alias, throws exception if producer not configured
			AliasEntry alias = serviceRegistry.resourceRegistry.next().getAlias(name);
			assert alias != null;
			if (alias.expireTime <= System.currentTimeMillis()) {
				throw new MissingParameterException("Expired alias: " + name, null);
			}
			service = serviceRegistry.producersByName.get(alias.aliasFor);
			if (service == null) {
				throw new MissingParameterException("No producer configured for " + name, null);
			}

			// Access through an alias is recorded under the alias name with a count of 1.
			accessChecker.recordAccess(request, "map2", "wms", name, 1);

		} else {
			// check access to service
			AccessManager.AccessResult accessResult = accessChecker.checkRequestAccess(request, "map2", "wms", name, true);
			if (!accessResult.isSuccess()) {
				String key = GeoUtils.stripAfterColon(GeoUtils.getKeyParameter(request));
				switch (accessResult) {
					case EXPIRED:
						throw new MissingParameterException("Key '" + key + "' has expired", null);
					case KEY_NOT_FOUND:
						throw new MissingParameterException("Key '" + key + "' not found", null);
					case BAD_REFERER:
						throw new MissingParameterException("Access not allowed from this page.", null);
					case BAD_SERVICE:
						throw new MissingParameterException("Unknown service/name or key is not allowed to use service: " + name, null);
					default:
						throw new MissingParameterException("Unknown name: " + name, null);
				}
			}
			// Once access is granted, the name is resolved to its full entry name before the
			// registry lookup. A resolved name with no producer is reported as an unknown name.
			String fullEntryName = accessChecker.resolveServiceUrl("map2", "wms", name);
			service = serviceRegistry.getProducer(fullEntryName);
			if (service == null) {
				throw new MissingParameterException("Unknown name: " + name, null);
			}
		}
		return service;
	}

	/** Writes result of the job to response. */
	private static void writeJob(@NonNull MapJob job, @NonNull HttpServletResponse response) throws MissingParameterException {
		// Success needs both failed to be false and an image to be present. A job not marked
		// failed but without an image is logged as a warning. Both failure cases send errorMessage
		// to the client.
		if (!job.failed && job.image != null) {
			try {
				GeoUtils.writeResponse(response, job);
			} catch (SocketException | IIOException e) {
				// Socket and image I/O failures end the write without a report or a log entry.
				return;
			} catch (Exception e) {
				LOG.error("Failed to write WMS job.", e);
				throw new MissingParameterException(e.getMessage(), null);
			}
		} else {
			if (!job.failed) {
				LOG.warn(job.errorMessage);
			}
			throw new MissingParameterException(job.errorMessage, null);
		}
	}

	/** Returns version to be used. */
	@SuppressWarnings("null")
	private static @NonNull String negotiateVersion(@NonNull String requestedVersion) {
		VersionComparator versionComparator = new VersionComparator();

		// is valid
		if (!VersionComparator.isValidVersion(requestedVersion)) {
			// An invalid VERSION falls back to the newest supported version, 1.3.0.
			return SUPPORTED_VERSIONS[SUPPORTED_VERSIONS.length - 1];
		}

		// find highest supported version not above requested one
		int i;
		// Returns the entry just below the first supported version that is higher than the
		// request. For example, 1.1.5 first falls below 1.3.0 at i=2 and gets 1.1.1, while 1.0.0
		// falls below 1.1.0 at i=0 and gets the oldest, 1.1.0. A request of 1.3.0 or higher
		// finishes the loop and gets 1.3.0.
		for (i = 0; i < SUPPORTED_VERSIONS.length; i++) {
			if (VersionComparator.compareVersions(requestedVersion, SUPPORTED_VERSIONS[i]) < 0) {
				return SUPPORTED_VERSIONS[i > 0 ? i - 1 : 0];
			}
		}

		// not found
		return SUPPORTED_VERSIONS[SUPPORTED_VERSIONS.length - 1];
	}
}

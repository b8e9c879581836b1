/*
 * Holds a response and the requested exception format for WMS error output, falling back to the
 * third entry of WmsServlet.SUPPORTED_VERSIONS when no format is given. writeXml serializes a
 * config tree as XML into the response and logs serialization failures instead of throwing them.
 * getRequiredParameter is a static lookup that fails with MissingParameterException.
 */
package prirotor.server.impl;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.ConfigNode;

public final class WmsExceptionHandler {

	private final Logger LOGGER = LogManager.getLogger("prirotor.server.mapmodule.wms.WmsExceptionHandler");
	@NonNull final String format;
	@NonNull private final HttpServletResponse response;

	public WmsExceptionHandler(@Nullable String requestedFormat, @NonNull HttpServletResponse resp) {
		response = resp;
		if (requestedFormat == null) {
			format = WmsServlet.SUPPORTED_VERSIONS[2];
		} else {
			format = requestedFormat;
		}
	}

	void writeXml(@NonNull ConfigNode config) throws IOException {
		// Try-with-resources closes the response output stream after writing, so nothing more can
		// be sent on this response.
		try (ServletOutputStream out = response.getOutputStream()) {
			XmlConfigWriter writer = new XmlConfigWriter(config);
			writer.writeTo(out, true);
		} catch (ConfigException2 e) {
			LOGGER.error("Failed to serialize XML.", e);
		}
	}

	@NonNull public static String getRequiredParameter(@NonNull String name, @NonNull HttpServletRequest request)
			throws MissingParameterException {

		String param = request.getParameter(name);
		if (param == null) {
			// The exception's parameterName is null here, and the name appears only in the
			// message.
			throw new MissingParameterException("Missing parameter: " + name, null);
		}
		return param;
	}
}

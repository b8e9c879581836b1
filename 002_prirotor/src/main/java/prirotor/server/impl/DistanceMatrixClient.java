/*
 * Builds route-service request configurations and posts them as XML over HTTP, returning the
 * parsed XML reply. Both request builders stamp the key from the dataset descriptor and the scheme
 * from the route module, so a request built here matches the module that sendRequest posts it to,
 * whose base URL comes from the same NamedField. sendRequest writes the body before reading the
 * status. A non-200 reply becomes an OperationException carrying the service's message, and write,
 * parse and connection failures are wrapped in RuntimeException.
 */
package prirotor.server.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;
import prirotor.misc.XmlParseException;

public final class DistanceMatrixClient {

	private static final Logger logger = LogManager.getLogger("com.mivalor.geoanalytics.route.RouteEngineConnector");

	private NamedField routeModule;

	private DatasetDescriptor requestContext;

	public DistanceMatrixClient(NamedField routeModule, DatasetDescriptor requestContext) {
		this.routeModule = routeModule;
		this.requestContext = requestContext;
	}

	/**
	 * @param matrix               False for a single cost matrix
	 * @param criteria             The criteria of the cost matrix
	 * @param maxDestinations      The max number of destinations
	 * @param transportation       The type of the transportation
	 * @return request object
	 */
	public final ConfigBuilder createDistanceMatrixRequest(boolean matrix, String criteria,
	                                                       int maxDestinations, String transportation) {
		// The reply flag is "M" for a full matrix and "S" otherwise. maxDestinations is stored as
		// text, so 25 becomes "25".
		ConfigBuilder request = createRequest("DistanceMatrixRequest", matrix ? "M" : "S", criteria, transportation);
		request.setProperty("maxDestinations", "" + maxDestinations);
		return request;
	}

	public final ConfigBuilder createRequest(String ruleType, String reply, String criteria, String transportation) {
		ConfigBuilder request = ConfigBuilder.create(ruleType);
		request.setProperty("key", requestContext.sourceName);
		request.setProperty("reply", reply);
		request.setProperty("service", routeModule.scheme);
		request.setProperty("transportation", transportation);
		request.setProperty("criteria", criteria);

		return request;
	}

	public final XmlConfig sendRequest(ConfigNode request, String service) throws ServerException {
		try {
			// NamedField strips one trailing slash from the module URL, so joining with "/" leaves
			// a single separator before the service name.
			HttpURLConnection connection =
					(HttpURLConnection) new URL(routeModule.url + "/" + service + "?format=xml").openConnection();

			// Output must be enabled and headers set before getOutputStream, because that call
			// opens the connection and HttpURLConnection rejects header changes afterwards.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/xml");
			if(requestContext.url != null)
				connection.setRequestProperty("X-Forwarded-For", requestContext.url);
			if (requestContext.suffix != null)
				connection.setRequestProperty("Referer", requestContext.suffix);

			// writes out the request
			try (OutputStream outputStream = connection.getOutputStream()) {
				new XmlConfigWriter(request).writeTo(outputStream);
			}
			catch (ConfigException2 exception) {
				logger.error("Failed to create " + service + " request", exception);
				throw new RuntimeException("Failed to create " + service + " request: " + exception.getMessage());
			}

			// getResponseCode completes the exchange, so the status is read only after the body
			// stream has been written and closed.
			try {
				if (connection.getResponseCode() != 200) {
					String responses = "";
					String errorMessage = "";
					try(InputStream is = connection.getErrorStream()) {
						if (is != null)
						try(BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {

							// ready() stops at whatever is already buffered. Each line is prefixed
							// with " - " so the log shows the whole body on one line.
							while (br.ready()) {
								responses += " - " + br.readLine();
							}
							// get error message
							int error = responses.indexOf("message=");
							if (error >= 0) {
								// Offset 9 skips the eight characters of "message=" plus the
								// opening quote. For message="Bad key" the substring runs from B
								// up to the closing quote, giving Bad key.
								errorMessage = responses.substring(error + 9, responses.indexOf('\"', error + 9));
							}
						}
					}
					logger.error("Route request failed with error: " + connection.getResponseCode() + ", " + responses);
					// Only the extracted message goes into the exception, while the full error
					// body is logged just above.
					throw new OperationException("Route request failed with error: " + connection.getResponseCode() + ", " + errorMessage);
				}
				return new XmlConfig(connection.getInputStream(), null);
			} catch (XmlParseException exception) {
				String error = "";
				// The status is added only when it is not 200, so a parse failure on a successful
				// reply reports an empty cause.
				if (connection.getResponseCode() != 200) {
					error = "" + connection.getResponseCode();
				}
				logger.error("Failed to parse " + service + " reply due to " + error, exception);
				throw new RuntimeException("Failed to parse " + service + " due to " + error + ". reply: " + exception.getMessage());
			}
		} catch (IOException exception) {
			logger.error("Could not connect to route service", exception);
			throw new RuntimeException("Could not connect to route module: " + exception.getMessage());
		}
	}
}

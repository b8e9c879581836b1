/*
 * Answers location lookups over HTTP, with GET handled exactly like POST. The trimmed, lowercased
 * path info picks the action: "lookupip" passes the request body and response stream straight to
 * the location service, while "lookuplocation" reads a line-based request, checks that the caller
 * may use the named service, runs a geometry operation and writes the resulting data set. Any
 * other path writes no body. A ServerException is logged and its message and status code are sent
 * to the client, and IOExceptions on the streams are swallowed.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import prirotor.server.geoanalyticsmodule.GeoAnalyticsModule;

public final class LocationServlet extends HttpServlet {

	private static final Logger  logger = LogManager.getLogger("prirotor.server.geoanalyticsmodule.LocationServlet");
	private GeoAnalyticsModule module;

	public LocationServlet(GeoAnalyticsModule module) {
		this.module = module;
	}

	@Override
	protected final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	@Override
	protected final void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Allows cross-origin calls from any origin for both GET and POST.
		RequestUtils.setCorsHeaders(response, "*", "GET,POST");

		DatasetDescriptor descriptor;

		PrintStream printStream;

		// Lowercasing makes the action match case-insensitive, so "/LookupIP" selects the same
		// branch as "/lookupip".
		String action = RequestUtils.getTrimmedPathInfo(request).toLowerCase();
		
		LocationService locationService = module.serviceManager;

		DataSet dataSet;

		String serviceName;
		String wkt;
		String zip;
		String city;
		String geom;

		String count;
		List<String> names;

		response.setCharacterEncoding("UTF-8");
		response.setContentType("application");
		request.setCharacterEncoding("UTF-8");

		try (OutputStream outputStream = response.getOutputStream()) {
			try (InputStream inputStream = request.getInputStream()) {
				try {
					// Schlüssel aus Anforderung auslesen
					String key = GeoUtils.getKeyParameter(request);

					// One descriptor is built per request from the key, the referer and the
					// normalized client address; its cacheKey and table are used further down.
					descriptor = new DatasetDescriptor(key, "geoanalytics", request.getHeader("referer"), RequestUtils.getNormalizedClientAddress(request), "1.3", true);
					switch (action) {
						case "lookupip":
							locationService.processLocationRequest(inputStream, outputStream, descriptor);
						break;
						case "lookuplocation":
							LineReader reader = new LineReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
							try {
								// In der ersten Zeile wird der technische Name des Geo-Dienstes übergeben
								if ((serviceName = reader.readLine()) == null || serviceName.isEmpty()) {
									throw new ServerException("The first line must be the name of the service you want to use.");
								}

								// Optionale Parameter, die NULL sein können
								wkt = reader.readLine();
								zip = reader.readLine();
								city = reader.readLine();

								if ((geom = reader.readLine()) == null || geom.isEmpty()) {
									throw new ServerException("The third line must be either 'point' or 'area'.");
								}

								if ((count = reader.readLine()) == null || count.isEmpty()) {
									throw new ServerException("The fourth line must be number of names in the request.");
								}

								// The count line is parsed as an int and passed to readLines to
								// collect the names that follow it.
								names = LocationService.readLines(reader, Integer.parseInt(count));

								// The permission check comes before the operation is looked up, so
								// a denied service is never resolved or run.
								if (!locationService.config.canCreate(serviceName, descriptor)) {
									throw new DataSetException("You are not allowed to use the " + serviceName + " geometry service.");
								} else {									
									AbstractLocationOperation operator = locationService.lookup.findGeometry(serviceName);
									// Wenn keine Namensliste übergeben wurde, jedoch PLZ oder Ort, die Tabelle über diese füllen
									if (names.isEmpty() && (LocationService.isNotBlank(zip) || LocationService.isNotBlank(city))) {
										DataSetBuilder builder = new DataSetBuilder("Name");

										// Area mode is used for any geometry kind other than
										// "point" (ignoring case), so "area" gives true and
										// "Point" gives false.
										operator.fillTableWithIds(zip, city, builder, "DB", !geom.equalsIgnoreCase("point"), -1, descriptor.cacheKey);
										dataSet = AbstractLocationOperation.buildDataSet(builder, "remoteLookup", "DB", "LocationDbId", !geom.equalsIgnoreCase("point"), false);
									} else {
										dataSet = operator.execute(zip, city, wkt, "remoteLookup", !geom.equalsIgnoreCase("point"), "Name", "DB", names, descriptor.cacheKey);
									}										

									// Ergebnis ausgeben
									printStream = new PrintStream(outputStream, false, "UTF8");
									DataSetWriter2.writeDataWithVersion(dataSet, printStream, descriptor.table);
								}
							} catch (IOException e) {
								// Read failures are logged and rewrapped so the client still
								// receives an error message and status code.
								LocationService.logger.error(e);
								throw new ServerException(e);
							}
						break;
						default:
						break;
					}
				} catch (ServerException e) {
					logger.error("Error processing request.", e);
					// The message is encoded with the platform default charset, not with the UTF-8
					// set on the response.
					outputStream.write(e.getMessage().getBytes());
					response.setStatus(e.getStatusCode());
				}

				outputStream.flush();
			}
		} catch (IOException e) {
			// Hier ist nichts zu tun
		}
	}
}

/*
 * Answers POSTed XML request sets rooted at "requestset". GeocodeManager checks the scheme and key
 * first. Each "request" sub-node then runs as a one-answer ReverseGeocoder search, and all results
 * go into one "resultset" array in the chosen output format. Access is logged and usage recorded
 * only when at least one answer was written. Failures while building, running or formatting a
 * request become HTTP 406, parse failures become 400, and GET is refused outright.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import prirotor.RaveException;
import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;
import prirotor.misc.XmlParseException;
import prirotor.server.geocodemodule.GeocodeModule2;

public final class BatchGeocodeServlet extends HttpServlet {
	private static final Logger logger = LogManager.getLogger("prirotor.server.geocodemodule.BatchGeocode");
	/**
	 * Passed to GeocodeManager and also used for access logging; the searches themselves go
	 * through ReverseGeocoder.
	 */
	private final GeocodeModule2 geocoder;
	private final GeocodeManager handler;

	public BatchGeocodeServlet(GeocodeModule2 geocoder, AccessManager layerSource, BaseAccessController controller) {
		this.geocoder = geocoder;
		handler = new GeocodeManager(geocoder, layerSource, controller);
	}

	@Override
	protected final void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		String msg = "This servlet only support POST communication.";
		res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg);
	}

	@Override
	protected final void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		RequestUtils.setCorsHeaders(res, "*", "GET");

		try {
			XmlConfig config = new XmlConfig(req.getInputStream(), "requestset");
			String schemeValue = config.getValue("scheme", "");
			// If validation fails, scheme is null; the method then returns after reading the key,
			// without writing anything further itself.
			String scheme = handler.validateScheme(schemeValue, res) ? schemeValue
				: null;

			String apikey = config.getValue("key", "");
			if (scheme == null) return;
			GeocodingScheme sch = handler.resolveScheme(req, res, scheme, apikey);
			if (sch == null) return;
			// Counts the answers written across every request in the set.
			int got = writeResults(res, sch, config);

			if (got > 0) {
				geocoder.logAccess("GC", scheme, GeoUtils.getKeyParameter(req));
				handler.recordUsage(req, apikey, scheme, got);
			}
		}
		catch (HttpStatusException x) {
			// Logs address, x and y from the request parameters, not from the XML body, together
			// with the wrapped cause.
			logger.error("Geocoding failed for " + "address=" + req.getParameter("address") + " x=" + req.getParameter("x") + " y=" + req.getParameter("y"), x.getCause());
			res.sendError(x.statusCode, x.getMessage());
			return;
		}
		catch (XmlParseException x) {
			String msg = x.getMessage();
			logger.error("Could not parse request.", x);
			res.sendError(HttpServletResponse.SC_BAD_REQUEST, msg);
			return;
		}
	}

	private static int writeResults(HttpServletResponse res, GeocodingScheme sch, XmlConfig config) throws HttpStatusException, IOException {
		int total = 0;
		String format = config.getValue("outputFormat", "xml");
		String append = config.getValue("append", "");
		String prepend = config.getValue("prepend", "");
		String callback = config.getValue("callback", "");
		StructuredWriter writer = ServerUtils.createFormatWriter(res, format, append, prepend, callback,
				sch.charset, false);
		try {
			writer.beginArray("resultset");
			for (ConfigNode item: config.getSubNodes("request")) {
				// Pairs each request node with the whole set to form the lookup source for that
				// request's SearchParams.
				ConfigNode resolver = new ChainedConfigNode(item, config);
				SearchParams params = createRequest(sch, resolver);
				ReverseGeocoder geocoder = new ReverseGeocoder(params);
				List<AddressItem> items = fetchItems(geocoder);
				// Returns the number of answers written for this request.
				int n = ReplyFormatter.writeResults(items, params, writer, true);
				total += n;

				if (logger.isDebugEnabled() && params.address != null) {
					logger.debug("address=" + params.address + " (" + n + " answers)");
				}
			}
			writer.endArray();
		} catch (ConfigException2 x) {
			throw new HttpStatusException(x, HttpServletResponse.SC_NOT_ACCEPTABLE);
		}
		writer.finish();
		return total;
	}

	private static List<AddressItem> fetchItems(ReverseGeocoder geocoder) throws HttpStatusException {
		try {
			return geocoder.search();
		} catch (Exception x) {
			throw new HttpStatusException(x, HttpServletResponse.SC_NOT_ACCEPTABLE);
		}
	}

	private static SearchParams createRequest(GeocodingScheme sch, ConfigNode reqParams) throws HttpStatusException {
		try {
			SearchParams params = new SearchParams(reqParams, sch, true);
			// Limits each request in a batch to a single answer.
			params.maxAnswers = 1;
			return params;
		} catch (RaveException x) {
			throw new HttpStatusException(x, HttpServletResponse.SC_NOT_ACCEPTABLE);
		}
	}
}

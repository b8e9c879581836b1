/*
 * Answers location lookups for one query kind that is fixed at construction. GET folds the query
 * parameters into a brace-wrapped key:value text, and POST passes the raw UTF-8 body instead. Both
 * then go through processQuery, which takes the service name from the single path segment, checks
 * access, maps the name through the access manager to a GeometryService and calls its area,
 * hierarchy or point lookup. The returned string is written back as JSON.
 */
package prirotor.server.impl;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

/**
 * Servlet to serve location queries.
 */
public final class LocationQueryServlet extends HttpServlet {
	/**
	 * Chooses which service lookup processQuery calls; the label only appears in log messages.
	 */
	public enum QueryType {
		AREA("Area Geometry"),
		POINT("Point Geometry"),
		HIERARCHY("Hierarchy");
		
		String label;
		
		QueryType(@NonNull String label) {
			this.label = label;
		}
	}
    private static final Logger logger = LogManager.getLogger("prirotor.server.webmap5module.LocationQuery");
    
	private final Map<String, GeometryService> services;
	private final PriroTorServer registry;
	private final QueryType queryType;
    /**
     * A negative value turns off the slow-request warning; zero warns on any request measured
     * above 0 ms.
     */
    private final int slowThresholdMs;
	
	/**
	 * Construct this servlet
     * @param services service that provides access to location data
	 * @param registry service registry
     * @param queryType type of query
     * @param slowThresholdMs Requests that take longer than this value (in ms) will be logged at WARN level.
	 */
	public LocationQueryServlet(@NonNull Map<String, GeometryService> services, @NonNull PriroTorServer registry, @NonNull QueryType queryType,
                                int slowThresholdMs) {
		this.slowThresholdMs = slowThresholdMs;
		this.services = services;
		this.registry = registry;
		this.queryType = queryType;
	}

	@Override
    protected final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Each value is a String[] and only its first element is used. Keys and values are
		// appended without quoting or escaping, so ?a=1&b=x gives {a:1,b:x} in the map's key
		// order, and a request without parameters gives {}.
		Map<?,?> map = request.getParameterMap();
    	StringBuilder sb = new StringBuilder();
    	sb.append('{');
    	for (Object key: map.keySet()) {
    		// A length above 1 means an entry already follows the opening brace, so commas go only
    		// between entries.
    		if (sb.length() > 1) {
    			sb.append(',');
    		}
			String keyName = key.toString();
    		sb.append(keyName);
    		sb.append(':');
    		sb.append((((String[]) map.get(keyName))[0]));
		}
		sb.append('}');
		processQuery(request, response, sb.toString());
    }
    
    private void processQuery(@NonNull HttpServletRequest request, @NonNull HttpServletResponse response, @NonNull String queryParameters) throws IOException {
    	String subPath = RequestUtils.getTrimmedPathInfo(request);

		// The path must hold exactly one segment, the service name; a/b splits into two parts and
		// is answered with 400.
		String[] parts = subPath.split("/");
		// Set before any error is sent, so error responses carry the CORS headers too.
		RequestUtils.setCorsHeaders(response, "*", "GET,POST");
		if (parts.length != 1) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid url.");
			return;
		}
		String name = parts[0];

		if (logger.isTraceEnabled()) {
			logger.trace(queryType.label + " request for " + name);
		}
		
		AccessManager accessManager = registry.getAccessServices();
		AccessManager.AccessResult access = accessManager.checkRequestAccess(request, "webmap5", "geometry", name, true);
		if (! access.isSuccess()) {
			access.sendError(response);
			return;
		}
        // The services map is keyed by the resolved name, while the error below reports the name
        // as it appeared in the path.
        String serviceName = accessManager.resolveServiceUrl("webmap5", "geometry", name);
        GeometryService service = services.get(serviceName);
		if (service == null) {
			String error = String.format("No service with name '%s'.", name);
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, error);
			return;
		}
		String jsonAsString;
		try {
		    long time = System.currentTimeMillis();
			switch (queryType) {
				case AREA: {
					jsonAsString = service.lookupArea(queryParameters, GeoUtils.getSessionKey(request));
					break;
				}
				case HIERARCHY: {
					// Hierarchy queries ignore the query text and read request parameters
					// directly; adm1 is optional and may reach the service as null.
					String type = request.getParameter("type");
					String parentId = request.getParameter("parent");
					String country = request.getParameter("country");
					String adm1 = request.getParameter("adm1");
					if (type == null || parentId == null || country == null) {
						String error = "Missing parameter(s): type, parent, country";
						response.sendError(HttpServletResponse.SC_BAD_REQUEST, error);
						return;
					}
					jsonAsString = service.lookupHierarchy(type, parentId, country, adm1);
					break;
				}
				default: {
					jsonAsString = service.lookupPoint(queryParameters, GeoUtils.getSessionKey(request));
				}
			}
			long duration = System.currentTimeMillis() - time;
            if (logger.isDebugEnabled()) {
                logger.debug("Processed " + queryType.label + " request in " + duration + " ms.");
            }
            // The comparison is strict: with a threshold of 500, a request taking exactly 500 ms
            // is not reported.
            if (slowThresholdMs >= 0 && duration > slowThresholdMs) {
                logger.warn ("Slow " + queryType.label + " request (" + duration + "ms):\n" + queryParameters);
            }
		} catch (Exception ex) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Failed to process query: " + ex.getMessage());
			return;
		}
		
		response.setContentType("application/json");
		// Closing the PrintStream flushes the UTF-8 encoded text and closes the response stream.
		try (OutputStream os = response.getOutputStream(); PrintStream ps = new PrintStream(os, false, "UTF-8")) {
			ps.append(jsonAsString);
		}
    }

	@Override
    protected final void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The body is read in 1000-byte chunks until read returns -1 and is buffered whole before
		// decoding, so a multi-byte character split across chunks still decodes; the catches below
		// also cover errors raised while processQuery writes the response.
		try (InputStream is = request.getInputStream()) {
			byte buffer[] = new byte[1000];
			int count;
			try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
				while ((count = is.read(buffer)) >= 0) {
					baos.write(buffer, 0, count);
				}
				processQuery(request, response, new String(baos.toByteArray(), StandardCharsets.UTF_8));
			}
		} catch (EOFException ex) {
			//Connection closed by the client; silently ignored.
		} catch (SocketException ex) {
			//Same as previous catch-clause
		}
    }

	@Override
	protected final void doOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// The requested headers are echoed as allowed headers before the default OPTIONS handling
		// adds its Allow header.
		String headers = req.getHeader("Access-Control-Request-Headers");
		RequestUtils.setCorsHeadersWithAllowedHeaders(resp, "*", "GET,POST", headers);
		super.doOptions(req, resp);
	}
}

package prirotor.server.impl;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class MapProducerDiagnosticsPagesServlet extends ServletBase {

	private static final Logger logger = LogManager.getLogger("prirotor.server.mapmodule.mapproducer.MapProducerDiagnosticsPagesServlet");
	
	private final MapProducers producers;
		
	public MapProducerDiagnosticsPagesServlet(MapProducers configManager, boolean cache) {
		super("/prirotor/server/mapmodule/mapproducer/diagnostics_pages/name/html/", cache);
		this.producers = configManager;
	}
	
	@Override
	public final Map<String, Object> buildModel(final HttpServletRequest request, final String mapProducerInstance) throws HttpStatusException {
		// Three levels up from the instance segment leads back to the module root, matching the
		// depth of the path given to the superclass.
		String moduleUrl = resolveModuleUrl(request, mapProducerInstance, "../../../");
		
		MapProducerInfo producerInfo = producers.getProducer(mapProducerInstance);
		if (producerInfo == null) {
			logger.warn("Can't get diagnostics page since a configuration named " + mapProducerInstance +
				" does not exist."
			);
			// An unknown configuration name becomes a 404 rather than a server error.
			throw new HttpStatusException(404);
		}
		
		return createModelMap(mapProducerInstance, moduleUrl, producerInfo.map);
	}
	
	/**
	 * Builds the template model; map must be non-null, since its toMap() is called directly.
	 */
	public static Map<String, Object> createModelMap(String mapProducerInstance, String moduleUrl, MapInfo map) {
		Map<String, Object> values = new HashMap<>();
		
		values.put("mapConfigurationName", mapProducerInstance);
		
		values.put("moduleUrl", moduleUrl);
		
		values.put("map", map.toMap());
		
		return values;
	}
	
	public static String getModuleUrl(HttpServletRequest servlet, String mapProducerInstance) {
		return resolveModuleUrl(servlet, mapProducerInstance, "../../../");
	}
	
	public static String resolveModuleUrl(HttpServletRequest request, String mapProducerInstance, String relPath) {
		// Cut the request URL before the instance name and resolve the relative path against it:
		String servletWithoutTail = request.getRequestURL().toString();
		// Everything from the instance name's own path segment (its last occurrence followed by a
		// slash) onward is dropped; a name not in the URL gives index -1 and throws.
		String moduleUrl = servletWithoutTail.substring(0, servletWithoutTail.lastIndexOf(mapProducerInstance + "/"));
		Url res = Url.parsePath(moduleUrl);
		res = res.resolve(relPath);
		// Remove tailing slash:
		String res2 = res.toString();
		// Drops the last character unconditionally, on the assumption that the resolved URL ends
		// in a slash; an empty result would throw here.
		res2 = res2.substring(0, res2.length() - 1);
		return res2;
	}

}

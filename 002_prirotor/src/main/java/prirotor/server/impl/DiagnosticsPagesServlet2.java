/*
 * Builds the template model for a WMS producer's diagnostics page. The producer named in the
 * request is looked up in the shared WmsProducers, and its map source and module URL go into the
 * model made by MapProducerDiagnosticsPagesServlet. Unknown names are logged and answered with
 * HTTP 404.
 */
package prirotor.server.impl;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class DiagnosticsPagesServlet2 extends ServletBase {

	private static final Logger LOGGER = LogManager.getLogger("prirotor.server.mapmodule.wms.DiagnosticsPagesServlet");
	private final WmsProducers producers;

	public DiagnosticsPagesServlet2(WmsProducers wmsProducers, boolean logAccess) {
		super("/prirotor/server/mapmodule/wms/diagnostics_pages/name/html/", logAccess);
		producers = wmsProducers;
	}

	@Override
	public final Map<String,Object> buildModel(HttpServletRequest req, String name) throws HttpStatusException {
		String moduleUrl = MapProducerDiagnosticsPagesServlet.getModuleUrl(req, name);
		WmsProducer producer = producers.getProducer(name);
		if (producer == null) {
			LOGGER.warn("Can't get diagnostics page since a configuration named " + name + " does not exist.");
			throw new HttpStatusException(404);
		}
		return MapProducerDiagnosticsPagesServlet.createModelMap(name, moduleUrl, producer.mapSource);
	}
}

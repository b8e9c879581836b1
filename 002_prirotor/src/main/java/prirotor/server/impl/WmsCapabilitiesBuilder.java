/*
 * Renders the WMS capabilities XML with FreeMarker. At construction it gathers the map's distinct
 * layer names and builds one model map per configured projection, plus an EPSG:4326 model that is
 * either the configured one or a default world extent. writeCapabilities combines these with a
 * per-request server URL and the maximum image side. It then renders the template named by the
 * requested version, such as "WMSCapabilities1.3.0.xml", loaded from the classpath folder set in
 * the constructor.
 */
package prirotor.server.impl;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import prirotor.RaveException;
import prirotor.map.GeoMap;
import prirotor.misc.ConfigNode;

public final class WmsCapabilitiesBuilder {

	private static final Logger LOGGER = LogManager.getLogger("prirotor.server.mapmodule.wms.WmsCapabilitiesBuilder");

	private final List<String> layerNames;
	private final Configuration configuration;
	private final int maxImageSide;
	/**
	 * After loadProjections this list holds at least one entry, because the default is added when
	 * no projection is configured.
	 */
	private List<Map<String,Object>> projections;
	private Map<String,Object> epsg4326Prj;

	public WmsCapabilitiesBuilder(GeoMap geomap, ConfigNode[] projectionNodes, int maxImageSide)
			throws ConfigException2, RaveException {

		layerNames = collectLayerNames(geomap);
		configuration = new Configuration();
		configuration.setClassForTemplateLoading(WmsCapabilitiesBuilder.class, "/prirotor/server/mapmodule/wms/");
		configuration.setObjectWrapper(new DefaultObjectWrapper());
		this.maxImageSide = maxImageSide;
		loadProjections(projectionNodes);
	}

	private void loadProjections(ConfigNode[] nodes) throws ConfigException2, RaveException {

		projections = new ArrayList<>();
		ProjectionBounds epsg4326 = null;
		for (ConfigNode node : nodes) {
			ProjectionBounds prj = new ProjectionBounds(node);
			projections.add(prj.toModel());
			// The match is case-insensitive, so "EPSG:4326" counts; when several nodes match, the
			// last one wins.
			if (prj.crs.equalsIgnoreCase("epsg:4326")) {
				epsg4326 = prj;
			}
		}
		if (epsg4326 == null) {
			epsg4326 = new ProjectionBounds();
			// The default is listed only when nothing is configured; otherwise it serves only as
			// epsg4326Prj.
			if (projections.size() == 0) {
				projections.add(epsg4326.toModel());
			}
		}
		epsg4326Prj = epsg4326.toModel();
	}

	private static List<String> collectLayerNames(GeoMap geomap) {

		List<String> layerNames = new ArrayList<>();
		for (int i= 0; i < geomap.getLayerCount(); i++) {
			String layerName = geomap.getLayer(i).getName();
			// Layers that share a name are listed once, in first-seen order; the list is returned
			// unmodifiable because it is reused for every request.
			if (!layerNames.contains(layerName)) {
				layerNames.add(layerName);
			}
		}
		return Collections.unmodifiableList(layerNames);
	}

	public final void writeCapabilities(WmsRequest wmsRequest, String webappUrl, HttpServletResponse resp)
			throws IOException {

		String serverUrl = buildServerUrl(webappUrl, wmsRequest.name);
		Map<String,Object> data = new HashMap<>();
		data.put("serverUrl", serverUrl);
		data.put("layerNames", layerNames);
		data.put("projections", projections);
		data.put("epsg4326Prj", epsg4326Prj);
		data.put("maxImageSide", maxImageSide);

		// The version string is put into the file name verbatim.
		Template template = configuration.getTemplate("WMSCapabilities" + wmsRequest.version + ".xml");
		if (template == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
		} else {
			processTemplate(resp, template, data);
		}
	}

	private static String buildServerUrl(String webappUrl, String name) {
		// The trailing "&amp;" is XML-escaped because the URL is placed inside XML, with "name"
		// followed by further parameters.
		return webappUrl + "?name=" + name + "&amp;";
	}

	private static void processTemplate(HttpServletResponse resp, Template template,
			Map<String,Object> data) throws IOException {
		// Try-with-resources closes the writer, and with it the response stream, once rendering
		// ends; the content type is set before any output is written.
		try (Writer writer = new OutputStreamWriter(resp.getOutputStream())) {
			resp.setContentType("text/xml");
			template.process(data, writer);
		} catch (TemplateException e) {
			LOGGER.error("Failure processing template.", e);
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}
}

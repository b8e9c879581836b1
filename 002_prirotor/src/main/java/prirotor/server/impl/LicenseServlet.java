/*
 * Handles admin commands on the server's license source, chosen by the "command" request
 * parameter, and GET requests take the same path as POST. "list" writes every license as a JSON
 * item with its id, class, expiry in milliseconds, a status text, host and the HTML-escaped XML of
 * its node. "add" and "delete" only work when the source is an XmlLicenseSource, and they answer
 * with short HTML messages. A missing or unknown command writes no body.
 */
package prirotor.server.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;

public final class LicenseServlet extends HttpServlet {
	private static final Logger logger = LogManager.getLogger("prirotor.server.admin.Licenses");
	private final PriroTorServer server;

	public LicenseServlet(PriroTorServer server) {
		this.server = server;
	}

	@Override
	protected final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	@Override
	protected final void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String command = request.getParameter("command");
		// The source is read on each request. A null xmlLicenses marks any other kind of source,
		// and add and delete refuse to run for it.
		LicenseSource licenses = server.licenses.license;
		XmlLicenseSource xmlLicenses;
		if(licenses instanceof XmlLicenseSource) {
			xmlLicenses = (XmlLicenseSource)licenses;
		} else {
			xmlLicenses = null;
		}
		if("list".equals(command)) {
			ServerUtils.setNoCacheHeaders(response);
			Collection<License> licenses2 = licenses.getEntries();

			StructuredWriter w = ServerUtils.createResponse(request, response, "json", "UTF-8", true);
			w.beginObject("licenses");
			// Tells the reader of the JSON that the "id" field of each item is its key.
			w.writeString("identifier", "id");
			w.beginArray("items");
			for(License license : licenses2) {
				w.beginObject("item");
				w.writeString("id", license.licenseId);
				w.writeString("clazz", license.className);
				Date expire = license.expires;
				// Expiry is sent as epoch milliseconds, so a license expiring one second after the
				// epoch is written as 1000.
				w.writeValue("expires", String.valueOf(expire.getTime()));
				List<String> state = new ArrayList<>();
				// An expired license never gets "In Use", because hasDuplicate is only asked for
				// licenses that have not expired. Host validity is added on its own, so an expired
				// license for another host shows "Expired, Not Valid for Host". A license that
				// passes every check gets an empty status.
				if(expire.before(new Date())) {
					state.add("Expired");
				} else if(licenses.hasDuplicate(license)) {
					state.add("In Use");
				}
				if(!licenses.accepts(license))
					state.add("Not Valid for Host");
				w.writeString("status", StringUtils.join(state, ", "));
				w.writeString("host", license.hostname);
				// serializeNode returns text that is already HTML-escaped, or an empty string if
				// writing the node failed.
				w.writeString("specifics", serializeNode(license.licenseNode));
				w.endObject();
			}
			w.endArray();
			w.endObject();
			w.finish();
		} else if("add".equals(command)) {
			response.setContentType("text/html; charset=UTF-8");
			String license = request.getParameter("license");
			// try-with-resources closes the writer on every path, including the early return
			// below.
			try (PrintWriter out = response.getWriter()) {
				if(xmlLicenses == null) {
					logger.error("Can not add licenses when using LEF.");
					out.println("Can not add licenses when using LEF.");
					return;
				}
				try {
					XmlConfig xml = new XmlConfig(new ByteArrayInputStream(license.getBytes(StandardCharsets.UTF_8)), null);
					// The root node name picks the mode. Under the plural root, each child is
					// added on its own and a failure only raises the failure count, so 3 children
					// with 1 bad one report 2 added and 1 failed.
					if(xml.getName().equals("MivalorLicenses")) {
						int successfulCount = 0;
						int exceptionCount = 0;
						for(ConfigNode node : xml.getSubNodes("MivalorLicense")) {
							try {
								xmlLicenses.addLicense(node);
								++successfulCount;
							} catch(Exception e) {
								logger.warn("Failure adding license.", e);
								++exceptionCount;
							}
						}
						out.println("Successfully added " + successfulCount + " license(s).<br />");
						out.println("Failed to add " + exceptionCount + " license(s).");
					} else if(xml.getName().equals("MivalorLicense")) {
						// If a single license fails to add, the outer catch handles it and the
						// success line is not printed.
						xmlLicenses.addLicense(xml);
						out.println("Successfully added the license.");
					} else {
						out.println("Error when adding license.");
						out.println("Must be either a MivalorLicense or a MivalorLicenses node.");
					}
				} catch(Exception e) {
					logger.error("Error when adding license.", e);
					out.println("Error when adding license:<br />" + StringEscapeUtils.escapeHtml4(e.getMessage()));
				}
			}
		} else if("delete".equals(command)) {
			response.setContentType("text/html; charset=UTF-8");
			try (PrintWriter out = response.getWriter()) {
				if(xmlLicenses == null) {
					logger.error("Can not delete licenses when using LEF.");
					out.println("Can not delete licenses when using LEF.");
					return;
				}
				String id = request.getParameter("id");
				try {
					// Only FileNotFoundException and ConfigException2 are turned into a message
					// here. Any other exception leaves doPost.
					xmlLicenses.removeLicense(id);
					out.println("License " + StringEscapeUtils.escapeHtml4(id) + " successfully removed.");
					// The log gets the raw id. Only the HTML reply escapes it.
					logger.info("Removed license with ID " + id + ".");
				} catch(FileNotFoundException | ConfigException2 e) {
					logger.error("Error when removing license.", e);
					out.println("Error when removing license:<br />" + StringEscapeUtils.escapeHtml4(e.getMessage()));
				}
			}
		}
	}

	/**
	 * Writes the node as XML into memory, decodes it as UTF-8 and escapes it for HTML. On any
	 * exception it logs and returns "", so a single bad node does not stop the list from being
	 * written.
	 */
	private static String serializeNode(ConfigNode node) {
		try {
			XmlConfigWriter w = new XmlConfigWriter(node);
			try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
				w.writeTo(out, false);
				return StringEscapeUtils.escapeHtml4(out.toString("UTF-8"));
			}
		} catch(Exception e) {
			logger.error("Failure serializing configuration node.", e);
			return "";
		}
	}
}

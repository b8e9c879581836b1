/*
 * Looks up the required name parameter in the WebMapRegistry and writes the found map's config to
 * the response through XmlConfigWriter. GET is handled by the same code as POST.
 */
package prirotor.server.impl;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides the configuration for a Map applet as XML.
 * <p>
 * Requires a HTTP parameter called <em>name</em> that specifies the name of a
 * applet map configuration.
 */
public final class GetWebMapConfigHandler extends HttpServlet
{
	private static final Logger log = LogManager.getLogger("prirotor.server.webmapmodule.GetWebMapConfig");

	private final WebMapRegistry configs;

	public GetWebMapConfigHandler(WebMapRegistry configs)
	{
		this.configs = configs;
	}

	@Override
	protected final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		this.doPost(request, response);
	}

	@Override
	protected final void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String name;
		try
		{
			// Any exception from the parameter lookup becomes a 400 carrying that exception's
			// message.
			name = ServerUtils.getRequiredParameter(request, "name");
		}
		catch (Exception e)
		{
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
			return;
		}

		// An unknown name also yields 400, not 404, with the name quoted in the message.
		AppletMapConfig map = this.configs.getAppletMap(name);
		if (map == null)
		{
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, String.format("No web map configuration with name '%s'.", name));
			return;
		}

		// The content type is set before the output stream is opened, so the header is in place
		// before any XML is written.
		response.setContentType("text/xml; charset=UTF-8");

		// try-with-resources closes the output stream whether writing succeeds or throws.
		try (ServletOutputStream output = response.getOutputStream())
		{
			XmlConfigWriter writer = new XmlConfigWriter(map.config);
			writer.writeTo(output, true);
		}
		catch (ConfigException2 e)
		{
			// A ConfigException2 is only logged and the request ends here; IOExceptions are not
			// caught and propagate to the servlet container.
			log.error("Failed to create <GeoMap> configuration for the web map applet.", e);
			return;
		}
	}
}

/*
 * Streams a resource that belongs to a named applet map. Both required parameters are read first
 * and the map is found in the WebMapRegistry. The url parameter then serves as a key into that
 * map's resourceUrls. The mapped path is parsed into a Url, turned into a local File and copied to
 * the response.
 */
package prirotor.server.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Locates and provides the resources specified in
 * {@link GetWebMapConfigHandler GetWebMapConfig} API call.<p>
 * Requires <em>name</em> and <em>url</em> parameters to locate the resource.
 */
public final class GetWebMapResourceHandler extends HttpServlet
{
	private static final Logger log = LogManager.getLogger("prirotor.server.webmapmodule.GetWebMapResource");

	private final WebMapRegistry configs;

	public GetWebMapResourceHandler(WebMapRegistry configs)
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
		// A null request returns with nothing written.
		if (request == null)
			return;

		// A null result ends the request without this method writing anything. Name is read before
		// url, so a request missing both stops at name.
		String name = ServerUtils.getRequiredParameterOrFail(request, "name", response);
		if (name == null)
			return;

		String url = ServerUtils.getRequiredParameterOrFail(request, "url", response);
		if (url == null)
			return;

		if (log.isDebugEnabled())
			log.debug("name="+name+", url="+url);

		AppletMapConfig map = this.configs.getAppletMap(name);
		if (map == null)
		{
			if (log.isDebugEnabled())
				log.debug("applet map not found: "+name);

			// An unknown map gives 400 while an unknown resource gives 404, so a client can tell
			// which lookup failed.
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, String.format("No applet map configuration with name '%s'.", name));
			return;
		}

		if (url.startsWith(""))
		{
			// The url parameter is looked up, not fetched. A missing key, or a path for which
			// Url.parsePath returns null, gives the same 404.
			String path = map.resourceUrls.get(url);
			Url path2 = path == null ? null : Url.parsePath(path);
			if (path2 == null)
			{
				if (log.isDebugEnabled())
					log.debug("resource not found: "+url);

				response.sendError(HttpServletResponse.SC_NOT_FOUND, "No such resource: "+url);
				return;
			}

			File f = ServerUtils.urlToFile(path2);
			// Existence is checked before the output stream is opened, so the 404 is sent before
			// any body is started.
			if (!f.exists())
			{
				if (log.isDebugEnabled())
					log.debug("file resource not found: "+path2);
	
				response.sendError(HttpServletResponse.SC_NOT_FOUND, "No such resource: "+path2);
				return;
			}

			// The stream is closed after copying; IOExceptions from copying are not caught here
			// and reach the container.
			try (ServletOutputStream output = response.getOutputStream())
			{
				ServerUtils.copyFileTo(f, output);
			}
		}
		else if (url.startsWith("http://") || url.startsWith("https://"))
		{
			URL u;

			try
			{
				u = new URL(url);
			}
			catch (MalformedURLException e)
			{
				if (log.isDebugEnabled())
					log.debug(url);

				// A malformed URL is answered with 404, the same status as a missing resource.
				response.sendError(HttpServletResponse.SC_NOT_FOUND, "No such resource: "+url);
				return;
			}

			try (ServletOutputStream output = response.getOutputStream())
			{
				URLConnection conn = u.openConnection();
				RequestUtils.trustAllHosts(conn);
				InputStream in = conn.getInputStream();
				Streams.copy(in, output);
			}
			catch (IOException e)
			{
				if (log.isDebugEnabled())
					log.debug("loading url failed: "+url);

				// Any IOException while connecting or copying is logged at debug level and
				// answered with 404.
				response.sendError(HttpServletResponse.SC_NOT_FOUND, "No such resource: "+url);
				return;
			}
		}
	}
}

/*
 * Loads map images through the applet, turning every resource path into a GetWebMapResource
 * request for the configured map name. The path is URL-encoded whole and resolved against the map
 * parameters before the applet fetches it.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.applet.Applet;
import java.awt.Image;
import java.net.MalformedURLException;
import java.net.URL;

final class WebMapImageLoader 
	implements ImageLoader2
{
	private static final Logger logger = Logger.get ("prirotor.webmap.WebMapImageLoader");
	
	private final WebMapParameters config;
	private final Applet applet;
	
	public WebMapImageLoader (final WebMapParameters config, final Applet applet)
	{
		this.config = config;
		this.applet = applet;
	}
	
	public final Image loadImage (final ResourceUrl url)
	{
		logger.debug ("Getting image " + url);
		return applet.getImage (buildImageUrl (url));
	}
	
	/**
	 * A malformed result is logged and yields null, which loadImage still hands to
	 * applet.getImage.
	 */
	private URL buildImageUrl (final ResourceUrl path)
	{
		logger.debug ("Creating image URL for " + path);
		String resourceName = WebMapUtils.urlEncode (path.toString ());
		String resourceUrl = "GetWebMapResource?name=" + config.mapName + "&url=" + resourceName;
		resourceUrl = config.resolveUrl (resourceUrl).toString ();
		logger.debug ("Resource URL " + resourceUrl);
		try
		{
			return new URL (resourceUrl);
		}
		catch (MalformedURLException e)
		{
			logger.error ("Failed to create URL for " + resourceUrl);
			return null;
		}
	}
}

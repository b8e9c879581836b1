/*
 * Loads map images through the web map server. Each requested URL is passed through
 * WebMapUtils.urlEncode, placed in a GetWebMapResource request for the configured map name and
 * resolved against the config. Applet.getImage then fetches the result.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.applet.Applet;
import java.awt.Image;
import java.net.MalformedURLException;
import java.net.URL;

final class WebMapImageLoader implements ImageLoader {

	private static final Logger log = Logger.get("prirotor.webmap.WebMapImageLoader");
	private final WebMapParameters config;
	private final Applet applet;

	public WebMapImageLoader(WebMapParameters config, Applet applet) {
		this.config = config;
		this.applet = applet;
	}
	
	@Override
	public final Image load(Url imageUrl) {
		URL resourceUrl = buildResourceUrl (imageUrl);
		return this.applet.getImage(resourceUrl);
	}
	
	private URL buildResourceUrl(Url url) {
		String u = WebMapUtils.urlEncode(url.toString());
		String rq = new StringBuffer(64).append("GetWebMapResource?name=").append(config.mapName).append("&url=").append(u).toString();
		Url server = this.config.resolve(rq);
		try {
			return new URL (server.toString());
		} catch (MalformedURLException e) {
			// If the resolved address is not a valid URL, the failure is logged and null is
			// returned instead of an exception being thrown.
			log.error(new StringBuffer(64).append("Failed to create URL for ").append(server).toString());
		}
		return null;
	}
}

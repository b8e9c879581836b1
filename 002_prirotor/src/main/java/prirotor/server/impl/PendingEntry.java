/*
 * Builds one tile source entry from the name of the config node's first sub-node. An embedded
 * service registers a cacher with the owning TileService and uses base path "map2/". An external
 * service records its URL, and a neighbour service uses "../map2/". Any other kind keeps only its
 * name, leaving url and basePath null.
 */
package prirotor.server.impl;

import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import prirotor.misc.ConfigNode;

public final class PendingEntry
{
	private static final Logger log = LogManager.getLogger("prirotor.server.webmapmodule.TiledMapConfig");
	
	final String copyright;
	final ImageHolder loadingImage;
	public final String name;
	public final TileService parent;
	public URL url;

	String basePath;
	
	public PendingEntry(ConfigNode config, TileService tgm, String context) throws Exception
	{
		this.copyright = context;
		this.loadingImage = ServerUtils2.resolveImage(config, "loadingImage");

		// read service definition
		ConfigNode service = config.getSubNodes()[0];

		if (service.getName().equals("EmbeddedTileService"))
		{
			ConfigNode cfg = service.getSubNode("TileCacher");

			// The manager is created on first need and stored on tgm, so every embedded entry
			// built against the same TileService shares it.
			if (tgm.tileGenerator == null)
				tgm.tileGenerator = new TileCacheManager();

			// The name is whatever addCacher returns, not necessarily the configured value.
			this.name = tgm.tileGenerator.addCacher(cfg, tgm, cfg.getValue("name"), tgm.resources);
			this.basePath = "map2/";
			this.parent = tgm;
		}
		else
		{
			// parent is set only for embedded services.
			this.parent = null;
			this.name = service.getValue("name");
		
			if (service.getName().equals("ExternalTileService"))
			{
				String url = service.getValue("url");
				// A value ending in "tiles" becomes one ending in "tiles/".
				if (!url.endsWith("/"))
				{
					log.info("Appending a \"/\" to the tile service URL.");
					url += "/";
				}

				// An invalid value makes new URL throw MalformedURLException, which aborts
				// construction.
				this.url = new URL(url);
			}
			else if (service.getName().equals("NeighbourTileService"))
			{
				this.basePath = "../map2/";
			}
		}
	}
}

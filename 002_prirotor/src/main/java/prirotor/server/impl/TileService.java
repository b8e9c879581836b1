/*
 * Holds the tile handling parts of one server module: an access controller, shared resources, an
 * optional cache path read from the module config, and a tile producer registry and cache manager.
 * The registry and the cache manager are not set by the constructor, so they must be assigned
 * before registerServlets, which maps every tile servlet under baseUrl. stop disposes whichever of
 * the two has been set.
 */
package prirotor.server.impl;

import javax.servlet.ServletException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.SharedResources;

/**
 * Base class that manages and exposes the tile producers of a server.
 */
public class TileService {

	private static final Logger logger = LogManager.getLogger("prirotor.server.mapmodule.tiling.TileService");
	
	@NonNull
	public final AbstractServerModule context;
	
	@NonNull
	public final BaseAccessController tileCache;
	
	@NonNull
	public final SharedResources resources;
	
	@Nullable
	public TileProducerRegistry tileLoader;
	
	@Nullable
	public TileCacheManager tileGenerator;
	
	public String cachePath;
	
	public TileService(@NonNull AbstractServerModule module, @NonNull SharedResources resources) {
		super();
		
		this.context = module;
		
		// A missing cachePath stays null and an empty one stays empty; only a non-empty value is
		// made absolute against the config.
		this.cachePath = this.context.config.getValue("cachePath", (String) null);
		if (StringUtils.isNotEmpty(this.cachePath)) {
			this.cachePath = this.context.config.absolutePath(this.cachePath);
			if (logger.isDebugEnabled())
				logger.debug("Storing cached tiles in: " + this.cachePath);
		}
		
		this.tileCache = new BaseAccessController();
		
		this.resources = resources;
	}
	
	public final void registerServlets(@NonNull HandlerRouter registry, @NonNull String baseUrl, boolean cacheHtml) throws ServletException {
		// Checked only when assertions are enabled; otherwise null fields are passed on to the
		// servlet constructors.
		assert this.tileGenerator != null;
		assert this.tileLoader != null;

		registry.addServlet(baseUrl + "GetLoadingImage", new TileCacherServlet(this.tileGenerator), null, null);
		registry.addServlet(baseUrl + "GetTilesInfo",
			new TileInfoServlet(this.tileGenerator, this.tileCache, this.context.server.getAccessServices()), null, null);
		GetTileServlet getTileServlet = new GetTileServlet(this.tileGenerator, this.tileCache, this.context.server.getAccessServices());
		
		registry.addServlet(baseUrl + "GetTile", getTileServlet, null, null);
		registry.addServlet(baseUrl + "tiles/*", getTileServlet, null, null);
		
		// Tiles and TilesInfo are served from the producer registry, while the earlier servlets
		// use the cache manager.
		registry.addServlet(baseUrl + "Tiles", new TileServlet(this.tileLoader), null, null);
		registry.addServlet(baseUrl + "TilesInfo", new TileXmlServlet(this.tileLoader, this.context.server.getAccessServices()), null, null);
		
		registry.addServlet(baseUrl + "tiling/cacher/diagnostics_pages/html/*",
			new TileCacherDiagnosticsPagesServlet(this.tileGenerator, cacheHtml), null, null);
	}
	
	public final void stop() {
		// Either part may never have been set, so each is checked before it is shut down.
		if (this.tileGenerator != null)
			this.tileGenerator.disposeAll();
		if (this.tileLoader != null)
			this.tileLoader.shutdownAll();
	}
	
}

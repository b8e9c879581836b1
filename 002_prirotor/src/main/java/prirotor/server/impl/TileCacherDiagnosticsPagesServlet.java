package prirotor.server.impl;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements access to the HTML diagnostics pages of the tile cachers. This
 * servlet extends {@link ServletBase}.
 */
public final class TileCacherDiagnosticsPagesServlet extends ServletBase {
    /**
     * The default logger.
     *
     */
    private static final Logger logger = LogManager.getLogger ("prirotor.server.mapmodule.tiling.cacher.TileCacherDiagnosticsPagesServlet");

private final TileCacheManager cacherRegistry;

/**
 * Instantiates a new servlet.
 *
 * @param registry The registry of configured tile cachers.
 */
public TileCacherDiagnosticsPagesServlet (
    final TileCacheManager registry,
    final boolean reloadOnRequest) {
    // Base path of the page resources, passed to the base class.
    super ("/prirotor/server/mapmodule/tiling/cacher/diagnostics_pages/name/html/", reloadOnRequest);
    this.cacherRegistry = registry;
    }

@Override
public final Map<String,Object> buildModel (
    final HttpServletRequest req,
    final String name) throws HttpStatusException {
    /* Resolve the module URL and find the configuration of the cacher. */
    
    final String contextUrl = MapProducerDiagnosticsPagesServlet.resolveModuleUrl (req, name, "../../../../");
    
    
    final TileCacherInfo cacher;
    // An unknown name ends in a 404 after a warning.
    if ((cacher = this.cacherRegistry.findCacher (name)) == null) {
        logger.warn ("Can't get diagnostics page since a configuration named "
            + name + "does not exist.");
        throw new HttpStatusException (HttpServletResponse.SC_NOT_FOUND);
        }
    
    
    final String mapConfigurationName = name;
    final String moduleUrl = contextUrl;
    final int maxZoomStep;
    final Map<String,Object> tileSize;
    {
    /* Tile size in pixels. */
    
    final GridSettings geometry = cacher.tileSource.geometry;
    final Dimension size = new Dimension (geometry.tileWidthPix, geometry.tileHeightPix);
    
    
    // The cacher's effective maximum, already clamped by its constructor.
    maxZoomStep = cacher.maxZoomStep;
    
    tileSize = new HashMap<> ();
    // Sizes come from the producer geometry in pixels.
    tileSize.put ("width", size.width);
    tileSize.put ("height", size.height);
    }
    
    final Map<String,Object> map = new HashMap<> ();
    map.put ("mapConfigurationName", mapConfigurationName);
    map.put ("moduleUrl", moduleUrl);
    map.put ("maxZoomStep", maxZoomStep);
    map.put ("tileSize", tileSize);
    return map;
    }

}

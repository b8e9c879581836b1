package prirotor.map;

import com.mivalor.debug.Logger;

import java.awt.Component;
import java.awt.Graphics;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

import prirotor.misc.ConfigNode;
import prirotor.misc.CoordinateTransformer;
import prirotor.server.impl.CachedRaster;
import prirotor.server.impl.Point2;
import prirotor.server.impl.ConfigException2;
import prirotor.server.impl.DoubleBounds;
import prirotor.server.impl.GeoUtils;
import prirotor.server.impl.IntBounds;
import prirotor.webmap.internal.IntPoint;
import prirotor.server.impl.PrioritizedArea;
import prirotor.server.impl.RasterLayerBase;
import prirotor.server.impl.TileCacherTileSource;
import prirotor.server.impl.TileCoord;
import prirotor.server.impl.TileMapTileSource;
import prirotor.server.impl.TileSize;
import prirotor.server.impl.TileSource;
import prirotor.server.impl.TiledRasterImageCache;
import prirotor.server.impl.TiledRasterImageRequester;

/**
 * TiledRasterLayer implementation.
 */
public final class TiledRasterLayer extends RasterLayerBase {
	
	private static final Logger logger = Logger.get("prirotor.map.TiledRasterLayer");

    /** Flag indicating whether instance has been initialized. */
    private boolean initialized = false;

    /** TileSource instance. */
    private TileSource tileSource;

    /** Scale applied to the view resolution when choosing a zoom step. */
    private double resolutionFactor = 1.0;

    /** TiledRasterImageRequester instance. */
    private TiledRasterImageRequester tileLoader;

    /** TiledRasterImageCache instance. */
    private TiledRasterImageCache tileCache;

    /**
     * Constructor.
     * 
     * @param node ConfigNode instance.
     * @param resources MapResources instance.
     * @throws Exception
     */
    public TiledRasterLayer(final ConfigNode node, final MapResources resources) throws Exception {
        // The superclass must run first so that getName and the repaint listener used later are
        // available.
        super(node, resources);

        // Set the layer's name.
        if (this.getName().equals(""))
            this.setName("TiledRasterLayer");

        applyConfig(node);
    }

    /**
     * Applies this layer's configuration.
     * 
     * @param node ConfigNode instance.
     * @throws ConfigException2
     */
    private void applyConfig(final ConfigNode node) throws ConfigException2 {
        // Get the cache size.
        final long cacheSize = GeoUtils.cacheSizeBytes(node);

        // Resolution factor.
        this.resolutionFactor = node.getValue("resolutionFactor", this.resolutionFactor);

        // Process sources.
        this.tileSource = createCachedSource(node);
        // A TileCacher source, from a url value or a TileCacher subnode, takes precedence; a
        // TileMapResource subnode is only consulted when neither is present.
        if (this.tileSource == null) {
            this.tileSource = createTileMapSource(node);
        }

        // Error out if no source specified.
        if (this.tileSource == null) {
            // Thrown rather than leaving tileSource null, since drawing, findRequest and
            // needsRefresh all dereference it without a check.
            throw new ConfigException2("Missing valid tile configuration.");
        }

        // Create tile cache.
        this.tileCache = new TiledRasterImageCache(cacheSize);

        // Close any pending jobs.
        if (this.tileLoader != null) {
            // On reconfiguration the old loader still holds the previous source and cache, so its
            // queued jobs are cancelled; the loader itself is replaced only when initTiles runs
            // again.
            this.tileLoader.loader.queue.clear();
        }

        // Defer further initialization to initTiles().
        this.initialized = false;
    }

    /**
     * Creates a new {@link TileSource} instance, based on the supplied
     * {@link ConfigNode} instance.
     * 
     * @param node ConfigNode instance.
     * @return TileCacherTileSource instance.
     * @throws ConfigException2
     */
    private static TileSource createCachedSource(final ConfigNode node) throws ConfigException2 {
        // Configuration given directly on the node.
        if (node.hasValue("url")) {
            return new TileCacherTileSource(node);
        }

        // Parse for <TileCacher> nodes.
        ConfigNode subNode;
        if ((subNode = node.getSubNode("TileCacher")) != null) {
            return new TileCacherTileSource(subNode);
        }
        
        // Return null if none found.
        return null;
    }

    /**
     * Creates a new {@link TileMapTileSource} instance, based on the supplied
     * {@link ConfigNode} instance.
     * 
     * @param node ConfigNode instance.
     * @return TileMapTileSource instance.
     * @throws ConfigException2
     */
    private static TileSource createTileMapSource(final ConfigNode node) throws ConfigException2 {
        ConfigNode subNode;
        if ((subNode = node.getSubNode("TileMapResource")) != null) {
            return new TileMapTileSource(subNode);
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getProperty(final String key) {
        if ("cacheSize".equals(key)) {
            // Capacity is reported in kilobytes, truncated; for example a capacity of 1,500,000
            // bytes reports "1464".
            return (this.tileCache.getCapacity() / 1024L) + "";
        }
        return super.getProperty(key);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setProperties(final ConfigNode node) throws ConfigException2 {
        // Our own configuration is applied before the superclass sees the node, and it resets
        // initialized so the next refresh rebuilds the loader against the new source and cache.
        applyConfig(node);
        super.setProperties(node);
    }

    /**
     * Initialize the tiles.
     */
    private void initTiles() {
        // Failures are only logged, so tileLoader may stay null or keep the previous instance;
        // needsRefresh retries while it is null, and isReady will dereference whatever is there.
        try {

        	// Load the tile source.
            this.tileSource.load();

            // Create the TiledRasterImageRequester instance from the TileSource,
            // the repaint listener of the superclass and the tile cache.
            this.tileLoader = new TiledRasterImageRequester(this.tileSource, this.repaintListener,
                    this.tileCache);
        }
        catch (final Exception e) {
            logger.error("Failed to init tiles configuration.", e);
        }
    }

    /**
     * Draw this tiled raster layer into the supplied {@link Graphics} context.
     * 
     * @param g Graphics context to draw into.
     */
    @Override
    public final void draw(final Graphics g) {
        if (!this.isActive())
            return;

        // Find requested area, based on the current view bounds.
        final PrioritizedArea area = findRequest(getViewBounds());
        // Null only when the source reports no zoom steps.
        if (area == null)
            return;

        // Wait for jobs to finish if synchronous mode is configured.
        if (isSynchronous()) {
            try {
                // In synchronous mode drawing blocks until outstanding tile jobs finish, so the
                // frame shows loaded tiles instead of coarser fallbacks.
                this.tileLoader.waitForLoader();
            } catch (final InterruptedException e) {
                logger.error("Thread interrupted when waiting for jobs.", e);
            }
        }

        // Get the minimum and maximum points for the request.
        final IntPoint minPoint = area.bounds.minPoint;
        final IntPoint maxPoint = area.bounds.maxPoint;

        // Store tiles for resumed drawing.
        final SortedMap<TileCoord, CachedRaster> tiles = new TreeMap<TileCoord, CachedRaster>(TileCoord.comparator);

        // Collect tiles and draw the result.
        for (int x = minPoint.x; x < maxPoint.x; x++) {
            // Upper bounds are exclusive, matching createRequest, which sets maxPoint to min plus
            // count.
            for (int y = minPoint.y; y < maxPoint.y; y++) {
                // Attempt to find a cached tile for the coordinates, falling
                // back to coarser zoom steps.
                collectTiles(tiles, new TileCoord(x, y, area.zoomStep));
            }
        }

        // Draw the tiles in the requested area.
        drawTiles(g, tiles);
    }

    /**
     * Collects tiles, if present.
     * @param cached Tiles collected so far.
     * @param coord Tiles to collect.
     */
    private void collectTiles(final SortedMap<TileCoord, CachedRaster> cached, TileCoord coord) {
        CachedRaster raster;
        // Each step up halves the tile index, assuming every coarser zoom step doubles the tile
        // extent; for example tile (5, 3) at step 2 falls back to (2, 1) at step 3.
        while ((raster = this.tileCache.getTile(coord)) == null) {
            final int zoomStep = coord.zoomStep + 1;
            if (zoomStep >= this.tileSource.getZoomStepCount()) {
                // No cached tile at any coarser step, so this cell is left undrawn.
                return;
            }
            // Integer division truncates toward zero, so negative indices map differently from
            // floor division; for example -1 / 2 gives 0, not -1.
            coord = new TileCoord(coord.x / 2, coord.y / 2, zoomStep);
        }
        cached.put(coord, raster);
    }

    /**
     * Draw the specified tiles.
     * 
     * @param g Graphics instance to draw into.
     * @param coords Tile coordinates of the tiles to draw.
     */
    private void drawTiles(final Graphics g, final SortedMap<TileCoord, CachedRaster> coords) {

        // Get access to the tile coordinates, and the transformer.
        final Iterator<TileCoord> iter = coords.keySet().iterator();
        final CoordinateTransformer t = this.getTransformer();
        
        // The component may be absent; the raster draw then receives null.
        final Component component = (getComponent2() == null) ? null : getComponent2().getComponent();

        while (iter.hasNext()) {

            // Get the tile coordinate.
            final TileCoord tileCoord = iter.next();

            // Get the related CachedRaster instance.
            final CachedRaster raster = coords.get(tileCoord);

            // Get the related TileSize instance.
            final TileSource src = this.tileSource;
            // Tile size is per zoom step because a fallback tile may be coarser than the requested
            // step.
            final TileSize tileSize = src.getTileSize(tileCoord.zoomStep);

            /* Geo-coordinates of the tile's lower-left corner. */
            final double minX = src.getOriginX() + (tileCoord.x * tileSize.width);
            // Geo extent is origin plus index times tile size; for example origin 0, width 256 and
            // x = 3 spans 768 to 1024.
            final double minY = src.getOriginY() + (tileCoord.y * tileSize.height);
            final Point2 minCoord = new Point2(minX, minY);

            /* Geo-coordinates of the tile's upper-right corner. */
            final double maxX = src.getOriginX() + ((tileCoord.x + 1) * tileSize.width);
            final double maxY = src.getOriginY() + ((tileCoord.y + 1) * tileSize.height);
            final Point2 maxCoord = new Point2(maxX, maxY);

            // Draw the tile.
            raster.draw(g, t, new DoubleBounds(minCoord, maxCoord), this.interpolationMode, component);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean needsRefresh(final boolean calledFromDraw) {

        // Lazy initialization.
        if (this.isActive() && !calledFromDraw) {
            // The source is loaded and the loader built on first refresh, not in the constructor,
            // and again after each reconfiguration.
            if (!this.initialized) {
                initTiles();
                this.initialized = this.tileLoader != null;
            }

            // Without a loader there is nothing to request; initialization is retried next time.
            if (!this.initialized)
                return false;

            // Request for current view area.
            DoubleBounds bounds = getViewBounds();

            // Request only for the tile source extent.
            final DoubleBounds intersection;
            // Requests are clipped to the source extent so no tiles are asked for outside it; a
            // view that does not overlap requests nothing.
            if (!bounds.intersects(this.tileSource.extent)) {
                intersection = null;
            } else {
                final double minX = Math.max(bounds.minPoint.x,
                        this.tileSource.extent.minPoint.x);
                final double minY = Math.max(bounds.minPoint.y,
                        this.tileSource.extent.minPoint.y);
                final double maxX = Math.min(bounds.maxPoint.x,
                        this.tileSource.extent.maxPoint.x);
                final double maxY = Math.min(bounds.maxPoint.y,
                        this.tileSource.extent.maxPoint.y);
                intersection = new DoubleBounds(minX, minY, maxX, maxY);
            }

            if (intersection == null)
                return false;

            // Get access to the PrioritizedArea instance.
            final PrioritizedArea area = findRequest(intersection);

            if (area == null)
                return false;

            // Regenerate cache priorities and perform the actual request.
            this.tileCache.setPrioritizedArea(area);

            // The return value of the loader's request is passed through as this method's result.
            return this.tileLoader.requestArea(area);
        }
        return false;
    }

    /**
     * Get the view bounds of the display.
     * 
     * @return Bounds instance.
     */
    private synchronized DoubleBounds getViewBounds() {
        return GeoUtils.boundsOf(getTransformer());
    }

    /**
     * Finds a request area, given the supplied {@link DoubleBounds} instance.
     * 
     * @param bounds DoubleBounds instance.
     * @return Request area, as a {@link PrioritizedArea} instance.
     */
    private PrioritizedArea findRequest(final DoubleBounds bounds) {
        
        // Return null if no zoom steps are available.
        final int zoomStepCount = this.tileSource.getZoomStepCount();
        // Guards findLevel, which would otherwise start at index -1.
        if (zoomStepCount <= 0) {
            return null;
        }

        // Get the appropriate level.
        final int level = findLevel();
        
        // Create and return the request.
        return createRequest(bounds, level);
    }

    /**
     * Finds the coarsest zoom step whose tile resolution is fine enough for
     * the current view, scaled by the resolution factor.
     * 
     * @return Selected zoom step, or 0 if none qualifies.
     */
    private int findLevel() {

        // Start with the coarsest level.
        int level = this.tileSource.getZoomStepCount() - 1;

        // Step towards finer levels until one is fine enough.
        for (int i = level; i >= 0; --i) {
            final TileSize size = this.tileSource.getTileSize(i);
            // Tile geo width divided by tile pixel width gives geo units per tile pixel; a step
            // qualifies when that is at most 1.5 times the view's geo units per screen pixel times
            // resolutionFactor. For example a view of 0.5 units per pixel with factor 1.0 accepts
            // up to 0.75 units per tile pixel.
            if (size.width / this.tileSource.getTileWidth() <= ((getTransformer().getGeoWidth() / getTransformer()
                    .getWidth())
                    * this.resolutionFactor * 1.5)) {
                // Scanning from the coarsest step down, the first step that qualifies is the
                // coarsest acceptable one.
                return i;
            }
        }

        // Fall back to the finest level.
        return 0;
    }

    /**
     * Creates a request for the tiles at zoom level <code>level</code> that
     * intersect the defined {@link DoubleBounds} instance.
     * 
     * @param bounds Area of the tiles to request.
     * @param level Level of detail of the tiles to request.
     * 
     * @return PrioritizedArea instance.
     */
    private PrioritizedArea createRequest(final DoubleBounds bounds, final int level) {

        // Get the tilesize for the specified level.
        final TileSize size = this.tileSource.getTileSize(level);

        // Calculate covered coordinates.
        final int x, y;

        // Tile containing the lower-left corner.
        x = (int) Math.floor((bounds.minPoint.x - this.tileSource.getOriginX()) / size.width);
        // Math.floor keeps bounds left of or below the origin on the correct negative tile index,
        // unlike a plain int cast.
        y = (int) Math.floor((bounds.minPoint.y - this.tileSource.getOriginY()) / size.height);

        // Number of tiles covered in each direction.
        final int width = (int) Math.floor((bounds.maxPoint.x - this.tileSource.getOriginX())
                / size.width)
                - x + 1;

        // The plus one includes the tile holding the max corner; for example max y of 600 with
        // origin 0 and height 256 reaches tile 2, so from tile 0 the count is 3.
        final int height = (int) Math.floor((bounds.maxPoint.y - this.tileSource.getOriginY())
                / size.height)
                - y + 1;

        final IntBounds tileBounds = new IntBounds(x, // minPoint.x
                y, // minPoint.y
                x + width, // maxPoint.x
                y + height // maxPoint.y
        );

        // The zoom step travels with the bounds so the cache and loader prioritise tiles of the
        // same step that draw asks for.
        return new PrioritizedArea(tileBounds, level);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void close() {
    	
    	// Close any pending requests.
        if (this.tileLoader != null) {
            this.tileLoader.loader.queue.clear();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isReady() {
    	
        // Requires initTiles to have created the loader.
        return !this.tileLoader.loader.queue.hasJobs();
    }
}

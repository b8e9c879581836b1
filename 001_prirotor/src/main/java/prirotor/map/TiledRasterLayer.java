/*
 * Draws a raster layer from a tile grid, loading tiles through a job-queue loader into a cache
 * whose size comes from the configuration. needsRepaint builds the loader lazily and clips the
 * view to the grid. It then picks a zoom step and tile range with findTileRange, marks that range
 * as prioritized in the cache and asks the loader for it. draw works out the range for the current
 * view and paints whatever the cache holds there, using a coarser cached tile wherever a fine one
 * is missing. No tiles are requested until needsRepaint has run once while the layer is visible.
 */
package prirotor.map;

import com.mivalor.debug.Logger;

import java.awt.Component;
import java.awt.Graphics;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

import prirotor.misc.ConfigNode;
import prirotor.misc.CoordinateTransformer;
import prirotor.webmap.internal.DoublePoint;
import prirotor.webmap.internal.DoubleRect;
import prirotor.webmap.internal.IntRect;
import prirotor.webmap.internal.PrioritizedArea;
import prirotor.webmap.internal.RasterImage;
import prirotor.webmap.internal.RasterLayer;
import prirotor.webmap.internal.TileCacherConfiguration;
import prirotor.webmap.internal.TileConfiguration;
import prirotor.webmap.internal.TileCoord;
import prirotor.webmap.internal.TileMapConfiguration;
import prirotor.webmap.internal.TiledRasterImageCache;
import prirotor.webmap.internal.TiledRasterImageLoader;
import prirotor.webmap.internal.WebMapException;
import prirotor.webmap.internal.WebMapUtils;
import prirotor.webmap.internal.ZoomStepSize;

public final class TiledRasterLayer extends RasterLayer
{
    private static final Logger LOG = Logger.get ("prirotor.map.TiledRasterLayer");

    /**
     * Grid description: origin, bounds, tile pixel width and one extent per zoom step. Index 0 is
     * the finest step and higher indices are coarser, as collectTiles' halving of tile indices
     * assumes.
     */
    private TileConfiguration tileGrid;
    /**
     * Null until initTiles succeeds; every method that uses it checks for null first.
     */
    private TiledRasterImageLoader tileLoader;
    private TiledRasterImageCache tileCache;
    /**
     * Becomes true only once initTiles has produced a loader, so a failed setup is retried on
     * later needsRepaint calls.
     */
    private boolean initialized = false;
    /**
     * Multiplies the view's geo units per pixel in findTileRange; values above 1 let coarser zoom
     * steps qualify, values below 1 force finer ones.
     */
    private double resolutionFactor = 1.0;
    
    public TiledRasterLayer (ConfigNode config, MapResources resources) throws WebMapException
    {
        super (config, resources); 
        if (this.name.equals (""))
            this.name = "TiledRasterLayer";
        final long cacheSize = WebMapUtils.readCacheSize (config);
        this.resolutionFactor = config.getValue ("resolutionFactor", this.resolutionFactor);
        ConfigNode tileSource = null;
        // Source order: a url value on this node itself, then a TileCacher sub node, then a
        // TileMapResource sub node; the first match wins, and finding none throws.
        if (config.hasValue ("url"))
            this.tileGrid = new TileCacherConfiguration (config);
        else if ((tileSource = config.getSubNode ("TileCacher")) != null)
            this.tileGrid = new TileCacherConfiguration (tileSource);
        else
            this.tileGrid = null;
        if (this.tileGrid == null)
        {
            if ((tileSource = config.getSubNode ("TileMapResource")) != null)
                this.tileGrid = new TileMapConfiguration (tileSource);
            else
                this.tileGrid = null;
        }
        if (this.tileGrid == null)
            throw new WebMapException ("Missing valid tile configuration.");
        // The cache is created here because initTiles hands this same instance to the loader, and
        // draw and needsRepaint read it directly.
        this.tileCache = new TiledRasterImageCache (cacheSize);
        if (this.tileLoader != null)
        {
            this.tileLoader.executor.queue.clearJobs ();
        }
        this.initialized = false;
    }
    
    /**
     * Loads the grid and creates the loader. On failure the error is logged and tileLoader
     * stays null; needsRepaint retries on its next call.
     */
    private void initTiles ()
    {
        try
        {
            this.tileGrid.load ();
            // super.tileLoader is RasterLayer's field of the same name, hidden by this class's
            // field; it is passed to the new loader together with the grid and the shared cache.
            this.tileLoader = new TiledRasterImageLoader (
                this.tileGrid, super.tileLoader, this.tileCache);
        }
        catch (Exception exception)
        {
            LOG.error ("Failed to init tiles configuration.", exception);
        }
    }

    protected final void draw (Graphics g)
    {
        if (!this.visibleNow)
            return;
        // The range comes from the unclipped visible bounds, whereas needsRepaint clips to the
        // grid before choosing what to request.
        final PrioritizedArea range = this.findTileRange (this.getVisibleBounds ());
        if (range == null)
            return;
        // In synchronous mode the draw waits on the loader before reading the cache; an interrupt
        // is logged and drawing goes on with what the cache already holds.
        if (this.synchronous && this.tileLoader != null)
        {
            try
            {
                this.tileLoader.waitUntilDone ();
            }
            catch (InterruptedException exception)
            {
                LOG.error ("Thread interrupted when waiting for jobs.", exception);
            }                
        }
        // Ordered by TileCoord.PRIORITY_ORDER, so tiles are painted in that comparator's order,
        // and coordinates it treats as equal collapse to one entry, as happens when several fine
        // tiles fall back to the same coarse tile.
        final TreeMap <TileCoord,RasterImage> tiles = 
            new TreeMap <TileCoord,RasterImage> (TileCoord.PRIORITY_ORDER);
        // Max bounds are exclusive, matching findTileRange's end index of floor plus one.
        for (int ix = range.bounds.minPoint.x; ix < range.bounds.maxPoint.x; ++ix)
            for (int iy = range.bounds.minPoint.y; iy < range.bounds.maxPoint.y; ++iy)
                this.collectTiles (tiles, new TileCoord (ix, iy, range.zoomStep));
        this.drawTiles (g, tiles);
    }
    
    /** Add tiles into given TreeMap of tiles to be drawn. Look up in TileCache, 
     * and if the tile is not cached yet, look at coarser level tiles, too.
     */
    private void collectTiles (final SortedMap <TileCoord,RasterImage> tiles, TileCoord tile)
    {
        RasterImage ri;
        // Each miss moves to the next coarser step by halving the indices; e.g. (5, 3, 0) misses,
        // then (2, 1, 1) is tried, then (1, 0, 2). If the coarsest step also misses, the tile is
        // left out.
        while ((ri = this.tileCache.getImage (tile)) == null)
            if ( (tile.zoomStep + 1) < this.tileGrid.extentCount() )
                tile = new TileCoord (tile.x / 2, tile.y / 2, (tile.zoomStep + 1));
            else
                return;
        tiles.put (tile, ri);
    }
    
    private void drawTiles (final Graphics g, final SortedMap <TileCoord,RasterImage> tiles)
    {
        final Iterator <TileCoord> tilesIterator = tiles.keySet ().iterator ();
        final CoordinateTransformer ct = this.coordinateTransformer;
        Component v = null;
        if (this.getView () != null)
            v = this.getView ().getComponent ();
        while (tilesIterator.hasNext ())
        {
            final TileCoord tile = tilesIterator.next ();
            final RasterImage ri = tiles.get (tile);
            // Tile geo bounds are the origin plus index times the step's extent; e.g. origin 1000,
            // width 256 and x 3 give 1768 to 2024.
            final ZoomStepSize tileSize = this.tileGrid.getExtent (tile.zoomStep);
            final DoublePoint tileMin = new DoublePoint (
                this.tileGrid.getOriginX () + tile.x * tileSize.width, 
                this.tileGrid.getOriginY () + tile.y * tileSize.height);
            final DoublePoint tileMax = new DoublePoint (
                this.tileGrid.getOriginX () + (tile.x + 1) * tileSize.width, 
                this.tileGrid.getOriginY () + (tile.y + 1) * tileSize.height);
            // v stays null when the layer has no view.
            ri.draw (g, ct, new DoubleRect (tileMin, tileMax), this.interpolation, v);
        }
    }
    
    /**
     * A forced repaint or a hidden layer returns false without requesting tiles. Tile setup is
     * done lazily here and retried on later calls until it succeeds.
     */
    protected final boolean needsRepaint (boolean forced)
    {
        if (!this.visibleNow || forced)
            return false;
        if (!this.initialized)
        {
            this.initTiles ();
            this.initialized = this.tileLoader != null;
        }
        if (this.tileLoader == null)
            return false;
        final DoubleRect visibleBounds = this.getVisibleBounds ();
        // clip the visible area to the bounds of the tile grid
        final DoubleRect gridBounds = this.tileGrid.bounds;
        final DoubleRect clippedRect;
        // A view outside the grid requests nothing; otherwise the overlap is used, e.g. view x
        // 900..1500 against grid x 1000..2000 gives x 1000..1500.
        if (!visibleBounds.intersects (gridBounds))
            clippedRect = null;
        else
            clippedRect = new DoubleRect (
                Math.max (visibleBounds.minPoint.x, gridBounds.minPoint.x),
                Math.max (visibleBounds.minPoint.y, gridBounds.minPoint.y),
                Math.min (visibleBounds.maxPoint.x, gridBounds.maxPoint.x),
                Math.min (visibleBounds.maxPoint.y, gridBounds.maxPoint.y));
        if (clippedRect == null)
            return false;
        final PrioritizedArea range = this.findTileRange (clippedRect);
        if (range == null)
            return false;
        // The cache is told the current range before the loader is asked for it.
        this.tileCache.setPrioritizedArea (range);
        return this.tileLoader.requestArea (range);
    }
 
    /**
     * Synchronized on the layer, so concurrent calls read the transformer one at a time.
     */
    private synchronized DoubleRect getVisibleBounds ()
    {
        return WebMapUtils.getTransformedBounds(this.coordinateTransformer);
    }
    
    private PrioritizedArea findTileRange (final DoubleRect area)
    {
        // With no zoom steps there is nothing to choose, so null makes draw and needsRepaint skip
        // their work.
        if (this.tileGrid.extentCount () <= 0)
            return null;
        
        int zoomStep = 0;
        for (int iStep = this.tileGrid.extentCount () - 1; iStep >= 0; --iStep)
        {
            final ZoomStepSize zss = this.tileGrid.getExtent (iStep);
            // Geo units per tile pixel at this step; e.g. extent 512 over 256-pixel tiles gives 2.
            // A view 2000 units across 1000 pixels with factor 1 gives viewResolution 2 and a
            // limit of 3, so a step with resolution 4 is passed over and this one is taken.
            final double mapResolution = zss.width / this.tileGrid.getTileWidth ();
            final double viewResolution = (this.coordinateTransformer.getGeoWidth () / this.coordinateTransformer.getWidth ()) * this.resolutionFactor;
            // take the coarsest zoom step that is still detailed enough for the view;
            // falls back to step 0 otherwise
            if (mapResolution <= 1.5 * viewResolution)
            {
                zoomStep = iStep;
                break;
            }
        }
        
        final ZoomStepSize zss = this.tileGrid.getExtent (zoomStep);
        // End indices are floor plus one and exclusive: area x 1100..1900, origin 1000 and width
        // 512 give startX 0 and endX 2, i.e. columns 0 and 1. An edge lying exactly on a tile
        // boundary still includes the tile beyond it.
        final int startX = (int)Math.floor ((area.minPoint.x - this.tileGrid.getOriginX ()) / zss.width);
        final int endX = (int)Math.floor ((area.maxPoint.x - this.tileGrid.getOriginX ()) / zss.width) + 1;
        final int startY = (int)Math.floor ((area.minPoint.y - this.tileGrid.getOriginY ()) / zss.height);
        final int endY = (int)Math.floor ((area.maxPoint.y - this.tileGrid.getOriginY ()) / zss.height) + 1;
        return new PrioritizedArea (new IntRect (startX, startY, endX, endY), zoomStep);
    }
    
    public final void refresh ()
    {
        if (this.tileLoader != null)
        {
            // Only queued load jobs are dropped; the cache and loader are kept.
            this.tileLoader.executor.queue.clearJobs ();
        }        
    }

    /**
     * True while load jobs are queued. Jobs already running are not counted.
     */
    protected final boolean hasContent()
    {
      return this.tileLoader != null && this.tileLoader.executor.queue.hasJobs();
    }    
}

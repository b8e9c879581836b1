/*
 * Draws a map layer from raster tiles, choosing a tile level from the current view scale.
 * computeReady loads the tile configuration on first use and clips the viewport to the tile set
 * bounds. It then computes a tile window, gives it to the cache as its prioritized area and asks
 * the loader to fetch it. draw computes the window from the unclipped viewport and can wait for
 * pending loads. It paints what the cache holds, falling back to coarser levels for missing tiles.
 * The loader stays null until configuration loading succeeds; until then computeReady returns
 * false and hasContent and onUpdate do nothing.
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
import prirotor.webmap.internal.IntPoint;
import prirotor.webmap.internal.IntRect;
import prirotor.webmap.internal.DoublePoint;
import prirotor.webmap.internal.DoubleRect;
import prirotor.webmap.internal.WebMapUtils;
import prirotor.webmap.internal.RasterLayerBase;
import prirotor.webmap.internal.RasterImage;
import prirotor.webmap.internal.Resolution;
import prirotor.webmap.internal.PrioritizedArea;
import prirotor.webmap.internal.TileCacherConfiguration;
import prirotor.webmap.internal.TileConfiguration;
import prirotor.webmap.internal.TileIndex;
import prirotor.webmap.internal.TileMapConfiguration;
import prirotor.webmap.internal.TiledImageCache;
import prirotor.webmap.internal.TileLoader2;
import prirotor.webmap.internal.MapException2;

public final class TiledRasterLayer extends RasterLayerBase {
    private final static Logger LOGGER = Logger.get("prirotor.map.TiledRasterLayer");
    
    private boolean initialized = false;
    
    private TileConfiguration tileSet;

    /**
     * Multiplies the view's geo units per screen pixel when a level is picked, so larger values
     * let the search stop sooner, at a higher level index; read from the resolutionFactor config
     * value, default 1.0.
     */
    private double resolutionFactor = 1.0;

    private TileLoader2 tileLoader;
    private TiledImageCache tileCache;
    
    public TiledRasterLayer(ConfigNode node, MapResources mapResources) throws MapException2 {
        super(node, mapResources);
        if (layerName.equals("")) {
            layerName = "TiledRasterLayer";
        }
        
        long cacheSize = WebMapUtils.getCacheSize(node);
        resolutionFactor = node.getValue("resolutionFactor", resolutionFactor);
        ConfigNode sub;
        // Checks a url value on the node itself, then a TileCacher child, then a TileMapResource
        // child; the first one found wins, and finding none throws.
        tileSet = node.hasValue("url") ?
            new TileCacherConfiguration(node) :
            (sub = node.getSubNode("TileCacher")) != null ? new TileCacherConfiguration(sub) :
            null;
        if (tileSet == null) {
            tileSet = (sub = node.getSubNode("TileMapResource")) != null ? new TileMapConfiguration(sub) : null;
        }
        
        if (tileSet == null) {
            throw new MapException2("Missing valid tile configuration.");
        }
        
        tileCache = new TiledImageCache(cacheSize);
        
        if (tileLoader != null) {
            tileLoader.loader.queue.clear();
        }
        initialized = false;
    }
    
    /**
     * Load failures are only logged, which leaves tileLoader null; draw, computeReady and
     * hasContent then skip their tile work.
     */
    private void initTiles() {
        try {
            tileSet.load();
            tileLoader = new TileLoader2(tileSet, renderer, tileCache);
        } catch (Exception ex) {
            LOGGER.error("Failed to init tiles configuration.", ex);
        }
    }

    protected final void draw(Graphics g) {
        if (!visibleNow) {
            return;
        }
        PrioritizedArea area = tileWindowFor(computeViewport());
        if (area == null) {
            return;
        }
        
        // In synchronous mode the paint blocks until queued loads finish; if interrupted, it logs
        // and paints what is cached.
        if (synchronous && tileLoader != null) {
            try {
                tileLoader.waitForCompletion();
            } catch (InterruptedException ex) {
                LOGGER.error("Thread interrupted when waiting for jobs.", ex);
            }
        }

        IntPoint dmin = area.bounds.minPoint;
        IntPoint dmax = area.bounds.maxPoint;
        // TileIndex.ORDER sets the paint order, and the map merges duplicates: several missing
        // tiles that fall back to the same coarser parent store and draw it once.
        SortedMap tiles = new TreeMap(TileIndex.ORDER);
        for (int i = dmin.x; i < dmax.x; ++i) {
            for (int j = dmin.y; j < dmax.y; ++j) {
                collectTiles(tiles, new TileIndex(i, j, area.zoomStep));
            }
        }
        drawTiles(g, tiles);
    }

    /**
     * Walks from a missing tile to its parent at zoomStep+1 with halved indices, e.g. (5,3,0) to
     * (2,1,1) to (1,0,2). It stops at the first cached image, or adds nothing once the next level
     * would reach getResolutionCount.
     */
    private void collectTiles(SortedMap tiles, TileIndex ti) {
        while (true) {
            RasterImage image = tileCache.get(ti);
            if (image != null) {
                tiles.put(ti, image);
                break;
            }
            int newZoom = ti.zoomStep + 1;
            if (newZoom >= tileSet.getResolutionCount()) {
                break;
            }
            ti = new TileIndex(ti.x / 2, ti.y / 2, newZoom);
        }
    }

    /**
     * Each tile fills origin + index × resolution size up to origin + (index+1) × size in geo
     * coordinates; with origin 0 and resolution width 100, tile x=2 spans 200 to 300.
     */
    private void drawTiles(Graphics g, SortedMap tiles) {
        Iterator iter = tiles.keySet().iterator();
        CoordinateTransformer transformer = coordinateTransformer;
        Component comp = (getCanvas() == null) ? null : getCanvas().getComponent();
        for (; iter.hasNext(); ) {
            TileIndex ti = (TileIndex)iter.next();
            RasterImage image = (RasterImage)tiles.get(ti);
            Resolution res = tileSet.getResolution(ti.zoomStep);
            image.draw(
                g,
                transformer,
                new DoubleRect(
                    new DoublePoint(
                        tileSet.getOriginX() + res.width * (double)ti.x,
                        tileSet.getOriginY() + res.height * (double)ti.y),
                    new DoublePoint(
                        tileSet.getOriginX() + res.width * (double)(ti.x + 1),
                        tileSet.getOriginY() + res.height * (double)(ti.y + 1))),
                interpolation,
                comp);
        }
    }

    /**
     * Tile configuration is loaded lazily on the first call, and the flag is set only if loading
     * succeeded, so a failure is retried on the next call.
     */
    protected final boolean computeReady(boolean reduceLoad) {
        if (!visibleNow || reduceLoad) {
            return false;
        }
        if (!initialized) {
            initTiles();
            initialized = tileLoader != null;
        }
        if (!initialized) {
            return false;
        }
        // Here we actually want to calculate the contents of what we see now.
        
        DoubleRect roi = computeViewport();

        roi = roi.intersects(tileSet.bounds) ?
            new DoubleRect(
                Math.max(roi.minPoint.x, tileSet.bounds.minPoint.x),
                Math.max(roi.minPoint.y, tileSet.bounds.minPoint.y),
                Math.min(roi.maxPoint.x, tileSet.bounds.maxPoint.x),
                Math.min(roi.maxPoint.y, tileSet.bounds.maxPoint.y))
            : null;
        
        if (roi == null) {
            return false;
        }
        PrioritizedArea area = tileWindowFor(roi);
        if (area == null) {
            return false;
        }
        
        // The window is set on the cache before loadTiles runs, and loadTiles' result is what
        // computeReady reports.
        tileCache.setPrioritizedArea(area);
        return tileLoader.loadTiles(area);

    }

    /**
     * Synchronized on the layer, so viewport reads from draw and computeReady do not overlap.
     */
    private synchronized DoubleRect computeViewport() {
        return WebMapUtils.getBoundsOf(coordinateTransformer);
    }

    /**
     * Returns null when the tile set has no levels; otherwise returns the chosen level and a
     * half-open tile index rectangle covering roi.
     */
    private PrioritizedArea tileWindowFor(DoubleRect roi) {
        int resolutionCount = tileSet.getResolutionCount();
        if (resolutionCount <= 0) {
            return null;
        }
            /*
            Get the level at which the RegionOfInterest is visible
             */
        int l = 0;
        // Scans from the highest level index down and stops at the first level whose geo units per
        // tile pixel are at most 1.5 × resolutionFactor × the view's geo units per screen pixel;
        // level 0 is used if none qualifies. Example: 512 units over 256-pixel tiles gives 2, a
        // 1000-unit view over 500 pixels gives 2, and 2 ≤ 3, so that level is taken.
        for (int i = tileSet.getResolutionCount() - 1; i >= 0; --i) {
            Resolution res = tileSet.getResolution(i);
            double imageStep = res.width / tileSet.getTileWidth();
            double scaleStep = coordinateTransformer.getGeoWidth() / (double)coordinateTransformer.getWidth();
            if (imageStep <= scaleStep * resolutionFactor * 1.5) {
                l = i;
                break;
            }
        }

            //Compute the tile window
        Resolution resolution = tileSet.getResolution(l);
        // Floor maps each edge to the tile containing it and +1 makes the maximum exclusive:
        // origin 0, width 100 and x from 150 to 320 give x=1, w=3, i.e. tiles 1, 2 and 3.
        int x = (int)Math.floor((roi.minPoint.x - tileSet.getOriginX()) / resolution.width);
        int w = ((int)Math.floor((roi.maxPoint.x - tileSet.getOriginX()) / resolution.width)) - x + 1;
        int y = (int)Math.floor((roi.minPoint.y - tileSet.getOriginY()) / resolution.height);
        int h = ((int)Math.floor((roi.maxPoint.y - tileSet.getOriginY()) / resolution.height)) - y + 1;
        return new PrioritizedArea(new IntRect(x, y, x + w, y + h), l);
    }
    
    // RasterLayerBase implementation -----------------------------------------
    
    public final void onUpdate() {
        // Drops pending tile requests; later computeReady calls queue work again through
        // loadTiles.
        if (tileLoader != null) {
            tileLoader.loader.queue.clear();
        }
    }

    protected final boolean hasContent() {
        // True only while the loader queue is busy, and false before configuration loading
        // succeeds.
        return tileLoader != null && tileLoader.loader.queue.isBusy();
    }
}

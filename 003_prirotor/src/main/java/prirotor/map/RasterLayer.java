/*
 * Displays a fixed set of raster image files, each registered with its bounds from a
 * RasterFileIndex configuration node. A readiness check first selects the files whose bounds match
 * the current layer state. It records that region on the shared image cache under its lock and
 * hands those files to an asynchronous loader. Drawing then paints whichever of those files the
 * cache already holds, optionally waiting for the loader to go idle first. The state of the
 * loader's work queue drives onUpdate and hasContent.
 */
package prirotor.map;

import com.mivalor.debug.Logger;

import java.awt.Component;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import prirotor.misc.ConfigNode;
import prirotor.webmap.internal.CacheKey;
import prirotor.webmap.internal.DoubleRect;
import prirotor.webmap.internal.RasterImage;
import prirotor.webmap.internal.RasterImageCache;
import prirotor.webmap.internal.RasterImageLoader;
import prirotor.webmap.internal.RasterLayerBase;
import prirotor.webmap.internal.WebMapUtils;

/**
 * Raster tiling layer.
 **/
public final class RasterLayer extends RasterLayerBase {
    private static final Logger logger=Logger.get("prirotor.map.RasterLayer");
    /**
     * Holds CacheKey entries in configuration order. The constructor fills it once; afterwards it
     * is only read.
     */
    private final List           rasterFiles = new ArrayList(); 
    private RasterImageCache imageCache;
    private RasterImageLoader loader;

    /**
     * Constructs a <code>RasterLayer</code> from a
     * <code>ConfigNode</code> object.
     * @param node Specifies <code>ConfigNode</code> object.
     * @param resources Specifies the <code>MapResources</code>.
     * @see prirotor.webmap.internal.RasterLayerBase
     */
	public RasterLayer(ConfigNode node, MapResources resources) {
		super(node, resources);

        // An empty configured name is replaced so the layer always has a name.
        if (layerName.equals("")) layerName = "RasterLayer";
		
		try {
            // read the raster file index
            ConfigNode rasterFileIndex = node.getSubNode("RasterFileIndex");
			ConfigNode [] filenodes = rasterFileIndex.getSubNodes("File");

            // one cache key per file, with its bounds
            for (int i = 0; i < filenodes.length; i++) {
                // Each File node resolves its own name value to an absolute path, and its bounds
                // are parsed from the same node.
                String filename = filenodes[i].absolutePath(filenodes[i].getValue("name"));
                DoubleRect bounds = WebMapUtils.parseBounds(filenodes[i]);
                CacheKey rasterFile = new CacheKey(filename, bounds);
                rasterFiles.add(rasterFile) ;
            }
			
			// get our cache size
			long cacheSize = WebMapUtils.getCacheSize(node);

            imageCache = new RasterImageCache(cacheSize);
            loader = new RasterImageLoader(imageCache, renderer, false);
			
            // set the cache capacity
            imageCache.setCapacity(WebMapUtils.getCacheSize(node));
            
		} catch(Exception ex) {
			// Failures are logged rather than thrown, so the layer is still constructed and keeps
			// whatever files were added before the error.
			logger.error("Could not initialize RasterLayer", ex);
		}
	}

    /**
     * Draws the cached raster images that intersect the layer state.
     * @param g Specifies graphics
     * @see prirotor.webmap.internal.RasterImage
     * @see prirotor.misc.CoordinateTransformer
     */
    protected final void draw(Graphics g) {
        if (this.visibleNow == false)      return;
        if (synchronous) {
            try {
                // In synchronous mode drawing waits until pending loads finish, so the frame shows
                // every loaded image. After an interrupt it simply draws what is cached.
                loader.awaitIdle();
            } catch (InterruptedException e) {
                logger.warning("Interrupted when waiting for raster images to load.");
            }
        }

        DoubleRect ls    = this.getLayerState();

        Component comp = getCanvas()==null? null: getCanvas().getComponent();

        Iterator files = filesFor(ls);
        while(files.hasNext()) {
            CacheKey rasterFile = (CacheKey) files.next();
            RasterImage image = imageCache.get(rasterFile);
            // Files not yet in the cache are skipped; their images appear on a later draw once
            // loading completes.
            if (image != null)
                image.draw(g, coordinateTransformer, rasterFile.extent, interpolation, comp);
        }
    }

    protected final boolean computeReady(boolean flush) {
        if (this.visibleNow == false)    return false;
        boolean returnValue               = false;
        
        DoubleRect ls = this.getLayerState();

        // Pending work is stopped before the load region changes. The region is then set under the
        // cache lock, which the loading side shares.
        loader.stop();

        // set the cache's load region
        synchronized (imageCache.lock) {
            imageCache.loadRegion = ls;
        }

        Iterator iFiles = filesFor(ls);
        while(iFiles.hasNext()) {
            CacheKey rasterFile = (CacheKey) iFiles.next();

            // returnValue becomes true if load returns true for at least one matching file; with
            // no matching files the result is false.
            boolean containsKey = loader.load(rasterFile);

            if (containsKey)
                returnValue = true;
        }

        return returnValue;
    }

    /**
     * Scans every file on each call and returns an iterator over a fresh list, so callers cannot
     * change rasterFiles through it.
     */
    private Iterator filesFor(DoubleRect qr) {
        List query = new ArrayList();
        for (int i=0; i<rasterFiles.size(); i++) {
            CacheKey file = (CacheKey) rasterFiles.get(i);
            if (file.matches(qr)) query.add(file);
        }
        return query.iterator();
    }

    public final void onUpdate() {
        loader.threadPool.workQueue.resume();
    }

    protected final boolean hasContent() {
        return loader.threadPool.workQueue.isBusy();
    }
}

/*
 * Draws raster image files whose bounds are listed in the configuration, loading them into a
 * size-limited cache. The constructor turns each File entry under RasterFileIndex into a key made
 * of an absolute path and bounds. needsRepaint drops pending loads, sets the cache extent to the
 * current tile and requests each file that crosses it. draw then paints only the images already in
 * the cache, so a file not yet loaded is skipped until a later pass. refresh and hasContent act on
 * the loader's job queue.
 */
package prirotor.map;

import com.mivalor.debug.Logger;

import java.awt.Component;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import prirotor.misc.ConfigNode;
import prirotor.webmap.internal.DoubleRect;
import prirotor.webmap.internal.RasterImage;
import prirotor.webmap.internal.RasterImageCache;
import prirotor.webmap.internal.RasterImageLoader;
import prirotor.webmap.internal.RasterKey;
import prirotor.webmap.internal.WebMapUtils;

public final class RasterLayer extends prirotor.webmap.internal.RasterLayer
{
  static final private Logger log = Logger.get("prirotor.map.RasterLayer");

  private final List             rasterFiles = new ArrayList();
  private       RasterImageLoader loader;
  private       RasterImageCache  tileCache;

  public RasterLayer(ConfigNode configNode, MapResources resources)
  {
    super(configNode, resources);
    // Falls back to a fixed name when the configuration gives none.
    if (name.equals("")) name = "RasterLayer";
    
    try
    {
      ConfigNode fileIndexNode = configNode.getSubNode("RasterFileIndex");
      ConfigNode fileNodes[] = fileIndexNode.getSubNodes("File");
      
      for (int i = 0; i < fileNodes.length; i++)
      {
        final ConfigNode current = fileNodes[i];
        // Relative file names are resolved against the file's own config node.
        String filename = current.absolutePath( current.getValue("name") );
        DoubleRect bbox = WebMapUtils.parseBounds(current);
        
        RasterKey rasterKey = new RasterKey(filename, bbox);
        rasterFiles.add(rasterKey);
      }
      
      long maxSize = WebMapUtils.readCacheSize( configNode );
      
      tileCache = new RasterImageCache( maxSize );
      loader = new RasterImageLoader( tileCache, tileLoader, false );
      
      maxSize = WebMapUtils.readCacheSize( configNode );
      tileCache.setMaxBytes( maxSize );
    }
    catch (Exception e)
    {
      log.error("Could not initialize RasterLayer", e);
      // Rethrown, so no layer is built with a null tileCache or loader.
      throw new IllegalStateException("Could not initialize RasterLayer", e);
    }
  }

  protected final void draw(Graphics g)
  {
    if (!visibleNow) return;

    if (synchronous)
    {
      try
      {
        // In synchronous mode drawing waits until the queued loads finish; if interrupted, it logs
        // and draws whatever is cached.
        loader.waitUntilDone();
      }
      catch (InterruptedException e)
      {
        log.warning("Interrupted when waiting for raster images to load.");
      }
    }

    DoubleRect tile = getCurrentTile();
    // Null when the layer has no view; passed through to the image draw.
    Component component = getView() == null ? null : getView().getComponent();

    final Iterator iterator = filesFor(tile);

    while (iterator.hasNext())
    {
      RasterKey rasterKey = (RasterKey)iterator.next();

      RasterImage image = tileCache.get(rasterKey);
      if (image != null)
      {
        image.draw(g, coordinateTransformer, rasterKey.extent, interpolation, component);
      }
    }
  }

  protected final boolean needsRepaint(boolean recurse)
  {
    if (!visibleNow) return false;

    boolean changed = false;
    DoubleRect tile = getCurrentTile();

    // Discards loads queued for an earlier tile before requesting the current ones.
    loader.clearQueue();
    // The extent is changed while holding the lock on the cache entries.
    synchronized (tileCache.entries)
    {
      tileCache.extent = tile;
    }

    final Iterator iterator = filesFor(tile);

    while (iterator.hasNext())
    {
      RasterKey rasterKey = (RasterKey)iterator.next();

      // Any request returning true marks the layer as needing a repaint.
      if (loader.request(rasterKey)) 
        changed = true;
    }

    return changed;
  }

  private Iterator filesFor(DoubleRect tile)
  {
    // Builds a fresh list by a linear scan that keeps configuration order; the list is empty when
    // no file meets the tile.
    final List ret = new ArrayList();
    final int n = rasterFiles.size();
    
    for (int i = 0; i < n; ++i)
    {
      RasterKey current = (RasterKey)rasterFiles.get(i);
        
      if (current.intersects( tile ))
        ret.add(current);
    }
    
    return ret.iterator();
  }
  
  public final void refresh()
  {
    loader.executor.queue.clearJobs();
  }

  protected final boolean hasContent()
  {
    return loader.executor.queue.hasJobs();
  }
}

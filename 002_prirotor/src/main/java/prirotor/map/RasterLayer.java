package prirotor.map;

import com.mivalor.debug.Logger;

import java.awt.Component;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import prirotor.misc.ConfigNode;
import prirotor.server.impl.CachedRaster;
import prirotor.server.impl.ConfigException2;
import prirotor.server.impl.DoubleBounds;
import prirotor.server.impl.GeoUtils;
import prirotor.server.impl.RasterImageCache;
import prirotor.server.impl.RasterImageRequester;
import prirotor.server.impl.RasterKey;
import prirotor.server.impl.RasterLayerBase;

/**
 * Layer that draws raster data from a list of filenames
 */

public final class RasterLayer extends RasterLayerBase{
    
    private static final Logger LOG = Logger.get("prirotor.map.RasterLayer");
    
    private final List rasterEntries = new ArrayList();
    
    private RasterImageRequester rasterLoader;

    private RasterImageCache rasterCache;

    /**
     * Construct a raster layer.
     */
    public RasterLayer(ConfigNode config, MapResources resources) throws ConfigException2{
        super(config, resources);        

        // An empty name gets a default name.
        if(getName().equals(""))
            setName("RasterLayer");
        
        // Any failure is logged and rethrown, so no layer is built with a null rasterCache or
        // rasterLoader.
        try{
            ConfigNode fileIndex = config.getSubNode("RasterFileIndex");
            ConfigNode[] entries = fileIndex.getSubNodes("File");
            
            for(int i = 0; i < entries.length; i++){
                ConfigNode group = entries[i];
                
                // get the entire path
                String absolutePath = group.absolutePath(group.getValue("name"));
                
                // extent
                DoubleBounds extent = GeoUtils.boundsFromConfig(group);
                   
                RasterKey tile = new RasterKey(absolutePath, extent);
                rasterEntries.add(tile);
            }
            
            long cacheBytes = GeoUtils.cacheSizeBytes(config);
            rasterCache = new RasterImageCache(cacheBytes);
            rasterLoader = new RasterImageRequester(rasterCache, repaintListener, false);
            
            // Runs after the cache is created, because it resizes that cache.
            applyConfig(config);

        }catch(Exception e){
            LOG.error("Could not initialize RasterLayer", e);
            if(e instanceof ConfigException2)
                throw (ConfigException2)e;
            throw new IllegalStateException("Could not initialize RasterLayer", e);
        }
    }
    
    private void applyConfig(ConfigNode config) throws ConfigException2{
    
        long cacheBytes = GeoUtils.cacheSizeBytes(config);
        rasterCache.setMaxBytes(cacheBytes);
    }
    
    @Override
    public final String getProperty(String name){
        if("cacheSize".equals(name))
            return String.valueOf(rasterCache.getMaxBytes() / 1024);
        else
            return super.getProperty(name);
    }

    @Override
    public final void setProperties(ConfigNode properties) throws ConfigException2{
        // The cache limit is reapplied before the base properties; every call recomputes it from
        // the node given.
        applyConfig(properties);
        super.setProperties(properties);
    }
    
    @Override
    public final void draw(Graphics graphics){
        
        if(!isActive())
            return;
        
        // In synchronous mode, draw blocks until the pending loads finish, so the cache holds the
        // tiles requested for this view.
        if(isSynchronous())
            try{rasterLoader.waitForLoader();}catch(InterruptedException ie){LOG.warning("Interrupted when waiting for raster images to load.");}

        DoubleBounds context = getProjection();
        Component parent = getComponent2() == null ? null : getComponent2().getComponent();
        
        // draw required rasters
        Iterator iterator = selectEntries(context);
        
        while(iterator.hasNext()){
            // get an image from the cache
            RasterKey key = (RasterKey)iterator.next();
            CachedRaster raster = rasterCache.get(key);

            // Tiles not loaded yet are skipped, and a later refresh draws them.
            if(raster == null){
                continue;
            }

            raster.draw(graphics, getTransformer(), key.extent, interpolationMode, parent);
        }
    }

    @Override
    public final boolean needsRefresh(boolean immediate){
        
        if(!isActive())
            return false;

        boolean refresh = false;

        // get the context of the rectangle
        DoubleBounds context = getProjection();

        // The loader is stopped before the cache context changes, so requests for the old view end
        // first.
        rasterLoader.stop();

        synchronized(rasterCache.entries){
            // set the rasterLoader to use the appropriate context
            rasterCache.context = context;
        }

        // get the tiles to request
        Iterator iterator = selectEntries(context);
    
        while(iterator.hasNext()){
            // request all the tiles
            RasterKey rasterTile = (RasterKey)iterator.next();
            // Returns true if at least one visible tile needed a new request.
            if(rasterLoader.requestTile(rasterTile))
                refresh = true;
        }

        return refresh;
    }

    private Iterator selectEntries(DoubleBounds contextBounds){

        // image tasks
        List tileList = new ArrayList();

        // go through all the raster tiles and add those that
        // should be loaded to the list
        for(int i = 0; i < rasterEntries.size(); i++){

            // get a raster tile
            RasterKey tile = (RasterKey)rasterEntries.get(i);

            // if the tile should be displayed
            if(tile.overlaps(contextBounds)){
                // add the rasterTile
                tileList.add(tile);
            }
        }
        // return the iterator over the list
        return tileList.iterator();
    }
    
    @Override
    public final void close(){
        rasterLoader.loader.queue.shutdown();
    }
    
    @Override
    public final boolean isReady(){
        return !rasterLoader.loader.queue.hasJobs();
    }
}

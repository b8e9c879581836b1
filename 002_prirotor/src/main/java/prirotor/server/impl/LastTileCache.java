/*
 * Keeps at most one raster, tied to the most recently chosen key. A caller first names the wanted
 * key with setPendingKey; put then stores a result only if its key still matches that pending key,
 * so results for keys replaced since are dropped. Every method locks on the instance, so the
 * pending key and the current key and value change together.
 */
package prirotor.server.impl;

/**
 * A special cache for holding one and only one tile at any given time.
 */
public final class LastTileCache implements RasterCache
{
    private RasterKey pendingKey;
    private RasterKey currentKey;
    private CachedRaster currentValue;
    

    @Override
    public final synchronized void put(RasterKey pendingKey, CachedRaster pendingValue)
    {
        if (this.pendingKey == null || !this.pendingKey.equals(pendingKey))
        {
            return;
        }
        
        this.currentKey = pendingKey;
        this.currentValue = pendingValue;
    }

    
    public final synchronized RasterKey getCurrentKey()
    {
        return this.currentKey;
    }
    
    
    public final synchronized CachedRaster getCurrentValue()
    {
        return this.currentValue;
    }
        

    @Override
    public final synchronized boolean contains(RasterKey key)
    {
        if (this.currentKey == null)
        {
            // While nothing is stored, only a null key counts as contained.
            return key == null ? true : false;
        }
        
        return this.currentKey.equals(key);
    }
    
    
    @Override
    public final synchronized boolean reserve(RasterKey key)
    {
        if (this.pendingKey == null)
        {
            return false;
        }
        
        return this.pendingKey.equals(key);
    }
    
    
    public final synchronized boolean setPendingKey(RasterKey pendingKey)
    {
        // Returns false when the same key is already pending, which tells the caller it has
        // nothing new to request.
        if (this.pendingKey != null && this.pendingKey.equals(pendingKey))
        {
            return false;
        }
        
        this.pendingKey = pendingKey;
        return true;
    }
}

/*
 * Membership check, admission before loading through reserve, and storing a loaded raster by key.
 */
package prirotor.server.impl;

public interface RasterCache {
    public void put(RasterKey key, CachedRaster raster);
    public boolean contains(RasterKey key);
    public boolean reserve(RasterKey key);
}

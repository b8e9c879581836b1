/*
 * Identifies a raster by its path and geographic extent. equals and hashCode both use exactly
 * those two values, so keys built separately for the same file and extent find the same cache
 * entry.
 */
package prirotor.server.impl;

/**
 * Used as a key in maps.
 */
public final class RasterKey {
    final String path;
    
    public final DoubleBounds extent;
    
    public RasterKey(String path, DoubleBounds extent) {
        this.path = path;
        this.extent = extent;
    }
    
    public final boolean overlaps(DoubleBounds context) {
        return extent.intersects(context);
    }
    
    public final int hashCode() {
        return path.hashCode() ^ extent.hashCode();
    }
    
    public final boolean equals(Object o) {
        if (!(o instanceof RasterKey)) return false;
        RasterKey that = (RasterKey)o;
        return this.path.equals(that.path) && this.extent.equals(that.extent);
    }
}

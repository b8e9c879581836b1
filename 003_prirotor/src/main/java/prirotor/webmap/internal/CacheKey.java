/*
 * Identifies a cached item by name and extent. Equality and hash use both fields, while matches
 * only tests whether the extent intersects the given bounds.
 */
package prirotor.webmap.internal;

public final class CacheKey {
    final String name;
    public final DoubleRect extent;
    
    public CacheKey(String name,DoubleRect bounds) {
        this.name=name; this.extent=bounds;
    }
    
    public final boolean matches(DoubleRect bounds) {
        return extent.intersects(bounds);
    }
    
    public final int hashCode() {
        // XOR of both hashes keeps equal keys hashing equally.
        return name.hashCode()^extent.hashCode();
    }
    
    public final boolean equals(Object o) {
        if (!(o instanceof CacheKey))
            return false;
        CacheKey k=(CacheKey)o;
        return (name.equals(k.name)&&extent.equals(k.extent));
    }
}

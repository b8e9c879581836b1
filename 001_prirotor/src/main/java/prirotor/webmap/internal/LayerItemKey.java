/*
 * Hash key for a layer item and a cluster index; two keys match when their index and their item's
 * symbol id are equal.
 */
package prirotor.webmap.internal;

/**
 * Used for association between item and its symbol's identifier.
 */
public final class LayerItemKey
{
    public final WebMapLayer owner;
    public final MapFeature item;
    public final int index;
    
    public LayerItemKey(
            WebMapLayer owner,
            MapFeature item,
            int clusterIndex)
    {
        this.owner = owner;
        this.item = item;
        this.index = clusterIndex;
    }
    
    /**
     * owner is not compared, so equal symbol ids and indexes from different layers give equal
     * keys. item and its symbol id must be non-null.
     */
    public final boolean equals(Object o)
    {
        if (o == null || !(o instanceof LayerItemKey))
        {
            return false;
        }
        LayerItemKey other = (LayerItemKey)o;
        return index == other.index
                && item.getSymbolId().equals(other.item.getSymbolId());
    }
    
    /**
     * Uses only index and symbol id, matching equals.
     */
    public final int hashCode()
    {
        return index + item.getSymbolId().hashCode();
    }
}

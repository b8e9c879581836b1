package prirotor.webmap.internal;

/**
 * Holds a resource until it is released.
 * 
 * @see #release()
 */
public class ResourceHolder {
    /**
     * Releasing refreshes the layer; the holder keeps the reference.
     */
    public final RasterLayerBase resource;

    /**
     * Releases the resource from this holder.
     */
    public void release() {
        RasterLayerBase.refreshLayer(this.resource);
    }
    
    public ResourceHolder(RasterLayerBase resource) {
       this.resource=resource;
    }
}

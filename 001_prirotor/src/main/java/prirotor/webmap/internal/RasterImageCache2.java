/*
 * Cache contract that RasterLoadTask checks before loading and fills once the image is loaded.
 */
package prirotor.webmap.internal;

public interface RasterImageCache2 {
	void store( RasterKey file, RasterImage image );
	boolean isLoaded( RasterKey file );
	boolean isPending( RasterKey file );
}

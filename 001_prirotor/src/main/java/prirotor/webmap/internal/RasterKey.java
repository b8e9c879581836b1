/*
 * Identifies a raster tile by a string key plus its extent; equals compares both, and hashCode
 * XORs both hashes, keeping the two consistent for HashMap use.
 */
package prirotor.webmap.internal;

public final class RasterKey {

	final String key;
	public final DoubleRect extent;

	public RasterKey(String key, DoubleRect extent) {
		this.key = key;
		this.extent = extent;
	}
	
	public final boolean intersects(DoubleRect bbox) {
		return extent.intersects(bbox);
	}

	public final int hashCode() {
		return key.hashCode() ^ extent.hashCode();
	}
	
	public final boolean equals(Object o) {
		if (!(o instanceof RasterKey)) {
			return false;
		} else {
			RasterKey arg0 = (RasterKey) o;
			
			if (!this.key.equals(arg0.key) ||
				!this.extent.equals(arg0.extent))
			{
				return false;
			} else {
				return true;
			}
		}
	}
}

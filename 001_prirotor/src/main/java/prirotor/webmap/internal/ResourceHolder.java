/*
 * Holds a RasterLayer; dispose hands it to the static RasterLayer.updateView.
 */
package prirotor.webmap.internal;

public class ResourceHolder {
	public final RasterLayer resource;
	
	public void dispose() {
		final RasterLayer res = this.resource;
		RasterLayer.updateView(res);
	}
	
	public ResourceHolder(RasterLayer res) {
		this.resource = res;
	}
}

/*
 * Each layer's LayerSettings gets one of these image observers, and every image update resizes the
 * layer style's grid to the reported image size plus 2.
 */
package prirotor.webmap.internal;

import java.awt.Image;
import java.awt.image.ImageObserver;

final class LayerImageObserver implements ImageObserver {

	private final MapLayer layer;

	LayerImageObserver(MapLayer layer) {
		this.layer = layer;
	}

	public final boolean imageUpdate (Image img, int infoflags, int x, int y, int width, int height) {
		ArrangedSymbolLayer tmp = MapLayer.getStyle (this.layer);
		// Example: an update reporting 16 by 12 sets the grid to 18 by 14.
		tmp.gridWidth = width + 2;
		tmp.gridHeight = height + 2;
		// Returning true tells AWT that more updates for this image are wanted, so the grid keeps
		// following the image size.
		return true;
	}

}

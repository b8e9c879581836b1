/*
 * Each MapLayer registers one of these image listeners on its canvas. Only dispose() acts: it
 * removes every component from that layer's canvas. The error, start and paint callbacks do
 * nothing.
 */
package prirotor.webmap.internal;

import java.awt.Graphics;

final class LayerEventAdapter implements ImageListener {

	private final MapLayer layer;

	LayerEventAdapter(MapLayer layer) {
		this.layer = layer;
	}
	
	@Override
    public final void dispose(){
    	MapLayer.getRegistry (this.layer).canvas.removeAll();
    }

	@Override
	public final void onError(Throwable e) {}

	@Override
	public final void start() {}

	@Override
	public final void paint(Graphics gfx, int x) {}

}

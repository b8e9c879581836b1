/*
 * Swing component that owns a MapPanel engine and paints a GeoMap through it. paintComponent
 * either draws an error cross, or fits the map's size and scale to the component bounds and
 * redraws the base image when data or engine state calls for it. It then layers an overlay, lets
 * the registered ImageListeners draw, and copies the result to the screen. The flags
 * pendingRepaint, ready and forceRedraw and the buffer images all live on the engine and are
 * shared with it.
 */
package prirotor.webmap.internal;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseListener;

import javax.swing.JComponent;

public final class MapView extends JComponent implements MapComponent {
	public final MapPanel engine;
	// Requests keyboard focus for this component when the mouse is pressed on it.
	private final MouseListener mouseListener;

	public MapView() {
		this.mouseListener = new FocusOnClickListener(this);
		this.engine = new MapPanel(this);
		this.initComponent();
	}

	public MapView(GeoMap map) {
		this.mouseListener = new FocusOnClickListener(this);
		this.engine = new MapPanel(this, map);
		this.initComponent();
	}

	private void initComponent() {
		this.addMouseListener(this.mouseListener);
		this.setOpaque(true);
		this.setDoubleBuffered(true);
	}

	public final GeoMap getView() {
		return this.engine.map;
	}
	
	public final Component getComponent() {
		return this;
	}

	public final void addListener(ImageListener listener) {
		this.engine.addListener(listener);
	}

	public final void removeListener(ImageListener listener) {
		this.engine.removeListener(listener);
	}

	public final void requestRepaint() {
		this.engine.pendingRepaint = true;
	}

	public final boolean isDirty() {
		return this.engine.pendingRepaint;
	}

	public final void start() {
		this.engine.start();
	}

	public final Applet getApplet() {
		return this.engine.applet;
	}

	public final boolean isReady() {
		// Reports ready only after the engine has completed a draw and no forced redraw is
		// pending.
		return this.engine.ready && !this.engine.forceRedraw;
	}

	@Override
	public final void paintComponent(Graphics graphics) {
		MapPanel engine = this.engine;
		// In error mode the component fills its background and draws both diagonals as a cross,
		// then skips all map work and listeners.
		if(engine.errorMode) {
			PlatformSpecifics.setAntialias(graphics, true);
			Dimension d = this.engine.component.getSize();
			graphics.setColor(this.engine.component.getBackground());
			graphics.fillRect(0, 0, d.width, d.height);
			graphics.setColor(this.engine.component.getForeground());
			graphics.drawLine(0, 0, d.width, d.height);
			graphics.drawLine(0, d.height, d.width, 0);
			PlatformSpecifics.setAntialias(graphics, false);
			return;
		}
		try {
			boolean dataDirty;
			// The dirty flag is read and cleared under the map's lock. A change made during this
			// paint sets it again and is picked up by the next paint.
			synchronized(engine.map) {
				dataDirty = engine.map.dirty;
				engine.map.dirty = false;
			}
		    Rectangle clip = engine.component.getBounds();
		    GeoMap map = engine.map;
		    // A width change shrinks both geographic extents by a tenth and then reapplies the
		    // previous scale; for example, geoWidth 100 becomes 90.
		    if(clip.width != map.width) {
		    	int oldScale = map.transformer.getScale();
		    	map.width = clip.width;
		    	map.geoWidth = map.geoWidth - (map.geoWidth / 10.0);
		    	map.geoHeight = map.geoHeight - (map.geoHeight / 10.0);
		    	map.zoomBy(oldScale);
		    }
		    if(clip.height != map.height) {
		    	int oldScale = map.transformer.getScale();
		    	map.height = clip.height;
		    	map.zoomBy(oldScale);
		    }
	    	int scale = map.transformer.getScale();
		    // Clamps the scale into minScale..maxScale. The scale is read again after clamping
		    // down so that the lower check sees the new value.
		    if(scale > map.maxScale) {
				map.zoomBy(map.maxScale);
			    scale = map.transformer.getScale();
		    }
		    if(scale < map.minScale) {
		    	map.zoomBy(map.minScale);
		    }
			ObjectList listeners = engine.listeners;
		    // Listeners are disposed before any drawing and started again only after the image has
		    // been copied.
		    for(int i = 0, n = listeners.size; i < n; i++) {
		    	ImageListener listener = (ImageListener)listeners.elements[i];
		    	listener.dispose();
		    }
			Graphics geoGraphics;
			// The base image is recreated when it is missing or its size differs from the bounds.
			// The offscreen copy exists only in double-buffered mode.
			boolean mapMayHaveChanged = engine.bufferImage == null
			|| engine.bufferImage.getWidth(engine.component) != clip.width
			|| engine.bufferImage.getHeight(engine.component) != clip.height;
			if(mapMayHaveChanged) {
				engine.bufferImage = engine.component.createImage(clip.width, clip.height);
				if(engine.doubleBuffered) {
					engine.offscreenImage = engine.component.createImage(clip.width, clip.height);
				}
			}
			// Dirty data also clears ready, so isReady reports false until the engine sets ready
			// again.
			if(dataDirty || engine.forceRedraw || !engine.ready) {
				if(dataDirty) engine.ready = false;
				mapMayHaveChanged = true;
			}
			if(mapMayHaveChanged) {
	    		geoGraphics = engine.bufferImage.getGraphics();
				geoGraphics.setColor(engine.map.background);
				Rectangle iClip = engine.component.getBounds();
				geoGraphics.fillRect(0, 0, iClip.width, iClip.height);
				// When the base render returns false, the paint stops here: nothing reaches the
				// screen and the listeners are not started again.
				if(!engine.renderOverlay(geoGraphics, true)) return;
			}
			// In double-buffered mode the overlay goes into the offscreen copy, so the base image
			// stays untouched and can be reused when nothing changed.
			if(engine.doubleBuffered) {
				Graphics bufferedG = engine.offscreenImage.getGraphics();
				bufferedG.drawImage(engine.bufferImage, 0, 0, engine.component);
				engine.renderOverlay(bufferedG, false);
				geoGraphics = bufferedG;
			}
			else {
				geoGraphics = engine.bufferImage.getGraphics();
			}
			for(int i = 0, n = listeners.size; i < n; i++) {
				ImageListener listener = (ImageListener)listeners.elements[i];
				listener.paint(geoGraphics, clip.height);
			}
	        // With a null Graphics the buffers and listeners are still updated, but the final copy
	        // to the screen is skipped.
	        if(graphics != null) {
		        if(engine.doubleBuffered) {
					graphics.drawImage(engine.offscreenImage, 0, 0, engine.component);
		        }
		        else {
					graphics.drawImage(engine.bufferImage, 0, 0, engine.component);
					// Without double buffering, the overlay is drawn directly onto the screen on
					// top of the base image.
					engine.renderOverlay(graphics, false);
		        }
	        }
		    for(int i = 0, n = listeners.size; i < n; i++) {
		    	ImageListener listener = (ImageListener)listeners.elements[i];
		    	listener.start();
		    }
		} catch(Throwable e) {
			ObjectList listeners = engine.listeners;
			int n = listeners.size;
			if(n > 0) {
				for(int i = 0; i < n; i++) {
					ImageListener listener = (ImageListener)listeners.elements[i];
					listener.onError(e);
				}
			}
			else {
				MapPanel.log.error("Exception during update", e);
			}
	    }
	}
	
	public final AnimatorHolder getAnimator() {
		return this.engine.getAnimator();
	}
}

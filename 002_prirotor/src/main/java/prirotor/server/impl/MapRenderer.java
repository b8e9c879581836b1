/*
 * Renders every layer of a GeoMap into a new BufferedImage, and can also just update layers to
 * report whether they are ready. Each layer gets a fresh transformer from the map before use.
 * render prepares all layers first and only then draws them in index order over the filled
 * background.
 */
package prirotor.server.impl;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import prirotor.map.GeoMap;
import prirotor.map.Layer;
import prirotor.misc.CoordinateTransformer;

public final class MapRenderer {
	public final GeoMap map;
	private BufferedImage buffer;
	private final int opaqueType = 1;// BufferedImage.TYPE_INT_RGB;
	private final int translucentType = 2;// BufferedImage.TYPE_INT_ARGB;
	public Color background = null;

	public MapRenderer(GeoMap map) {
		this.map = map;
	}

	public MapRenderer() {
		this(new GeoMap());
	}

	public final BufferedImage render() throws Exception {
		map.getScale();
		int w = map.getWidth();
		int h = map.getHeight();
		// The renderer's own background overrides the map's, and its alpha picks an ARGB or an RGB
		// image when the buffer is created.
		Color bgColor = (background != null) ? background : map.getBackground();
		if ((buffer == null) || (buffer.getWidth() != w) || (buffer.getHeight() != h)) {
			if (bgColor.getAlpha() != 255)
				buffer = new BufferedImage(w, h, translucentType);
			else
				buffer = new BufferedImage(w, h, opaqueType);
		}

		Graphics g = buffer.getGraphics();
		g.setColor(bgColor);
		g.fillRect(0, 0, map.getWidth(), map.getHeight());

		int numLayers = map.getLayerCount();
		for (int i = 0; i < numLayers; i++) {
			Layer layer = map.getLayer(i);
			// Set on every layer so that it draws directly in this pass.
			layer.synchronous = true;
			// A WMS layer with no CRS of its own inherits the CRS of the map being rendered.
			if (layer instanceof WmsLayer && layer.getCrs().length() == 0)
				layer.setCrs(map.getCrs());
			CoordinateTransformer transformer = map.createTransformer(layer.getTransformer(), layer.getSourceFactors()[0], layer.getSourceFactors()[1],
					layer.getCrs());
			layer.transformer = transformer;
			// All layers are prepared before any draw, so no layer draws while another still lacks
			// its transformer.
			layer.prepare(false, false, null);
		}

		for (int i = 0; i < numLayers; i++) {
			Layer layer = map.getLayer(i);
			layer.draw(g);
		}

		BufferedImage result = buffer;
		// The field is cleared so the caller owns the returned image and the next render allocates
		// a new one.
		buffer = null;
		return result;
	}

	public final boolean prepareLayers() throws Exception {
		map.getScale();
		boolean readyForRendering = true;
		int numLayers = map.getLayerCount();
		for (int i = 0; i < numLayers; i++) {
			Layer layer = map.getLayer(i);
			CoordinateTransformer transformer = map.createTransformer(layer.getTransformer(), layer.getSourceFactors()[0], layer.getSourceFactors()[1],
					layer.getCrs());
			layer.transformer = transformer;
			layer.update(false, false);
			// Returns true only if no layer still has a repaint pending after update.
			readyForRendering = readyForRendering && (!layer.repaintPending);
		}
		return readyForRendering;
	}

	public final void close() {
		// Closing holds the map's monitor, so it waits for other code synchronized on the same
		// map.
		synchronized (map) {
			map.close();
		}
	}
}

/*
 * Draws polyline features either directly with Graphics.drawPolyline or, for wider lines, through
 * a ThickPolylineRenderer. drawFeatures computes a scaled default width, picks the thin or thick
 * path once, and inside each path reads a per-feature color and width only when the layer has
 * those attributes. Graphics settings are captured in a GraphicsState at the start and restored at
 * the end.
 */
package prirotor.server.impl;

import java.awt.Graphics;

import prirotor.GeoIterator;
import prirotor.GeoObject;
import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;

/**
 * A polyline layer
 */
public final class LineLayer extends AbstractLineLayer {

	private final ThickPolylineRenderer lineBuffer = new ThickPolylineRenderer();

    private final boolean fastMode;

	LineLayer(ConfigNode cfg, MapResources res, boolean fastMode) throws Exception {
		super(cfg, res);
        this.fastMode = fastMode;
	}

    /**
     * Scratch buffers reused across features; ensureCapacity swaps in arrays of exactly the needed
     * size without copying, so they are refilled after each call.
     */
    private int[] xs = new int[200], ys = new int[200];

    private final void ensureCapacity(int sz) {
        if (this.xs.length < sz) {
            this.xs = new int[sz];
            this.ys = new int[sz];
        }
    }

	@Override
	public final void drawFeatures(Graphics gr, GeoIterator iter) throws RaveException {
        GraphicsState gst = new GraphicsState(gr, this.needsAntialias());

        gr.setPaintMode();

        // Example: line limit 128 and default width 4 give (128*4)>>8 = 2 pixels.
        int lw = (this.getLineLimit() * this.getDefaultWidth()) >> 8; // scale width factor by 0-255

        gr.setColor(this.getDefaultColor());

        // thin lines are drawn directly, thick ones through the line buffer
        if ( (this.useThinLines() && this.isInteracting()) || (! this.hasWidthAttribute() && lw <= 1)) {
            GeoObject o = iter.createGeoObject();
            PointArray pts = new PointArray();
            if (this.hasColorAttribute()) {
                while (iter.next(o)) {
                    o.lineGeometry(pts);
                    this.datasetToDisplayArray(pts);
                    gr.setColor(this.getColor(o));
                    int sz = pts.size();
                    this.ensureCapacity(sz);
                    // drawPolyline needs plain int arrays, so points are copied; only the first sz
                    // entries are drawn.
                    for (int pool = 0; pool < sz; pool++) {
                        this.xs[pool] = pts.getX(pool);
                        this.ys[pool] = pts.getY(pool);
                    }
                    gr.drawPolyline(this.xs, this.ys, sz);
                }
            } else {
                while (iter.next(o)) {
                    o.lineGeometry(pts);
                    this.datasetToDisplayArray(pts);
                    int sz = pts.size();
                    this.ensureCapacity(sz);
                    for (int pool = 0; pool < sz; pool++) {
                        this.xs[pool] = pts.getX(pool);
                        this.ys[pool] = pts.getY(pool);
                    }
                    gr.drawPolyline(this.xs, this.ys, sz);
                }
            }
        }

        else {
            // The renderer draws to whatever Graphics it holds, so it is rebound on every call.
            this.lineBuffer.graphics = gr;
            GeoObject o = iter.createGeoObject();
            PointArray pts = new PointArray();
            if (!this.hasWidthAttribute() && !this.hasColorAttribute()) {
                // Fixed width and color, so the size is set once for all features.
                this.lineBuffer.setSize(lw, lw);
                while (iter.next(o)) {
                    o.lineGeometry(pts);
                    this.datasetToDisplayArray(pts);
                    int sz = pts.size();
                    this.lineBuffer.drawPolyline(pts, 0, sz);
                }
            } else {
                while (iter.next(o)) {
                    o.lineGeometry(pts);
                    this.datasetToDisplayArray(pts);
                    // With either attribute present, color and width are read per feature, the
                    // width scaled by the same >>8 rule.
                    gr.setColor(this.getColor(o));
                    lw = (this.getWidthFor(o) * this.getDefaultWidth()) >> 8;
                    this.lineBuffer.setSize(lw, lw);
                    int sz = pts.size();
                    this.lineBuffer.drawPolyline(pts, 0, sz);
                }
            }
        }

        gst.restore();
    }
}

/*
 * Draws a heatmap for the weighted points held by an associated symbol layer. On update it records
 * whether the map is moving or zooming and takes the component's view. On draw it either reuses a
 * cached image, stretched over its geographic bounds, or rebuilds the image by projecting each
 * point to the screen and passing positions and weights to WebMapUtils.renderHeatmap. Nothing is
 * drawn unless the view pitch is exactly 90 degrees. invalidate drops the cache and marks the view
 * dirty, so the next draw renders again.
 */
package prirotor.webmap.internal;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import prirotor.RaveException;
import prirotor.misc.CoordinateTransformer;

public final class HeatmapLayer extends ElementGroup {
    private BufferedImage heatImage;
    private double[] dBounds;
    public int radius;
    // 0: radius is used as pixels, otherwise it is converted to pixels through the view scale
    public int radiusMode;
    public Color[] colors;
    public float intensity;
    private boolean dirty = false;
    public boolean smoothing = false;
    private final ArrangedSymbolLayer symbolLayer;
    /**
     * Holds one stop per entry in colors, rising from 0 at the first color to 1 at the last.
     */
    float[] colorDistribution;
    private GeoMap renderState;
    public float intensityScale = 0.5F;
    boolean relativeIntensity = false;
    /**
     * Every point weight is divided by this value; it stays at 1 unless relative mode finds a
     * point whose scale is larger.
     */
    private float maxIntensity = 1.0F;

    public final void setRelativeIntensity(boolean flag) {
        this.relativeIntensity = flag;
        this.computeMaxIntensity();
    }

    /**
     * A non-null distribution must have as many entries as colors, start at 0 and end at 1; null
     * builds an even spread instead. For seven colors the step is 1/6, giving 0, 0.167, 0.333 and
     * so on.
     */
    public final void setColorDistribution(float[] distribution) throws RaveException {
        if (distribution != null && (distribution.length != this.colors.length || distribution[0] != 0.0F
                || distribution[distribution.length - 1] != 1.0F)) {
            throw new RaveException("Invalid color distribution.");
        }

        if (distribution == null) {
            // spread the colors evenly between 0 and 1
            distribution = new float[this.colors.length];
            float step = 1.0F / (this.colors.length - 1);
            float position = 0.0F;

            for (int index = 0; index < this.colors.length - 1; ++index) {
                distribution[index] = position;
                position += step;
            }

            // The last stop is set directly because adding the step repeatedly may not land
            // exactly on 1.
            distribution[this.colors.length - 1] = 1.0F;
        }

        this.colorDistribution = distribution;
    }

    public HeatmapLayer(ArrangedSymbolLayer symbolLayer) {
        this.symbolLayer = symbolLayer;
        this.radius = 10000;
        this.radiusMode = 1;
        this.colors = new Color[]{new Color(0, true), new Color(-2147154603, true), new Color(-1610552590, true),
                new Color(-1610566591, true), new Color(-1596130299, true), new Color(-1593900799, true),
                new Color(-1593840147, true)};
        this.colorDistribution = new float[]{0.0F, 0.15F, 0.3F, 0.45F, 0.6F, 0.8F, 1.0F};
        this.intensity = 1.0F;
    }

    public final void invalidate() {
        this.heatImage = null;
        if (this.renderState != null) {
            this.renderState.dirty = true;
        }

    }

    /**
     * Rescans every symbol-layer element. Call it again after weights change while relative
     * intensity is on, because draw divides by the cached maximum.
     */
    public final void computeMaxIntensity() {
        this.maxIntensity = 1.0F;
        if (this.relativeIntensity) {
            LayerElement[] elements = this.symbolLayer.getElements();

            for (int index = 0; index < elements.length; ++index) {
                MapItem item = (MapItem) elements[index];
                if (item instanceof WeightedPoint) {
                    WeightedPoint point = (WeightedPoint) item;
                    this.maxIntensity = Math.max(this.maxIntensity, point.scale);
                }
            }
        }

    }

    protected final void update(boolean moving, boolean zooming, MapComponent component) throws MapException2 {
        super.update(moving, zooming, component);
        // While moving or zooming, draw keeps stretching the cached image instead of rendering it
        // again; a still view allows a rebuild when the bounds have changed.
        this.dirty = moving || zooming;
        if (this.renderState == null) {
            this.renderState = component.getView();
        }

    }

    protected final void draw(Graphics graphics) {
        if (!this.visibleNow) {
            return;
        }
        CoordinateTransformer transformer = this.coordinateTransformer;
        double[] bounds = new double[4];
        transformer.getBounds(bounds);
        if (transformer.getPitch() != 90.0D) {
            return;
        }

        // The cache is reused while the map is in motion or while the bounds match those it was
        // rendered for; otherwise it is rebuilt below.
        if (this.heatImage != null && (this.dirty || !boundsChanged(bounds, this.dBounds))) {
            if (transformer.getUp() == 0.0D) {
                // stretch the cached image over the area it was rendered for
                BufferedImage image = this.heatImage;
                double[] imageBounds = this.dBounds;
                double[] geo = new double[2];
                int[] bottomLeft = new int[2];
                int[] bottomRight = new int[2];
                int[] topLeft = new int[2];
                geo[0] = imageBounds[0];
                geo[1] = imageBounds[1];
                transformer.geo2display(geo, bottomLeft);
                geo[0] = imageBounds[2];
                geo[1] = imageBounds[1];
                transformer.geo2display(geo, bottomRight);
                geo[0] = imageBounds[0];
                geo[1] = imageBounds[3];
                transformer.geo2display(geo, topLeft);
                int up = (int) transformer.getUp();
                Graphics2D g2d = (Graphics2D) graphics;
                AffineTransform oldTransform = g2d.getTransform();
                RenderingHints oldHints = g2d.getRenderingHints();
                AffineTransform transform = (AffineTransform) oldTransform.clone();
                g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                // The transform places the image's bottom-left at the projected corner, rotates by
                // the map's up angle in radians, scales each side to its projected length, and
                // shifts by the image height because image rows grow downward.
                transform.translate(bottomLeft[0], bottomLeft[1]);
                synchronized (image) {
                    double scaleX = WebMapUtils.hypot(bottomRight[0] - bottomLeft[0], bottomRight[1] - bottomLeft[1]) / image.getWidth();
                    double scaleY = WebMapUtils.hypot(topLeft[0] - bottomLeft[0], topLeft[1] - bottomLeft[1]) / image.getHeight();
                    transform.rotate(-up * 2.0D * 3.141592653589793D / 360.0D);
                    transform.scale(scaleX, scaleY);
                    transform.translate(0.0D, -image.getHeight());
                    g2d.drawImage(image, transform, null);
                }

                // Restores the caller's transform and hints so that later layers draw unaffected.
                g2d.setTransform(oldTransform);
                g2d.setRenderingHints(oldHints);
                return;
            }
            // With a rotated view, the cached image is drawn as is only when the bounds match;
            // during motion with changed bounds nothing is drawn.
            if (!boundsChanged(bounds, this.dBounds)) {
                graphics.drawImage(this.heatImage, 0, 0, null);
            }
            return;
        }

        LayerElement[] elements;
        // With no elements, nothing is drawn and the old cache is kept.
        if ((elements = this.symbolLayer.getElements()).length <= 0) {
            return;
        }
        ArrayList positions = new ArrayList();
        ArrayList weights = new ArrayList();
        int pixelRadius;
        if (this.radiusMode == 0) {
            pixelRadius = this.radius;
        } else {
            // measure the radius on screen from the center of the view
            int[] display = new int[2];
            double[] geo = new double[2];
            geo[0] = bounds[0] + (bounds[2] - bounds[0]) / 2.0D;
            geo[1] = bounds[1] + (bounds[3] - bounds[1]) / 2.0D;
            transformer.geo2display(geo, display);
            int centerY = display[1];
            int centerX = display[0];
            // Shifts the center along y by radius divided by the view scale, then takes the
            // on-screen distance between the two projections; a shift projecting 30 px down and 40
            // px across gives 50.
            geo[1] += this.radius / this.renderState.getScale();
            transformer.geo2display(geo, display);
            int dy = centerY - display[1];
            int dx = centerX - display[0];
            pixelRadius = (int) Math.sqrt(dy * dy + dx * dx);
        }

        for (int index = 0; index < elements.length; ++index) {
            MapItem item;
            WeightedPoint point;
            // Points are kept when they lie inside the view bounds widened by the pixel radius on
            // every side, so points just off screen still color the edges.
            if ((item = (MapItem) elements[index]) instanceof WeightedPoint
                    && (point = (WeightedPoint) item).isInside(bounds[0] - pixelRadius, bounds[1] - pixelRadius,
                            bounds[2] + pixelRadius, bounds[3] + pixelRadius)) {
                double[] geo = new double[2];
                geo[0] = point.getX();
                geo[1] = point.getY();
                int[] display = new int[2];
                transformer.geo2display(geo, display);
                // positions holds flattened x,y pairs, so entries 2i and 2i+1 belong to the i-th
                // weight.
                positions.add(new Integer(display[0]));
                positions.add(new Integer(display[1]));
                float weight;
                // Absolute mode caps each weight at 1; with maxIntensity 1, a scale of 0.8 and
                // intensityScale 0.5 give 0.4.
                if (this.relativeIntensity) {
                    weight = point.scale;
                } else {
                    weight = Math.min(1.0F, point.scale);
                }

                weights.add(new Float(weight / this.maxIntensity * this.intensityScale));
            }
        }

        this.heatImage = WebMapUtils.renderHeatmap(positions, weights, transformer.getWidth(), transformer.getHeight(),
                pixelRadius, this.colors, this.colorDistribution, this.intensity, this.smoothing);
        // Storing these bounds and setting dirty lets later draws reuse the image until update
        // reports a still view.
        this.dBounds = bounds;
        this.dirty = true;
        graphics.drawImage(this.heatImage, 0, 0, null);
    }

    /**
     * Returns true when any of the four bound values differs; a missing previous array counts as
     * unchanged.
     */
    private static boolean boundsChanged(double[] current, double[] previous) {
        if (previous == null) {
            return false;
        } else {
            for (int index = 0; index < 4; ++index) {
                if (current[index] != previous[index]) {
                    return true;
                }
            }

            return false;
        }
    }
}

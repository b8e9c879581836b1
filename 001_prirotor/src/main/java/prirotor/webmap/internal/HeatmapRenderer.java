/*
 * Draws a heat map of the layer's MapSymbol points as one viewport-sized image, and only for a
 * straight-down view. draw either reuses the cached image or, when there is none or it is stale,
 * projects the symbols near the view to screen pixels. It turns each symbol's scale into an
 * intensity and has WebMapUtils.renderHeatmap build a new image. update and invalidate control
 * reuse: update sets the dirty flag and captures the map model, and invalidate drops the cache and
 * marks that model for repaint. With normalized on, updateMaxIntensity must run again after the
 * symbols change.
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

public final class HeatmapRenderer extends SymbolLayer
{
    /**
     * When radiusMode is non-zero, this is converted to pixels near the view center. When
     * radiusMode is 0, it is used directly as pixels.
     */
    public int radius;
    public int radiusMode;
    public Color[] gradientColors;
    public float opacity;
    
    private BufferedImage cachedImage;
    private double[] imageBounds;
    private boolean dirty = false;
    public boolean smooth = false;
    
    private final ArrangedSymbolLayer layerList;
    /**
     * One stop per gradient color, running from 0 to 1. setGradientFractions checks stops against
     * the current gradientColors, so set the colors first.
     */
    float[] gradientFractions;
    
    private GeoMap viewport;
    
    /**
     * Last multiplier on every intensity: with 0.5, a full-strength symbol reaches renderHeatmap
     * as 0.5.
     */
    public float intensityScale = 0.5f;

    boolean normalized = false;

    /**
     * Recomputes maxIntensity at once, because draw divides every intensity by it.
     */
    public final void setNormalized(boolean value)
    {
        normalized = value;
        updateMaxIntensity();
    }
    
    public final void setGradientFractions(float[] value)
            throws RaveException
    {
        if (value != null)
        {
            // A given list must have one entry per color and must start at exactly 0 and end at
            // exactly 1.
            if (value.length != gradientColors.length
                    || value[0] != 0f
                    || value[value.length - 1] != 1f)
            {
                throw new RaveException("Invalid color distribution.");
            }
        }
        else
        {
            // With null, the stops are spread evenly: for seven colors the step is 1/6, giving 0,
            // 0.167, 0.333 and so on. The last stop is set to exactly 1 so rounding in the running
            // sum cannot leave it short.
            value = new float[gradientColors.length];
            float step = 1f / (float)(gradientColors.length - 1);
            float sum = 0f;
            for (int i = 0; i < gradientColors.length - 1; i++)
            {
                value[i] = sum;
                sum += step;
            }
            value[gradientColors.length - 1] = 1f;
        }
        gradientFractions = value;
    }
    
    public HeatmapRenderer(ArrangedSymbolLayer layerList)
    {
        this.layerList = layerList;
        radius = 10000;
        radiusMode = 1;
        
        gradientColors = new Color[] {
            new Color(0x00000000, true),// alpha = 0
            new Color(0x80050555, true),// alpha = 0.5
            new Color(0xA000EAF2, true),// alpha = 0.62
            new Color(0xA000B441, true),// alpha = 0.62
            new Color(0xA0DCFC05, true),// alpha = 0.62
            new Color(0xA0FF0101, true),// alpha = 0.62
            new Color(0xA0FFEDED, true) // alpha = 0.62
        };
        
        gradientFractions = new float[] {
            0.0f,
            0.15f,
            0.3f,
            0.45f,
            0.6f,
            0.8f,
            1.0f
        };
        
        opacity = 1.0f;
    }
    
    /**
     * Makes the next draw render from scratch. Before the first update there is no model to mark
     * for repaint.
     */
    public final void invalidate()
    {
        cachedImage = null;
        if (viewport != null)
        {
            viewport.dirty = true;
        }
    }
    
    private float maxIntensity = 1f;
    
    /**
     * Starts from 1, so maxIntensity never drops below 1. With normalized on, scales 2 and 4 give
     * 4, and draw then maps them to 0.5 and 1 before intensityScale.
     */
    public final void updateMaxIntensity()
    {
        maxIntensity = 1f;
        if (!normalized)
        {
            return;
        }
        MapShape[] symbols = layerList.getSymbols();
        for (int i = 0; i < symbols.length; i++)
        {
            MapFeature sym = (MapFeature)symbols[i];
            if (sym instanceof MapSymbol)
            {
                MapSymbol ms = (MapSymbol)sym;
                maxIntensity = Math.max(maxIntensity, ms.scale);
            }
        }
    }
    
    protected final void update(
            boolean newVisibility,
            boolean newAppearance,
            MapContainer currentMap)
            throws WebMapException
    {
        super.update(newVisibility, newAppearance, currentMap);
        // Reset on every update; while true, draw reuses the cached image even after the bounds
        // have moved.
        dirty = newVisibility || newAppearance;
        if (viewport == null)
        {
            // The model of the first map seen is kept from then on.
            viewport = currentMap.getModel();
        }
    }
    
    protected final void draw(Graphics g)
    {
        if (!visibleNow)
        {
            return;
        }
        
        CoordinateTransformer ct = coordinateTransformer;
        double[] bounds = new double[4];
        ct.getBounds(bounds);
        
        // Any pitch other than 90 leaves the layer blank.
        if (ct.getPitch() != 90f)
        {
            // don't draw if view not normal to surface
            return;
        }
        
        // The cache is reused when it is marked dirty or when the view bounds equal the ones it
        // was rendered for.
        if (cachedImage != null
                && (dirty || !boundsChanged(bounds, imageBounds)))
        {
            // Maps three geo corners of the cached image to the screen and stretches the image to
            // fit them. dx and dy are screen span over image pixels; a 400-pixel span for an
            // 800-pixel-wide image gives 0.5.
            if (ct.getUp() == 0)
            {
                double[] geo = new double[2];
                int[] xy = new int[2];
                
                geo[0] = imageBounds[0];
                geo[1] = imageBounds[1];
                ct.geo2display(geo, xy);
                int x0 = xy[0];
                int y0 = xy[1];
                
                geo[0] = imageBounds[2];
                geo[1] = imageBounds[1];
                ct.geo2display(geo, xy);
                int x1 = xy[0];
                int y1 = xy[1];
                
                geo[0] = imageBounds[0];
                geo[1] = imageBounds[3];
                ct.geo2display(geo, xy);
                int x2 = xy[0];
                int y2 = xy[1];
                
                int degrees = (int)ct.getUp();
                
                Graphics2D g2d = (Graphics2D)g;
                
                AffineTransform savedXform = g2d.getTransform();
                Object savedInterp = g2d.getRenderingHints();
                AffineTransform xform = (AffineTransform)savedXform.clone();
                
                g2d.setRenderingHint(
                        RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                xform.translate(x0, y0);
                BufferedImage image = cachedImage;
                synchronized (image)
                {
                    double dx = WebMapUtils.hypot(x1 - x0, y1 - y0)
                            / image.getWidth();
                    double dy = WebMapUtils.hypot(x2 - x0, y2 - y0)
                            / image.getHeight();
                    xform.rotate(-degrees*2.0*Math.PI/360);
                    xform.scale(dx, dy);
                    // After scaling, this shift puts the image's bottom-left corner on the screen
                    // point of (imageBounds[0], imageBounds[1]).
                    xform.translate(0, -image.getHeight());
                    g2d.drawImage(image, xform, null);
                }
                // Restores the caller's transform and hints so layers drawn later are unaffected.
                g2d.setTransform(savedXform);
                g2d.setRenderingHints((RenderingHints)savedInterp);
            }
            else if (!boundsChanged(bounds, imageBounds))
            {
                // The image was rendered at full viewport size for these exact bounds, so it lines
                // up at the origin. With a non-zero up and moved bounds, nothing is drawn.
                g.drawImage(cachedImage, 0, 0, null);
            }
            return;
        }
        
        MapShape[] symbols = layerList.getSymbols();
        
        // With no symbols, nothing is drawn and no cache is built.
        if (symbols.length <= 0)
        {
            return;
        }
        
        ArrayList xy = new ArrayList();
        ArrayList intensities = new ArrayList();
        
        int r;
        if (radiusMode != 0)
        {
            // calculate screen pixels per "radius" meters near center
            int[] result = new int[2];
            
            double[] geo = new double[] {
                bounds[0] + (bounds[2] - bounds[0]) / 2.0,
                bounds[1] + (bounds[3] - bounds[1]) / 2.0
            };
            
            ct.geo2display(geo, result);
            int y0 = result[1], x0 = result[0];
            
            // Offsets the center along geo[1] by radius over the model scale; the pixel distance
            // between the two projected points becomes r. For example, (400,300) and (400,250)
            // give 50.
            geo[1] += radius / viewport.getScale();
            
            ct.geo2display(geo, result);
            int y1 = result[1], x1 = result[0];
            
            r = (int)Math.sqrt((y0 - y1) * (y0 - y1) + (x0 - x1) * (x0 - x1));
        }
        else
        {
            r = radius;
        }
        
        for (int i = 0; i < symbols.length; i++)
        {
            MapFeature sym = (MapFeature)symbols[i];
            if (sym instanceof MapSymbol)
            {
                MapSymbol ms = (MapSymbol)sym;
                // Points just outside the view are kept so their heat can still reach into it.
                if (ms.isWithin(
                        bounds[0]-r,
                        bounds[1]-r,
                        bounds[2]+r,
                        bounds[3]+r))
                {
                    double[] geo = new double[] {ms.getX(), ms.getY()};
                    int[] disp = new int[2];
                    
                    ct.geo2display(geo, disp);
                    
                    // xy holds x and y in turn, and intensities gets one entry per pair, in the
                    // same order.
                    xy.add(new Integer(disp[0]));
                    xy.add(new Integer(disp[1]));

                    float intensity;
                    if (normalized)
                    {
                        intensity = ms.scale;
                    }
                    else
                    {
                        // Without normalization, a scale above 1 is capped at 1; with maxIntensity
                        // at 1, a scale of 3 ends as 1 × 0.5 = 0.5.
                        intensity = Math.min(1f, ms.scale);
                    }
                    intensity /= maxIntensity;
                    intensity *= intensityScale;
                    intensities.add(new Float(intensity));
                }
            }
        }
        
        BufferedImage hm = WebMapUtils.renderHeatmap(
                xy, intensities,
                ct.getWidth(), ct.getHeight(), r,
                gradientColors, gradientFractions, opacity,
                smooth);
        
        this.cachedImage = hm;
        imageBounds = bounds;
        // Lets the following draws reuse this image, stretched to new bounds, until update clears
        // the flag.
        dirty = true;
        
        g.drawImage(cachedImage, 0, 0, null);
    }
    
    /**
     * Returns false while no image bounds exist; otherwise any exact difference among the four
     * values counts as a change.
     */
    private static boolean boundsChanged(double[] lastBounds, double[] bounds)
    {
        if (bounds == null)
        {
            return false;
        }
        
        for (int i = 0; i < 4; i++)
        {
            if (lastBounds[i] != bounds[i])
            {
                return true;
            }
        }
        return false;
    }
}

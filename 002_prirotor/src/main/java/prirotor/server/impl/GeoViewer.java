/*
 * Shows the raster from the upstream reader in an AWT window, coloured through a fixed 256-entry
 * palette, with optional vectorizer polylines drawn on top. The constructor links the node into
 * the reader chain, builds the palette and opens the window. Each enabled createAccessors call
 * fetches cells from the current source, resets the view so the raster fills the canvas at one
 * cell per pixel, and rebuilds the image. Painting, mouse tracking and the zoom buttons all share
 * the view transform (originX, originY, scaleX, scaleY), which maps canvas pixels to world
 * coordinates with Y flipped.
 */
package prirotor.server.impl;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Panel;
import java.awt.RenderingHints;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Map;

import prirotor.map.TextAccessors;
import prirotor.misc.ConfigNode;

public final class GeoViewer extends BaseReader {
    Frame frame;

    /**
     * Rendered raster, replaced on each enabled createAccessors call; until the first one it is
     * null, and painting and the mouse readout then show nothing.
     */
    BufferedImage image;

    Canvas canvas;

    TextField xField, yField;

    private TextField pixelField, sourceField;

    private Checkbox enabledBox;

    int mouseX = 0;

    int mouseY = 0;

    private final Handle lock;

    public interface Handle {
    }

    /**
     * World extent of the last rendered raster; painting maps its min and max corners to canvas
     * pixels to place the image.
     */
    Envelope2 extent;

    private TextAccessors accessors;

    private String label = "";

    private VectorizeOperation vectorizer = null;

    /**
     * Copy of the vectorizer's lines taken at render time, so lines added later appear only after
     * the next render; stays null when no vectorizer is configured.
     */
    ArrayList<VectorizeOperation.Polyline> overlays;

    /**
     * World units per canvas pixel, and the world position of the canvas's bottom-left corner; a
     * smaller scale means zoomed in.
     */
    double originX, originY, scaleX, scaleY;

    private final boolean ready;

    private boolean dragging = false;

    private boolean enabled = true;

    /**
     * Opaque colours indexed by cell value after masking to 0..255.
     */
    int[] palette;

    /**
     * Rounds to five decimals through snap, then cuts the text to nine characters, so 12.3456789
     * shows as 12.34568 and floating-point tails such as 12.345680000000001 are dropped.
     */
    private String formatCoord(final double coord) {
        final String text = "" + snap(1e-5, coord);
        if (text.length() > 9) {
            return text.substring(0, 9);
        } else {
            return text;
        }
    }

    /**
     * Rounds value to the nearest multiple of quantum, e.g. snap(0.5, 1.3) is round(2.6) * 0.5 =
     * 1.5.
     */
    static double snap(final double quantum, final double value) {
        return Math.round(value / quantum) * quantum;
    }

    /**
     * Canvas column to world X: column 0 is originX and each column adds scaleX.
     */
    double toX(final int canvasX) {
        return canvasX * scaleX + originX;
    }

    /**
     * Canvas row to world Y with the axis flipped because rows grow downward, so the bottom row
     * maps to originY; e.g. height 400, row 100, scaleY 2 and originY 0 give 600.
     */
    double toY(final int canvasY) {
        return (canvas.getHeight() - canvasY) * scaleY + originY;
    }

    protected boolean active = true;

    double zoom = 1.0;

    /**
     * The parent reader is looked up in bound under the key named by "input", defaulting to
     * "_prev_"; the frame is built and shown before any raster arrives.
     */
    public GeoViewer(final ConfigNode cfg, final Map<String, Object> bound) throws ConfigException2 {
        super(cfg.getValue("name", "unnamed"),
                (BaseReader) bound.get(cfg.getValue(
                        "input", "_prev_")));
        final GeoViewer viewer = this;
        lock = null;
        ready = false;
        // Registers this viewer under its own name so nodes configured after it can name it as
        // their input.
        bound.put(getName(), viewer);
        enabled = cfg.getValue("enabled", enabled);
        ConfigNode subNode;
        // With a Vectorizer sub-node, the vectorizer sits between this viewer and its parent (see
        // currentSource) and must record its lines so they can be drawn as overlays.
        if ((subNode = cfg.getSubNode("Vectorizer")) != null) {
            vectorizer = new VectorizeOperation(subNode, bound);
            vectorizer.recordLines = true;

        }
        // 构建颜色棒
        palette = new int[256];
        // index runs over five groups: the first 32 colours are written in reverse into slots 31
        // down to 0, the next 32 fill 32..63, and three 64-colour groups fill 64..127, 128..191
        // and 192..255.
        int index = 0;
        for (int r = 0; r < 256; r += 64) {
            for (int g = 0; g < 256; g += 64) {
                for (int b = 64; b < 256; b += 128) {
                    palette[31 - index++] = 255 << 24 | (r << 16) | (g << 8) | b;
                }
            }
        }
        for (int r = 0; r < 256; r += 64) {
            for (int g = 0; g < 256; g += 64) {
                for (int b = 0; b < 256; b += 128) {
                    palette[index++] = 255 << 24 | (r << 16) | (g << 8) | b;
                }
            }
        }
        // Offsets 48, 16 and 32 with step 64 give four levels per channel and 64 colours per
        // group, none equal to the earlier groups' multiples of 64.
        for (int r = 48; r < 256; r += 64) {
            for (int g = 48; g < 256; g += 64) {
                for (int b = 48; b < 256; b += 64) {
                    palette[index++] = 255 << 24 | (r << 16) | (g << 8) | b;
                }
            }
        }
        for (int r = 16; r < 256; r += 64) {
            for (int g = 16; g < 256; g += 64) {
                for (int b = 16; b < 256; b += 64) {
                    palette[index++] = 255 << 24 | (r << 16) | (g << 8) | b;
                }
            }
        }
        for (int r = 32; r < 256; r += 64) {
            for (int g = 32; g < 256; g += 64) {
                for (int b = 32; b < 256; b += 64) {
                    palette[index++] = 255 << 24 | (r << 16) | (g << 8) | b;
                }
            }
        }


        frame = new Frame(getName());
        // Paints while holding the viewer lock, so the image, extent and transform are read as one
        // consistent state against the mouse handlers and createAccessors.
        canvas = new Canvas() {
            @Override
            public void paint(final Graphics g) {
                try {
                    synchronized (viewer) {
                        super.paint(g);
                        if (viewer.image != null) {
                            // Maps the extent's min corner to canvas pixels with +0.5 rounding;
                            // the Y value is subtracted from the canvas height because rows grow
                            // downward.
                            final int xx = (int) ((viewer.extent.getX() - viewer.originX) / viewer.scaleX + 0.5);
                            final int yy = viewer.canvas.getHeight()
                                    - (int) ((viewer.extent.getY() - viewer.originY) / viewer.scaleY + 0.5);
                            // The max corner gives the opposite edge; the pixel differences become
                            // the size passed to drawImage, so the image scales with the current
                            // zoom.
                            final int xx2 = (int) ((viewer.extent.getMaxX() - viewer.originX) / viewer.scaleX + 0.5);
                            final int yy2 = viewer.canvas.getHeight()
                                    - (int) ((viewer.extent.getMaxY() - viewer.originY) / viewer.scaleY + 0.5);
                            g.drawImage(viewer.image, xx, yy, xx2 - xx, yy2 - yy,
                                    null);
                            if (viewer.overlays != null) {
                                drawOverlays(viewer.overlays, g);
                            }
                        }
                    }
                } catch (final Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Draws each polyline three times: a translucent white 3-pixel halo, then a 10-on
            // 10-off dash in the first colour, then a 4-on 16-off dash with phase 17 in the second
            // colour, so two colours can share one line.
            private void drawOverlays(final ArrayList<VectorizeOperation.Polyline> overlays, final Graphics g) {
                final Color halo = new Color(255, 255, 255, 40);
                final BasicStroke bs = new BasicStroke(3.0f);
                final BasicStroke bf = new BasicStroke(3.0f,
                        BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1.0f, new float[]{
                        10.0f, 10.0f}, 0.0f);
                final BasicStroke bf2 = new BasicStroke(3.0f,
                        BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1.0f, new float[]{
                        4.0f, 16.0f}, 17.0f);
                ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                for (final VectorizeOperation.Polyline ov : overlays) {
                    // coords[0] holds X and coords[1] Y in world units, converted with the same
                    // transform as the image.
                    final double[] coords[] = ov.getCoordinates(true);
                    final double xc[] = coords[0];
                    final double yc[] = coords[1];
                    final int xi[] = new int[xc.length];
                    final int yi[] = new int[xc.length];
                    for (int i = 0; i < xc.length; i++) {
                        xi[i] = (int) ((xc[i] - viewer.originX) / viewer.scaleX + 0.5);
                        yi[i] = viewer.canvas.getHeight() - (int) ((yc[i] - viewer.originY) / viewer.scaleY + 0.5);
                    }
                    g.setColor(halo);
                    ((Graphics2D) g).setStroke(bs);
                    g.drawPolyline(xi, yi, yi.length);
                    // Integer.MIN_VALUE marks a missing colour; any other index addresses the
                    // palette and so must lie in 0..255.
                    if (ov.getColorIndex() != Integer.MIN_VALUE) {
                        final Color c = new Color(viewer.palette[ov.getColorIndex()]);
                        g.setColor(c);
                        ((Graphics2D) g).setStroke(bf);
                        g.drawPolyline(xi, yi, yi.length);
                    }
                    if (ov.getSecondColorIndex() != Integer.MIN_VALUE) {
                        final Color c = new Color(viewer.palette[ov.getSecondColorIndex()]);
                        g.setColor(c);
                        ((Graphics2D) g).setStroke(bf2);
                        g.drawPolyline(xi, yi, yi.length);
                    }
                }
            }
        };
        canvas.addMouseMotionListener(new MouseMotionListener() {
            @Override
            public void mouseDragged(final MouseEvent e) {
                synchronized (viewer) {
                    final int mxDiff = e.getX() - mouseX;
                    final int myDiff = e.getY() - mouseY;
                    // Panning moves the origin against the mouse on X and with it on Y because of
                    // the flipped axis, snapped to a multiple of the scale; e.g. scaleX 2 and a
                    // 3-pixel drag to the right move originX by -6.
                    originX = snap(scaleX, originX - mxDiff * scaleX);
                    originY = snap(scaleY, originY + myDiff * scaleY);
                    mouseX = e.getX();
                    mouseY = e.getY();

                    final double xcoord = toX(mouseX);
                    final double ycoord = toY(mouseY);
                    xField.setText(formatCoord(xcoord));
                    yField.setText(formatCoord(ycoord));

                    if (image != null) {
                        // Converts the world point to a raster cell through the image size and
                        // extent; bounds are checked against the accessors' size, and the cell
                        // byte masked to 0..255 selects the name from the cache.
                        final int x = (int) (image.getWidth() * (xcoord - extent.getX()) / extent.width);
                        final int y = (int) (image.getHeight() * (ycoord - extent.getY()) / extent.height);
                        if (x >= 0 && x < accessors.getWidth() && y >= 0 && y < accessors.getHeight()) {
                            final int ch = accessors.getCell(x, y) & 0xFF;
                            final String name = accessors.cache.strings[ch];
                            pixelField.setText(name + " (" + ch + ')');
                        } else {
                            pixelField.setText("-");
                        }
                    } else {
                        pixelField.setText("-");
                    }
                    sourceField.setText(label);
                    xField.repaint();
                    yField.repaint();
                    pixelField.repaint();
                }
                // The canvas is repainted after the lock is released to show the panned view;
                // mouseMoved does not repaint it because the view is unchanged.
                canvas.repaint();
            }

            @Override
            public void mouseMoved(final MouseEvent e) {
                synchronized (viewer) {
                    mouseX = e.getX();
                    mouseY = e.getY();

                    final double xcoord = toX(mouseX);
                    final double ycoord = toY(mouseY);
                    xField.setText(formatCoord(xcoord));
                    yField.setText(formatCoord(ycoord));

                    if (image != null) {
                        final int x = (int) (image.getWidth() * (xcoord - extent.getX()) / extent.width);
                        final int y = (int) (image.getHeight() * (ycoord - extent.getY()) / extent.height);
                        if (x >= 0 && x < accessors.getWidth() && y >= 0 && y < accessors.getHeight()) {
                            final int ch = accessors.getCell(x, y) & 0xFF;
                            final String name = accessors.cache.strings[ch];
                            pixelField.setText(name + " (" + ch + ')');
                        } else {
                            pixelField.setText("-");
                        }
                    } else {
                        pixelField.setText("-");
                    }
                    sourceField.setText(label);
                    xField.repaint();
                    yField.repaint();
                    pixelField.repaint();
                }
            }
        });

        final Panel panel = new Panel();
        enabledBox = new Checkbox("Enabled", enabled);
        panel.add(enabledBox);
        final Button plus = new Button("+");
        plus.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Zooms in about the frame's centre: records the world point there, halves both
                // scales, then shifts the origin so that point maps back to the centre; e.g.
                // centre column 100, scaleX 2, originX 0: x1 is 200, x2 becomes 100, originX
                // becomes 100.
                final int xx1 = viewer.frame.getWidth() / 2;
                final double x1 = viewer.toX(xx1);
                final int yy1 = viewer.frame.getHeight() / 2;
                final double y1 = viewer.toY(yy1);
                viewer.scaleX /= 2;
                viewer.scaleY /= 2;
                final int xx2 = viewer.frame.getWidth() / 2;
                final double x2 = viewer.toX(xx2);
                final int yy2 = viewer.frame.getHeight() / 2;
                final double y2 = viewer.toY(yy2);
                viewer.originX += x1 - x2;
                viewer.originY += y1 - y2;
                viewer.canvas.repaint();
            }
        });
        panel.add(plus);
        final Button minus = new Button("-");
        minus.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Zooms out the same way, doubling both scales.
                final int xx1 = viewer.frame.getWidth() / 2;
                final double x1 = viewer.toX(xx1);
                final int yy1 = viewer.frame.getHeight() / 2;
                final double y1 = viewer.toY(yy1);
                viewer.scaleX *= 2;
                viewer.scaleY *= 2;
                final int xx2 = viewer.frame.getWidth() / 2;
                final double x2 = viewer.toX(xx2);
                final int yy2 = viewer.frame.getHeight() / 2;
                final double y2 = viewer.toY(yy2);
                viewer.originX += x1 - x2;
                viewer.originY += y1 - y2;
                viewer.canvas.repaint();
            }
        });
        panel.add(minus);
        xField = new TextField("----", 15);
        yField = new TextField("----", 15);
        // pixelField shows the name and value of the cell under the mouse, and sourceField the
        // label of the last render.
        pixelField = new TextField("----", 50);
        sourceField = new TextField("----", 25);
        panel.add(xField);
        panel.add(yField);
        panel.add(pixelField);
        panel.add(sourceField);
        frame.setLayout(new BorderLayout());
        frame.add("Center", canvas);
        frame.add("North", panel);
        frame.setVisible(true);
    }

    @Override
    public TextAccessors createAccessors(final Envelope2 extent, final int width, final int height, final String label)
            throws ConfigException2 {
        // The upstream read runs before the lock is taken; when the Enabled box is unchecked, its
        // result passes through untouched and the view keeps its previous image.
        final TextAccessors ret = currentSource().createAccessors(extent, width, height, label);
        synchronized (this) {
            if (!enabledBox.getState()) {
                return ret;
            }
            if (vectorizer != null) {
                // Snapshot of the lines the vectorizer has recorded so far.
                overlays = new ArrayList<>(vectorizer.lines);
            }
            this.extent = extent;
            accessors = ret;
            this.label = label;
            // Resets the view so the extent's min corner sits at the canvas's bottom-left and one
            // cell fills one pixel; e.g. a 1000-unit-wide extent rendered 500 cells wide gives
            // scaleX 2.
            originX = this.extent.getX();
            originY = this.extent.getY();
            scaleX = this.extent.width / width;
            scaleY = this.extent.height / height;
            render:
            {
                final long start = System.currentTimeMillis();
                final int[] pixels = renderPixels(ret, width, height);
                image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                image.setRGB(0, 0, width, height, pixels, 0, width);
                // dw and dh measure the frame's borders and top panel, so the frame grows to fit
                // the raster plus them, capped at 1000 pixels each way; e.g. width 800 with dw 16
                // gives 816, width 2000 gives 1000.
                final int dw = frame.getWidth() - canvas.getWidth();
                final int dh = frame.getHeight() - canvas.getHeight();
                final int w = Math.min(1000, width + dw);
                final int h = Math.min(1000, height + dh);
                frame.setSize(w, h);
                canvas.setSize(width, height);
                canvas.repaint();
                System.out.println("Viewed by \"" + getName() + "\" in " + (System.currentTimeMillis() - start) + "ms");
            }
            return ret;
        }
    }

    @Override
    public void forward(final String path) {
        if (vectorizer != null) {
            vectorizer.forward(path);
            return;
        }
        super.forward(path);
    }

    /**
     * The reader this viewer pulls cells from: the vectorizer if configured, else the parent.
     */
    private BaseReader currentSource() {
        if (vectorizer != null) {
            return vectorizer;
        }
        return getParent();
    }

    /**
     * Fills a row-major buffer of width by height; the loops follow ret's own size, so any pixels
     * beyond it stay 0 and appear black in the RGB image.
     */
    private int[] renderPixels(final TextAccessors ret, final int width, final int height) {
        final int[] pixels;
        {
            pixels = new int[width * height];
            for (int y = 0; y < ret.getHeight(); y++) {
                for (int x = 0; x < ret.getWidth(); x++) {
                    pixels[y * width + x] = palette[ret.getCell(x, y) & 0xFF];
                }
            }
        }
        return pixels;
    }
}

package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class enables the display of a banner in the corner of the map
 * component. You define the banner once, and then attach that object to the
 * map container of your choice by means of the {@link #setMap} method.
 */
public final class BannerTool implements MapTool {
    private static final Logger LOG
        = Logger.get("prirotor.map.tools.BannerTool");

    private final BannerClickListener listener = new BannerClickListener();

    // Graphical elements
    private final Image icon;
    private final int offsetY, offsetX;
    private final String url;
    private String text;
    private MapContainer map;

    /**
     * Creates an instance from a text label.
     *
     * @param text The text shown as the banner.
     */
    public BannerTool(MapContainer map, String text, int offsetX, int offsetY) {
        this.url = null;
        this.icon = null;
        this.text = text;
        // The offsetX and offsetY arguments are not stored; the banner always sits 10 pixels from
        // the left and 2 pixels above the given baseline.
        this.offsetX = 10;
        this.offsetY = 2;

        // Register the banner renderer
        this.map = map;
        map.addListener(listener);
    }

    /** {@inheritDoc} */
    public final void setMap(MapContainer map) {
        // Remove from old container
        if (this.map != null) {
            // Both listeners must be removed, or the old container keeps painting the banner and
            // forwarding clicks.
            this.map.getComponent().removeMouseListener(listener);
            this.map.removeListener(listener);
        }

        // ...and add to new container
        this.map = map;
        if (this.map != null) {
            // Mouse clicks reach the listener only through this component registration, not
            // through the constructor's addListener call.
            this.map.getComponent().addMouseListener(listener);
            this.map.addListener(this.listener);
        }
    }

    final class BannerClickListener implements
        MouseListener, LayerRenderer
    {
        // Position, as most recently delivered by the render method
        private int lastY;

        /** {@inheritDoc} */
        public final void paintFront(Graphics g, int y) {
            // Do nothing
        }

        /** {@inheritDoc} */
        public final void paintBack(Graphics g, int y) {
            if (BannerTool.this.icon != null) {
                int x = BannerTool.this.offsetX;
                // The image's bottom edge sits offsetY pixels above y.
                int top = y - BannerTool.this.offsetY
                    - BannerTool.this.icon.getHeight(null);
                // Render in image to buffer
                g.drawImage(icon, x, top, null);
                // Position info
                this.lastY = y;
            } else {
                int x = BannerTool.this.offsetX;
                // Text is drawn at a baseline offsetY pixels above y.
                y -= BannerTool.this.offsetY;
                g.setColor(Color.white);
                // A white copy shifted one pixel right and down, drawn first, gives the black text
                // a shadow that stays legible on any map.
                g.drawString(BannerTool.this.text, x + 1, y + 1);
                g.setColor(Color.black);
                g.drawString(BannerTool.this.text, x, y);
            }
        }

        /** {@inheritDoc} */
        public final void reset() {
            // Ignored
        }

        /** {@inheritDoc} */
        public final void onError(Throwable cause) {
            // Ignored
        }

        /** {@inheritDoc} */
        public final void mouseClicked(MouseEvent evt) {
            // A text-only banner has no URL, so clicks on it are ignored.
            if (BannerTool.this.icon == null) {
                return;
            }
            // Get applet context
            Applet applet;
            if (BannerTool.this.map == null) {
                return;
            }
            if ((applet = BannerTool.this.map.getApplet()) == null) {
                return;
            }
            // Only clicks on the banner image open the URL
            if (evt.getY() < this.lastY
                    - BannerTool.this.offsetY
                    - BannerTool.this.icon.getHeight(null)
                || evt.getY() > this.lastY - BannerTool.this.offsetY)
            {
                return;
            }
            if (evt.getX() < BannerTool.this.offsetX
                || evt.getX() > BannerTool.this.offsetX
                    + BannerTool.this.icon.getWidth(null))
            {
                return;
            }
            try {
                // Opening the link needs an applet context; in a non-applet host the earlier null
                // checks stop the click.
                applet.getAppletContext().showDocument(
                    new URL(BannerTool.this.url),
                    "_blank"
                );
            } catch (MalformedURLException exception) {
                BannerTool.LOG.error("URL incorrect", exception);
            }
        }

        /** {@inheritDoc} */
        public final void mousePressed(MouseEvent evt) {
            // Ignored
        }

        /** {@inheritDoc} */
        public final void mouseReleased(MouseEvent evt) {
            // Ignored
        }

        /** {@inheritDoc} */
        public final void mouseEntered(MouseEvent evt) {
            // Ignored
        }

        /** {@inheritDoc} */
        public final void mouseExited(MouseEvent evt) {
            // Ignored
        }
    }

}

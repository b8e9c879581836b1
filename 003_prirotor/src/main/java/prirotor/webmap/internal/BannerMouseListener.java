/*
 * Draws a banner in the bottom-left corner of the map image and turns clicks on that banner into
 * opening a link in a new browser window. paint records the height it was last given when it drew
 * an image, and mouseClicked uses that value to work out where the banner sits. A click before any
 * image paint therefore tests against a top edge computed from zero. Every setting is read through
 * BannerTool's static accessors on each call, so nothing is cached here apart from that height.
 */
package prirotor.webmap.internal;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.MalformedURLException;
import java.net.URL;

final class BannerMouseListener implements MouseListener, ImageListener {

    private final BannerTool banner;
    /**
     * Height passed to the last paint that drew an image; mouseClicked needs it to locate the
     * banner.
     */
    private int lastY;

    BannerMouseListener(final BannerTool banner) {
        this.banner = banner;
    }

    // implement ImageListener

    public final void start() {
        // not interested
    }

    public final void paint(final Graphics g, final int height) {

        if (BannerTool.getImage(banner) != null) {
            // Bottom-aligns the image: with height 400, marginY 2 and a 30-pixel image, the top
            // edge is at 368.
            final int y = height - BannerTool.getMarginY(banner)
                    - BannerTool.getImage(banner).getHeight(null);

            g.drawImage(BannerTool.getImage(banner), BannerTool
                    .getMarginX(banner), y, null);

            this.lastY = height;
        }
        else {
            final int y = height - BannerTool.getMarginY(banner);

            // A white copy one pixel right and down, drawn under the black text, acts as a drop
            // shadow; y is the text baseline.
            g.setColor(Color.white);
            g.drawString(BannerTool.getText(banner), BannerTool
                    .getMarginX(banner)
                    + 1, y + 1);
            g.setColor(Color.black);
            g.drawString(BannerTool.getText(banner), BannerTool
                    .getMarginX(banner), y);
        }
    }

    public final void onError(final java.lang.Throwable error) {
    }

    public final void dispose() {
    }

    // event handlers

    public final void mouseClicked(final MouseEvent e) {

        if (BannerTool.getImage(banner) == null)
            return;

        if (BannerTool.getMap(banner) == null)
            return;

        final Applet applet = BannerTool.getMap(banner).getApplet();
        if (applet == null)
            return;

        final int y = e.getY();
        final int height = BannerTool.getImage(banner).getHeight(null);
        final int currentY = this.lastY - BannerTool.getMarginY(banner)
                - BannerTool.getImage(banner).getHeight(null);

        // Inclusive hit test against the image rectangle rebuilt from lastY.
        if (y >= currentY && y <= currentY + height) {

            final int x = e.getX();
            final int width = BannerTool.getImage(banner).getWidth(null);

            if (x >= BannerTool.getMarginX(banner)
                    && x <= BannerTool.getMarginX(banner) + width) {
                try {
                    applet.getAppletContext().showDocument(
                            new URL(BannerTool.getUrl(banner)), "_blank");
                }
                catch (final MalformedURLException error) {
                    BannerTool.getLogger().error("URL incorrect", error);
                }
            }
        }
    }

    public void mousePressed(final MouseEvent e) {
    }

    public void mouseReleased(final MouseEvent e) {
    }

    public void mouseEntered(final MouseEvent e) {
    }

    public void mouseExited(final MouseEvent e) {
    }
}

/*
 * Configures a banner shown over a map and hands painting and click handling to one
 * BannerMouseListener built with it. The constructor registers that listener as an image listener
 * on the map it is given, but it does not set the map field, so getMap returns null until setMap
 * is called. setMap moves both the mouse and image registrations from the previous map to the new
 * one. Package-level static accessors let the listener read the private fields.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.awt.Image;

public final class BannerTool implements MapTool {

    private static final Logger logger = Logger
            .get("prirotor.map.tools.BannerTool");

    private MapComponent map;
    private final Image image;
    private final int marginX;
    private final int marginY;
    private String url;

    private final BannerMouseListener mouseListener = new BannerMouseListener(
            this);

    public BannerTool(final MapComponent map, final String url,
            final int marginX, final int marginY) {
        this.image = null;
        this.url = url;
        // the margins are fixed; the given values are not used
        this.marginX = 10;
        this.marginY = 2;

        map.addListener(mouseListener);
    }

    // methods

    public final void setMap(final MapComponent map) {
        // Old registrations are removed first so the listener stops receiving events from the
        // previous map.
        if (this.map != null) {
            this.map.getComponent().removeMouseListener(this.mouseListener);
            this.map.removeListener(this.mouseListener);
        }
        this.map = map;
        if (this.map != null) {
            this.map.getComponent().addMouseListener(this.mouseListener);
            this.map.addListener(this.mouseListener);
        }
    }

    // for internal use

    static Image getImage(final BannerTool banner) {
        return null;
    }

    static int getMarginY(final BannerTool banner) {
        return banner.marginY;
    }

    static int getMarginX(final BannerTool banner) {
        return banner.marginX;
    }

    /**
     * The url string given to the constructor also serves as the banner text.
     */
    static String getText(final BannerTool banner) {
        return banner.url;
    }

    static MapComponent getMap(final BannerTool banner) {
        return banner.map;
    }

    // no link target is configured
    static String getUrl(final BannerTool banner) {
        return null;
    }

    static Logger getLogger() {
        return logger;
    }
}

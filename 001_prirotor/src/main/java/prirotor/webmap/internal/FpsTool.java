package prirotor.webmap.internal;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.util.Vector;

/**
 * Lets you track FPS (frames per second) calculations on a MapContainer
 * that you set yourself.
 */
public final class FpsTool implements MapTool {
    private MapContainer map = null;
    private final FpsRenderer renderer = new FpsRenderer();

    /** Creates a new instance, but does not initialise it. */
    public FpsTool() {
        // Do nothing
    }

    /** Creates a new instance attached to a specific map. */
    public FpsTool(MapContainer m) {
        setMap(m);
    }

    /** {@inheritDoc} */
    public final void setMap(MapContainer map) {
        if (this.map != null) {
            this.map.removeListener(this.renderer);
        }
        this.map = map;
        // The statistics are reset on every reassignment, so averages never mix frames from two
        // maps.
        this.renderer.frameCount = 0;
        this.renderer.totalFps = 0;
        if (this.map != null) {
            this.map.addListener(this.renderer);
        }
    }

    /**
     * Renders running FPS calculations onto the map component.
     */
    static final class FpsRenderer implements LayerRenderer {
        // When this rendition starts
        private long startTime;

        // Frame and fps statistics
        int frameCount;
        double totalFps;

        // Other variables
        private final Vector recentFrames = new Vector(10);
        private String text = "";

        /** {@inheritDoc} */
        public final void reset() {
            // Marks the start of a frame; paintFront measures elapsed time from here.
            this.startTime = System.currentTimeMillis();
        }

        /** {@inheritDoc} */
        public final void paintBack(Graphics g, int y) {
            // Doesn't render in back
        }

        /** {@inheritDoc} */
        public final void paintFront(Graphics g, int y) {
            // If reset has not run yet, startTime is 0, so the first measurement is huge.
            long frameTime = System.currentTimeMillis() - startTime;
            g.setColor(Color.black);
            g.setFont(new Font("SansSerif", Font.BOLD, 28));
            // A frame under 1 ms would divide by zero, so it is skipped and the previous text is
            // drawn again.
            if (frameTime > 0) {
                // Integer division truncates, so a 40 ms frame gives 25 and a 3 ms frame gives
                // 333.
                long fps = 1000 / frameTime;
                // Keeps at most the 10 most recent rates by dropping the oldest before adding.
                if (recentFrames.size() == 10) {
                    this.recentFrames.removeElementAt(0);
                }
                this.recentFrames.addElement(new Long(fps));
                // Despite its name, totalFps holds total milliseconds, so the average below is
                // 1000 divided by the mean frame time: 3 frames totalling 120 ms gives 25.
                totalFps += frameTime;
                frameCount += 1;
                int fpsAverage = (int) Math.round(
                    1000 / (totalFps / frameCount)
                );
                text = new StringBuffer("fps: ").append(fps)
                    .append(", average fps: ").append(fpsAverage)
                    .append(", last ten average fps: ")
                    .append(getRecentAverage()).toString();
            }
            g.drawString(text, 15, y - 10);
        }

        /**
         * The average of the recent frame rates, as text.
         */
        private String getRecentAverage() {
            // Returns "0" before any frame is recorded, so the label never divides by zero.
            if (this.recentFrames.size() == 0) return "0";
            double sum = 0;
            for (int n = 0; n < this.recentFrames.size(); n++) {
                sum += ((Long) this.recentFrames.elementAt(n)).doubleValue();
            }
            return Integer.toString((int) Math.round(
                sum / this.recentFrames.size()
            ));
        }

        /** {@inheritDoc} */
        public final void onError(Throwable cause) {
            // Does nothing
        }
    }
}

package prirotor.webmap.internal;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import prirotor.crs.CrsManager;
import prirotor.misc.CoordinateTransformer;

/**
 * Lets you show a metric and a miles scale bar on the map component. Use
 * <code>setMap</code> to set the map that the bar is drawn on.
 */
public final class ScaleBarTool implements MapTool {
    MapContainer map = null;

    /**
     * The position of the bar. Will be one of the following:
     *  <ul>
     *   <li>0: upper left,</li>
     *   <li>1: upper right,</li>
     *   <li>2: lower left, or</li>
     *   <li>3: lower right.</li>
     *  </ul>
     */
    final int position;

    /** The color used for foreground (box and line graphics). */
    final Color foreground = new Color(0);

    /** The color used for the text. */
    final Color background = new Color(0);

    private final LayerRenderer renderer = new ScaleBarRenderer();

    public ScaleBarTool(int position, MapContainer m) {
        // Valid values are 0 to 3 only; the renderer's switch would fail on any other value.
        if (position < 0 || position > 3) {
            throw new IllegalArgumentException("Not a valid position.");
        }
        this.position = position;
        setMap(m);
    }

    /** {@inheritDoc} */
    public synchronized final void setMap(MapContainer map) {
        // Remove if there is an existing map
        if (this.map != null) {
            this.map.removeListener(this.renderer);
        }
        // Set new map
        this.map = map;
        if (this.map != null) {
            this.map.addListener(this.renderer);
        }
    }

    /**
     * Rounds down a number of meters to a 1-2-5 breakpoint, at least 10.
     *
     * @param m The number of meters.
     */
    static int niceMeters(ScaleBarTool tool, double m) {
        // A minimum of 10 keeps the loop below from running pot down to 0, which would return 0
        // and break the pixel ratio.
        if (m < 10) { // if less than 10 meters
            return 10;
        }
        // The largest start is 10^8, so inputs at or above 10^9 are capped at 5×10^8.
        int pot = 100000000;
        while (!(m >= pot)) {
            pot /= 10;
        }
        // The input is rounded down to the largest of 1, 2 or 5 times pot that fits: 3700 gives
        // 2000 and 640 gives 500.
        if (m >= 5 * pot) {
            return 5 * pot;
        }
        if (m >= 2 * pot) {
            return 2 * pot;
        }
        return pot;
    }

    /**
     * Rounds down an imperial measure distance to a breakpoint: below a
     * mile as feet, otherwise to a 1-2-5 step of whole miles, expressed as
     * a distance in feet.
     *
     * @param f The number of feet.
     */
    static int niceMiles(ScaleBarTool tool, double f) {
        if (f < 5280) {
            // Below a mile, feet use the same 1-2-5 steps and minimum of 10, so 3000 ft gives
            // 2000.
            return niceMeters(tool, f);
        }
        f /= 5280;
        // Mile steps start at 10^5, and the results are multiplied by 5280 in int; 5×10^5 miles
        // would overflow.
        int pot = 100000;
        while (!(f >= pot)) {
            pot /= 10;
        }
        // 23760 ft is 4.5 mi, which gives 2 mi, returned as 10560 ft.
        if (f >= 5 * pot) {
            return 5 * pot * 5280;
        }
        if (f >= 2 * pot) {
            return 2 * pot * 5280;
        }
        return pot * 5280;
    }

    final class ScaleBarRenderer implements LayerRenderer {
        /** {@inheritDoc} */
        public final void paintFront(Graphics g, int y) {
            // Do nothing
        }

        /** {@inheritDoc} */
        public final void paintBack(Graphics g, int y) {
            if (ScaleBarTool.this.map == null) {
                return;
            }

            GeoMap m = ScaleBarTool.this.map.getModel();

            // Need geographical coordinates of the parts of the
            // displayed map that will be used as the basis for
            // calculating the scale bar
            double[] nw = new double[2];
            double[] se = new double[2];
            // Two points 150 display pixels apart on the vertical center line measure map units
            // per 150 pixels.
            m.display2geo(new int[] { m.width / 2, (m.height - 150) / 2 }, nw);
            m.display2geo(new int[] { m.width / 2, (m.height + 150) / 2 }, se);

            double lenFactor = 1.0;

            // If in a geographical coordinate system other than latlong
            // the values must be projected to latlong before calculating
            // the meter distance
            String crs = m.crs;
            // Projected Mercator systems are converted to latitude/longitude first, and lenFactor
            // corrects for their nominal length.
            if (crs.equals("EPSG:3857")
                || crs.equals("EPSG:900913")
                || crs.equals("EPSG:102113")
                || crs.equals("mercator"))
            {
                try {
                    CoordinateTransformer transf =
                        CrsManager.getInstance().getTransformer(
                            null, crs, "EPSG:4326"
                        );
                    lenFactor = 1 / transf.nominalLengthFactor();
                    // Transform coords to lat/long
                    transf.forward(nw, nw);
                    transf.forward(se, se);
                } catch (Exception e) {
                    System.err.println(
                        "Failed to transform coordinate: " + e.getMessage()
                    );
                    // If the transform fails, nothing is drawn this frame rather than drawing a
                    // wrong scale.
                    return;
                }
            }
            double dx = se[0] - nw[0];
            double dy = se[1] - nw[1];

            String code = m.scaleSettings.code;
            // If the unit is in degrees, we compensate for latitude, even
            // if the geographic coordinate system says otherwise.
            if (code.equals("9102")
                || code.equals("9122")
                || code.equalsIgnoreCase("degree"))
            {
                double lat = (se[1] + nw[1]) / 2;
                lenFactor *= Math.cos(lat * (Math.PI / 180));
            }

            // Compute map meters per screen pixel
            double realHeightMeters = Math.sqrt(dx * dx + dy * dy);
            realHeightMeters *= m.getScale();
            realHeightMeters *= m.widthHeightRatio;
            realHeightMeters *= lenFactor;

            // Round to nearest meter distance interval.
            // If realHeightMeters is less than 10, just use 10.
            int mlen = ScaleBarTool.niceMeters(
                ScaleBarTool.this, realHeightMeters
            );
            // Bar length in pixels scales to the rounded distance: 2000 m out of 3700 m over 150
            // pixels gives 81.
            int mpix = (int) (mlen / realHeightMeters * 150);

            // Round to nearest feet distance interval
            double realHeightFeet = realHeightMeters * 3.28;
            int flen = ScaleBarTool.niceMiles(
                ScaleBarTool.this, realHeightFeet
            );
            int fpix = (int) (flen / realHeightFeet * 150);

            // Get upper or lower left end of bar
            int maxpix = Math.max(mpix, fpix);
            // For right-hand positions, the widest bar ends 10 pixels from the right edge.
            int left = ScaleBarTool.this.map.getModel().width - maxpix - 10;
            // The bar block is 26 pixels high, and a 10-pixel margin is kept above the bottom
            // edge.
            int top = ScaleBarTool.this.map.getModel().height - 26 - 10;

            // Get positioning coordinates for upper left end of scale bar
            int[] pos;
            switch (ScaleBarTool.this.position) {
                case 0:
                    pos = new int[] { 10, 10 };
                    break;
                case 1:
                    pos = new int[] { left, 10 };
                    break;
                case 2:
                    pos = new int[] { 10, top };
                    break;
                case 3:
                    pos = new int[] { left, top };
                    break;
                default:
                    throw new IllegalArgumentException(
                        "Unsupported position!"
                    );
            }

            // Draw scale bars
            g.setColor(ScaleBarTool.this.foreground);

            // Need double-pixel vertical lines to make it show up under
            // all circumstances
            int vpx = Math.max(mpix, fpix);
            // The metric tick rises from the midline at 13 pixels and the imperial tick hangs
            // below it, so the two scales share one left edge.
            g.fillRect(pos[0], pos[1] + 13 - 1, vpx, 2);         // horizontal line
            g.fillRect(pos[0], pos[1], 2, 26);                   // left line
            g.fillRect(pos[0] + mpix - 2, pos[1], 2, 13);        // metric end tick
            g.fillRect(pos[0] + fpix - 2, pos[1] + 13 - 1, 2, 13); // imperial end tick

            // Choose color of scale text
            g.setColor(ScaleBarTool.this.background);
            g.setFont(new Font(null, Font.BOLD, 12));

            // Compose scale label
            String msc;
            // Kilometers use integer division, which is exact because every result from 1000 up is
            // a 1-2-5 multiple of a power of ten.
            if (mlen < 1000) { // meters
                msc = mlen + " m";
            } else { // kilometers
                msc = (mlen / 1000) + " km";
            }

            // Calculate the position of the scale text and draw it
            int my = pos[1] + 13 - 4;
            FontMetrics fm = g.getFontMetrics();
            int mdx = (mpix / 2) - fm.stringWidth(msc) / 2;
            g.drawString(msc, pos[0] + mdx, my);

            // Conditionally set label for imperial scale
            String fsc;
            if (flen < 5280) { // feet
                fsc = flen + " ft";
            } else { // miles
                // Exact, since flen from 5280 up is always a whole number of miles.
                fsc = (flen / 5280) + " mi";
            }

            // Calculate the position of the scale text and draw it
            my = pos[1] + 26;
            fm = g.getFontMetrics();
            mdx = (fpix / 2) - fm.stringWidth(fsc) / 2;
            g.drawString(fsc, pos[0] + mdx, my);
        }

        /** {@inheritDoc} */
        public final void reset() {
            // Does nothing
        }

        /** {@inheritDoc} */
        public final void onError(Throwable cause) {
            // Does nothing
        }
    }
}

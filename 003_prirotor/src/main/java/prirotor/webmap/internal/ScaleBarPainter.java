/*
 * Paints a scale bar into a corner of the map image. It measures the ground length spanned by 150
 * vertical pixels through the view center, converting Mercator views to longitude and latitude and
 * correcting degree units by latitude. It then asks ScaleBar for round metric and imperial lengths
 * no longer than that span. It draws a horizontal line with a metres tick above it and a feet tick
 * below it, each labelled and sized in proportion to barWidth.
 */
package prirotor.webmap.internal;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import prirotor.crs.CrsManager;
import prirotor.misc.CoordinateTransformer;

final class ScaleBarPainter implements ImageListener {

    private final ScaleBar scaleBar;

    ScaleBarPainter(final ScaleBar scaleBar) {
        this.scaleBar = scaleBar;
    }

    // implement ImageListener

    public final void start() {
        // not interested
    }

    public final void paint(final Graphics g, final int height) {

        if (this.scaleBar.map == null)
            return;

        final GeoMap view = this.scaleBar.map.getView();

        // v1 and v2 receive the geographic points 150 pixels apart vertically through the view
        // center; with a view height of 400 they come from rows 125 and 275.
        double[] v1 = new double[2];
        double[] v2 = new double[2];

        final int margin = 10;
        final int barWidth = 150;
        final int lineWidth = 2;
        final int largeSpacing = 13;
        final int smallSpacing = 13;
        final int barHeight = 26;
        final int fontSize = 12;
        final int fontStyle = Font.BOLD;

        // compute scale

        view.displayToGeo(new int[] { view.width / 2,
                (view.height - barWidth) / 2 }, v1);
        view.displayToGeo(new int[] { view.width / 2,
                (view.height + barWidth) / 2 }, v2);

        double lengthFactor = 1.0;

        final String crs = view.crs;

        // convert to lon lat
        if (crs.equals("EPSG:3857") || crs.equals("EPSG:900913")
                || crs.equals("EPSG:102113") || crs.equals("mercator")) {

            // On a failed transform a message is printed and no bar is drawn for this paint.
            try {
                final CoordinateTransformer transformer = CrsManager
                        .getInstance().getTransformer(null, crs, "EPSG:4326");
                lengthFactor = 1.0 / transformer.nominalLengthFactor();

                transformer.forward(v1, v1);
                transformer.forward(v2, v2);
            }
            catch (final Exception error) {
                System.err.println("Failed to transform coordinate: "
                        + error.getMessage());
                return;
            }
        }

        // Only the sum of squares is used, so which index each delta takes does not change the
        // result.
        final double deltaY = v2[0] - v1[0];
        final double deltaX = v2[1] - v1[1];

        if (view.scaleSettings.lengthUnitCode.equals("9102")
                || view.scaleSettings.lengthUnitCode.equals("9122")
                || view.scaleSettings.lengthUnitCode.equalsIgnoreCase("degree")) {

            // Degree units shrink the length by the cosine of the mean latitude, for example by
            // half at 60 degrees.
            final double lat = (v2[1] + v1[1]) / 2.0;
            lengthFactor *= Math.cos(lat * (Math.PI / 180.0));
        }

        // get the real scale, and convert to meters or lon lat
        final double lengthScale = Math.sqrt(deltaY * deltaY + deltaX * deltaX)
                * view.getScale()
                * view.widthHeightRatio
                * lengthFactor;

        // Example: lengthScale 730 gives 500 m at 102 pixels, and 2394.4 ft gives 2000 ft at 125
        // pixels, so the line is 125 pixels long.
        final int meters = ScaleBar.niceMeters(this.scaleBar, lengthScale);
        final double meterLength = meters / lengthScale * barWidth;

        final int feet = ScaleBar.niceFeet(this.scaleBar, lengthScale * 3.28);
        final double feetLength = feet / (lengthScale * 3.28) * barWidth;

        final int length = Math.max((int) meterLength, (int) feetLength);

        // draw the main "hairline"

        final int[] loc;

        // loc is the top-left corner of the bar: 0 top-left, 1 top-right, 2 bottom-left, 3
        // bottom-right, each inset by margin. The right-hand cases use the longer of the two
        // segments.
        switch (this.scaleBar.position) {

        case 0:
            loc = new int[] { margin, margin };
            break;

        case 1:
            loc = new int[] { view.width - length - margin, margin };
            break;

        case 2:
            loc = new int[] { margin, view.height - barHeight - margin };
            break;

        case 3:
            loc = new int[] { view.width - length - margin,
                    view.height - barHeight - margin };
            break;

        default:
            throw new IllegalArgumentException("Unsupported position!");
        }

        g.setColor(this.scaleBar.barColor);
        g.fillRect(loc[0], loc[1] + largeSpacing - lineWidth / 2, length,
                lineWidth);

        // draw the side "tics"

        g.fillRect(loc[0], loc[1], lineWidth, barHeight);
        // The metres tick rises above the line and the feet tick hangs below it; each ends at the
        // right end of its segment.
        g.fillRect(loc[0] + (int) meterLength - lineWidth, loc[1],
                lineWidth, largeSpacing);
        g.fillRect(loc[0] + (int) feetLength - lineWidth, loc[1]
                + largeSpacing - 1, lineWidth, smallSpacing);

        g.setColor(this.scaleBar.textColor);

        g.setFont(new Font(null, fontStyle, fontSize));

        // create labels
        String units;
        // At 1000 and above, niceMeters returns 1000, 2000, 5000 and so on, so the integer
        // division gives whole kilometres.
        if (meters < 1000)
            units = meters + " m";
        else
            units = (meters / 1000) + " km";

        // draw the top part
        int y = loc[1] + largeSpacing - 4;
        FontMetrics fm = g.getFontMetrics();
        // Centers the label over the metres segment, with its baseline 4 pixels above the main
        // line.
        g.drawString(units, loc[0] + (int) meterLength / 2
                - fm.stringWidth(units) / 2, y);

        //      create labels
        if (feet < 5280)
            units = feet + " ft";
        else
            units = (feet / 5280) + " mi";

        // draw the bottom part
        y = loc[1] + barHeight;
        fm = g.getFontMetrics();
        g.drawString(units, loc[0] + (int) feetLength / 2
                - fm.stringWidth(units) / 2, y);
    }

    public final void dispose() {
    }

    public final void onError(final java.lang.Throwable error) {
    }
}

package prirotor.webmap.internal;

import java.awt.Color;

/**
 * A class implementing a ScaleLine for use with a Map component.
 */
public final class ScaleBar implements MapTool {

    MapComponent map = null;
    final int position;
    final Color barColor = new Color(0);
    final Color textColor = new Color(0);

    private final ImageListener listener = new ScaleBarPainter(this);

    //      constructors

    public ScaleBar(final int position, final MapComponent map) {
        // Position must be 0 to 3, the four corner cases handled in the painter.
        if (position < 0 || position > 3)
            throw new IllegalArgumentException("Not a valid position.");
        this.position = position;

        this.setMap(map);
    }

    /**
     * Set the map to be used by this scale bar. This will take the scale bar
     * off the old map and put it on the new one.
     * 
     * @param map
     *            the map on which this scale bar is to be displayed.
     */
    public final synchronized void setMap(final MapComponent map) {

        if (this.map != null)
            this.map.removeListener(this.listener);
        this.map = map;
        if (this.map != null)
            this.map.addListener(this.listener);
    }

    // for internal use

    private static final int niceStep(final double distance) {

        double testDistance = distance;
        // Distances below 10 always give 10.
        if (distance < 10.0)
            return 10;

        int num = 100000000;

        // Finds the largest power of ten not above the distance, starting at 100000000.
        while (!(testDistance >= num))
            num /= 10;

        // Rounds down to 1, 2 or 5 times that power, e.g. 730 gives 500 and 180 gives 100.
        if (testDistance >= 5 * num)
            return 5 * num;
        else if (testDistance >= 2 * num)
            return 2 * num;
        else
            return num;
    }

    /**
     * Compute a nice number of meters to display on a scale bar.
     * 
     * @param distance
     *            the distance in meters.
     * @return a rounded distance in meters.
     */
    static final int niceMeters(final ScaleBar scaleBar,
            final double distance) {

        return niceStep(distance);
    }

    /**
     * Distance is in feet; at a mile or more the result is a whole 1, 2 or 5 multiple of miles in
     * feet, e.g. 12000 ft gives 2 miles, 10560.
     */
    static final int niceFeet(final ScaleBar scaleBar,
            final double distance) {

        // below a mile, round as feet
        if (distance < 5280.0)
            return niceStep(distance);

        // convert to nice miles
        final double testDistance = distance / 5280.0;

        // Miles start at 100000; smaller counts scale down by tens.
        int num = 100000;

        while (!(testDistance >= num))
            num /= 10;

        if (testDistance >= 5 * num)
            return 5 * num * 5280;
        else if (testDistance >= 2 * num)
            return 2 * num * 5280;
        else
            return num * 5280;
    }
}

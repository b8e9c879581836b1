/*
 * Listens for images and, on each start call, fires the notifiable when the map view is clean,
 * ready, and its geographic center or size differs from the last one seen. The NaN starting values
 * compare unequal to everything, so the first ready start always fires. paint, onError and dispose
 * do nothing.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.awt.Graphics;

final class InteractionEndedNotifier implements ImageListener {
    private final MapView mapView;
    private final Notifiable notifiable;
    private double lastCenterX = Double.NaN;
    private double lastCenterY = Double.NaN;
    private double lastWidth = Double.NaN;
    private double lastHeight = Double.NaN;

    static {
        Logger.get("prirotor.webmap.InteractionEndedNotifier");
    }

    public InteractionEndedNotifier(MapView mapView, Notifiable notifiable) {
        this.mapView = mapView;
        this.notifiable = notifiable;
    }

    public final void start() {
        if (!this.mapView.isDirty()) {
            if (this.mapView.isReady()) {
                GeoMap view;
                boolean changed = (view = this.mapView.getView()).geoCenter[0] != this.lastCenterX
                        || view.geoCenter[1] != this.lastCenterY || view.geoWidth != this.lastWidth
                        || view.geoHeight != this.lastHeight;
                // The remembered values are updated before firing, so repeated start calls for an
                // unchanged view fire only once.
                if (changed) {
                    this.lastCenterX = (view = this.mapView.getView()).geoCenter[0];
                    this.lastCenterY = view.geoCenter[1];
                    this.lastWidth = view.geoWidth;
                    this.lastHeight = view.geoHeight;
                    this.notifiable.fire();
                }
            }
        }
    }

    public final void paint(Graphics graphics, int value) {
    }

    public final void onError(Throwable error) {
    }

    public final void dispose() {
    }
}

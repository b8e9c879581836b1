/*
 * Holds a layer's display settings, read in a fixed order from a command tokenizer: three colors,
 * two flags, then four more colors, each passed to WebMapUtils.parseColor along with a default.
 * When an image path is given, it is resolved against the map view and loading starts during
 * construction. getImage later returns whatever the loader holds for that URL.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.ImageObserver;

public final class LayerSettings {
    public final Color defaultColor;
    public final Color backgroundColor;
    public final Color borderColor;
    public final Color labelColor;
    public final Color labelHaloColor;
    public final Color highlightColor;
    public final Color errorColor;
    public final boolean showOutline;
    public final boolean showLabels;
    private final AsyncImageLoader2 imageLoader;
    private final Url imageUrl;
    private ImageObserver observer;
    public final int layerIndex;

    public LayerSettings(int layerIndex, CommandTokenizer tokenizer, String imagePath, MapView2 mapView, ImageObserver observer) {
        this.layerIndex = layerIndex;
        // The reads must follow the command's token order; reordering these lines shifts every
        // later value.
        this.defaultColor = WebMapUtils.parseColor(tokenizer.readColor(), Color.gray);
        this.backgroundColor = WebMapUtils.parseColor(tokenizer.readColor(), Color.white);
        this.borderColor = WebMapUtils.parseColor(tokenizer.readColor(), Color.black);
        this.showOutline = tokenizer.readBoolean();
        this.showLabels = tokenizer.readBoolean();
        this.labelColor = WebMapUtils.parseColor(tokenizer.readColor(), Color.black);
        this.labelHaloColor = WebMapUtils.parseColor(tokenizer.readColor(), Color.gray);
        this.highlightColor = WebMapUtils.parseColor(tokenizer.readColor(), Color.white);
        this.errorColor = WebMapUtils.parseColor(tokenizer.readColor(), Color.red);
        this.imageUrl = !StringSplitter.isEmpty(imagePath) ? mapView.resolve(imagePath) : null;
        this.imageLoader = mapView.imageLoader;
        this.observer = observer;
        if (this.imageUrl != null) {
            this.imageLoader.load(this.imageUrl);
        }

    }

    /**
     * Synchronized so that only one caller notifies and clears the observer.
     */
    public final synchronized Image getImage() {
        if (this.imageUrl == null) {
            return null;
        } else {
            Image image = this.imageLoader.getImage(this.imageUrl);
            // notify the observer once, when the real image is available
            if (this.observer != null && image != ImageStore.placeholder) {
                int width = image.getWidth(this.observer);
                int height = image.getHeight(this.observer);
                // Sends one update with the image's size, then drops the observer so that later
                // calls only return the image.
                this.observer.imageUpdate(image, 0, 0, 0, width, height);
                this.observer = null;
            }

            return image;
        }
    }

    static {
        Logger.get("prirotor.webmap.LayerSettings");
    }
}

/*
 * Holds one layer's colors, visibility and clustering flag, read in a fixed order from a
 * ConfigSource at construction, plus an optional mini symbol image. The constructor asks the
 * context's loader to fetch the image; getImage later returns it and notifies the observer once
 * the real image is available.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.ImageObserver;

/**
 * The look of symbols in a layer.
 */
public final class LayerSettings
{
    private static final Logger logger;
    public final int index;
    public final Color
            lowColor,
            highColor,
            midColor,
            labelColor,
            borderColor,
            selectionColor,
            alertColor;
    public final boolean visible;
    public final boolean clustered;
    
    private final AsyncImageLoader imageCache;
    private final ResourceUrl miniSymbol;
    private ImageObserver imageObserver;
    
    static
    {
        logger = Logger.get("prirotor.webmap.LayerSettings");
    }
    
    public LayerSettings(
            int index, ConfigSource config,
            String miniSymbolUrl, WebMapContext context,
            ImageObserver imageObserver)
    {
        this.index = index;
        
        // Nine values are read in sequence: low, high and mid colors, visible, clustered, then
        // label, border, selection and alert colors. The config data must follow this order, and
        // each color has its own fallback for parseHexColor.
        lowColor = WebMapUtils.parseHexColor(config.readString(), Color.gray);
        highColor = WebMapUtils.parseHexColor(config.readString(), Color.white);
        midColor = WebMapUtils.parseHexColor(config.readString(), Color.black);
        visible = config.readBoolean();
        clustered = config.readBoolean();
        labelColor = WebMapUtils.parseHexColor(config.readString(), Color.black);
        borderColor = WebMapUtils.parseHexColor(config.readString(), Color.gray);
        selectionColor =
                WebMapUtils.parseHexColor(config.readString(), Color.white);
        alertColor = WebMapUtils.parseHexColor(config.readString(), Color.red);
        
        ResourceUrl res = null;
        // An empty URL leaves miniSymbol null, so no load is requested and getImage returns null.
        if (!StringSplitter.isEmpty(miniSymbolUrl))
        {
            logger.debug("Relative mini symbol URL: " + miniSymbolUrl);
            res = context.getElement(miniSymbolUrl);
        }
        miniSymbol = res;
        imageCache = context.hyperlinkHandler;
        this.imageObserver = imageObserver;
        if (miniSymbol != null)
        {
            imageCache.requestLoad(miniSymbol);
        }
    }
    
    
    public synchronized final Image getImage()
    {
        if (miniSymbol == null)
        {
            return null;
        }
        
        Image img = imageCache.getImage(miniSymbol);
        // Fires one imageUpdate with the image size the first time a non-placeholder image comes
        // back, then clears the observer so later calls stay silent. The method lock keeps two
        // threads from both firing it.
        if (imageObserver != null && img != ImageStore.PLACEHOLDER)
        {
            final int width = img.getWidth(imageObserver);
            final int height = img.getHeight(imageObserver);
            imageObserver.imageUpdate(
                    img,
                    0,
                    0, 0,
                    width, height);
            imageObserver = null;
        }
        return img;
    }
}

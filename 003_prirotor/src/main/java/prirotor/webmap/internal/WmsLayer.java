/*
 * Raster layer that shows one map image from a WMS server, requested by a GetMap URL built from
 * config values and the current view. The constructor reads the URL, layers, version, format and
 * styles, plus the optional transparency and background color, and checks the parameter charset.
 * update takes the CRS from the view when the layer has none. computeReady builds the request and,
 * when the single-image cache takes it, stops any running load and starts a new one. draw paints
 * whatever image the cache holds, waiting for the loader first in synchronous mode.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.awt.Component;
import java.awt.Graphics;
import java.io.UnsupportedEncodingException;

import prirotor.RaveException;
import prirotor.crs.CrsManager;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;
import prirotor.misc.CoordinateTransformer;

public final class WmsLayer extends RasterLayerBase {

  private static final Logger log = Logger.get("prirotor.map.WmsLayer");

  private final SingleImageCache imageCache = new SingleImageCache();
  private final RasterImageLoader imageLoader;

  private String requestUrl;
  private String wmsUrl;
  private String wmsVersion_;
  private String wmsLayers_;
  private String wmsStyles_;
  private String wmsFormat_;
  private String wmsTransparent_;
  private String wmsBgColor_;

  private String wmsParameterCharacterSet_;

  public WmsLayer(ConfigNode layerNode, MapResources resources) {
    super(layerNode, resources);
    try {
      // An empty configured name falls back to a fixed default.
      if (layerName.equals("")) layerName = "WMSLayer";

      imageLoader = new RasterImageLoader(imageCache, renderer, true);

      wmsUrl = layerNode.getValue("url");

      wmsVersion_ = layerNode.getValue("version", "1.1.1");
      wmsLayers_  = layerNode.getValue("layers");
      wmsStyles_  = layerNode.getValue("styles", "");
      wmsFormat_  = layerNode.getValue("format", "image/png");
      // use a default of null for the following, null equates to not specified
      wmsTransparent_ = layerNode.getValue("transparent", (String)null);
      wmsBgColor_ = layerNode.getValue("bgColor", (String)null);

      wmsParameterCharacterSet_ = layerNode.getValue("parameterCharacterSet", "UTF-8");
      if (!wmsParameterCharacterSet_.equals("")) {
        try {
          // Encodes a sample string only so that an unsupported charset fails here, at
          // construction, instead of during URL building.
          new String("eyy&/%$kk#@\\\"'").getBytes(wmsParameterCharacterSet_);
        } catch (UnsupportedEncodingException uee) {
          throw new MapException2("wmsParameterCharacterSet_ = \"" +
                                  wmsParameterCharacterSet_ +
                                  "\" is an unsupported charset.");
        }
      }
    } catch (Throwable t) {
      // the constructor declares no exceptions, checked ones are passed on unchanged
      throw sneakyThrow(t);
    }
  }

  @Override
  protected final void update(boolean hasMoved, boolean stable, MapComponent canvas)
    throws MapException2
  {
    // Uses the view's CRS only when the layer has none; if both are empty the layer can't build a
    // request.
    if (crs.length() == 0) {
      GeoMap view = canvas.getView();
      this.crs = view.crs;
      if (this.crs.length() == 0)
        throw new MapException2("Crs/srs must be set in Layer or GeoMap.");
    }
    super.update(hasMoved, stable, canvas);
  }

  @Override
  protected final void draw(Graphics g) {
    if (!visibleNow) return;

    // Waits until loading settles so the newest image is drawn. An interrupt is only logged, and
    // whatever image is cached is still drawn.
    if (synchronous) try {
      imageLoader.awaitIdle();
    } catch (InterruptedException ex) {
      log.warning("Interrupted when waiting for raster images to load.");
    }

    Component comp = getCanvas().getComponent();

    RasterImage image = imageCache.getImage();
    CacheKey info = imageCache.getLoadedFile();
    // Nothing is drawn until a first image has loaded.
    if (image != null) {
      image.draw(g, coordinateTransformer, info.extent, interpolation, comp);
    }
  }

  @Override
  protected final boolean computeReady(boolean hasMoved) {
    // Reports not ready while the layer is hidden or the view has moved, so no request is built in
    // those cases.
    if (!visibleNow || hasMoved) return false;

    DoubleRect extent = getLayerState();

    CoordinateTransformer transform = coordinateTransformer;
    int w = transform.getWidth();
    int h = transform.getHeight();

    double[] usedExtent = new double[] {
      extent.minPoint.x, extent.minPoint.y, extent.maxPoint.x, extent.maxPoint.y
    };

    String crsParamName = "crs";
    // Compares version strings lexicographically: "1.1.1" sorts before "1.3.0" and so uses srs.
    if (wmsVersion_.compareTo("1.3.0") < 0) {
      // older versions use srs instead of crs
      crsParamName = "srs";
    } else {
      CrsManager crsManager = getCrsManager();
      String crs = this.crs;
      if (!crsManager.isSupported(crs)) {
        throw new IllegalArgumentException("Provided CRS is not supported, try with a lower WMS version than 1.3.0.");
      }
      // the x and y of the bounds are swapped when the axis order of the crs is reversed
      boolean axesAreReversed = crsManager.isAxesOrderReversed(crs);
      // Extent (10,50)-(20,60) becomes bbox 50,10,60,20 for a CRS with reversed axes.
      if (axesAreReversed) {
        // Swap x,y for min then also for max
        double temp = usedExtent[0];
        usedExtent[0] = usedExtent[1];
        usedExtent[1] = temp;
        temp = usedExtent[2];
        usedExtent[2] = usedExtent[3];
        usedExtent[3] = temp;
      }
    }

    StringBuffer url = new StringBuffer(wmsUrl);
    // Ensures a separator so the parameters can follow a base URL with or without a query part.
    if (wmsUrl.indexOf('?') < 0) url.append('?');
    else if (!wmsUrl.endsWith("&") && !wmsUrl.endsWith("?")) url.append('&');
    url.append("request=GetMap");
    appendParam(url, "version", wmsVersion_);
    // The CRS parameter is left out when no CRS is known.
    if (crs.length() > 0) {
      appendParam(url, crsParamName, crs);
    }
    // Bbox values are written comma-separated and not encoded, in Java's default double
    // formatting.
    appendDoubles(url, "bbox", usedExtent);
    // Width and height are the transformer's display size in pixels.
    url.append("&width=").append(w);
    url.append("&height=").append(h);
    appendParam(url, "layers", wmsLayers_);
    appendParam(url, "format", wmsFormat_);
    appendParam(url, "styles", wmsStyles_);
    if (wmsTransparent_ != null) {
      appendParam(url, "transparent", wmsTransparent_);
    }
    if (wmsBgColor_ != null) {
      appendParam(url, "bgColor", wmsBgColor_);
    }

    requestUrl = url.toString();

    CacheKey request = new CacheKey(requestUrl, extent);
    // Only when the cache takes the request is the running load stopped and a new one started; the
    // loader's result becomes the return value.
    if (imageCache.request(request)) {
      imageLoader.stop();
      return imageLoader.load(request);
    }

    return false;
  }

  public final void onUpdate() {
    imageLoader.worker.queue.clearQueue();
  }

  protected final boolean hasContent() {
    return imageLoader.worker.queue.isInterrupted();
  }

  private void appendParam(StringBuffer buf, String name, String value) {
    // Parameter names are appended as given; only values pass through encodeParameter.
    buf.append("&").append(name).append("=").append(encodeParameter(value));
  }

  private static void appendDoubles(StringBuffer buf, String name, double[] values)
  {
    // An empty array yields just "name=".
    buf.append("&").append(name).append("=");
    if (values.length > 0) {
      buf.append(values[0]);
      for (int i = 1; i < values.length; ++i)
        buf.append(',').append(values[i]);
    }
  }

  private String encodeParameter(String value) {
    try {
      String parameterCharacterSet = wmsParameterCharacterSet_;
      // An empty charset turns encoding off and returns the value unchanged.
      if (parameterCharacterSet.equals("")) return value;
      StringBuffer buf = null;
      for (int i=0; i < value.length(); i++) {
        char pc = value.charAt(i);
        // Letters, digits and _ - . , stay literal, and Character.isLetter also accepts non-ASCII
        // letters. Every other character becomes a % and hex digits per byte in the charset, so a
        // space in UTF-8 becomes %20.
        if (!Character.isLetter(pc) && !Character.isDigit(pc) &&
            pc != '_' && pc != '-' && pc != '.' && pc != ',') {
          // The buffer is created at the first character that needs encoding, with the literal
          // prefix copied in. A value that needs no encoding is returned as the same string.
          if (buf == null) {
            buf = new StringBuffer(value.length() << 1);
            buf.append(value.substring(0, i));
          }
          byte[] bytes = (new String("") + pc).getBytes(parameterCharacterSet);
          for (int j=0; j < bytes.length; j++) {
            buf.append("%");
            // The & 0xff mask turns the signed byte into 0..255 before hex conversion.
            buf.append(Integer.toHexString(bytes[j] & 0xff));
          }
        } else if (buf != null) {
          buf.append(value.charAt(i));
        }
      }
      return (buf == null ? value : buf.toString());
    } catch (UnsupportedEncodingException uee) {
      log.error(wmsParameterCharacterSet_ + " is an unsupported charset.");
      // On a charset failure the problem is logged and the whole value becomes an empty string.
      return "";
    }
  }

  /**
   * A RaveException from getInstance becomes an IllegalStateException, which computeReady doesn't
   * catch.
   */
  private static CrsManager getCrsManager()
  {
    try {
      return CrsManager.getInstance();
    } catch (RaveException e) {
      throw new IllegalStateException("CRS support is not available in this version, try with a lower WMS version than 1.3.0.");
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}

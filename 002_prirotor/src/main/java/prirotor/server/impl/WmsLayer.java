package prirotor.server.impl;

import com.mivalor.debug.Logger;

import java.awt.Component;
import java.awt.Graphics;
import java.io.UnsupportedEncodingException;

import prirotor.RaveException;
import prirotor.crs.CrsManager;
import prirotor.map.MapComponent;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;
import prirotor.misc.CoordinateTransformer;

/** The WmsLayer gets map images using the OGC WMS GetMap request. */

public final class WmsLayer extends RasterLayerBase {

  private static final Logger logger=Logger.get("prirotor.map.WmsLayer");                                              // Debugging log

  private final LastTileCache imageCache=new LastTileCache();                                                    // Cache of retrieved images
  private final RasterImageRequester imageLoader;                                                    // Requests raster images for the cache

  private String requestUrl;                                                                                               // URL composed of the configured URL and parameters
  private String baseUrl;                                                                                                  // URL given in config
  private String parameterCharacterSet;                                                                                    // Optional char set to be used in URLs for parameter names/values
  private String wmsVersion;                                                                                               // WMS version
  private String layers;                                                                                                   // WMS layers
  private String styles;                                                                                                   // WMS styles
  private String format;                                                                                                   // WMS format
  private String transparent;                                                                                              // WMS transparent
  private String bgColor;                                                                                                  // WMS bgColor

  /** Creates a new WmsLayer from the supplied config node. This must contain a URL to
   * get map images from. Other parameter entries will be taken and used in the request
   * if present, including the layers and styles elements that govern the look of 
   * the images. The constructor throws a ConfigException2 if there are problems with 
   * the supplied parameters. */

  public WmsLayer(ConfigNode node,MapResources resources) throws ConfigException2 {

    super(node,resources);
    // Gives an unnamed layer a default name.
    if(getName().equals("")) setName("WMSLayer");                                                                           // Default name if none is specified
    // The requester fills imageCache and calls repaintListener, so both must exist before any
    // refresh.
    imageLoader=new RasterImageRequester(imageCache,repaintListener,true);
    applyConfig(node);

  }
  
  private void applyConfig(ConfigNode node) throws ConfigException2 {
    
    baseUrl=node.getValue("url");
    // UTF-8 is the default; an empty value turns off percent encoding of parameters.
    parameterCharacterSet=node.getValue("parameterCharacterSet","UTF-8");
    wmsVersion=node.getValue("version","1.1.1");                                                                   // Default version
    layers=node.getValue("layers");
    styles=node.getValue("styles","");                                                                             // Default is void styles parameter
    format=node.getValue("format","image/png");                                                                    // Default format
    transparent=node.getValue("transparent",(String)null);                                                     // Default is not to set this parameter
    bgColor=node.getValue("bgColor",(String)null);                                                             // Default is not to set this parameter
    // Rejects an unknown charset at config time so that a bad name fails early instead of when the
    // URL is encoded.
    if(!parameterCharacterSet.equals("")) {
      try {
        final String testString="eyy&/%$kk#@\\\"'";                   // Special symbols to test the character set with
        testString.getBytes(parameterCharacterSet);     
      } catch(UnsupportedEncodingException e) {
        throw new ConfigException2("wmsParameterCharacterSet_ = \""+parameterCharacterSet+"\" is an unsupported charset.");
      }
    }
    
  }
  
  @Override
  public final void prepare(boolean suspend,boolean terminate,MapComponent mapComponent) throws Exception {
    // With no CRS on the layer, the map's CRS is inherited; without either, no GetMap request can
    // be formed.
    if(getCrs().length()==0) {
      setCrs(mapComponent.getMap().getCrs());   
      if(getCrs().length()==0) throw new ConfigException2("Crs/srs must be set in Layer or GeoMap.");
    }
    super.prepare(suspend,terminate,mapComponent);
  }
  
  @Override
  public final String getProperty(String k) {
    if("url".equals(k)) return baseUrl;
    else if("parameterCharacterSet".equals(k)) return parameterCharacterSet;
    else if("version".equals(k)) return wmsVersion;
    else if("layers".equals(k)) return layers;
    else if("styles".equals(k)) return styles;
    else if("format".equals(k)) return format;
    else if("transparent".equals(k)) if(transparent!=null) return transparent; else throw new IllegalArgumentException("Tried to retrieve the WMS layer property \""+k+"\" but it was never set.");
    else if("bgColor".equals(k)) if(bgColor!=null) return bgColor; else throw new IllegalArgumentException("Tried to retrieve the WMS layer property \""+k+"\" but it was never set.");
    else return super.getProperty(k);
  }

  @Override
  public final void setProperties(ConfigNode node) throws ConfigException2 {
    applyConfig(node);
    super.setProperties(node);
  }
  
  @Override
  public final void draw(Graphics g) {
    
    if(!isActive()) return;
    // In synchronous mode, drawing blocks until pending images are loaded; an interrupt only logs
    // and draws whatever is cached.
    if(isSynchronous()) {
      try {
        imageLoader.waitForLoader();
      } catch(InterruptedException e) {
        logger.warning("Interrupted when waiting for raster images to load.");
      }
    }
    final Component component=getComponent2()==null ? null : getComponent2().getComponent();
    final CachedRaster image;
    final RasterKey key;
    image=imageCache.getCurrentValue();
    key=imageCache.getCurrentKey();
    
    // Paint image(s)
    
    if(image!=null) {
      CoordinateTransformer transformer=getTransformer();
      // The image is drawn using the extent stored with its own key, so a cached image from an
      // older view still lands in the right place.
      image.draw(g,transformer,key.extent,interpolationMode,component);
    }
    
  }

  /** Builds the GetMap request for the current view and asks the image loader
   * for the image if the request has changed. */

  @Override
  protected final boolean needsRefresh(final boolean instantRefresh) {

    if(!isActive()) return(false);
    // An instant refresh never issues a new request.
    if(instantRefresh) return(false);

    // "request=GetMap" "version=1.1.1" "layers=xx" "styles=xx, xx" "srs=xxx" "bbox=-45.0,56.98854,51.0,99.0000" "width=400" "height=300" "format=image/png"
    
    DoubleBounds projectionBounds=getProjection();
    CoordinateTransformer transformer=getTransformer();
    int imgWidth=transformer.getWidth();
    int imgHeight=transformer.getHeight();

    final String crsParamKey;
    final double bboxVals[];

    String crsCode=getCrs();
    bboxVals=new double[] { projectionBounds.minPoint.x,projectionBounds.minPoint.y,projectionBounds.maxPoint.x,projectionBounds.maxPoint.y };
    // Plain string comparison of version strings; it works for versions shaped like "1.1.1" and
    // "1.3.0".
    if(wmsVersion.compareTo("1.3.0")<0) crsParamKey="srs";                                                                                                                  // Before 1.3.0, the crs parameter is named "srs"
    else {

      crsParamKey="crs";                                                                                                                                      // Since 1.3.0 the crs parameter is named "crs"
      final CrsManager crsManager_=getCrsManager();
      if(!crsManager_.isSupported(crsCode)) throw new IllegalArgumentException("Provided CRS is not supported, try with a lower WMS version than 1.3.0.");
      // Swap the axes of both bbox corners when the CRS has reversed axis order
      if(crsManager_.isAxesOrderReversed(crsCode)) {
        double swap;
        swap=bboxVals[0]; bboxVals[0]=bboxVals[1]; bboxVals[1]=swap;
        swap=bboxVals[2]; bboxVals[2]=bboxVals[3]; bboxVals[3]=swap;
      }
    }
    StringBuffer urlSb=new StringBuffer(baseUrl);
    // A base URL without a query part gets its "?"; one with a query part gets a "&" separator
    // unless it already ends in one.
    if(baseUrl.indexOf('?')<0) urlSb.append('?');
    else if(!baseUrl.endsWith("&") && !baseUrl.endsWith("?")) urlSb.append('&');
    urlSb.append("request=GetMap");
    appendParam(urlSb,"version",wmsVersion);
    if(crsCode.length()>0) {
      appendParam(urlSb,crsParamKey,crsCode);
    }
    appendBboxParam(urlSb,"bbox",bboxVals);
    urlSb.append("&width=").append(imgWidth);
    urlSb.append("&height=").append(imgHeight);
    appendParam(urlSb,"layers",layers);
    appendParam(urlSb,"format",format);
    appendParam(urlSb,"styles",styles);
    if(transparent!=null) appendParam(urlSb,"transparent",transparent);
    if(bgColor!=null) appendParam(urlSb,"bgColor",bgColor);
    requestUrl=urlSb.toString();
    RasterKey reqKey=new RasterKey(requestUrl,projectionBounds);
    // A request is sent only when the key differs from the pending one; older pending requests are
    // cancelled first.
    if(imageCache.setPendingKey(reqKey)) {
      imageLoader.stop();
      return(imageLoader.requestTile(reqKey));
    }
    return(false);

  }
  
  /** Shuts down the worker of the image loader taking care of this layer. */

  @Override
  public final void close() {
    
    // Stops the loader's worker; the layer cannot load images after this.
    imageLoader.loader.queue.shutdown();
    
  }
  
  @Override
  protected final boolean isReady() {
    // The layer counts as ready once the worker has no pending work.
    return !imageLoader.loader.queue.hasJobs();
  }
  
  /** Appends an &lt;param name&gt;=&lt;param value&gt; pair to the given string buffer.
   * The value is encoded in the configured char set if applicable. */

  private void appendParam(StringBuffer sb,String paramName,String paramValue) {
    sb.append("&").append(paramName).append("=").append(parseInterpolation(paramValue));
  }

  private static void appendBboxParam(StringBuffer sb,String paramName,double[] paramValue) {

    sb.append("&").append(paramName).append("=");
    if(paramValue.length>0) {
      sb.append(paramValue[0]);
      for(int i=1;i<paramValue.length;i++) sb.append(',').append(paramValue[i]);
    }

  }

  /** Percent-encodes all characters except letters, digits and _ - . , using the
   * configured character set. An empty character set leaves the string unchanged. */

  private String parseInterpolation(String source) {
  
    try {
      
      String characterSet=parameterCharacterSet;
      // An empty charset returns the value unencoded.
      if(characterSet.equals("")) return source;                                                                  // Empty character set disables encoding
      // Most values need no encoding, so the original string is returned without copying.
      StringBuffer sb=null;                                                                                       // String buffer is only allocated when needed
      for(int i=0;i<source.length();i++) {
        char c=source.charAt(i);
        if(!(Character.isLetter(c)||Character.isDigit(c)||c=='_'||c=='-'||c=='.'||c==',')) {                      // Only these characters are kept as-is; others are encoded.
          if(sb==null) {
            sb=new StringBuffer(source.length()<<1);
            // On the first encoded character, the unchanged prefix is copied over.
            sb.append(source.substring(0,i));
          }
          byte[] bytes=("").concat(""+c).getBytes(characterSet);                                                  // Get bytes from string in the appropriate character set
          for(int j=0;j<bytes.length;j++) {
            sb.append("%");
            // Bytes below 0x10 produce a single hex digit, e.g. 0x0A becomes "%a".
            sb.append(Integer.toHexString(bytes[j] & 0xFF));                                                      // Mask to an unsigned byte value
          }
        } else if (sb!=null) sb.append(source.charAt(i));    
      }
      if(sb==null) return source;
      return sb.toString();
      
    } catch(UnsupportedEncodingException e) {
      
      logger.error(parameterCharacterSet+" is an unsupported charset.");
      // An unsupported charset yields an empty parameter value after logging.
      return "";
      
    }
    
  }
  
  private static CrsManager getCrsManager() {
    try {
      return CrsManager.getInstance();
    } catch(RaveException e) {
      // A missing CrsManager is reported as unavailable CRS support for WMS 1.3.0.
      throw new IllegalStateException("CRS support is not available in this version, try with a lower WMS version than 1.3.0.");
    }
  }
  
}

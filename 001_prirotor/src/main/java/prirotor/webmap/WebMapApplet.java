/*
 * Exposes an embedded map to page scripts. init logs the code and document bases and, only when a
 * callback id is present, builds the script bridge and starts a background thread that constructs
 * the map and tells the script whether that worked. Most public methods read the volatile map
 * field into a local, act on its canvas, layers, transformer or animator, request a repaint, and
 * pass any exception to the map's error reporter. Until the map is built the field is null, so API
 * calls made earlier fail with a NullPointerException. destroy stops the bridge and map queues and
 * ends the view notifier's loop.
 */
package prirotor.webmap;

import com.mivalor.debug.Logger;

import java.awt.Color;
import java.util.Enumeration;

import javax.swing.JApplet;

import prirotor.RaveException;
import prirotor.webmap.internal.AbstractMapLayer;
import prirotor.webmap.internal.AppletScriptBridge;
import prirotor.webmap.internal.ConfigSource;
import prirotor.webmap.internal.DelayedNotifier;
import prirotor.webmap.internal.EllipseShape;
import prirotor.webmap.internal.ExceptionHandler;
import prirotor.webmap.internal.GeoMap;
import prirotor.webmap.internal.HeatmapRenderer;
import prirotor.webmap.internal.MapCanvas;
import prirotor.webmap.internal.MapFeature;
import prirotor.webmap.internal.MapSymbol;
import prirotor.webmap.internal.MapView;
import prirotor.webmap.internal.PolygonShape;
import prirotor.webmap.internal.PolylineShape;
import prirotor.webmap.internal.ScaleBarTool;
import prirotor.webmap.internal.WebMap;
import prirotor.webmap.internal.WebMapLayer;
import prirotor.webmap.internal.WebMapParameters;
import prirotor.webmap.internal.WebMapUtils;

public final class WebMapApplet extends JApplet {
  private static final Logger logger = Logger.get("prirotor.webmap.WebMapApplet");
  /**
   * Written once by the init thread in initMap and read by script calls on other threads; volatile
   * lets those threads see the finished WebMap. It stays null if construction fails.
   */
  private volatile WebMap map;
  /**
   * Assigned in init only when a callback id is present; destroy checks it for null before
   * stopping its queue.
   */
  private AppletScriptBridge bridge;

  public final void init() {
    // Installed before any debug output below, so those messages go through the new handler to
    // standard out and error.
    Logger.setHandler(new WebMapUtils(System.out, System.err));
    // Without a code base, the log line shows the "url" parameter instead.
    if(this.getCodeBase() != null) {
      logger.debug((new StringBuilder()).append("Code Base: ").append(this.getCodeBase().toExternalForm()).toString());
    } else {
      logger.debug((new StringBuilder()).append("Code Base: ").append(this.getParameter("url")).toString());
    }

    logger.debug((new StringBuilder()).append("Document Base: ").append(this.getDocumentBase() == null?"null":this.getDocumentBase().toExternalForm()).toString());
    // Without a callback id nothing more is set up: there is no bridge and no map, so every map
    // call later fails.
    if(WebMapParameters.hasCallbackId(this)) {
      final WebMapParameters parameters = new WebMapParameters(this);
      this.bridge = new AppletScriptBridge(this, parameters.callbackId);
      // The map itself is created on a separate thread so that init() returns quickly
      Thread initThread = new Thread("PriroTorWebMapInitiator") {
        public final void run() {
          // The thread gets the bridge through the static accessor, and parameters is captured as
          // a final local.
          WebMapApplet.initMap(WebMapApplet.this, parameters, WebMapApplet.getBridge(WebMapApplet.this));
        }
      };
      initThread.start();
    }
  }

  public final String getAppletInfo() {
    return "PriroTor WebMap";
  }

  public final void start() {
  }

  public final void stop() {
  }

  public final void destroy() {
    if(this.bridge != null) {
      // Stops the bridge's evaluator queue whether or not the map was ever built.
      this.bridge.evaluator.queue.stop();
    }

    WebMap currentMap;
    // The view is torn down only when the map exists and its canvas has a host view.
    if(this.map != null && (currentMap = this.map).controller.host != null) {
      MapView host = currentMap.controller.host;
      // Holding the model's lock keeps the dirty flag, the resource reset and the layer refreshes
      // from interleaving with other code that locks the same model.
      synchronized(host.core.model) {
        host.core.dirty = true;
        GeoMap model = host.core.model;
        // Resources are reset only while the model is not yet initialized.
        if(!model.initialized) {
          model.resources.reset();
        }

        // Walks only the first size entries of the backing array, casting each to
        // AbstractMapLayer.
        for(int i = 0; i < model.layers.size; ++i) {
          ((AbstractMapLayer) model.layers.elements[i]).refresh();
        }
      }

      // Clearing running and then waking the notifier lets a waiting loop see the new flag.
      DelayedNotifier notifier;
      (notifier = currentMap.view).running = false;
      notifier.wake();
      // The hyperlink executor's queue is stopped last, after the view loop has been told to end.
      currentMap.bridge.hyperlinkHandler.executor.queue.stop();
    }

  }

  public final void emptyMethod() {
  }

  /**
   * These getters delegate with no try/catch, so exceptions reach the calling script unreported.
   */
  public final double getCenterX() {
    return this.map.getCenterX();
  }

  public final double getCenterY() {
    return this.map.getCenterY();
  }

  public final int getScale() {
    return this.map.getScale();
  }

  public final String getGeoBounds() {
    return this.map.getExtent();
  }

  /**
   * The corners may come in either order because the spans use Math.abs. For x1=10, y1=40, x2=20,
   * y2=50 the center is (15, 45) and both spans are 10; the width is applied first, and the height
   * only if geoHeight is then below 10, so the view grows to fit the box but is never made
   * shorter.
   */
  public final void setGeoBounds(double x1, double y1, double x2, double y2) {
    WebMap webMap = this.map;
    try {
      double centerX = (x1 + x2) / 2.0D;
      double centerY = (y1 + y2) / 2.0D;
      double height = Math.abs(y2 - y1);
      webMap.controller.transformer.setGeoCenter(centerX, centerY);
      webMap.controller.transformer.setGeoWidth(Math.abs(x2 - x1));
      if(webMap.controller.transformer.geoHeight < height) {
        webMap.controller.transformer.setGeoHeight(height);
      }

      webMap.controller.host.repaint();
    } catch (Exception e) {
      webMap.reportError(e);
    }

  }

  public final int setViewArea(double x, double y, int scale) {
    return this.map.setView(x, y, scale);
  }

  public final int newLayer(String options) {
    return this.map.addLayer(options);
  }

  /**
   * Removes the layer's object collection and, if it has one, its heatmap collection from the
   * model, repaints, and then drops the id from the canvas's layersByIndex map.
   */
  public final void removeLayer(int layerId) {
    WebMap webMap = this.map;
    try {
      MapCanvas canvas = webMap.controller;
      WebMapLayer layer = canvas.getLayer(layerId);
      GeoMap model = layer.controller.host.getModel();
      model.removeLayer(layer.settings);
      if(layer.heatmapOptions != null) {
        model.removeLayer(layer.heatmapOptions);
      }

      layer.controller.host.repaint();
      Integer key = new Integer(layerId);
      canvas.layersByIndex.remove(key);
    } catch (Exception e) {
      webMap.reportError(e);
    }

  }

  public final void setLayerVisible(int layerId, boolean visible) {
    WebMap webMap = this.map;
    try {
      webMap.getLayer(layerId).setVisible(visible);
    } catch (Exception e) {
      webMap.reportError(e);
    }

  }

  /**
   * Capacity 0 empties the layer's object collection; as after every object change in this class,
   * the heatmap is disposed and the view repainted.
   */
  public final void clearGeoObjects(int layerId) {
    WebMap webMap = this.map;
    try {
      WebMapLayer layer;
      (layer = webMap.getLayer(layerId)).settings.setCapacity(0, false);
      layer.disposeHeatmap();
      layer.controller.host.repaint();
    } catch (Exception e) {
      webMap.reportError(e);
    }

  }

  /**
   * The string is read as a sequence of records, each a type character and an id, with the rest of
   * the record read by the shape constructor from the same source. Types e, g, l and s create an
   * ellipse, polygon, polyline or symbol; other characters add nothing.
   */
  public final void addGeoObjects(int layerId, String objects, boolean replace) {
    WebMap webMap = this.map;
    try {
      WebMapLayer layer = webMap.getLayer(layerId);
      // With replace set, the layer is emptied before any record is read.
      if(replace) {
        layer.settings.setCapacity(0, false);
      }

      ConfigSource source = new ConfigSource(objects);
      while(source.hasMore()) {
        char type = source.readChar();
        String objectId = source.readString();
        MapFeature existing;
        // Keeps ids unique within the layer: an existing object with this id is removed and then
        // passed to the replacement's constructor.
        if((existing = layer.findObjectByName(objectId)) != null) {
          layer.settings.remove(existing);
        }

        switch(type) {
        case 'e':
          layer.settings.add(new EllipseShape(objectId, source, existing));
          break;
        case 'g':
          layer.settings.add(new PolygonShape(objectId, source, existing));
          break;
        case 'l':
          layer.settings.add(new PolylineShape(objectId, source, existing));
          break;
        case 's':
          layer.settings.add(new MapSymbol(objectId, source, existing, layer.controller.context, layer.renderer));
          break;
        default:
          break;
        }
      }

      layer.disposeHeatmap();
      layer.controller.host.repaint();
    } catch (Exception e) {
      webMap.reportError(e);
    }

  }

  public final String getGeoObjectIds(int layerId, boolean onlyVisible) {
    return this.map.getObjectNames(layerId, onlyVisible);
  }

  public final String getGeoObject(int layerId, String objectId) {
    return this.map.getObjectValue(layerId, objectId);
  }

  public final String getRecommendedScales() {
    return this.map.getZoomLevels();
  }

  public final String geoToDisplay(double x, double y) {
    return this.map.geoToDisplay(x, y);
  }

  public final String displayToGeo(int x, int y) {
    return this.map.displayToGeo(x, y);
  }

  /**
   * Reads ids until the source runs out, removing each object found by that name.
   */
  public final void removeGeoObjects(int layerId, String objectIds) {
    WebMap webMap = this.map;
    try {
      WebMapLayer layer = webMap.getLayer(layerId);
      ConfigSource source = new ConfigSource(objectIds);

      while(source.hasMore()) {
        String objectId = source.readString();
        layer.settings.remove(layer.findObjectByName(objectId));
      }

      layer.disposeHeatmap();
      layer.controller.host.repaint();
    } catch (Exception e) {
      webMap.reportError(e);
    }

  }

  /**
   * A zero screen offset leaves the position alone, so only the scale changes by factor.
   */
  public final void zoom(double factor) {
    WebMap webMap = this.map;
    try {
      webMap.controller.host.core.getAnimator().animateToScreen(0.0D, 0.0D, factor);
    } catch (Exception e) {
      webMap.reportError(e);
    }

  }

  /**
   * Keeps the current geo center and animates to the given scale.
   */
  public final void zoomTo(int scale) {
    WebMap webMap = this.map;
    try {
      webMap.controller.host.core.getAnimator().animateTo(webMap.controller.transformer.geoCenter[0], webMap.controller.transformer.geoCenter[1], scale);
    } catch (Exception e) {
      webMap.reportError(e);
    }

  }

  /**
   * A factor of 1.0 keeps the scale, so only the position moves.
   */
  public final void pan(double dx, double dy) {
    WebMap webMap = this.map;
    try {
      webMap.controller.host.core.getAnimator().animateToScreen(dx, dy, 1.0D);
    } catch (Exception e) {
      webMap.reportError(e);
    }

  }

  public final void moveTo(double x, double y, int scale) {
    WebMap webMap = this.map;
    try {
      webMap.controller.host.core.getAnimator().animateTo(x, y, scale);
    } catch (Exception e) {
      webMap.reportError(e);
    }

  }

  /**
   * Fits the view to the layer's objects but never zooms in past minScale. With no symbols it only
   * zooms out to minScale when the current scale is below it. All of this runs under the layer's
   * transformer lock.
   */
  public final void showGeoObjects(int layerId, int minScale) {
    WebMap webMap = this.map;
    try {
      WebMapLayer layer = webMap.getLayer(layerId);
      synchronized(layer.controller.transformer) {
        if(layer.settings.symbolCount > 0) {
          // Bounds start at the infinities, so the first feature's expandBounds replaces them.
          double[] min = new double[]{Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
          double[] max = new double[]{Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
          Enumeration features = WebMapUtils.enumerate(layer.settings);

          while(features.hasMoreElements()) {
            ((MapFeature)features.nextElement()).expandBounds(min, max);
          }

          double centerX = min[0] + (max[0] - min[0]) / 2.0D;
          double centerY = min[1] + (max[1] - min[1]) / 2.0D;
          double width = max[0] - min[0];
          double height = max[1] - min[1];
          GeoMap transformer = layer.controller.transformer;
          double scale = transformer.getScale();
          double pixelWidth = transformer.displayPixelWidth;
          // Converts the geo width into the height it fills at the display's aspect ratio: a width
          // of 4 on an 800 by 400 display counts as 2.
          double widthAsHeight = width * transformer.height / transformer.width;
          double stretch;
          if(transformer.adaptiveProjection) {
            // Use the latitude closest to the equator, capped at 65 degrees
            double halfWidth = height / 2.0D;
            double latitude;
            // The product is negative when the span crosses the equator: centerY 10 with halfWidth
            // 20 gives -10 times 30, so latitude 0 is used.
            if((centerY - halfWidth) * (centerY + halfWidth) < 0.0D) {
              latitude = 0.0D;
            } else if(centerY < 0.0D) {
              latitude = centerY + halfWidth;
            } else {
              latitude = centerY - halfWidth;
            }

            // A latitude of -70 also becomes 65; the cosine below is the same for either sign.
            if(Math.abs(latitude) > 65.0D) {
              latitude = 65.0D;
            }

            // At 60 degrees cos is 0.5, so stretch is 2 and the width counts for half as much
            // height.
            stretch = 1.0D / Math.cos(latitude * 3.141592653589793D / 180.0D);
          } else {
            stretch = 1.0D;
          }

          // Whichever of height and stretched width is larger decides, scaled by the current
          // scale.
          double required = Math.max(height, widthAsHeight / stretch) * scale;
          int newScale;
          // Dividing by displayPixelWidth times the display height turns the span into a scale;
          // the cast truncates and the result is raised to minScale if lower.
          if((newScale = (int)(required / (pixelWidth * transformer.height))) < minScale) {
            newScale = minScale;
          }

          // The 1.25 factor leaves a margin: a fitted scale of 1000 animates to 1250.
          layer.controller.host.core.getAnimator().animateTo(centerX, centerY, (int)((double)newScale * 1.25D));
        } else if(layer.controller.transformer.transformer.getScale() < minScale) {
          layer.controller.host.core.getAnimator().animateTo(layer.controller.transformer.geoCenter[0], layer.controller.transformer.geoCenter[1], minScale);
        }
      }
    } catch (Exception e) {
      webMap.reportError(e);
    }

  }

  /**
   * At most one shape is selected per canvas. The previous one has its flags cleared first, even
   * if the new id turns out not to exist.
   */
  public final void highlightGeoObject(int layerId, String objectId, String zoomMode, boolean highlight, boolean emphasize) {
    WebMap webMap = this.map;
    try {
      WebMapLayer layer = webMap.getLayer(layerId);
      synchronized(layer.controller.transformer) {
        if(layer.controller.selectedShape != null) {
          layer.controller.selectedShape.setFlags(false, false);
        }

        // A null or empty id clears the selection and repaints.
        if(objectId != null && !"".equals(objectId)) {
          MapFeature feature;
          // If no object has this id, nothing else happens and there is no repaint.
          if((feature = layer.findObjectByName(objectId)) != null) {
            layer.controller.selectedShape = feature;
            feature.setFlags(highlight, emphasize);
            // Moves the selected feature to position 0 of the layer's collection.
            layer.settings.reorder(feature, 0);
            if("WhenNotShowing".equalsIgnoreCase(zoomMode)) {
              double[] min = new double[]{Double.MAX_VALUE, Double.MAX_VALUE};
              double[] max = new double[]{-Double.MAX_VALUE, -Double.MAX_VALUE};
              feature.expandBounds(min, max);
              double featureX = (min[0] + max[0]) / 2.0D;
              double featureY = (min[1] + max[1]) / 2.0D;
              double viewX = layer.controller.transformer.geoCenter[0];
              double viewY = layer.controller.transformer.geoCenter[1];
              // The margin is 43 percent of the span on each side: with geoWidth 100 centered at
              // 0, featureX must lie within -43 to 43.
              double marginX = layer.controller.transformer.geoWidth * 0.43D;
              double marginY = layer.controller.transformer.geoHeight * 0.43D;
              // The object counts as showing when its center lies in the central part of the view
              if(!(featureX < viewX - marginX) && !(featureX > viewX + marginX) && !(featureY < viewY - marginY) && !(featureY > viewY + marginY)) {
                layer.controller.host.repaint();
              } else {
                layer.zoomToObject(feature);
              }
            } else if(!"Never".equalsIgnoreCase(zoomMode)) {
              layer.zoomToObject(feature);
            } else {
              layer.controller.host.repaint();
            }
          }
        } else {
          layer.controller.selectedShape = null;
          layer.controller.host.repaint();
        }
      }
    } catch (Exception e) {
      webMap.reportError(e);
    }
  }

  /**
   * An unknown id changes nothing, but the heatmap is still disposed and the view repainted.
   */
  public final void moveGeoObject(int layerId, String objectId, double x, double y) {
    WebMap webMap = this.map;
    try {
      WebMapLayer layer = webMap.getLayer(layerId);
      MapFeature feature;
      if((feature = layer.findObjectByName(objectId)) != null) {
        feature.setPosition(x, y);
      }

      layer.disposeHeatmap();
      layer.controller.host.repaint();
    } catch (Exception e) {
      webMap.reportError(e);
    }

  }

  public final String pickGeoObjectIds(int layerId, double x, double y) {
    return this.map.getObjectsNear(layerId, x, y);
  }

  public final int getUpDirection() {
    return this.map.getRotation();
  }

  /**
   * dirty is set only when the direction changes, but the transformer is rebuilt and the view
   * repainted on every call.
   */
  public final void setUpDirection(int direction) {
    WebMap webMap = this.map;
    try {
      GeoMap transformer;
      if((transformer = webMap.controller.transformer).rotation != direction) {
        transformer.dirty = true;
      }

      transformer.rotation = direction;
      transformer.updateTransformer();
      webMap.controller.host.repaint();
    } catch (Exception e) {
      webMap.reportError(e);
    }

  }

  public final double getPitch() {
    return this.map.getResolution();
  }

  /**
   * Pitch is clamped to 5 through 90 degrees: 120 becomes 90 and 0 becomes 5. The transformer is
   * rebuilt only when the clamped value differs, but the view is always repainted.
   */
  public final void setPitch(double pitch) {
    WebMap webMap = this.map;
    try {
      GeoMap transformer = webMap.controller.transformer;
      double tilt = pitch;
      if(tilt > 90.0D) {
        tilt = 90.0D;
      }

      if(tilt < 5.0D) {
        tilt = 5.0D;
      }

      if(transformer.tilt != tilt) {
        transformer.dirty = true;
        transformer.tilt = tilt;
        transformer.updateTransformer();
      }

      webMap.controller.host.repaint();
    } catch (Exception e) {
      webMap.reportError(e);
    }

  }

  /**
   * Enabling attaches the host view to the pan tool with the move cursor; disabling detaches it
   * with null and restores the default cursor. currentCursor records the choice before it is
   * applied.
   */
  public final void setPanningEnabled(boolean enabled) {
    WebMap webMap = this.map;
    try {
      MapCanvas canvas = webMap.controller;
      if(enabled) {
        canvas.panTool.setMap(canvas.host);
        canvas.currentCursor = canvas.moveCursor;
      } else {
        canvas.panTool.setMap(null);
        canvas.currentCursor = canvas.defaultCursor;
      }

      canvas.host.setCursor(canvas.currentCursor);
    } catch (Exception e) {
      webMap.reportError(e);
    }

  }

  public final void setDoubleClickZoomingEnabled(boolean enabled) {
    WebMap webMap = this.map;
    try {
      webMap.controller.mouseController.setEnabled(enabled, true);
    } catch (Exception e) {
      webMap.reportError(e);
    }

  }

  /**
   * The control string holds a type character followed by an integer size. handleKey is called
   * with the type before anything is added; for 's' a ScaleBarTool of that size is then stored
   * under 's', and other types get only the handleKey call.
   */
  public final void addControl(String control) {
    WebMap webMap = this.map;
    try {
      MapCanvas canvas = webMap.controller;
      ConfigSource source;
      char type = (source = new ConfigSource(control)).readChar();
      int size = source.readInt();
      canvas.handleKey(type);
      switch(type) {
      case 's':
        canvas.keyBindings.put(new Character('s'), new ScaleBarTool(size, canvas.host));
        break;
      default:
        break;
      }

      canvas.host.repaint();
    } catch (Exception e) {
      webMap.reportError(e);
    }

  }

  public final void removeControl(String control) {
    WebMap webMap = this.map;
    try {
      // Only the first character is used, with the same handleKey call that addControl makes; an
      // empty string throws, and the error is reported.
      webMap.controller.handleKey(control.charAt(0));
    } catch (Exception e) {
      webMap.reportError(e);
    }

  }

  /**
   * Stores the flag on the layer's object collection and repaints the whole map.
   */
  public final void setArrangeGeoObjects(int layerId, boolean arrange) {
    WebMap webMap = this.map;
    try {
      webMap.getLayer(layerId).settings.enabled = arrange;
      webMap.controller.host.repaint();
    } catch (Exception e) {
      webMap.reportError(e);
    }

  }

  public final String getDisplayMode(int layerId) {
    return this.map.getLayerType(layerId);
  }

  /**
   * Visibility is read from the collection currently shown before layerType changes and set again
   * afterwards, so switching modes keeps the layer shown or hidden. GeoObjects, Heatmap and
   * HeatmapAndGeoObjects map to 0, 1 and 2, matched case-insensitively; any other string throws
   * RaveException, which is reported.
   */
  public final void setDisplayMode(int layerId, String displayMode) {
    WebMap webMap = this.map;
    try {
      WebMapLayer layer = webMap.getLayer(layerId);
      boolean visible;
      if(layer.hasGeoObjects()) {
        visible = layer.settings.visible;
      } else {
        // These asserts run only when assertions are enabled.
        assert layer.hasHeatmap();
        assert layer.heatmapOptions != null;
        visible = layer.heatmapOptions.visible;
      }

      if(displayMode.equalsIgnoreCase("GeoObjects")) {
        layer.layerType = 0;
      } else if(displayMode.equalsIgnoreCase("Heatmap")) {
        layer.layerType = 1;
      } else if(displayMode.equalsIgnoreCase("HeatmapAndGeoObjects")) {
        layer.layerType = 2;
      } else {
        throw new RaveException((new StringBuilder()).append("Unsupported displayMode passed to setDisplayMode. Got: \"").append(displayMode).append("\"").toString());
      }

      // getHeatmap is called only for its side effect; its result is discarded.
      if(layer.hasHeatmap()) {
        layer.getHeatmap();
      }

      layer.setVisible(visible);
    } catch (Exception e) {
      webMap.reportError(e);
    }

  }

  public final String getHeatmapOptions(int layerId) {
    return this.map.getHeatmapOptions(layerId);
  }

  /**
   * Each null argument leaves that setting unchanged. A bad radiusUnit throws before anything is
   * assigned, but radius is assigned before commonWeight is checked.
   */
  public final void setHeatmapOptions(int layerId, Integer radius, String radiusUnit, String gradientColors, String gradientFractions, Float opacity, Boolean smooth, Float commonWeight, Boolean normalized) {
    WebMap webMap = this.map;
    try {
      WebMapLayer layer = webMap.getLayer(layerId);
      HeatmapRenderer heatmap = layer.getHeatmap();
      if(radiusUnit != null) {
        if(radiusUnit.equalsIgnoreCase("pixels")) {
          heatmap.radiusMode = 0;
        } else {
          if(!radiusUnit.equalsIgnoreCase("meters")) {
            throw new RaveException((new StringBuilder()).append("Unsupported radiusUnit passed to setHeatmapOptions. Got: \"").append(radiusUnit).append("\"").toString());
          }

          heatmap.radiusMode = 1;
        }
      }

      Color[] colors = null;
      ConfigSource colorSource;
      // The first value gives the number of colors and sizes the array; each following field is a
      // hex color, and empty fields become black.
      if(gradientColors != null && (colorSource = new ConfigSource(gradientColors)).hasMore()) {
        colors = new Color[colorSource.readInt()];
        int index = 0;
        while(colorSource.hasMore()) {
          Color color = colorSource.hasNonEmptyField() ? WebMapUtils.parseHexColor(colorSource.readString(), Color.black) : Color.black;
          colors[index++] = color;
        }
      }

      float[] fractions = null;
      ConfigSource fractionSource;
      // The fraction list has the same layout: a count followed by that many numbers.
      if(gradientFractions != null && (fractionSource = new ConfigSource(gradientFractions)).hasMore()) {
        fractions = new float[fractionSource.readInt()];
        int index = 0;
        while(fractionSource.hasMore()) {
          fractions[index++] = (float)fractionSource.readDouble();
        }
      }

      if(radius != null) {
        heatmap.radius = radius.intValue();
      }

      if(commonWeight != null) {
        float weight = commonWeight.floatValue();
        // commonWeight must lie between 0 and 1 inclusive; 1.5 throws RaveException.
        if(weight > 1.0D || weight < 0.0D) {
          throw new RaveException((new StringBuilder()).append("Invalid heatmap commonWeight value: ").append(weight).toString());
        }

        heatmap.intensityScale = weight;
      }

      if(smooth != null) {
        heatmap.smooth = smooth.booleanValue();
      }

      if(colors != null) {
        heatmap.gradientColors = colors;
      }

      if(opacity != null) {
        heatmap.opacity = opacity.floatValue();
      }

      // Fractions are passed only when colors were given, even if the fraction list is null.
      if(colors != null) {
        heatmap.setGradientFractions(fractions);
      }

      if(normalized != null) {
        heatmap.setNormalized(normalized.booleanValue());
      }

      // The heatmap is invalidated after all fields are set, so one repaint shows every change.
      heatmap.invalidate();
      layer.controller.host.repaint();
    } catch (Exception e) {
      webMap.reportError(e);
    }

  }

  /**
   * No try/catch here, so a null map throws straight to the script. The action strings map to 0
   * for ThrowNothing, 1 for ThrowExceptionInJava and 2 for ThrowErrorInJavaScript, matched
   * case-insensitively.
   */
  public final void setErrorHandlingOptions(boolean logRaveExceptions, boolean logOtherExceptions, boolean sendRaveExceptions, boolean sendOtherExceptions, boolean stackTraceInLog, String consoleMethod, String raveExceptionThrowAction, String otherExceptionThrowAction, boolean stackTraceInJs) {
    WebMap webMap = this.map;
    ExceptionHandler handler = webMap.errorReporter;
    AppletScriptBridge scriptBridge = webMap.controller.bridge;
    handler.logRaveExceptions = logRaveExceptions;
    handler.logOtherExceptions = logOtherExceptions;
    handler.sendRaveExceptions = sendRaveExceptions;
    handler.sendOtherExceptions = sendOtherExceptions;
    handler.stackTraceInLog = stackTraceInLog;
    handler.consoleMethod = consoleMethod;
    handler.stackTraceInJs = stackTraceInJs;
    if(raveExceptionThrowAction.equalsIgnoreCase("ThrowExceptionInJava")) {
      handler.raveAction = 1;
    } else if(raveExceptionThrowAction.equalsIgnoreCase("ThrowErrorInJavaScript")) {
      handler.raveAction = 2;
    } else if(raveExceptionThrowAction.equalsIgnoreCase("ThrowNothing")) {
      handler.raveAction = 0;
    } else {
      // An invalid value falls back to 2 before the report, so the report itself is handled with
      // that action.
      handler.raveAction = 2;
      handler.handle(new RaveException((new StringBuilder()).append("Error in setErrorHandlingOptions. Invalid raveExceptionThrowAction, Got: \"").append(raveExceptionThrowAction).append("\"").toString()), scriptBridge);
    }

    if(otherExceptionThrowAction.equalsIgnoreCase("ThrowExceptionInJava")) {
      handler.otherAction = 1;
    } else if(otherExceptionThrowAction.equalsIgnoreCase("ThrowErrorInJavaScript")) {
      handler.otherAction = 2;
    } else if(otherExceptionThrowAction.equalsIgnoreCase("ThrowNothing")) {
      handler.otherAction = 0;
    } else {
      // An invalid value leaves otherAction as it was and is reported.
      handler.handle(new RaveException((new StringBuilder()).append("Error in setErrorHandlingOptions. Invalid otherExceptionThrowAction, Got: \"").append(otherExceptionThrowAction).append("\"").toString()), scriptBridge);
    }
  }

  /**
   * Lets the anonymous init thread read the bridge field.
   */
  public static AppletScriptBridge getBridge(WebMapApplet applet) {
    return applet.bridge;
  }

  /**
   * Runs on the init thread. The map field is assigned only if construction completes, and then
   * the script's _mapLoaded is called with no arguments.
   */
  public static void initMap(WebMapApplet applet, WebMapParameters parameters, AppletScriptBridge scriptBridge) {
    try {
      applet.map = new WebMap(applet, parameters, scriptBridge);
      scriptBridge.callMapMethod("_mapLoaded", "");
    } catch (Exception e) {
      e.printStackTrace();
      // The exception message is placed inside single quotes, as the second argument of the
      // script call, with its backslashes, quotes and line breaks escaped.
      String message = WebMapUtils.escapeSingleQuoted(e.getMessage());
      // The script receives two arguments, 'AppletInitializationFailure' and the quoted message.
      scriptBridge.callMapMethod("_errorDuringInit", (new StringBuilder()).append("'AppletInitializationFailure','").append(message).append("'").toString());
    }

  }
}

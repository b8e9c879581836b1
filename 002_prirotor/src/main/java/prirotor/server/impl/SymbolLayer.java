/*
 * Draws each feature of the layer's class as a symbol or as a filled square. The constructor reads
 * the colour, width and attribute binding, and loads each image tag into an attribute-keyed lookup
 * with an optional default image. drawFeatures picks a placement from the geometry's base type and
 * maps dataset points to display points. drawSymbol then draws either a square or the symbol
 * looked up for the object.
 */
package prirotor.server.impl;

import java.awt.Graphics;

import prirotor.GeoIterator;
import prirotor.GeoObject;
import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;

public final class SymbolLayer extends PriroTorLayer {

  /** lookup table for attribute based images. */
  private final AttributeTable imageLookup = new AttributeTable(null);

  /**
   * Set on the Graphics before drawing, so it colours the filled squares.
   */
  private NamedColor paintStyle = StyleParser.defaultColor;

  /**
   * A positive width draws squares instead of symbols.
   */
  private int width = 0;
  
  public SymbolLayer( ConfigNode config, MapResources res ) throws Exception {
    super(config, res);
    readStyle(config, res);

    ConfigNode[] images = config.getSubNodes("image");
    if (images != null) {
      for (int i = 0; i < images.length; i++) {
        // A tag with file takes its key from value and its image from file; otherwise the key
        // comes from key and the image from value.
        final boolean byFile = images[i].hasValue("file");
        final String lookupKey = byFile ? images[i].getValue("value") : images[i].getValue("key");
        final String srcKey = byFile ? "file" : "value";
        final NamedSymbol symbol = StyleParser.getResourceSymbol(images[i], srcKey, res, null);
        imageLookup.setValueByKey(lookupKey, symbol);        
      }
    }
  }

  
  private void readStyle( ConfigNode conf, MapResources res ) throws ConfigException2 { 
    width = conf.getValue("width", width);
    paintStyle = StyleParser.getResourceColor(conf, "color", res, paintStyle);

    // When both attributes are given, imageAttribute is bound second.
    if (conf.hasValue("symbolAttribute"))
      imageLookup.bindAttribute(dataset.classObjectByName(className), conf.getValue("symbolAttribute"));

    if (conf.hasValue("imageAttribute"))
      imageLookup.bindAttribute(dataset.classObjectByName(className), conf.getValue("imageAttribute"));

    if (conf.hasValue("image")) {
      imageLookup.defaultValue = StyleParser.getResourceSymbol(conf, "image", res, (NamedSymbol) imageLookup.defaultValue);
    }
  }

  
  public final String getProperty( String key ) {
    if ("width".equals(key)) {
      return "" + width;
    } else if ("color".equals(key)) {
      return paintStyle.toString();
    } else if ("imageAttribute".equals(key)) {
      return imageLookup.name;
    } else if ("image".equals(key)) {
      return StyleParser.stringOf((NamedSymbol) imageLookup.defaultValue);
    } 
    return super.getProperty(key);
  }

  public final void setProperties( ConfigNode config ) throws ConfigException2 {
    // No resources are available when properties change, so resource lookups here get null.
    readStyle(config, null);
    super.setProperties(config);
  }

  
  public final void drawFeatures( Graphics g, GeoIterator data ) throws RaveException {
    
    g.setColor(paintStyle.color);
    g.setPaintMode();

    final short geoType = data.getClassObject().getBaseType();
    // negative: a symbol at every vertex, positive: one symbol at an
    // averaged line point, zero: a symbol at the point geometry
    int placementMode = 0;

    // Base types 2 and 5 place a symbol at each vertex, 3 and 6 one symbol at an averaged line
    // point, and every other type uses the point geometry.
    switch (geoType) {
      case 2:
      case 5:
        placementMode = -1;
        break;
      case 3:
      case 6:
        placementMode = 1;
        break;
    }

    GeoObject object = data.createGeoObject();
    int[] point = new int[2];

    while (data.next(object)) {
      if (placementMode > 0) {
        PointArray pa = new PointArray();
        object.lineGeometry(pa);
        if (pa.size() == 0) {
          continue;
        }
        int sx = 0;
        int sy = 0;
        // Averages four samples spread along the line, e.g. 10 points give del 2 and indices 1, 3,
        // 5 and 7; fewer than 5 points give del 0 and the first vertex.
        final int del = pa.size() / 5;
        for (int i = 0; i < 4; i++) {
          sx += pa.get(0, i * del + del / 2);
          sy += pa.get(1, i * del + del / 2);
        }
        point[0] = sx / 4;
        point[1] = sy / 4;
      } else if (placementMode < 0) {
        PointArray pa = new PointArray();
        object.lineGeometry(pa);
        if (pa.size() == 0) {
          continue;
        }

        // Every vertex but the last is drawn here, and the last goes through the shared drawing
        // step below.
        for (int i = 0; i < pa.size() - 1; i++) {
          int[] pw = { pa.getX(i), pa.getY(i) };
          datasetToDisplay(pw, pw);
          drawSymbol ( g, object, pw[0], pw[1] );
        }
        // and draw the last point
        point[0] = pa.getX(pa.size() - 1);
        point[1] = pa.getY(pa.size() - 1);
      } else {
        object.pointGeometry(point);
        // A point at 0,0 is taken as missing geometry and skipped.
        if (point[0] == 0 && point[1] == 0) {
          continue;
        }        
      }
      datasetToDisplay(point, point);
      drawSymbol ( g, object, point[0], point[1] );

    } // end loop objects


  }



  private void drawSymbol( final Graphics g, final GeoObject object, final int x, final int y ) {
    
    NamedSymbol s = (NamedSymbol) imageLookup.getValueFor(object);
    // Draws a square centred on the point, e.g. width 5 at x 100 starts at 98; the looked-up
    // symbol is then not drawn.
    if ( width>0 ) {
        g.fillRect( x-width/2, y-width/2, width, width );
    }
    else if ( s!=null ) {
      s.draw( g, x, y );
    }
  }
}

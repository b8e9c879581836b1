package prirotor.server.impl;

import java.awt.Graphics;

import prirotor.GeoIterator;
import prirotor.GeoObject;
import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;

/** Specifies the visualization of the text attribute in each geoobject.
 * This requires a text attribute to exist for the given class in the associated geodataset.
 * Note that this text is plotted at the coordinates of each geoobject; no attempt is made to
 * optimize label placement. For labels with halos and shields, see LabelLayer. */
public final class TextLayer extends PriroTorLayer {

  private NamedColor color=StyleParser.defaultColor;                                                                // Color of text
  private NamedFont font=StyleParser.defaultFont;                                                                  // Font of text
  /**
   * 32767 is the largest short value and marks the attribute as unbound; the constructor rejects a
   * layer left in that state.
   */
  private short textAttributeId=32767;                                                                              // ID of text attribute, 32767 if unset
  /**
   * Primitive type of the text attribute, looked up together with the id and passed to
   * GeoUtils.attributeToString when formatting.
   */
  private short attributeType;                 

  public TextLayer(ConfigNode node,MapResources resources) throws Exception {

    super(node,resources);
    loadProperties(node,resources);
    // Checked after loadProperties so that a config without textAttribute fails at construction
    // rather than drawing nothing.
    if(textAttributeId==32767) throw new ConfigException2("textAttribute must be specified in a TextLayer");

  }
  
  // Reads the color, font and text attribute from the config node

  private void loadProperties(ConfigNode node,MapResources resources) throws ConfigException2 {

    color=StyleParser.getResourceColor(node,"color",resources,color);
    font=StyleParser.getResourceFont(node,"font",resources,font);
    if(node.hasValue("textAttribute")) {
      // Both lookups go through the dataset and class name set by the superclass constructor, so
      // loadProperties must run after super().
      textAttributeId=dataset.classObjectByName(className).getAttributeId(node.getValue("textAttribute"));
      attributeType=GeoUtils.attributePrimitiveType(dataset.classObjectByName(className),textAttributeId);
    }

  }

  @Override
  public final String getProperty(String keyName) {
    if("font".equals(keyName)) return font.toString();
    else if("color".equals(keyName)) return color.toString();
    else if("textAttribute".equals(keyName)) return dataset.classObjectByName(className).getAttributeName(textAttributeId);
    else return super.getProperty(keyName);
  }

  @Override
  public final void setProperties(ConfigNode node) throws ConfigException2 {

    // Resources are null here, so color and font given by resource name may not resolve; the
    // current values are kept as fallbacks.
    loadProperties(node,null);
    super.setProperties(node);
  
  }
  
  @Override
  public final void drawFeatures(Graphics g,GeoIterator i) throws RaveException {

    g.setColor(color.color);
    g.setPaintMode();
    g.setFont(font.font);
    
    // Set up the geoobject
    
    short baseType=i.getClassObject().getBaseType();
    // Base types 1 and 4 are read as points; every other base type is read as a line or polygon
    // geometry.
    boolean lineData=baseType!=1&&baseType!=4;                                                                            // True if line geometry is read instead of a point
    GeoObject geoObject=i.createGeoObject();                                                                              // Set up geoobject for retrieval
    int pixelX,pixelY;                                                                                                    // Location of label anchor
    final int[] anchor=new int[2];                                                                                        // Anchor point of label, transformed in place
    PointArray polygon=lineData?new PointArray():null;                                                                    // For extracting lines or polygons

    while(i.next(geoObject)) {

      // Extract the coordinates - lines or polygons

      if(lineData) {

        geoObject.lineGeometry(polygon);                                                                 
        if(polygon.size()==0) continue;
        // The line is split into five equal spans and the midpoints of the first four are
        // averaged. For 20 vertices polySize is 4 and the samples are vertices 2, 6, 10 and 14.
        int polySize=polygon.size()/5;       
        // With fewer than 5 vertices polySize is 0, so all four samples are vertex 0.
        pixelX=pixelY=0;                                                                                                  // Vote for label position by averaging every nth vertex along the line / shape
        for(int sample=0;sample<4;sample++) {
          pixelX+=polygon.get(0,sample*polySize+polySize/2); 
          pixelY+=polygon.get(1,sample*polySize+polySize/2);
        }
        pixelX/=4;
        pixelY/=4;
        anchor[0]=pixelX;
        anchor[1]=pixelY;

      }

      // ...or point

      else {
 
        geoObject.pointGeometry(anchor);
        pixelX=anchor[0];
        pixelY=anchor[1];

      }
      // An anchor of exactly (0,0) is treated as having no position and is skipped, so a real
      // object at the dataset origin is never labelled.
      if(!(pixelX==0&&pixelY==0)) {

        // Transform to screen coordinates and plot

        anchor[0]=pixelX;
        anchor[1]=pixelY;
        // Transforms in place; the anchor array serves as both source and destination.
        datasetToDisplay(anchor,anchor);
        pixelX=anchor[0];
        pixelY=anchor[1];
        if(textAttributeId!=32767) g.drawString(GeoUtils.attributeToString(geoObject,textAttributeId,attributeType),pixelX,pixelY);
        
      }
      
    }
    
  }

}

/*
 * Draws each label from the inherited label source as multi-line text, optionally over a rounded
 * shield and inside a halo. Line offsets are computed once per label and reused for the halo and
 * text passes. Antialiasing is changed only when configured, and restored afterwards to its
 * earlier state.
 */
package prirotor.server.impl;

import java.awt.Color;
import java.awt.Graphics;

import prirotor.GeoIterator;
import prirotor.RaveException;
import prirotor.labeler.TextAccessor;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;

/** Draws text labels on the map with optional halos and shields. */

public final class LabelLayer extends NormalLabelLayer {

  @Override
  protected final boolean isRotated() { return false; }

  LabelLayer(ConfigNode node,MapResources resources) throws Exception {

    super(node,resources);

  }

  @Override
  public final void drawFeatures(Graphics g,GeoIterator i) throws RaveException {

    g.setColor(getTextColor());
    g.setPaintMode();
    getTextAccessor().calculateMetrics(g);
    // Saved before any change so the flag can be restored after the loop.
    boolean antialiasingAvailable=PlatformFacade.hasGraphicsState(g);
    if(isAntialiasingSpecified()) PlatformFacade.setGraphicsFlag(g,isAntialiasing());
    while(getLabels().hasMoreLabels()) {

      LabelData labelData=getLabels().currentLabel();
      int x=labelData.width;
      int y=labelData.height;

      // Paint it
      
      String[] content=Strings.split(labelData.text,'\n');
      int[] xSpacing=new int[content.length];
      int[] ySpacing=new int[content.length];
      final int[] size=new int[2];
      final TextAccessor accessor=getTextAccessor();
      int yPosition=0;
      // Lines are measured bottom-up, so the last line sits at offset 0 and each earlier line
      // moves up by the heights below it: three 12-pixel lines give offsets -24, -12 and 0. Each
      // line is centred in labelData.layer; a width of 100 and a line of 60 give 20.
      for(int line=content.length-1;line>=0;--line) {
        accessor.textSize(content[line],labelData.geoObject,size);
        ySpacing[line]=yPosition;
        yPosition-=size[1];
        xSpacing[line]=(labelData.layer-size[0])/2;
      }
      g.setFont(getTextAccessor().getFont(labelData.geoObject));
          
      // Paint shield behind text if required
            
      if(getShieldColor()!=null) {
        short layer=labelData.layer;
        g.setColor(getShieldColor());
        // The shield reaches 3 pixels past the text on both sides, starting rank pixels above y
        // and spanning rank+2 pixels.
        g.fillRoundRect(x-3,y-labelData.rank,layer+6,labelData.rank+2,5,5);
        g.setColor(Color.gray);
        g.drawRoundRect(x-3,y-labelData.rank,layer+6,labelData.rank+2,5,5);
        g.setColor(getTextColor());
      }

      // Paint halos around text if required as four displaced copies of the total text
      
      if(getHaloColor()!=null) {
        // The halo is four copies shifted one pixel left, right, up and down, drawn before the
        // text so the text lies on top.
        g.setColor(getHaloColor());
        drawLines(g,content,xSpacing,ySpacing,x-1,y);
        drawLines(g,content,xSpacing,ySpacing,x+1,y);
        drawLines(g,content,xSpacing,ySpacing,x,y-1);
        drawLines(g,content,xSpacing,ySpacing,x,y+1);
        g.setColor(getTextColor());
      }

      // Paint text
      
      drawLines(g,content,xSpacing,ySpacing,x,y);

    }
    if(isAntialiasingSpecified()) PlatformFacade.setGraphicsFlag(g,antialiasingAvailable);
  }

  private static void drawLines(Graphics g,String[] content,int[] xSpacing,int[] ySpacing,int x,int y) {

    for(int line=0;line<content.length;line++) g.drawString(content[line],x+xSpacing[line],y+ySpacing[line]);

  }
  
}

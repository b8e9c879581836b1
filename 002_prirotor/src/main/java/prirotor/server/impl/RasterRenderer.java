package prirotor.server.impl;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import prirotor.map.TextAccessors;
import prirotor.misc.ConfigNode;

/**
 * Rasterises geometry from every reader into a gray-level image, where each gray level is a
 * category interned in the palette.
 */
public final class RasterRenderer extends prirotor.server.impl.BaseReader implements GeometrySink {
    
    //the readers used for this rendering (e.g. PriroTorReader, SqlReader, etc.)
    private prirotor.server.impl.Operation[] readers; 
    
    //Maps categories to the gray levels drawn into the image
    private prirotor.server.impl.GeoUtils palette;
    
    //The area filling color to use in uncovered areas
    //The resulting image will be entirely covered in this color, which is not the 
    //same as uncovered area, but should be identifiable none the less
    private String defaultCategory = "-void-";
    
    //The bounds of the image being rendered and the scale from coordinates to pixels
    private double minX, minY, maxX, maxY, scaleX, scaleY;
    
    //If true, the renderer throws ConfigException2 with the current category
    //once all readers are done and that category still covers the entire area.
    //Set through the quickSkip property in config nodes
    private boolean quickSkip = false;
    
    //The current areafilling category
    //Reset each time a geometry is added, and set again only by a polygon
    //that covers the entire area
    private String category = "no category";
    
    /**
     * Only polygonCount is reset per render; the line and point counters keep growing across
     * calls.
     */
    private int polygonCount = 0, polylineCount = 0, pointCount = 0;
    
    private Graphics g;
    
    private final static Logger logger = LogManager.getLogger("com.mivalor.areafiltering.Source");
    
    public RasterRenderer(ConfigNode config, Map<String,Object> nodes)
    throws ConfigException2 {
        super(config.getValue("name", "unnamed"), null);
        
        // Registers itself under its name so other config nodes can refer to it.
        nodes.put(getName(), this);
        
        defaultCategory = config.getValue("defaultCategory", defaultCategory);
        quickSkip = config.getValue("quickSkip", quickSkip);
        
        ConfigNode[] xml = config.getSubNodes();
        readers = new prirotor.server.impl.Operation[xml.length];
        int nextReader = 0;
        for(ConfigNode x : xml) {
            // Only SQLReader and PriroTorReader sub-nodes are accepted; any other name aborts
            // construction.
            readers[nextReader] = 
                x.getName().equals("SQLReader") ? new SqlGeometryReader(x) : 
                x.getName().equals("PriroTorReader") ? new PriroTorReader(x) :
                null                    
                ;
            if (readers[nextReader]==null)
                throw new ConfigException2("Unknown reader in source, " + x.getName());
            nextReader++;
        }
    }
    
    public RasterRenderer(String name, String defaultCategory, boolean quickSkip,
    prirotor.server.impl.Operation[] readers) throws ConfigException2 {
        super(name, null);
        this.defaultCategory = defaultCategory;
        this.quickSkip = quickSkip;
        this.readers = readers;
    }
    
    public final TextAccessors createAccessors(Envelope2 area, int width, int height, String toCRS)
    throws ConfigException2 {
        long then = System.currentTimeMillis();
        // The gray level is stored in all three channels, so toTextAccessors can read it back from
        // the low byte of each pixel.
        BufferedImage bim = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        g = bim.getGraphics();
        
        palette = new GeoUtils();
        // The default category is interned first and fills the whole image, so uncovered pixels
        // carry its level.
        int defaultCatByte = palette.addString(defaultCategory);
        g.setColor( new Color(defaultCatByte, defaultCatByte, defaultCatByte) );
        g.fillRect(0, 0, width, height);
        category = defaultCategory;
        minX = area.x;
        minY = area.y;
        maxX = area.getMaxX();
        maxY = area.getMaxY();
        // Pixels per coordinate unit, e.g. 256 pixels over an area 1000 units wide gives 0.256.
        scaleX = ((double)width) / area.width;
        scaleY = ((double)height) / area.height;
        
        then = System.currentTimeMillis();
        //for all readers, process the area
        
        polygonCount = 0;
        for (prirotor.server.impl.Operation r : readers) r.apply(area, this);
        
        // Reference comparison: the field is only ever set to this same literal, so interning
        // makes it work, but an equal string built at runtime would not match.
        if (quickSkip && category!="no category")
            throw new SkipException(category);
        
        then = System.currentTimeMillis();
        prirotor.map.TextAccessors toReturn = toTextAccessors(bim, width, height);
        // Dropping the graphics and palette stops the add methods from working outside
        // createAccessors.
        g = null;
        palette = null;
        then = System.currentTimeMillis() - then;
        logger.trace("Made raster after reading in " + then + "ms");
        return toReturn;
    }

    public final void addLineStrings(ArrayList<double[]> xss, ArrayList<double[]> yss, String category) {
        
        // When this returns true the outer ring is skipped and nothing is drawn.
        boolean no_crossings = GeoUtils.isRectDisjointFromPolygon(
            minX, minY, maxX, maxY, xss.get(0), yss.get(0));
        
        if (no_crossings) 
            return;
        
        // Any drawn polygon clears the covering category unless it proves to cover the whole area
        // below.
        this.category = "no category";
        
        boolean cutsIn = false;
        double[] xs = xss.get(0);
        double[] ys = yss.get(0);
        
        //condition 1, does the ring cut in on the area?
        //that is, if the lower corner of the area is within the ring
        //and no edge of the ring crosses the edges of the area
        if (GeoUtils.pointInPolygon(minX, minY, xs, ys)) {
            // Starts from the last vertex so the first edge checked is the closing edge of the
            // ring.
            double x = xs[xs.length - 1];
            double y = ys[xs.length - 1];
            boolean edgeFound = false;
            for (int i = 0; i < xs.length; i++) {
                double x2 = xs[i];
                double y2 = ys[i];
                edgeFound |= GeoUtils.segmentsIntersect(x, y, x2, y2, minX, minY, maxX, minY)
                                ||  GeoUtils.segmentsIntersect(x, y, x2, y2, maxX, minY, maxX, maxY)
                                ||  GeoUtils.segmentsIntersect(x, y, x2, y2, maxX, maxY, minX, maxY)
                                ||  GeoUtils.segmentsIntersect(x, y, x2, y2, minX, maxY, minX, minY);
                if (edgeFound) break;
                x = x2;
                y = y2;
            }
            
            cutsIn = !edgeFound;
        }
        
        boolean rightHoles = false;
        //condition 2, do all holes in the ring count as holes?
        if (cutsIn) {
            rightHoles = true;
            for (int i = 1; i < xss.size(); i++) {
                
                // Every hole must also pass this test; a single failing hole disqualifies the
                // polygon.
                if (!GeoUtils.isRectDisjointFromPolygon(
                        minX, minY, maxX, maxY, xss.get(i), yss.get(i))) {
                
                    rightHoles = false;
                    break;
                }
            }
        }
        
        
        if (cutsIn && rightHoles)
            this.category = category;
        
        polygonCount++;
        // Starts at one slot per ring for the trailing return points written below, then adds each
        // ring's vertices plus a closing point for open rings.
        int count = xss.size();
        int catByte = palette.addString(category);
        g.setColor( new Color(catByte, catByte, catByte) );
        for (int i = 0; i < xss.size();i++) {
            
            double[] x = xss.get(i);
            double[] y = yss.get(i);
            
            count += x.length;
            if (x[0]!=x[x.length-1] || y[0]!=y[y.length-1]) count++;
        }
        int[] xs2 = new int[count];
        int[] ys2 = new int[count];
        
        int pos = 0;
        for (int i = 0; i < xss.size(); i++) {
            double[] x = xss.get(i);
            double[] y = yss.get(i);
            
            int starter = pos;
            for (int c = 0; c < x.length; c++) {
                xs2[pos] = (int) Math.round((x[c] - minX) * scaleX);
                ys2[pos] = (int) Math.round((y[c] - minY) * scaleY);
                pos++;
            }

            // Open rings get their first point repeated so each ring is closed inside the shared
            // point array.
            if (x[0]!=x[x.length-1] || y[0]!=y[y.length-1]) {
               xs2[pos] = xs2[starter];
               ys2[pos] = ys2[starter];
               pos++;
            }
            
            //the trailing slots lead back to the start of each ring
            xs2[xs2.length - 1 - i] = xs2[starter];
            ys2[ys2.length - 1 - i] = ys2[starter]; 
            
        }
        // All rings go into one polygon; with the default even-odd rule, holes come out unfilled.
        g.fillPolygon(xs2, ys2, count);
    }
    
    /**
     * Add a polyLine to this handler.
     * E.g. for canvas: draw a thick stroke, for merge handler: construct a Merge Geometry
     * @param xs - an array of x coordinates
     * @param ys - an array of y coordinates such that the pair (xs[i], ys[i]) describe a point
     * @property lineWidth - the width in nominal units to draw the resulting line
     * @property category - the category that the line represents
     */
    public final void addRings(
        final double[] xs, final double[] ys, double lineWidth, String category) {
        
        this.category = "no category";
        polylineCount++;
        int catByte = palette.addString(category);
        g.setColor( new Color(catByte, catByte, catByte) );
        int[] xs2 = new int[xs.length];
        int[] ys2 = new int[xs.length];
        for (int i = 0; i < xs.length; i++) {
            xs2[i] = (int) Math.round((xs[i] - minX) * scaleX);
            ys2[i] = (int) Math.round((ys[i] - minY) * scaleY);
        }
        
        // The width is doubled before scaling, and only scaleY is used, so x and y are assumed to
        // have equal scale.
        lineWidth = lineWidth * 2;
        int width = (int) (lineWidth*scaleY + 0.5d);
        ((Graphics2D) g).setStroke(new BasicStroke(width,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND));
        g.drawPolyline(xs2, ys2, ys2.length);
    }
    
    /**
     * Add a point to this handler
     * E.g. for canvas: draw a pixel, for merge handler: construct a Merge Geometry
     * 
     * @param x - the x coordinate of the point
     * @param y - the y coordinate of the point
     * @property pointScale - the width in nominal units to draw the resulting point
     * @property category - the category that the point represents
     */
    public final void addPoint(
        double x, double y, double pointScale, String category) {
        
        // Points outside the area are dropped before they can reset the covering category.
        if (x < minX || y < minY || x > maxX || y > maxY) return;
        this.category = "no category";
        pointCount++;
        int x2 = (int) Math.round((x - minX) * scaleX);
        int y2 = (int) Math.round((y - minY) * scaleY);
        // The stroke diameter is pointScale*2 in pixels; a zero-length round-capped polyline draws
        // a dot.
        int width = (int) (pointScale*2*scaleY + 0.5d);
        ((Graphics2D) g).setStroke(new BasicStroke(width,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND));
        int[] xs = new int[] {x2, x2};
        int[] ys = new int[] {y2, y2};
        
        int catByte = palette.addString(category);
        g.setColor( new Color(catByte, catByte, catByte) );
        
        g.drawPolyline(xs, ys, xs.length);
    }

    private TextAccessors toTextAccessors(BufferedImage bim, int width, int height) {
        int[] rgbs = new int[width * height]; 
        bim.getRGB(0, 0, width, height, rgbs, 0, width);
        TextAccessors toReturn = new TextAccessors(width, height, palette);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                toReturn.setCell(x, y, (byte) rgbs[x + (y * width)]);
        return toReturn;
    }
}

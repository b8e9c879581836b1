/*
 * Draws each feature from an iterator in a plain debug color chosen per feature, so that
 * neighbouring features can be told apart. The constructor reads its settings, may bind a color
 * attribute, and fills a 36-entry palette. paintFeatures walks the iterator and copies the
 * transformed points into reusable int buffers. It then derives a color key from a running
 * counter, the upper part of the feature id, or an attribute value, and draws a marker, polyline
 * or filled polygon according to the geometry type.
 */
package prirotor.map;

import java.awt.Color;
import java.awt.Graphics;

import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.misc.ConfigNode;
import prirotor.webmap.internal.AttributeTable;
import prirotor.webmap.internal.ConfigStyles;
import prirotor.webmap.internal.FeatureLayer;
import prirotor.webmap.internal.GeometrySink;
import prirotor.webmap.internal.MapException;
import prirotor.webmap.internal.MapException2;
import prirotor.webmap.internal.RaveIterator;
import prirotor.webmap.internal.Schema;

public class DebugLayer extends FeatureLayer {
	private Color color;
	private AttributeTable colorTable;
	/**
	 * These coordinate buffers are reused across features. They start at 200 entries and are
	 * replaced by larger arrays only when a feature has more points; they never shrink.
	 */
	private int xs[]=new int[200];
	private int ys[]=new int[200];
	private int pointCount=0;
	private int colorAttributeType;
	private short colorAttributeIndex=32767; // 32767: no color attribute
	private boolean useTileColors=false;
	private boolean xorMode=false;

	public DebugLayer(ConfigNode node, MapResources resources)
	   throws RaveException, MapException, MapException2 {

		super(node,resources);
		useTileColors=node.getValue("tileColors",useTileColors);
		xorMode=node.getValue("xor",xorMode);
		color=ConfigStyles.parseColor(node.getValue("color","0 0 0"));
		colorTable=new AttributeTable(color);
		if(node.hasValue("colorAttribute")){
			colorTable.bind(dataset.getClassByName(className),node.getValue("colorAttribute"));
			
			// The index and type code saved here let paintFeatures read the attribute for each
			// feature without looking it up by name again.
			String attribName=node.getValue("colorAttribute");
			Schema schema=dataset.getClassByName(className);
			colorAttributeIndex=schema.attributeIndex(attribName);
			Schema schemaColumn=schema.columnSchema(colorAttributeIndex);
			// 13: string attribute
			colorAttributeType=schemaColumn.isString()?13:schemaColumn.dataType();
		}
		// The palette has 3×4×3 = 36 colors, stored at keys 0..35 in loop order. Red is 0, 120 or
		// 240, green is 0, 80, 160 or 240, and blue is 0, 120 or 240. For example, key 5 is r=0,
		// g=1, b=2, which gives (0,80,240).
		int c=0;
		for(int r=0;r<3;++r){
			for(int g=0;g<4;++g){
				for(int b=0;b<3;++b){
					colorTable.setValue(c++,new Color(r*120,g*80,b*120));
				}				
			}
		}
	}
	
	public final void paintFeatures(Graphics g,RaveIterator iterator)
	   throws RaveException{

		// In XOR mode the default color becomes the XOR alternate from the start; otherwise it is
		// the paint color until the first feature sets its own.
		Color c = (Color) colorTable.defaultValue;
		if(xorMode){
			g.setXORMode(c);
		}else{
			g.setPaintMode();
			g.setColor(c);
		}
		GeometrySink sink = iterator.createOutput();
		PointArray points = new PointArray();
		// Counts drawn features that have at least one point. It serves as the color key when
		// neither tile nor attribute coloring applies.
		int c2 = 0;
		Schema sc = iterator.getClassRef();
		int shapeType = sc.geometryType;
		while(iterator.fill(sink)) {
			sink.fillPoints(points);
			transformArray(points);
			int pc = points.size();
			if(pc != 0){						
				// The buffers grow to the exact point count, so xs and ys may be longer than pc.
				// The draw calls pass points.size(), so the stale entries past pc are ignored.
				if(xs.length < pc){
					xs = new int[pc];
					ys = new int[pc];
				}
				pointCount = pc;
				for(int i = 0; i < pc; i++){
					xs[i] = points.getX(i);
					ys[i] = points.getY(i);
				}
	
				int colorKey=c2;
				if(useTileColors){
					// The upper 32 bits of the feature id pick the color, so all features that
					// share those bits share a color.
					colorKey=(int)(sink.featureId()>>32);
				}else if(colorAttributeIndex!=32767){
					// key by the attribute's data type; unknown types give -1
					switch(colorAttributeType){
					case 0:colorKey=sink.attribute(colorAttributeIndex).getInt();break;
					case 2:colorKey=sink.attribute(colorAttributeIndex).getShort();break;
					case 4:colorKey=sink.attribute(colorAttributeIndex).getByte();break;
					case 12:colorKey=sink.attribute(colorAttributeIndex).getShort();break;
					case 13:colorKey=sink.attribute(colorAttributeIndex).getString().hashCode();break;
					default:colorKey=-1;break;
					}
				}
				// Folds bits 5..9 into the low five bits and keeps 0..31, so negative keys such as
				// -1 or string hash codes also land in range. For example, 37: 37>>5=1, 37^1=36,
				// 36&31=4. And -1: -1^-1=0.
				colorKey=(colorKey^(colorKey>>5))&31; // scramble color choice
				 c = (Color) colorTable.getValue(colorKey);
				if(xorMode){
					g.setXORMode(c);
				}else{
					g.setColor(c);
				}
				
				
				if(pointCount != 0){
					// Geometry codes outside 1..9 draw nothing, but c2 still advances.
					switch(shapeType){
					    // points
					    case 1:
					    case 4:
					    // Point types draw a 6×6 outline square centered on the first point only.
					    case 7: g.drawRect(xs[0] - 3, ys[0] - 3, 6, 6); break;
					    // lines
					    case 2:
					    case 5:
					    case 8: g.drawPolyline(xs, ys, points.size()); break;
					    // polygons
					    case 3:
					    case 6:
					    case 9: g.fillPolygon(xs, ys, points.size()); break;
					
						}
					c2++;
				}
			}		
		}					
	}
}

package prirotor.webmap.internal;

import java.awt.Graphics;

import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;

/**
 * This layer displays the labels of features stored in a dataset.
 * <p>
 * The labels are placed at the feature's point, or at an averaged point of
 * its geometry for other shape types.
 * </p>
 */
public final class TextLayer extends FeatureLayer {
	private NamedColor color = ConfigStyles.defaultColor;
	/**
	 * 32767 (Short.MAX_VALUE) is used as the sentinel for no text attribute.
	 */
	private short textAttributeIndex = 32767;
	private short textAttributeKey;
	private NamedFont font = ConfigStyles.defaultFont;
	
	/**
	 * Creates a new TextLayer.
	 * 
	 * <dl>
	 * <dt>
	 * Configuration Attributes</dt>
	 * <dd>
	 * <dl>
	 * <dt>textAttribute
	 * </dt>
	 * <dd>The name of the attribute used to display the label. Required.</dd>
	 * <dt>font</dt>
	 * <dd>
	 * The font that is used by the TextLayer to display text, resolved through ConfigStyles. (optional)</dd>
	 * <dt>color</dt>
	 * <dd>
	 * Specifies the color of the text, resolved through ConfigStyles. (optional)</dd>
	 * </dl>
	 * </dd></dl>
	 * 
	 * @param node
	 *            The configuration node of the layer.
	 * @param e
	 *            The map resources.
	 */
	TextLayer(ConfigNode node, MapResources e) throws RaveException, MapException, MapException2 {
		super(node, e);
		
		color = ConfigStyles.resolve(node, "color", e, color);
		font = ConfigStyles.resolve(node, "font", e, font);
		
		if (node.hasValue("textAttribute")) {
			textAttributeIndex = dataset.getClassByName(className).indexOf(node.getValue("textAttribute"));
			textAttributeKey = WebMapUtils.getColumnType(
					dataset.getClassByName(className),textAttributeIndex);
		}
		
		// Construction fails unless textAttribute produced an index other than the sentinel.
		if(textAttributeIndex == 32767)
			throw new MapException2("textAttribute must be specified in a TextLayer");
	}
	
	/**
	 * Paints labels of the features of this Layer.
	 */
	public final void paintFeatures(Graphics g, RaveIterator iterator) throws RaveException {
		g.setColor(color.color);	g.setPaintMode();
		g.setFont(font.font);
		
		Schema sc = iterator.getClassRef();
		// Shape types 1 and 4 are read as a single point; all others are labelled at the averaged
		// point of their vertices, sampled the same way as in PointLayer.
		boolean usePoints = sc.shapeType != 1 && sc.shapeType != 4;
		GeometrySink buffer = iterator.createOutput();
		int[] coord = new int[2];
		PointArray pa = usePoints ? new PointArray() : null;
		
		while (iterator.fill(buffer)) {
			int px, py;
			
			if (usePoints) {
				int sx = 0, sy = 0;
				
				buffer.fillPoints(pa);
				
				if (pa.size() == 0) continue;
				int skip = pa.size() / 5;
				
				for(int t=0;t<4;t++) {
					sx += pa.get(0, t*skip + skip/2);
					sy += pa.get(1, t*skip + skip/2);
				}
				
				px = sx / 4;
				py = sy / 4;
				
				coord[0] = px;
				coord[1] = py;
			}
			else {
				buffer.fillInts(coord);
				px = coord[0];
				py = coord[1];
			}
			
			// A label at dataset origin 0,0 is treated as missing and skipped.
			if (px == 0 && py == 0) continue;
			
			coord[0] = px;
			coord[1] = py;
			toDisplay(coord, coord);
			
			px = coord[0];
			py = coord[1];
				
			if (textAttributeIndex != 32767) {
				String s = WebMapUtils.getValueAsString(buffer, (short)textAttributeIndex, textAttributeKey);
				g.drawString(s, px, py);
			}
		}
	}
}

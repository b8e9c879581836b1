package prirotor.webmap.internal;

import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

import prirotor.PointArray;
import prirotor.misc.CoordinateTransformer;
import sun.reflect.ReflectionFactory;

/**
 * House numbers placed along a line by the layer's LabelPlacer2, which keeps the box of each label
 * it draws so that later labels do not cover it.
 */
public class HouseNumberLabelTest {

	/**
	 * A house number layer showing its dataset one to one; the layer is made without its config and
	 * dataset, which placing a label does not use.
	 */
	private static HouseNumberLayer layer() throws Exception {
		HouseNumberLayer layer = (HouseNumberLayer) ReflectionFactory.getReflectionFactory()
				.newConstructorForSerialization(HouseNumberLayer.class, Object.class.getDeclaredConstructor())
				.newInstance();
		layer.coordinateTransformer = new CoordinateTransformer() {
			public void dataset2display(int[] origin, int[] converted) {
				converted[0] = origin[0];
				converted[1] = origin[1];
			}
			public void display2dataset(int[] origin, int[] converted) {
				dataset2display(origin, converted);
			}
			protected void reset() {
			}
		};
		return layer;
	}

	@Test
	public void theBoxOfALabelOnASlopedLineLiesOverItsText() throws Exception {
		BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 200, 200);
		g.setColor(Color.black);
		g.setFont(new Font("SansSerif", Font.PLAIN, 20));
		LabelPlacer2 placer = new LabelPlacer2(null, 7, 4);
		placer.fontMetrics = g.getFontMetrics();
		placer.offset = 0;
		// a street going down to the right on the screen
		PointArray street = new PointArray(2, 0);
		street.add(40, 40);
		street.add(160, 160);
		placer.placeAtMiddle(street, layer());
		placer.drawAlongLeft(g, "Main");

		// the middle of the text drawn
		long x = 0, y = 0, n = 0;
		for (int i = 0; i < 200; i++) {
			for (int j = 0; j < 200; j++) {
				if ((image.getRGB(i, j) & 0xff) < 128) {
					x += i;
					y += j;
					n++;
				}
			}
		}
		assertTrue("no text drawn", n > 0);
		int[] box = (int[]) placer.placedBoxes.elements[0];
		double dx = (box[0] + box[2]) / 2.0 - x / n, dy = (box[1] + box[3]) / 2.0 - y / n;
		String where = "text at " + x / n + "," + y / n + ", box " + box[0] + "," + box[1] + " to " + box[2] + "," + box[3];
		assertTrue(where, Math.sqrt(dx * dx + dy * dy) < placer.fontMetrics.getHeight() / 2);
	}
}

/*
 * Draws map labels with a HersheyFont stroke font loaded from a font resource. The constructor
 * sizes the font from the node, either scaled from an AWT font size for "LabelLayer" nodes or from
 * explicit fontWidth/fontHeight. It fetches the font through a cache kept in MapResources. prepare
 * asks the inherited labeler for a label job and stores it with setLabels. drawFeatures, called
 * from the base draw, walks that job and strokes each label, optionally with a halo or a shield,
 * before the base class detaches the job.
 */
package prirotor.server.impl;

import prirotor.webmap.internal.HersheyFont;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.net.MalformedURLException;
import java.util.Vector;

import prirotor.GeoIterator;
import prirotor.RaveException;
import prirotor.map.MapComponent;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;

/**
 * An implementation of LabelLayer that uses the HersheyFont
 * package to draw labels.
 */

public final class HersheyLabelLayer extends AbstractLabelLayer {

	private final HersheyFont hersheyRenderer;

	private final float fontWidth;
	private final float fontHeight;

	private final boolean rotated;

	// Hersheyfont-only properties
	private final String hersheyFontName;
	private final Float hersheyFontWidth;
	private final Float hersheyHeight;


	HersheyLabelLayer(final ConfigNode node, final MapResources resources)
	throws Exception {

		super(node, resources);

		this.rotated = node.getValue("rotated", false);

		String fontUrl;

		if (node.getName().equals("LabelLayer")) {

			final Font font = StyleParser.getFont(node, "font", (Font) null);

			hersheyFontName = node.getValue("hersheyFont", (String) null);

			// -1 marks a missing key, and the field then stays null so getSize-based sizing
			// applies.
			final float value2 = node.getValue("hersheyFontWidth", (float) -1);
			hersheyFontWidth = (value2 == -1) ? null : new Float(value2);

			final float value3 = node.getValue("hersheyHeight", (float) -1);
			hersheyHeight = (value3 == -1) ? null : new Float(value3);

			fontUrl = (hersheyFontName != null) ?
				hersheyFontName : "/prirotor/res/futural.jhf";

			// When no Hershey size is given, the AWT font size is scaled; for example, size 20
			// gives width 0.6 and height 0.7.
			final int fontSize = font.getSize();

			fontWidth = (hersheyFontWidth != null) ?
				hersheyFontWidth : fontSize * 0.03f;

			fontHeight = (hersheyHeight != null) ?
				hersheyHeight : fontSize * 0.035f;

		} else {

			// For other node names, "font" names the Hershey font resource directly.
			fontUrl = node.getValue("font");

			fontWidth = node.getValue("fontWidth", (float) 0.5);
			fontHeight = node.getValue("fontHeight", (float) 0.5);

			hersheyFontName = null;
			hersheyFontWidth = null;
			hersheyHeight = null;
		}

		hersheyRenderer = loadHersheyFont(fontUrl, node, resources);
	}


	private static HersheyFont loadHersheyFont(final String fontUrl, final ConfigNode node,
			final MapResources resources)
	throws MalformedURLException {


		// The font list in MapResources is shared by all layers of those resources and is created
		// on first use.
		if (resources.pendingResources == null) {
			resources.pendingResources = new Vector<HersheyFont>();
		}

		final Vector<HersheyFont> v = resources.pendingResources;

		// Fonts are matched by their unresolved name, so two layers naming the same path share one
		// HersheyFont instance.
		for (int i = 0; i < v.size(); ++i) {
			if (v.elementAt(i).name.equals(fontUrl)) {
				return v.elementAt(i);
			}
		}

		// not loaded yet:
		final Url path = Url.parsePath(node.absolutePath(fontUrl));
		final HersheyFont font = new HersheyFont(StyleParser.toUrl(path));

		font.name = fontUrl;
		v.addElement(font);

		return font;
	}


	@Override
	public final void prepare(final boolean intermediate, final boolean full,
			final MapComponent mapComponent)
	throws Exception {

		// The old job is cleared first, so an early return below leaves no labels and draw does
		// nothing.
		setLabels(null);
		detailLevel = -1;

		super.prepare(intermediate, full, mapComponent);

		try {
			final GeoIterator it = currentIterator();

			if ((intermediate && !isIntermediateVisible()) || (it == null)) {

				setRepaintPending(false);
				return;
			}

			// The shared font instance may have been resized by another layer, so this layer's
			// size is set again before metrics are taken.
			hersheyRenderer.height = fontHeight;
			hersheyRenderer.width = fontWidth;

			getTextAccessor().calculateMetrics(mapComponent.getComponent().getGraphics());

			setLabels(getLabeler()
					.createJob(it,
							getTextAccessor(),
							getPlacement(),
							this.updateLevel(),
							getTransformer(),
							this.rotated, this.getSubPriorityId(),
							this.getSubPriorityFactor())
					);

		} catch (final Exception e) {
			// Any failure is rethrown as an Error carrying the message, or "Unknown" when the
			// message is null.
			throw new Error((e.getMessage() == null) ? "Unknown" : e.getMessage());
		}
	}

	@Override
	public final void drawFeatures(final Graphics graphics, final GeoIterator it)
	throws RaveException {

		graphics.setColor(getTextColor());
		graphics.setPaintMode();

		// The size is set again here because another layer sharing this font may have changed it
		// since prepare.
		hersheyRenderer.height = fontHeight;
		hersheyRenderer.width = fontWidth;

		if (rotated) {

			hersheyRenderer.direction = 1;
			hersheyRenderer.alignment = 0;

			while (getLabels().hasMoreLabels()) {

				final LabelData label = getLabels().currentLabel();

				// Labels whose visible flag is set are skipped.
				if (label.visible) {
					continue;
				}

				final String string = label.text;
				// The angle is the label's flags divided by 10; for example, flags of 450 give an
				// angle of 45.
				hersheyRenderer.angle = label.flags / 10;

				if (getHaloColor() != null) {

					graphics.setColor(getHaloColor());

					// The halo is drawn as four copies offset one pixel left, right, up and down,
					// in the halo color, and the text is then drawn over them.
					hersheyRenderer.drawString(string, label.width - 1, label.height, graphics);
					hersheyRenderer.drawString(string, label.width + 1, label.height, graphics);
					hersheyRenderer.drawString(string, label.width, label.height - 1, graphics);
					hersheyRenderer.drawString(string, label.width, label.height + 1, graphics);

					graphics.setColor(getTextColor());
				}

				hersheyRenderer.drawString(string, label.width, label.height, graphics);
			}

		} else {

			hersheyRenderer.direction = 3;
			hersheyRenderer.alignment = 1;
			hersheyRenderer.angle = 0;

			while (getLabels().hasMoreLabels()) {

				final LabelData label = getLabels().currentLabel();
				final String string = label.text;

				final int x = label.width;
				// Unrotated labels are drawn 3 pixels below the label's stored y.
				final int y = label.height + 3;

				if (getShieldColor() != null) {

					final Rectangle rect =
						hersheyRenderer.getBounds(string, label.width, label.height, graphics);

					final int xw = rect.width;
					final int yh = rect.height;

					graphics.setColor(getShieldColor());
					// The shield pads the text bounds by 3 pixels on the left, 6 pixels wider and
					// 2 taller, and is raised by the label's rank. For example, with x=100, y=53,
					// rank 0 and 40x12 bounds, the shield is at (97,50) with size 46x14.
					graphics.fillRoundRect(x-3, y-3-label.rank, xw+6, yh+2,5,5);
					graphics.setColor(Color.gray);
					graphics.drawRoundRect(x-3, y-3-label.rank, xw+6, yh+2,5,5);

					graphics.setColor(getTextColor());
				}

				if (getHaloColor() != null) {

					graphics.setColor(getHaloColor());

					hersheyRenderer.drawString(string, x - 1, y, graphics);
					hersheyRenderer.drawString(string, x + 1, y, graphics);
					hersheyRenderer.drawString(string, x, y - 1, graphics);
					hersheyRenderer.drawString(string, x, y + 1, graphics);

					graphics.setColor(getTextColor());
				}

				hersheyRenderer.drawString(string, x, y, graphics);
			}
		}
	}
}

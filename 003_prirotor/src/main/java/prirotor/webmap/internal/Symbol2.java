/*
 * Map marker that draws an image symbol at a geographic point. It can also draw a label, a
 * highlight frame, a ring of blobs and a floating text pane. It is parsed from command tokens,
 * optionally overriding an existing symbol, and it queues its image with the map's loader at
 * construction. Image lookup is retried on each draw and getBounds until both the main and the
 * mini image have resolved. It can export itself back to script form.
 */
package prirotor.webmap.internal;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import prirotor.RaveException;
import prirotor.misc.CoordinateTransformer;

public final class Symbol2 extends CustomSymbol implements MapItem {

	private static final int TEXT_PADDING = 2;

	private final String id;
	private String label;
	public float scale = 0.5f;

	private final MapView2 mapContext;
	private final LayerSettings style;

	private boolean selected = false;
	/**
	 * Set through setFlags and drawn as a blob ring. It is separate from the inherited highlighted
	 * flag, which drives the frame and the text pane.
	 */
	private boolean highlighted2 = false;
	private String text2;

	private String imageUrl;
	/**
	 * Volatile so draw and getBounds can skip the synchronized loadImages once both images are
	 * done.
	 */
	private volatile boolean imageLoaded = false;
	private volatile boolean miniImageLoaded = false;
	private volatile boolean loaded = false;
	private boolean widthSet = true;
	private boolean heightSet = true;

	/**
	 * Creates a symbol using properties from <code>sourceItem</code>, updated by <code>tokenizer</code>. If both <code>sourceItem</code> and <code>tokenizer</code> is missing
	 * required properties, throws RaveException.
	 *
	 * @param id id
	 * @param tokenizer tokens
	 * @param sourceItem source item
	 * @param mapContext map context
	 * @param style style
	 * @throws RaveException if both <code>sourceItem</code> and <code>tokenizer</code> is missing required properties
	 */
	public Symbol2(final String id, final CommandTokenizer tokenizer, final MapItem sourceItem, final MapView2 mapContext, final LayerSettings style) throws RaveException {
		this.id = id;
		this.mapContext = mapContext;
		this.style = style;

		// When overriding a symbol, each token is optional and falls back to the source's value,
		// in this order: x, y, image, label, text, hotspot x, hotspot y, scale. Scale is not
		// copied; without a token it stays 0.5.
		if (sourceItem instanceof Symbol2) {
			final Symbol2 symbol = (Symbol2)sourceItem;
			// Read and override settings
			setPosition(tokenizer.hasValue() ? tokenizer.nextDouble() : symbol.getX(),
					tokenizer.hasValue() ? tokenizer.nextDouble() : symbol.getY());
			// The parent is passed to readSizes only when a new image is given, so its hotspot
			// carries over to the new icon.
			final boolean saveImageUrl = tokenizer.hasValue();
			text2 = saveImageUrl ? tokenizer.nextString() : symbol.text2;
			label = tokenizer.hasValue() ? tokenizer.nextString() : symbol.label;
			this.text = tokenizer.hasValue() ? tokenizer.nextString() : symbol.text;
			readSizes(tokenizer, saveImageUrl ? symbol : null);
			// The selected and highlighted2 flags are copied from the source symbol.
			setFlags(symbol.selected, symbol.highlighted2);
			readScale(tokenizer);
		} else {
			try {
				// For a new symbol x and y are required. A missing or malformed number is reported
				// as a RaveException.
				setPosition(tokenizer.nextDouble(), tokenizer.nextDouble());
			} catch (NumberFormatException ignore) {
				throw new RaveException("New object required properties are missing! Required properties: x, y.");
			}

			text2 = tokenizer.hasValue() ? tokenizer.nextString() : "";
			label = tokenizer.hasValue() ? tokenizer.nextString() : "";
			text = tokenizer.hasValue() ? tokenizer.nextString() : "";
			readSizes(tokenizer, null);
			readScale(tokenizer);
		}


		// The image is queued now so it may already be loaded by the first draw.
		imageUrl = mapContext.resolve(text2);
		this.mapContext.imageLoader.load(imageUrl);
	}

	private void readScale(final CommandTokenizer tokenizer) {
		scale = tokenizer.hasValue() ? (float)tokenizer.nextDouble() : scale;
	}

	/**
	 * The "width" and "height" tokens are read as the hotspot x and y. When a token is missing,
	 * the parent's current image offset is used, or 0 if the parent has no image.
	 */
	private void readSizes(final CommandTokenizer tokenizer, final Symbol2 parent) {
		final boolean hasWidth = tokenizer.hasValue();
		// When there is no token and no parent, widthSet becomes false and hotspotX is left
		// unchanged.
		widthSet = hasWidth || (parent != null && parent.widthSet);
		// Copy hotspot from current image if changing icon
		if (widthSet) {
			hotspotX = hasWidth ? tokenizer.nextInt() : (parent.image == null ? 0 : parent.image.symbol.getOffsetX());
			if (image != null) { image.setOffsetX(hotspotX); }
		}

		final boolean hasHeight = tokenizer.hasValue();
		heightSet = hasHeight || (parent != null && parent.heightSet);
		if (heightSet) {
			hotspotY = hasHeight ? tokenizer.nextInt() : (parent.image == null ? 0 : parent.image.symbol.getOffsetY());
			if (image != null) { image.setOffsetY(hotspotY); }
		}
	}

	public final void draw(final Graphics g, final CoordinateTransformer trans) {
		if (!loaded) { loadImages(); }

		final int width;
		final int height;

		if (getImage() == null) {
			// 14x14 matches the placeholder cross box drawn below.
			width = 14; height = 14;
		} else {
			// Image.getWidth(null) returns -1 while the size is unknown; abs turns that into 1.
			width = Math.abs(getImage().getWidth(null));
			height = Math.abs(getImage().getHeight(null));
		}

		//<editor-fold defaultstate="collapsed" desc="Calculate offset">
		// display position of the symbol
		final int[] offset = new int[2];
		trans.geo2display(new double[]{ getX(), getY() }, offset);

		// adjust padding
		offset[0] += width / 2;
		offset[1] += height / 2;

		//<editor-fold defaultstate="collapsed" desc="Adjust offset using hotspot">
		offset[0] -= (getCurrentImage() == null ? 0 : getCurrentImage().symbol.getOffsetX());
		offset[1] -= (getCurrentImage() == null ? 0 : getCurrentImage().symbol.getOffsetY());
		//</editor-fold>
		//</editor-fold>

		// Draw image symbol
		if (getImage() == null) {
			// The red-cross box is drawn only once the lookup has finished without a usable image.
			// While the image is still loading, nothing is drawn.
			if (imageLoaded) {
				g.setColor(Color.white);
				g.fillRect(offset[0] - 7, offset[1] - 7, 13, 13);
				g.setColor(Color.gray);
				g.drawRect(offset[0] - 7, offset[1] - 7, 13, 13);
				PlatformSpecifics.setAntialias(g, true);
				g.setColor(Color.red);
				g.drawLine(offset[0] - 7 + 3, offset[1] - 7 + 3, offset[0] + 7 - 4, offset[1] + 7 - 4);
				g.drawLine(offset[0] + 7 - 4, offset[1] - 7 + 3, offset[0] - 7 + 3, offset[1] + 7 - 4);
				PlatformSpecifics.setAntialias(g, false);
			}

		} else {
			g.drawImage(getImage(), offset[0] - width / 2, offset[1] - height / 2, mapContext.imageObserver);
		}

		// Write label as text above or below the symbol
		if (textVisible && !WebMapUtils.isNullOrEmpty(label)) {
			// With showOutline, the label is drawn as a boxed tooltip above the image; otherwise
			// it goes below.
			if (style.showOutline) {
				centeredTooltip(g, style, label, offset[0], offset[1] - height / 2);
			} else {
				centeredText(g, style, label, offset[0], offset[1] + height / 2);
			}
		}

		// Draw faded blue frame around the highlighted symbol
		if (highlighted && style.showLabels) {
			g.setColor(PlatformSpecifics.createColor(0, 0, 180, 51));
			// Frame one pixel outside the image, in blue at alpha 51.
			g.drawRect(offset[0] - width/2 - 1, offset[1] - height/2 - 1, width + 1, height + 1);
		}

		// If selected or highlighted, show/update the title pane
		if (!WebMapUtils.isNullOrEmpty(text) && hasLabel()) {
			// A selected symbol uses the map's shared pending pane, while a highlighted one uses
			// the current pane.
			InfoPane field = getLabelField();
			field.textPane.setText(text);

			field.textPane.setBackground(style.labelHaloColor);
			field.textPane.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createLineBorder(style.labelColor),
					BorderFactory.createEmptyBorder(0, 5, 0, 0)));

			final SimpleAttributeSet attr = new SimpleAttributeSet();
			StyleConstants.setForeground(attr, style.highlightColor);
			final StyledDocument doc = field.textPane.getStyledDocument();
			// The highlight colour is applied to every character of the pane's text.
			doc.setCharacterAttributes(0, doc.getLength(), attr, false);

			// The pane sits 2 pixels right of and below the image's bottom-right corner.
			final int x = offset[0] + width / 2 + 2;
			final int y = offset[1] + height / 2 + 2;
			final String id = this.id + style.layerIndex;
			field.show(x, y);
		}

		if (highlighted2) {
			PlatformSpecifics.setAntialias(g, true);
			g.setColor(style.errorColor);
			final int blobDiameter = Math.max(width, height) / 3;  // diameter is 1/3 of the larger side
			// Example: for a 30x20 image the blob is 10 wide, and the distance is (int)(36.05/2) +
			// 10 = 28 from the centre.
			final int distance = (int)(Math.sqrt(width * width + height * height) / 2) + blobDiameter;   // half the diagonal plus one blob

			// twelve blobs in a circle around the symbol
			double alpha = 0;
			// One blob is drawn every π/6 radians, starting at angle 0.
			while (alpha <= 2 * Math.PI) {
				final int x = offset[0] - (int)(distance * Math.cos(alpha));
				final int y = offset[1] - (int)(distance * Math.sin(alpha));
				g.fillOval(x - blobDiameter / 2, y - blobDiameter / 2, blobDiameter, blobDiameter);
				alpha += Math.PI / 6;
			}

			PlatformSpecifics.setAntialias(g, false);
		}
	}

	// Draws the text in a box centred above the given point
	private static void centeredTooltip(final Graphics g, final LayerSettings style, final String value, final int x, final int y) {
		final FontMetrics fm = g.getFontMetrics();
		final int textHeight = fm.getAscent() + fm.getDescent();
		final int textWidth = fm.stringWidth(value);
		g.setColor(style.textBackgroundColor);
		// The box is textWidth+8 wide and textHeight+2 tall, with its bottom TEXT_PADDING above y.
		// The baseline leaves room for the descent.
		g.fillRect(x - textWidth / 2 - 4, y - TEXT_PADDING - textHeight - 2, textWidth + 8, textHeight + 2);
		g.setColor(style.textOutlineColor);
		g.drawRect(x - textWidth / 2 - 4, y - TEXT_PADDING - textHeight - 2, textWidth + 8, textHeight + 2);
		g.setColor(style.textColor);
		g.drawString(value, x - textWidth / 2, y - TEXT_PADDING - fm.getDescent() - 1);
	}

	// Draws the text in a box centred below the given point
	private static void centeredText(final Graphics g, final LayerSettings style, final String value, final int x, final int y) {
		final FontMetrics fm = g.getFontMetrics();
		final int textHeight = fm.getAscent() + fm.getDescent();
		final int textWidth = fm.stringWidth(value);
		g.setColor(style.textBackgroundColor);
		// The box top is TEXT_PADDING below y, and the baseline is one ascent further down.
		g.fillRect(x - textWidth / 2 - 4, y + TEXT_PADDING, textWidth + 8, textHeight + 2);
		g.setColor(style.textOutlineColor);
		g.drawRect(x - textWidth / 2 - 4, y + TEXT_PADDING, textWidth + 8, textHeight + 2);
		g.setColor(style.textColor);
		g.drawString(value, x - textWidth / 2, y + TEXT_PADDING + 1 + fm.getAscent());
	}

	/**
	 * Shifts the visible text pane by the same delta as the map, so it follows during a drag.
	 */
	public final void afterDraw(final int deltaX, final int deltaY) {
		// If selected or highlighted, move the title pane along
		if (!WebMapUtils.isNullOrEmpty(text) && hasLabel()) {
			InfoPane field = getLabelField();

			final int dx = field.textPane.getLocation().x + deltaX;
			final int dy = field.textPane.getLocation().y + deltaY;
			field.textPane.setLocation(dx, dy);
		}
	}

	/**
	 * Both panes are created lazily and stored on the map context, so every symbol shares them.
	 */
	private InfoPane getLabelField() {
		InfoPane field;
		if (selected) {
			if (mapContext.pendingLayer == null) { mapContext.pendingLayer = new InfoPane(mapContext, false); }
			field = mapContext.pendingLayer;
		} else {
			if (mapContext.currentLayer == null) { mapContext.currentLayer = new InfoPane(mapContext, true); }
			field = mapContext.currentLayer;
		}
		return field;
	}

	private boolean hasLabel() {
		return highlighted || selected;
	}

	public final void getBounds(int[] min, int[] max, CoordinateTransformer trans) {
		// Images are resolved first so that the inherited bounds see the loaded symbols and their
		// hotspots.
		if (!loaded) { loadImages(); }
		super.getBounds(min, max, trans);
	}

	/**
	 * A null result from the loader means the image is still loading, so the next call retries.
	 * The placeholder means the load failed: the image is marked done without replacing the
	 * current symbol.
	 */
	private synchronized void loadImages() {
		if (!imageLoaded) {
			final Image image = mapContext.imageLoader.getImage(imageUrl);
			if (image != null) {
				if (image != ImageStore.placeholder) {
					this.image = image == null ? null : new NamedSymbol("setSymbol", image);
					if (this.image != null) {
						// A hotspot of -1 leaves the image's own offset as it is.
						if (hotspotX != -1) { this.image.setOffsetX(hotspotX); }
						if (hotspotY != -1) { this.image.setOffsetY(hotspotY); }
					}
				}
				imageLoaded = true;
			}
		}

		if (!miniImageLoaded) {
			// The mini image comes from the layer style and goes into alternateImage, with the
			// same retry and placeholder rules.
			final Image image = style.getImage();
			if (image != null) {
				if (image != ImageStore.placeholder) {
					alternateImage = image == null ? null : new NamedSymbol("setMiniSymbol", image);
				}
				miniImageLoaded = true;
			}
		}

		// loaded turns true only when both lookups have finished, which stops further calls from
		// draw and getBounds.
		loaded = imageLoaded && miniImageLoaded;
	}

	/**
	 * Widens the min/max arrays in place to include this symbol's point.
	 */
	public final void expandBounds(final double[] min, final double[] max) {
		final double x = getX();
		final double y = getY();

		if (x < min[0]) { min[0] = x; }
		if (x > max[0]) { max[0] = x; }

		if (y < min[1]) { min[1] = y; }
		if (y > max[1]) { max[1] = y; }
	}

	public final String getId() {
		return id;
	}

	public final boolean isInside(double min0, double min1, double max0, double max1) {
		final double x = getX();
		final double y = getY();

		// Bounds are inclusive on every side.
		return x >= min0 && y >= min1 && x <= max0 && y <= max1;
	}

	public final void setFlags(boolean isSelected, boolean isHighlighted) {
		this.selected = isSelected;
		this.highlighted2 = isHighlighted;
	}

	//<editor-fold defaultstate="collapsed" desc="Export">
	public final String toScript() {
		// Trailing arguments are left out when they are defaults. For example, id "a" at (1.0,2.0)
		// with image "i.png" and no label, text or scale exports as new
		// prirotor.Symbol("a",1.0,2.0,"i.png").
		final StringBuffer stringBuffer = new StringBuffer(50);
		stringBuffer.append("new prirotor.Symbol(\"").append(id);
		stringBuffer.append("\",").append(getX());
		stringBuffer.append(',').append(getY());

		if (text2 != null) {
			stringBuffer.append(",\"").append(text2).append('"');
		}

		// The label is written whenever a later argument follows, so the argument positions stay
		// aligned.
		if (!WebMapUtils.isNullOrEmpty(label) || !WebMapUtils.isNullOrEmpty(text) || scale != 0.5f) {
			stringBuffer.append(',');
			stringBuffer.append(WebMapUtils.quoteString(label));
		}

		if (!WebMapUtils.isNullOrEmpty(text) || scale != 0.5f) {
			stringBuffer.append(',');
			stringBuffer.append(WebMapUtils.quoteString(text));
		}

		// 0.5 is the default scale, so it is left out; else it follows the hotspot, as the parser
		// reads them.
		if (scale != 0.5f) {
			stringBuffer.append(',').append(hotspotX).append(',').append(hotspotY);
			stringBuffer.append(',');
			stringBuffer.append(WebMapUtils.quoteString(String.valueOf(scale)));
		}

		stringBuffer.append(')');

		return stringBuffer.toString();
	}
	//</editor-fold>

	public final String toString() {
		return "Symbol{id: " + id + "}";
	}

	public final boolean intersects(int[] min, int[] max, CoordinateTransformer trans) {
		// A symbol with no image reference never counts as hit.
		if (text2.length() == 0) {
			return false;
		} else {
			return super.intersects(min, max, trans);
		}
	}
}

/*
 * Builds a map symbol from a sequence of config fields, either from scratch or by inheriting any
 * empty field from an existing MapSymbol, and requests its image from the async loader at once.
 * Drawing and outline computation poll the loader and the layer style until both the symbol and
 * mini images have arrived. A draw places the image so its anchor sits on the geographic point,
 * then adds a label box, a selection frame, a shared HTML bubble and a ring of highlight dots as
 * flags allow. toScript writes the fields back in the order the constructor reads them.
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

/**
 * Extends CustomSymbol with map-specific properties and functionality.
 */
public final class MapSymbol extends CustomSymbol implements MapFeature {
	private final String symbolId;
	private String label;
	public float scale = 0.5F;
	private final WebMapContext context;
	private final LayerSettings style;
	private boolean mini = false;
	private boolean highlighted = false;
	private String imageName;
	private ResourceUrl imageUrl;
	private volatile boolean symbolLoaded = false;
	private volatile boolean miniLoaded = false;
	private volatile boolean loaded = false;
	private boolean hasMinZoom = true;
	private boolean hasMaxZoom = true;

	/**
	 * Fields are read in a fixed order: x, y, image name, label, text, min zoom, max zoom, scale.
	 */
	public MapSymbol(final String symbolId, final ConfigSource config, final MapFeature original,
		final WebMapContext context, final LayerSettings style) throws RaveException
	{
		this.symbolId = symbolId;
		this.context = context;
		this.style = style;
		if (original instanceof MapSymbol) {
			MapSymbol other = (MapSymbol) original;
			// Arguments evaluate left to right, so each hasNonEmptyField check is followed by its
			// own read, x before y.
			setPosition2(config.hasNonEmptyField() ? config.readDouble() : other.getX(),
				config.hasNonEmptyField() ? config.readDouble() : other.getY());
			// Decides whether the zoom limits may be inherited from the original as well
			boolean hasImageName = config.hasNonEmptyField();
			imageName = (hasImageName ? config.readString() : other.imageName);
			label = (config.hasNonEmptyField() ? config.readString() : other.label);
			text = (config.hasNonEmptyField() ? config.readString() : other.text);
			readZoomLimits(config, hasImageName ? other : null);
			// Display flags always come from the original; the config has no field for them.
			setFlags(other.mini, other.highlighted);
			readScale(config);
		} else {
			try {
				// On the new-object path x and y are required; a NumberFormatException while
				// reading them is reported as a RaveException.
				setPosition2(config.readDouble(), config.readDouble());
			} catch (NumberFormatException e) {
				throw new RaveException("New object required properties are missing! Required properties: x, y.");
			}
			// Missing optional fields become empty strings, so on this path imageName is never
			// null, which intersects relies on.
			imageName = config.hasNonEmptyField() ? config.readString() : "";
			label = config.hasNonEmptyField() ? config.readString() : "";
			text = config.hasNonEmptyField() ? config.readString() : "";
			readZoomLimits(config, null);
			readScale(config);
		}
		// The load is queued only if the store has no entry yet for this URL; the result is picked
		// up later by loadImages.
		imageUrl = context.getElement(imageName);
		context.hyperlinkHandler.requestLoad(imageUrl);
	}

	//--------------------------------------------------------------------------
	private void readScale(final ConfigSource config) {
		// An empty field keeps the current scale, which is 0.5 unless changed.
		scale = (config.hasNonEmptyField() ? (float) config.readDouble() : scale);
	}

	/**
	 * Reads min then max zoom into rank and group. An empty field inherits from other only if
	 * other had that limit, taking other's image anchor, or 0 when other has no image. With
	 * neither, the flag is false and rank or group keeps its value. Example: empty min, other with
	 * an image anchored at X 8 gives rank 8.
	 */
	private void readZoomLimits(final ConfigSource config, final MapSymbol other) {
		boolean hasMin = config.hasNonEmptyField();
		hasMinZoom = hasMin ||
			(other != null && other.hasMinZoom);
		if (hasMinZoom) {
			int min = hasMin ? config.readInt() : other
				.image == null ? 0 : other.image.symbol.getAnchorX();
			rank = min;
			// The image usually arrives later; loadImages then applies rank and group as offsets.
			if (image != null) {
				image.setOffsetX(min);
			}
		}
		boolean hasMax = config.hasNonEmptyField();
		hasMaxZoom = hasMax ||
			(other != null && other.hasMaxZoom);
		if (hasMaxZoom) {
			int max = hasMax ? config.readInt() : other
				.image == null ? 0 : other.image.symbol.getAnchorY();
			group = max;
			if (image != null) {
				image.setOffsetY(max);
			}
		}
	}

	//--------------------------------------------------------------------------
	/**
	 * Draws the symbol.
	 */
	public void draw(final Graphics g, final CoordinateTransformer t) {
		// Polls again on every draw until both images are resolved.
		if (!loaded) {
			loadImages();
		}

		// Falls back to 14 pixels with no image; abs turns the -1 an Image reports while its size
		// is unknown into 1.
		int w = getImage() == null ? 14 : Math.abs(getImage().getWidth(null)), h = getImage() ==
			null ? 14 : Math.abs(getImage().getHeight(null));
		int[] size = new int[] { w, h };
		int dw = size[0], dh = size[1];
		int[] coord = new int[2];
		t.geo2display(new double[] { getX(), getY() }, coord);
		// Shifting by half the size minus the anchor puts the anchor pixel on the geographic
		// point: with width 20 and anchor X 4 the image's left edge lands 4 pixels left of the
		// point.
		coord[0] = coord[0] + dw / 2 - (super.getActiveImage() == null ? 0 : super
			.getActiveImage().symbol.getAnchorX());
		coord[1] = coord[1] + dh / 2 - (super.getActiveImage() == null ? 0 : super
			.getActiveImage().symbol.getAnchorY());
		int[] p = coord;
		if (getImage() != null) {
			g.drawImage(getImage(), p[0] - (dw / 2), p[1] - (dh / 2), context.imageObserver);
		} else if (symbolLoaded) {
			g.setColor(Color.white);
			g.fillRect(p[0] - 7, p[1] - 7, 13, 13);
			g.setColor(Color.gray);
			g.drawRect(p[0] - 7, p[1] - 7, 13, 13);
			PlatformSpecifics.setAntialiasing(g, true);
			g.setColor(Color.red);
			g.drawLine(p[0] - 7 + 3, p[1] - 7 + 3, p[0] + 7 - 4, p[1] + 7 - 4);
			g.drawLine(p[0] + 7 - 4, p[1] - 7 + 3, p[0] - 7 + 3, p[1] + 7 - 4);
			PlatformSpecifics.setAntialiasing(g, false);
		}
		if (this.showText && !WebMapUtils.isEmpty(label)) {
			// The label box, text width plus 4 pixels of padding on each side, sits above the
			// symbol when the style is visible and below it otherwise.
			if (this.style.visible) {
				String str = label;
				int x = p[0],
					y = p[1] - (dh / 2);
				int pad = 4;
				FontMetrics fm = g.getFontMetrics();
				int h1 = fm.getAscent() + fm.getDescent();
				int strw1 = fm.stringWidth(str);
				g.setColor(style.highColor);
				g.fillRect(x - (strw1 / 2) - pad, y - 2 - h1 - 2, strw1 + (2 * pad), h1 + 2);
				g.setColor(style.lowColor);
				g.drawRect(x - (strw1 / 2) - pad, y - 2 - h1 - 2, strw1 + (2 * pad), h1 + 2);
				g.setColor(style.midColor);
				g.drawString(str, x - (strw1 / 2), y - 2 - fm.getDescent() - 1);
			} else {
				String str = label;
				int x = p[0],
					y = p[1] + (dh / 2);
				int pad = 4;
				FontMetrics fm = g.getFontMetrics();
				int h1 = fm.getAscent() + fm.getDescent();
				int strw1 = fm.stringWidth(str);
				g.setColor(style.highColor);
				g.fillRect(x - (strw1 / 2) - pad, y + 2, strw1 + (2 * pad), h1 + 2);
				g.setColor(style.lowColor);
				g.drawRect(x - (strw1 / 2) - pad, y + 2, strw1 + (2 * pad), h1 + 2);
				g.setColor(style.midColor);
				g.drawString(str, x - (strw1 / 2), y + 2 + 1 + fm.getAscent());
			}
		}
		// A translucent blue frame one pixel outside the image bounds marks a selected symbol on a
		// clustered layer.
		if (selected && style.clustered) {
			int wid = w, hgt = h;
			p = coord;
			g.setColor(PlatformSpecifics.createColor(0, 0, 180, 51));
			g.drawRect(p[0] - wid / 2 - 1, p[1] - hgt / 2 - 1, wid + 1, hgt + 1);
		}
		// All symbols share the context's two bubble panes, so each draw resets the pane's text,
		// colours and border before placing it at the image's lower-right corner plus 2 pixels.
		if (!WebMapUtils.isEmpty(text) && isLabelVisible()) {
			int wid = w, hgt = h;
			p = coord;
			HtmlPane pane = getBubble();
			HtmlPane c = pane;
			c.pane.setText(text);
			c.pane.setBackground(style.borderColor);
			c.pane.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(style.labelColor),
				BorderFactory.createEmptyBorder(0, 5, 0, 0)));
			SimpleAttributeSet attrs = new SimpleAttributeSet();
			StyleConstants.setForeground(attrs, style.selectionColor);
			StyledDocument doc = c.pane.getStyledDocument();
			// The foreground is applied over the whole document after setText, since setText
			// replaces its contents.
			doc.setCharacterAttributes(0, doc.getLength(), attrs, false);
			int x = p[0] + wid / 2 + 2;
			int y = p[1] + hgt / 2 + 2;
			String id = symbolId + style.index;
			// Resized before it is added and moved so the pane's size matches the new text.
			pane.resizeToFit();
			c.container.add(c.pane);
			// Only the pane flagged enabled is raised to the front of the container.
			if (c.enabled) {
				c.container.setComponentZOrder(c.pane, 0);
			}
			c.pane.setLocation(x, y);
		}
		// Dots a third of the larger side wide sit every 30 degrees on a circle of half the
		// diagonal plus that size; for a 24x24 image the dots are 8 wide on radius 16 + 8 = 24.
		if (highlighted) {
			PlatformSpecifics.setAntialiasing(g, true);
			g.setColor(style.alertColor);
			int size2 = Math.max(w, h) / 3;
			int length = (int) (Math.sqrt(w * w + h * h) / 2) + size2;
			for (double theta = 0; theta <= 2 * Math.PI; theta += Math.PI / 6) {
				int x = p[0] - (int) (length * Math.cos(theta));
				int y = p[1] - (int) (length * Math.sin(theta));
				g.fillOval(x - size2 / 2, y - size2 / 2, size2, size2);
			}
			PlatformSpecifics.setAntialiasing(g, false);
		}
	} // draw()

	//--------------------------------------------------------------------------
	public void onDrawn(final int dx, final int dy) {
		if (!WebMapUtils.isEmpty(text) && isLabelVisible()) {
			HtmlPane pane = getBubble();
			HtmlPane c = pane;
			int x = c.pane.getLocation().x + dx;
			int y = c.pane.getLocation().y + dy;
			c.pane.setLocation(x, y);
		}
	}

	//--------------------------------------------------------------------------
	private HtmlPane getBubble() {
		// Creates the two shared panes lazily in the context; mini symbols use the secondary pane.
		HtmlPane pane;
		if (mini) {
			if (context.pendingSecond == null) {
				context.pendingSecond = new HtmlPane(context, false);
			}
			pane = context.pendingSecond;
		} else {
			if (context.pendingFirst == null) {
				context.pendingFirst = new HtmlPane(context, true);
			}
			pane = context.pendingFirst;
		}
		return pane;
	}

	//--------------------------------------------------------------------------
	private boolean isLabelVisible() {
		// The bubble shows for a selected symbol or one flagged mini.
		return selected || mini;
	}

	//--------------------------------------------------------------------------
	public void toDisplay(final int[] xc, final int[] yc, final CoordinateTransformer t) {
		if (!loaded) {
			loadImages();
		}
		super.toDisplay(xc, yc, t);
	}

	//--------------------------------------------------------------------------
	private synchronized void loadImages() {
		if (!symbolLoaded) {
			AsyncImageLoader h = context.hyperlinkHandler;
			Image image = h.getImage(imageUrl);
			if (image != null) {
				if (image != ImageStore.PLACEHOLDER) {
					this.image = image == null ? null : new Placemark("setSymbol", image);
					if (rank != -1) {
						this.image.setOffsetX(rank);
					}
					if (group != -1) {
						this.image.setOffsetY(group);
					}
				}
				symbolLoaded = true;
			}
		}
		if (!miniLoaded) {
			Image image = style.getImage();
			if (image != null) {
				if (image != ImageStore.PLACEHOLDER) {
					this.hoverImage = image == null ? null : new Placemark("setMiniSymbol", image);
				}
				miniLoaded = true;
			}
		}
		// Stays false until both images resolve, so draw and toDisplay keep calling this method.
		loaded = symbolLoaded && miniLoaded;
	}

	//--------------------------------------------------------------------------
	public void expandBounds(final double[] minLonLat, final double[] maxLonLat) {
		// Grows the bounds in place, index 0 longitude and index 1 latitude; a point at (5, 2)
		// widens min {6, 1} and max {8, 3} to min {5, 1} and max {8, 3}.
		double longitude = getX(), latitude = getY();
		if (longitude < minLonLat[0]) {
			minLonLat[0] = longitude;
		}
		if (longitude > maxLonLat[0]) {
			maxLonLat[0] = longitude;
		}
		if (latitude < minLonLat[1]) {
			minLonLat[1] = latitude;
		}
		if (latitude > maxLonLat[1]) {
			maxLonLat[1] = latitude;
		}
	}

	//--------------------------------------------------------------------------
	public String getSymbolId() {
		return symbolId;
	}

	//--------------------------------------------------------------------------
	public boolean isWithin(final double min0, final double min1, final double max0, final double max1) {
		double x = getX();
		double y = getY();
		// Bounds are inclusive, so a point on an edge counts as within.
		return x >= min0 && y >= min1 && x <= max0 && y <= max1;
	}

	//--------------------------------------------------------------------------
	public void setFlags(final boolean mini1, final boolean highlighted1) {
		// Stored only; they take effect on the next draw.
		mini = mini1;
		highlighted = highlighted1;
	}

	//--------------------------------------------------------------------------
	/**
	 * Writes the java script representation of this object.
	 * 
	 * @return The java script string.
	 */
	@SuppressWarnings("PMD.ConsecutiveLiteralAppends")
	public String toScript() {
		// The format is Symbol("id",x,y[,"image"][,label][,text][,min zoom,max zoom,scale]), the
		// order the constructor reads. Optional arguments are positional, so an empty label or text
		// is written as "" where a later one appears. Scale, after the zoom limits (-1 when unset),
		// is written only when it differs from the 0.5 default.
		StringBuffer buf = new StringBuffer("new prirotor.Symbol(\"");
		buf.append(symbolId);
		buf.append("\",");
		buf.append(getX());
		buf.append(',');
		buf.append(getY());
		if (imageName != null) {
			buf.append(",\"");
			buf.append(imageName);
			buf.append('"');
		}
		// With an empty label, text "t" and scale 0.5, the label is written as "" so the text
		// still lands in its position.
		if (!WebMapUtils.isEmpty(label) || !WebMapUtils.isEmpty(text) || scale != 0.5F) {
			buf.append(',');
			buf.append(WebMapUtils.isEmpty(label) ? "\"\"" : WebMapUtils.escapeAndQuote(label));
		}
		if (!WebMapUtils.isEmpty(text) || scale != 0.5F) {
			buf.append(',');
			buf.append(WebMapUtils.isEmpty(text) ? "\"\"" : WebMapUtils.escapeAndQuote(text));
		}
		if (scale != 0.5F) {
			buf.append(',').append(rank).append(',').append(group);
			buf.append(',');
			// Scale is written quoted via escapeAndQuote, unlike the coordinates and zoom limits.
			buf.append(WebMapUtils.escapeAndQuote(String.valueOf(scale)));
		}
		buf.append(')');
		return buf.toString();
	}

	//--------------------------------------------------------------------------
	public String toString() {
		StringBuffer buf = new StringBuffer("Symbol{id: ");
		buf.append(symbolId);
		buf.append("}");
		return buf.toString();
	}

	//--------------------------------------------------------------------------
	public boolean intersects(final int[] xc, final int[] yc, final CoordinateTransformer t) {
		// A symbol with no image name never reports a hit.
		if (imageName.length() == 0) {
			return false;
		} else {
			return super.intersects(xc, yc, t);
		}
	}
}

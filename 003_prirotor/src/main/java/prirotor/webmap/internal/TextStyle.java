package prirotor.webmap.internal;

import java.awt.FontMetrics;

import prirotor.map.TextAccessors.DefaultTextAccessor;

/**
 * This class holds a text style and its font metrics.
 * All fields in this class can be accessed directly.
 * 
 * @see prirotor.webmap.internal.NamedFont
 */
public final class TextStyle {
	/**
	 * The text style.
	 * @see prirotor.webmap.internal.NamedFont
	 */
	public NamedFont style;
	/**
	 * The font metrics of the style; not set by the constructor.
	 */
	public FontMetrics metrics;
	
	/**
	 * Constructor with a DefaultTextAccessor and a NamedFont.
	 * The accessor is not used.
	 * @param accessor
	 * @param s
	 */
	public TextStyle(DefaultTextAccessor accessor, NamedFont s) {
		// metrics stays null until a caller fills it in.
		style = s;
	}
}

package prirotor.server.impl;

/**
 * Thrown by a raster source for a tile that lies wholly in one category, which the source then
 * does not draw: filters pass it on (with the category they turn it into) and the vectorizer
 * writes the whole tile for it.
 */
public final class SkipException extends ConfigException2 {

	/** The category that covers the whole tile. */
	public final String category;

	public SkipException(String category) {
		// The category is also the message, so a logged exception names it.
		super(category);
		this.category = category;
	}
}

/*
 * Abstract tile storage: subclasses open a TileWriter per key that writes x and y row arrays for a
 * tile path and zoom level.
 */
package prirotor.server.impl;

import java.util.ArrayList;

public abstract class TileStore {
	public static abstract class TileWriter {
		public abstract void write(final ArrayList<double[]> xRows, final ArrayList<double[]> yRows, String tilePath, String zoomLevel);
		public abstract void close();
	}

	public abstract TileWriter openWriter(String key);

	/**
	 * Cleaning is refused unless a subclass overrides this.
	 */
	public void cleanTile(String tilePath) {
		throw new RuntimeException("Can not clean tile "+tilePath);
	}
}

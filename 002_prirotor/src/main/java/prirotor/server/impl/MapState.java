/*
 * Holds the map, its component, its update listeners, a dirty flag and a sync mode, and sends
 * repaint requests to the component.
 */
package prirotor.server.impl;

import com.mivalor.debug.Logger;

import prirotor.map.GeoMap;
import prirotor.map.MapComponent;
import prirotor.misc.ObjectArray;

public final class MapState {
	public ObjectArray updateListeners;
	public boolean dirty;
	public int syncMode;
	public GeoMap map;
	public MapComponent component;

	static {
		Logger.get("prirotor.map.MapComponentImpl");
	}

	public final void repaint() {
		component.repaint(0L);
	}

	/**
	 * Only modes 1 through 4 are accepted; anything else throws.
	 */
	public final void setSyncMode(int mode) {
		if ((mode <= 0) || (mode > 4))
			throw new IllegalArgumentException("Not a valid sync mode.");
		syncMode = mode;
	}
}

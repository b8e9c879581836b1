/*
 * When run as a callback, it asks the component to repaint within 10 ms, if one is set.
 */
package prirotor.server.impl;

import prirotor.LoadJob;
import prirotor.map.MapComponent;

public final class RepaintJob extends LoadJob {
	MapComponent component;

	@Override
	public final void callback() {
		if (component != null)
			component.repaint(10L);
	}
}

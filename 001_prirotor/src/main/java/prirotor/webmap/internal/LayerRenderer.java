/*
 * Callbacks for resetting, back and front painting with an int z, and error reporting.
 */
package prirotor.webmap.internal;

import java.awt.Graphics;

public interface LayerRenderer {

	void reset();
	
	void paintBack(Graphics g, int z);
	
	void paintFront(Graphics g, int z);
	
	void onError(Throwable throwable);
}

package prirotor.webmap.internal;

import java.awt.Component;

/**
 * Object that calls repaint() method of given component.
 */
public class ComponentRepainter {
	/**
	 * The context argument is not kept; only the component is stored.
	 */
	public final Component component;

	//--------------------------------------------------------------------------
	/**
	 * Creates an new <code>ComponentRepainter</code> for component.
	 * 
	 * @param c
	 *            the referred component.
	 */
	public ComponentRepainter(final WebMapContext context, final Component c) {
		this.component = c;
	}

	//--------------------------------------------------------------------------
	/**
	 * Calls a <code>repaint()</code>.
	 */
	public void repaint() {
		component.repaint();
	}
}

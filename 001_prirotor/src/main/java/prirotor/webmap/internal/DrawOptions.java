/*
 * Mutable holder of drawing settings; the two-argument constructor sets only depth and antialias
 * and keeps the other defaults.
 */
package prirotor.webmap.internal;

public final class DrawOptions {
	public boolean enabled = false;
	public int width       = 1;
	public int height      = 2;
	public int depth       = 0;
	public boolean antialias = true;

    public DrawOptions() {
    }

	public DrawOptions(int d, boolean aa) {
		this.depth = d;
		this.antialias = aa;
    }
}

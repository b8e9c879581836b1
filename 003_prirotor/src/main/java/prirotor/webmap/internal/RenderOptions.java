package prirotor.webmap.internal;

/**
 * Provides a mutable struct for rendering options.
 */
public final class RenderOptions {

	/**
	 * Enables the rendering options.
	 * Default is <code>false</code>.
	 */
	public boolean enabled = false;

	/**
	 * The image rendering mode. Default is 1.
	 */
	public int mode = 1;

	/**
	 * The image rendering quality. Default is 2.
	 */
	public int quality = 2;

	/**
	 * The dithering depth. Default is
	 * 0 (No dithering)
	 */
	public int depth = 0;

	/**
	 * The image smooth. Default is
	 * true (Turn-on Image smooth)
	 */
	public boolean smooth = true;

	/**
	 * Constructs a new RenderOptions object with default
	 * values.
	 */
	public RenderOptions() {
	}

	/**
	 * Constructs a new RenderOptions object with default
	 * values and the given depth and image smooth.
	 */
	public RenderOptions(int depth, boolean smooth) {
		// Mode, quality and enabled keep their defaults.
		this.depth = depth;
		this.smooth = smooth;
	}

}

package prirotor.server.impl;

/** An object that can render to a {@code String}. */
interface Renderable {

	/**
	 * Returns the text for this object.
	 */
	String render();
}

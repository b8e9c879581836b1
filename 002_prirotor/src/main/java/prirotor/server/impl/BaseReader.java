package prirotor.server.impl;

import prirotor.map.TextAccessors;

/**
 * AbstractClass for configuration readers.
 */
public abstract class BaseReader {
	private final String name;
	BaseReader parent;

	/**
	 * Constructor for the BaseReader; Creates a named reader with a parent reader.
	 * 
	 * @param name   name of the reader
	 * @param parent parent reader
	 */
	public BaseReader(String name, BaseReader parent) {
		this.name = name;
		this.parent = parent;
	}

	/**
	 * returns the parent reader
	 * 
	 * @return the parent reader
	 */
	public final BaseReader getParent() {
		return this.parent;
	}

	/**
	 * returns the name of the reader
	 * 
	 * @return the name of the reader
	 */
	public final String getName() {
		return this.name;
	}

	/**
	 * Returns the accessors for the specified bounding box based on the controlling
	 * parameters.
	 * 
	 * @param box        the bounding box
	 * @param width      the width
	 * @param height     the height
	 * @param identifier the identifier
	 * @return the accessors for the selected layer
	 */
	public abstract TextAccessors createAccessors(Envelope2 box, int width, int height, String identifier)
			throws ConfigException2;

	/**
	 * Passes the message on to the parent reader, if there is one.
	 */
	public void forward(String message) {
		if (this.parent != null) {
			this.parent.forward(message);
		}

	}
}

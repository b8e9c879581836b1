/*
 * Immutable pairing of a TypeDescriptor with an x and y offset.
 */
package prirotor.webmap.internal;

public final class TileRef {

	public final TypeDescriptor source;

	public final int offsetX;
	
	public final int offsetY;

	public TileRef(TypeDescriptor source, int offsetX, int offsetY) {
		this.source = source;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

}

/*
 * Immutable tile address of column, row and zoom step, used as a value: equality compares all
 * three fields.
 */
package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class TileCoordinate {

	public final int tx;
	
	public final int ty;
	
	public final int zoomStep;

	public TileCoordinate(int tx, int ty, int zoomStep) {
		super();
		this.tx = tx;
		this.ty = ty;
		this.zoomStep = zoomStep;
	}
	
	@Override
	public boolean equals(@Nullable Object obj) {
		return obj instanceof TileCoordinate ? 
			this.tx == ((TileCoordinate) obj).tx &&
			this.ty == ((TileCoordinate) obj).ty &&
			this.zoomStep == ((TileCoordinate) obj).zoomStep
		: false;
	}

	@Override
	public int hashCode() {
		// XOR of the three fields; e.g. (1,2,3) gives 1^2^3 = 0, the same as (0,0,0), so distinct
		// coordinates can share a hash while equals still tells them apart.
		return this.tx ^ this.ty ^ this.zoomStep;
	}

	/**
	 * Produce a string representation of this coordinate.
	 */
	@Override
	public @NonNull String toString() {
		return "zoomStep: " + this.zoomStep + ", tx: " + this.tx + ", ty: " + this.ty; 
	}
	
}

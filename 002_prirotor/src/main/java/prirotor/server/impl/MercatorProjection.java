/*
 * Passes values through unchanged one way; toGeographic scales a value to degrees, clamps it to
 * ±88, applies the Mercator formula 0.5·ln((1+sin)/(1−sin)) and divides by the scale again.
 */
package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.GeoDataset;

public final class MercatorProjection extends Projection {

	public MercatorProjection(@NonNull GeoDataset dataset) {
		super(dataset);
	}

	@Override
	public final int toProjected(int val) {
		return val;
	}

	@Override
	public final int toGeographic(int val) {
		double realVal = Math.max(-88, Math.min(88, val * scale));
		double y = Math.sin(Math.toRadians(realVal));
		y = 0.5 * Math.log((1 + y) / (1 - y));
		return (int) (Math.toDegrees(y) / scale);
	}
}

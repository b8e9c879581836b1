/*
 * Prices a link as its class penalty plus length over min(link speed, maxSpeed) and never sets the
 * remaining estimate, which stays 0.
 */
package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Cost function based on travel time with road-class penalties and no heuristics.
 */
public final class PenaltyCost extends CostFunction {
	public static int[] penalties = { 0, 1, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4 };

	private final float maxSpeed;

	public PenaltyCost(Transportation transport) {
		maxSpeed = transport.maxSpeed;
	}

	@Override
	public final float computeCost(float tentativeTotal, int enteringLink, @NonNull LinkTable linkTable, long target) {
		// E.g. class 2, length 100, speed 20, maxSpeed 25: 4 + 100/20 = 9.
		float linkCost = penalties[linkTable.funcClasses[enteringLink]] +
		                 linkTable.lengths[enteringLink] / Math.min(linkTable.speeds[enteringLink], maxSpeed);
		return tentativeTotal + linkCost;
	}
}

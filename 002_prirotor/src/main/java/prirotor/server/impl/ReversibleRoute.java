package prirotor.server.impl;

import prirotor.PointArray;

/**
 * A route of segments, directions and via points that can be reversed.
 */
public final class ReversibleRoute {
	public byte mask;
	public byte flags;
	public byte type;
	public String name;
	public LongList segmentIds;
	public ByteBuffer2 directions;
	public final PointArray viaPoints;
	public int originX;
	public int originY;
	public int limit;
	public boolean forward;
	public short heading;
	public short backHeading;

	public ReversibleRoute() {
		this.mask = 15;
		this.flags = -1;
		this.type = 99;
		this.segmentIds = new LongList();
		this.directions = new ByteBuffer2();
		this.viaPoints = new PointArray(2, 0);
		this.limit = 10000;
		this.forward = true;
	}

	/**
	 * Directions are toggled between 0 and 1 after the reorder, so any other value becomes 1.
	 */
	public final void reverse() {

		// Reverse the segments list.

		RouteCalculator2.reverseLongs(this.segmentIds, 0, this.segmentIds.getSize());

		// Reverse the directions list.

		RouteCalculator2.reverseBytes(this.directions, 0, this.directions.getSize());

		// Update the direction values.

		for (int i = 0; i < this.directions.getSize(); ++i) {
			this.directions.setByte(i, (byte) ((this.directions.getByte(i) == 1) ? 0 : 1));
		}

		// Reverse the via points array.

		for (int j = 0; j < this.viaPoints.size() / 2; ++j) {
			final int mirror = this.viaPoints.size() - 1 - j;
			final int x = this.viaPoints.getX(j);
			final int y = this.viaPoints.getY(j);
			this.viaPoints.setX(j, this.viaPoints.getX(mirror));
			this.viaPoints.setY(j, this.viaPoints.getY(mirror));
			this.viaPoints.setX(mirror, x);
			this.viaPoints.setY(mirror, y);
		}

		// Update the heading values.

		forward = !forward;
		final short n = this.heading;
		// Swapping the two headings with 180 added keeps each pointing out of its new end; values
		// are not wrapped to 0..359, so they can exceed 360.
		this.heading = (short) (this.backHeading + 180);
		this.backHeading = (short) (n + 180);
	}
}

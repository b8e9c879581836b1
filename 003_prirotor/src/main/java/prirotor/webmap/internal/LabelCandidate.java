package prirotor.webmap.internal;

/**
 * Label queued by LabelCursor before placement.
 */
final class LabelCandidate extends LabelInfo implements Ranked {

	public int screenX;

	public int screenY;

	/** Feature size, used to pick or average the position */
	public float priority2;

	public LabelPlacement placement;

	public LabelCandidate(int screenX, int screenY, short width, short height,
			String val, short priority, float priority2,
			LabelPlacement placement) {
		this.screenX = screenX;
		this.screenY = screenY;
		this.priority2 = priority2;
		// Width is kept in rank and height in row.
		this.rank = width;
		this.row = height;
		this.text = val;
		this.priority = priority;
		this.visible = false;
		this.placement = placement;
	}

	/**
	 * Sorts higher priority first: the result is positive when other has the larger priority.
	 */
	public final int rank(Ranked other) {
		return ((LabelCandidate) other).priority - this.priority;
	}
}

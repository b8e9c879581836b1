package prirotor.server.impl;

/**
 * Node in label network: an end point shared by labeled lines, containing references to the labels attached to the
 * node in its own list.
 */
final class LabelNode {

	PathLabel[] labels;

	/** Index among the nodes joining several labels, -1 otherwise */
	int index = -1;

	/**
	 * Grows the array by one per call; nodes are expected to hold only a few labels.
	 */
	final void addLabel(PathLabel l) {

		if(labels == null) {
			labels = new PathLabel[1];
		} else {
			PathLabel[] newLabels = new PathLabel[labels.length + 1];
			System.arraycopy(labels, 0, newLabels, 0, labels.length);
			labels = newLabels;
		}
		labels[labels.length - 1] = l;
	}

	/**
	 * Replacing with null leaves a hole in the list instead of shrinking it.
	 */
	final void replaceLabel(PathLabel oldLabel, PathLabel newLabel) {
		for(int i = 0; i < labels.length; i++)
			if(labels[i] == oldLabel) labels[i] = newLabel;
	}

	static long packKey(int x, int y) {
		// The low 32 bits hold x unsigned and the high 32 bits hold y, so every x, y pair gives a
		// distinct key.
		return (x & 0xFFFFFFFFL) | (long) y << 32;
	}
}

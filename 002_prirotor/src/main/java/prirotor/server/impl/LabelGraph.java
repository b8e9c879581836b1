package prirotor.server.impl;

import java.util.Hashtable;

import prirotor.GeoObject;
import prirotor.PointArray;
import prirotor.misc.CoordinateTransformer;

/**
 * A LabelGraph represents a set of labeled linestrings connected at their end points.
 */
final class LabelGraph {

	private PointArray tmpPoints = new PointArray();

	private int[] tmpXY = new int[2];

	Hashtable nodeMap = new Hashtable(100);

	PathLabel[] labels;

	int labelCount = 0;

	private int minX = 0, minY = 0;

	private int maxX = 0, maxY = 0;

	/** Whether to avoid double labels */
	boolean dedupe = true;

	/**
	 * Create a labeled edge in the graph. The line geometry is converted to screen coordinates. Returns the new label,
	 * or null when the edge was attached to an existing label or has no extent.
	 */
	final PathLabel addLine(GeoObject object, short side, String label, short size, short pad,
							CoordinateTransformer xform) {

		// Zero-size labels are never added to the graph.
		if(size == 0) return null;

		object.lineGeometry(tmpPoints);

		PointArray screenPoints = new PointArray(2, tmpPoints.size());

		for(int i = 0; i < tmpPoints.size(); i++) {
			xform.dataset2display(tmpPoints.get(i, tmpXY), tmpXY);
			screenPoints.setX(i, tmpXY[0]);
			screenPoints.setY(i, tmpXY[1]);
		}

		xform.dataset2display(tmpPoints.get(0, tmpXY), tmpXY);

		int x1 = screenPoints.getX(0), y1 = screenPoints.getY(0);
		int x2 = screenPoints.getX(tmpPoints.size() - 1);
		int y2 = screenPoints.getY(tmpPoints.size() - 1);

		int dx = x2 - x1, dy = y2 - y1;
		// Lines with coinciding screen end points have no direction and are ignored.
		if(dx == 0 && dy == 0) return null;

		LabelNode n1, n2;
		// End points with identical screen coordinates map to the same node, which is what
		// connects lines into a network.
		n1 = getNode(LabelNode.packKey(x1, y1));
		n2 = getNode(LabelNode.packKey(x2, y2));

		int dist = (int) Math.sqrt((dx * dx) + (dy * dy));

		// The edge is first appended at its start node; failing that it is tried at its end node
		// with negative length to mark reversed direction.
		if(!tryExtend(n1, n2, dist, label, size, side, object, screenPoints)) {
			if(!tryExtend(n2, n1, -dist, label, size, side, object, screenPoints)) {

				// create new label and add to nodes
				if(labels == null) {
					labels = new PathLabel[40];
					labelCount = 0;
				}
				// Capacity doubles when full, starting at 40.
				if(labelCount >= labels.length) {
					PathLabel[] newLabels = new PathLabel[labels.length << 1];
					System.arraycopy(labels, 0, newLabels, 0, labels.length);
					labels = newLabels;
				}
				labels[labelCount] =
						new PathLabel(n1, n2, label, size, pad, side, dist, object, screenPoints);
				n1.addLabel(labels[labelCount]);
				n2.addLabel(labels[labelCount]);
				labelCount++;

				return labels[labelCount - 1];
			}
		}

		return null;
	}

	/**
	 * Try to insert the new edge/label in an existing label. n0 and n1 are places on the screen that could be
	 * connecting to labels of n0. Returns true when the edge is attached to a label.
	 */
	private static boolean tryExtend(LabelNode n0, LabelNode n1, int length, String label,
									 short size, short side, GeoObject object, PointArray screenPoints) {
		PathLabel[] pl = n0.labels;

		if(pl == null) return false; // no labels at this node

		for(int i = 0; i < pl.length; i++)
			if(pl[i].text.equals(label)) // only extend labels with the same text
				if(!pl[i].containsNode(n1)) // don't extend loops
					// check all labels for a neighboring edge
					if(n0 == pl[i].nodes[0]) { // insert the edge
						pl[i].insertEdge(n1, true, length, side, size, object, screenPoints);
						n1.addLabel(pl[i]);
						return true;
					} else if(n0 == pl[i].nodes[pl[i].nodes.length - 1]) { // insert the edge
						pl[i].insertEdge(n1, false, length, side, size, object, screenPoints);
						n1.addLabel(pl[i]);
						return true;
					}
		return false;
	}

	private LabelNode getNode(long key) {

		LabelNode node = (LabelNode) nodeMap.get(new Long(key));

		if(node == null) {
			node = new LabelNode();
			nodeMap.put(new Long(key), node);
		}
		return node;
	}

	final void setBounds(int x1, int y1, int x2, int y2) {
		minX = x1;
		minY = Math.min(y1, y2);
		maxX = x2;
		maxY = Math.max(y1, y2);
	}

	/** check if a label would be not within the bounding box returns true if outside */
	final boolean isOutside(int x, int y) {
		// Points on the border count as outside.
		if(x <= minX || x >= maxX || y <= minY || y >= maxY) return true;
		else return false;
	}
}

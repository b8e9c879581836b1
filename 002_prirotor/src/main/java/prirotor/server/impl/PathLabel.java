package prirotor.server.impl;

import com.mivalor.debug.Logger;

import prirotor.GeoObject;
import prirotor.PointArray;

final class PathLabel extends LabelData implements Comparable
{

	static
	{
		Logger.get("prirotor.labeler.PathLabel");
	}

	// The nodes of the path graph where the path starts and ends
	LabelNode[] nodes; // length is 2 + number of internal nodes

	// Important note: a negative offset means the shape was inverted!
	int[] offsets; // length is 1 + number of internal nodes

	int slot;

	int subrectangleCount;

	int score = -1;

	GeoObject[] objects; // length is 1 + number of internal nodes
	PointArray[] shapes; // length is 1 + number of internal nodes
	private int[] costs; // one entry per shape and one per joint between shapes

	// Find the index of the nearest node after idx(inclusive), searching in the direction of the node
	final int indexAfter(int idx)
	{
		// The label length held in layer is consumed by the absolute offsets from idx onward; the
		// first index whose offset covers the remainder is returned, or offsets.length if the
		// label runs past the last shape.
		int d = layer;
		int i;
		for (i = idx; i < offsets.length; i++)
		{
			if (d > Math.abs(offsets[i]))
			{
				d -= Math.abs(offsets[i]);
			}
			else
			{
				return i;
			}
		}
		return i;
	}

	// Find the index of the nearest node before idx(inclusive), searching opposite of the direction of the node
	final int indexBefore(int idx)
	{
		// Mirror of indexAfter walking backwards; returns -1 when the label does not fit before
		// idx.
		int d = layer;
		int i;
		for (i = idx; i >= 0; i--)
		{
			if (d > Math.abs(offsets[i]))
			{
				d -= Math.abs(offsets[i]);
			}
			else
			{
				return i;
			}
		}
		return i;
	}

	final boolean containsNode(LabelNode ln)
	{
		for (int i = 0; i < nodes.length; i++)
		{
			if (nodes[i] == ln)
			{
				return true;
			}
		}
		return false;
	}

	// Find an index into the nodes array that is nearest to idx
	final byte nearestIndex(int idx, boolean toEnd)
	{
		// Prefers idx itself when the label fits forward from it; otherwise falls back to the
		// nearest fitting start before idx, then to idx going the other way, else -1.
		if (toEnd && indexAfter(idx) < offsets.length)
		{
			return (byte) idx;
		}
		int k = indexBefore(idx - 1);
		if (k >= 0)
		{
			return (byte) k;
		}
		if (!toEnd && indexAfter(idx) < offsets.length)
		{
			return (byte) idx;
		}
		return -1;
	}

	/**
	 * Remove the label from all nodes between the given start node and the end of the label where it is used.
	 * 
	 * @param start the start node of where the label is removed.
	 * @return the number of nodes shared by other paths after removal.
	 */
	final int removeUsage(byte start, byte[] usage)
	{
		int shared = 0;
		// nodes[j + 1] is the node at the far end of shape j, so the start node itself is never
		// counted; nodes with index -1 take no part in usage counting.
		for (int i = indexAfter(start), j = start; j < i; j++)
		{
			int idx = nodes[j + 1].index;
			if (idx != -1)
			{
				// Counted before decrementing, so a node is shared only if another path still uses
				// it afterwards.
				if (usage[idx] > 1)
				{
					shared++;
				}
				usage[idx]--;
			}
		}
		return shared;
	}

	/**
	 * Insert a label from the given start node(exclusive) to the end of the label.
	 * 
	 * @param start the start node of where the label is inserted.
	 * @param usage the per-node(abstract) usage counter to extend and update.
	 * @return the number of nodes shared by other paths before insertion.
	 */
	final int addUsage(byte start, byte[] usage)
	{
		int shared = 0;
		for (int i = indexAfter(start), j = start; j < i; j++)
		{
			int idx = nodes[j + 1].index;
			if (idx != -1)
			{
				// Counted before incrementing, so a node is shared only if some path already used
				// it.
				if (usage[idx] > 0)
				{
					shared++;
				}
				usage[idx]++;
			}
		}
		return shared;
	}

	// Find an index into the nodes array, start at the given position. Returns -1
	// if none were found in range.
	final int findNodeIndex(int idx, byte start)
	{
		// The upper bound is clamped to the last shape because indexAfter may return
		// offsets.length.
		for (int i = start, j = Math.min(indexAfter(start), offsets.length - 1); i <= j; i++)
		{
			if (nodes[i + 1].index == idx)
			{
				return i + 1;
			}
		}
		return -1;
	}

	/**
	 * Count the nodes from start up to the end of the label that are already in use.
	 */
	final int countUsed(int start, byte[] usage)
	{
		int shared = 0;
		for (int i = indexAfter(start), j = start; j < i; j++)
		{
			int idx = nodes[j + 1].index;
			if ((idx != -1) && (usage[idx] > 0))
			{
				shared++;
			}
		}
		return shared;
	}

	final void insertEdge(LabelNode startOrEnd, boolean atStart, int length, short style, short layer, GeoObject obj,
			PointArray shape)
	{
		LabelNode[] newNodes = new LabelNode[nodes.length + 1];
		int[] newOffsets = new int[offsets.length + 1];
		GeoObject[] newObjects = new GeoObject[objects.length + 1];
		// Sized from objects, which always grows in step with offsets and shapes.
		PointArray[] newShapes = new PointArray[objects.length + 1];

		if (atStart)
		{
			System.arraycopy(nodes, 0, newNodes, 1, nodes.length);
			newNodes[0] = startOrEnd;
			System.arraycopy(offsets, 0, newOffsets, 1, offsets.length);
			// A shape prepended at the start runs against the path direction, so its length is
			// stored negated.
			newOffsets[0] = -length;
			System.arraycopy(objects, 0, newObjects, 1, objects.length);
			newObjects[0] = obj;
			System.arraycopy(shapes, 0, newShapes, 1, objects.length);
			newShapes[0] = shape;
		}
		else
		{
			System.arraycopy(nodes, 0, newNodes, 0, nodes.length);
			newNodes[newNodes.length - 1] = startOrEnd;
			System.arraycopy(offsets, 0, newOffsets, 0, offsets.length);
			newOffsets[newOffsets.length - 1] = length;
			System.arraycopy(objects, 0, newObjects, 0, objects.length);
			newObjects[newObjects.length - 1] = obj;
			System.arraycopy(shapes, 0, newShapes, 0, objects.length);
			newShapes[newObjects.length - 1] = shape;
		}
		nodes = newNodes;
		offsets = newOffsets;
		objects = newObjects;
		shapes = newShapes;
		// The merged label takes style and length of the strongest part.
		if (style > this.style)
		{
			this.style = style;
			this.layer = layer;
		}
	}

	// Try to merge this label with the same label on the opposite end
	final boolean tryMerge(LabelNode ln)
	{
		// If we already have been merged, don't check
		if (nodes == null)
		{
			return false;
		}

		// Check if the given node has the same label on the opposite end
		PathLabel[] compare = ln.labels;
		if (compare == null)
		{
			return false;
		}
		for (int i = 0; i < compare.length; i++)
		{
			PathLabel cmp = compare[i];
			if (cmp == null || cmp == this)
			{
				continue;
			}
			String cmpText = cmp.text;
			if (cmpText.equals(this.text))
			{
				// Check to which end the two labels are connected
				boolean atStart = cmp.nodes[0] == ln;
				if (!atStart && cmp.nodes[cmp.nodes.length - 1] != ln)
				{
					continue;
				}

				// ... and if we need to add points with a negated offset
				boolean apend = nodes[0] == ln;
				if (atStart)
				{
					apend = !apend;
				}
				// Walks this label's shapes forward when its far end joins cmp, otherwise backward
				// with negated offsets so the direction of every shape stays consistent in cmp.
				if ((atStart && !apend) || (!atStart && apend))
				{
					for (int j = 0; j < offsets.length; j++)
					{
						cmp.insertEdge(nodes[j + 1], atStart, offsets[j], this.style, this.layer, objects[j], shapes[j]);
					}
				}
				else
				{
					for (int j = offsets.length - 1; j >= 0; j--)
					{
						cmp.insertEdge(nodes[j], atStart, -offsets[j], this.style, this.layer, objects[j], shapes[j]);
					}
				}

				// Put the new label in the nodes
				for (int j = 0; j < nodes.length; j++)
				{
					if (nodes[j] == ln)
					{
						// ln becomes an inner node of the merged path and no longer ends a label.
						nodes[j].replaceLabel(this, null);
					}
					else
					{
						nodes[j].replaceLabel(this, cmp);
					}
				}
				// shapes is kept; only nodes is tested to detect a previous merge.
				nodes = null; // we use this to detect if we have been merged previously
				offsets = null;
				objects = null;
				return true;
			}
		}
		return false;
	}

	final int totalLength()
	{
		int total = 0;
		for (int i = 0; i < offsets.length; i++)
		{
			total += Math.abs(offsets[i]);
		}
		return total;
	}

	PathLabel(LabelNode from, LabelNode to, String txt, short l, short r, short s, int lpo, GeoObject gobj, PointArray arr)
	{
		nodes = new LabelNode[2];
		nodes[0] = from;
		nodes[1] = to;
		this.text = txt;
		this.layer = l;
		this.rank = r;
		this.style = s;
		offsets = new int[1];
		offsets[0] = lpo;
		objects = new GeoObject[1];
		objects[0] = gobj;
		shapes = new PointArray[1];
		shapes[0] = arr;
	}

	final void reversePoints()
	{
		// Shapes with a negative offset were added inverted, so their points are reversed in place
		// to run along the path.
		for (int i = 0; i < shapes.length; i++)
		{
			if (offsets[i] < 0)
			{
				PointArray p = shapes[i];
				int len = p.size() - 1;
				for (int j = 0; j < p.size() / 2; j++)
				{
					int tmp = p.getX(j);
					p.setX(j, p.getX(len - j));
					p.setX(len - j, tmp);
					tmp = p.getY(j);
					p.setY(j, p.getY(len - j));
					p.setY(len - j, tmp);
				}
			}
		}
	}

	private final static int squaredDistance(int x0, int y0, int x1, int y1)
	{
		int dx = x1 - x0;
		int dy = y1 - y0;
		return dx * dx + dy * dy;
	}

	private static int pointToSegmentDistSq(int px, int py, int x1, int y1, int x2, int y2)
	{
		int dx = x2 - x1;
		int dy = y2 - y1;

		// Return min dist = dist to start if u < 0.
		int u0 = (px - x1) * dx + (py - y1) * dy;
		int dsq0 = dx * dx + dy * dy;
		// u0 is the projection of the point onto the segment, scaled by dsq0; at or below 0 the
		// start point is nearest.
		if (u0 <= 0)
		{
			// Closest point is the start (x1, y1)
		}
		// Return min dist = dist to end if u > dsq.
		else if (u0 >= dsq0)
		{
			x1 = x2;
			y1 = y2;
		}
		else
		{
			// Return min dist = dist to the projected point; scale down to avoid overflow
			while (Math.abs(u0) > 36863)
			{
				u0 /= 2;
				if (Math.abs(dsq0) > 2)
				{
					dsq0 /= 2;
				}
			}
			x1 += dx * u0 / dsq0;
			y1 += dy * u0 / dsq0;
		}
		// Return distance squared.
		dx = px - x1;
		dy = py - y1;
		return dx * dx + dy * dy;
	}

	private final static int segmentLengthSq(PointArray p, int x0, int x1)
	{
		return squaredDistance(p.getX(x1), p.getY(x1), p.getX(x0), p.getY(x0));
	}

	void findSpanIndices(int shapeNr, int range2, int[] spanIndices)
	{
		PointArray shape = shapes[shapeNr];

		// First find the index where the span starts, then we will decrement that index
		int minx0 = 0;
		int maxSegmentLength2 = 0;
		for (int x1 = 1; x1 < shape.size(); x1++)
		{
			int d = segmentLengthSq(shape, x1 - 1, x1);
			if (d > maxSegmentLength2)
			{
				minx0 = x1 - 1;
				maxSegmentLength2 = d;
			}
		}

		int x0 = minx0;
		int x1 = minx0 + 1;
		int distance2 = segmentLengthSq(shape, x0, x1);
		// Each round first moves the end forward, then the start back; the loop stops once the
		// squared chord reaches range2 or both ends reach the shape's ends.
		while (distance2 < range2 && (x1 < shape.size() - 1 || x0 > 0))
		{
			if (x1 < shape.size() - 1)
			{
				x1++;
				distance2 = segmentLengthSq(shape, x0, x1);
			}
			if (distance2 < range2 && x0 > 0)
			{
				x0--;
				distance2 = segmentLengthSq(shape, x0, x1);
			}
			else if (distance2 >= range2)
			{
				// Stop once the span is long enough; at start 0 the end may still grow
				break;
			}
		}

		spanIndices[0] = x0;
		spanIndices[1] = x1;
	}

	void findOverlapIndices(int shapeNr, int range2, int[] overlapIndices)
	{
		PointArray shape1 = shapes[shapeNr];
		PointArray shape2 = shapes[shapeNr + 1];
		// Searches from the joint outward: backwards on shape1 from its last point, forwards on
		// shape2 from its first.
		int x0 = shape1.size() - 1;
		int y0 = 0;
		int distance2 = 0;
		while (distance2 < range2 && (y0 < shape2.size() - 1 || x0 > 0))
		{
			if (y0 < shape2.size() - 1)
			{
				y0++;
				distance2 = squaredDistance(shape1.getX(x0), shape1.getY(x0), shape2.getX(y0), shape2.getY(y0));
			}
			if (distance2 < range2 && x0 > 0)
			{
				x0--;
				distance2 = squaredDistance(shape1.getX(x0), shape1.getY(x0), shape2.getX(y0), shape2.getY(y0));
			}
		}

		overlapIndices[0] = x0;
		overlapIndices[1] = y0;
	}

	final void computeCosts(long outOfBoundsCost, LabelGraph badEdgeFilter)
	{
		// Even slots hold shape costs and odd slots hold joint costs; for 3 shapes that is 5
		// entries: shape, joint, shape, joint, shape.
		costs = new int[2 * offsets.length - 1];
		// A visible label costs nothing anywhere.
		if (visible)
		{
			for (int i = 0; i < costs.length; i++)
			{
				costs[i] = 0;
			}
			return;
		}

		// The span must cover 0.9 of the label length
		int range = layer * 9 / 10;
		int range2 = range * range;

		// Compute deviation from span for every segment
		int[] spanIndices = new int[2];
		for (int i = 0; i < objects.length; i++)
		{
			// Going to find the segment where the label is placed
			findSpanIndices(i, range2, spanIndices);

			// See how far the label deviates from the line(s)
			int x0 = spanIndices[0];
			int x1 = spanIndices[1];
			PointArray shape = shapes[i];
			int deviation2 = 0;
			for (int x = x0 + 1; x < x1; x++)
			{
				int dev2 = pointToSegmentDistSq(shape.getX(x), shape.getY(x), shape.getX(x0), shape.getY(x0), shape.getX(x1),
						shape.getY(x1));
				if (dev2 > deviation2)
				{
					deviation2 = dev2;
				}
			}
			costs[i << 1] = deviation2;
			if (badEdgeFilter.isOutside(shape.getX(x0), shape.getY(x0)) || badEdgeFilter.isOutside(shape.getX(x1), shape.getY(x1)))
			{
				costs[i << 1] += outOfBoundsCost;
			}
		}

		// Find how much the label deviates where two consecutive shapes join
		for (int i = 0; i < objects.length - 1; i++)
		{
			PointArray shape1 = shapes[i];
			PointArray shape2 = shapes[i + 1];

			int overlap2 = 0;

			// For short joints, measure against the neighbouring shapes instead
			if (i > 0 && i < offsets.length - 2 && Math.abs(offsets[i]) + Math.abs(offsets[i + 1]) < this.layer / 2)
			{
				overlap2 = pointToSegmentDistSq(shapes[i + 1].getX(0), shapes[i + 1].getY(0), shapes[i - 1].getX(0), shapes[i - 1]
						.getY(0), shapes[i + 2].getX(shapes[i + 2].size() - 1), shapes[i + 2].getY(shapes[i + 2].size() - 1));
			}
			else
			{
				// Find the span of the label on the other side
				findOverlapIndices(i, range2, spanIndices);
				int tx0 = spanIndices[0];
				int tx1 = spanIndices[1];

				for (int x = tx0 + 1; x < shape1.size(); x++)
				{
					int dev2 = pointToSegmentDistSq(shape1.getX(x), shape1.getY(x), shape1.getX(tx0), shape1.getY(tx0), shape2
							.getX(tx1), shape2.getY(tx1));
					if (dev2 > overlap2)
					{
						overlap2 = dev2;
					}
				}
				// Skip the first point of the second shape
				for (int x = 1; x < tx1; x++)
				{
					int ov2 = pointToSegmentDistSq(shape2.getX(x), shape2.getY(x), shape1.getX(tx0), shape1.getY(tx0), shape2
							.getX(tx1), shape2.getY(tx1));
					if (ov2 > overlap2)
					{
						overlap2 = ov2;
					}
				}
			}
			costs[(i << 1) + 1] = overlap2;

			// Extra cost when the joint lies outside
			if (badEdgeFilter.isOutside(shape2.getX(0), shape2.getY(0)))
			{
				costs[(i << 1) + 1] += outOfBoundsCost;
			}
		}
	}

	final int rangeCost(int start, int len)
	{
		// Sum the costs over this range and add a share of the largest one
		int cost = costs[start << 1];
		int max = costs[start << 1];
		for (int i = start + 1; i < start + len; i++)
		{
			cost += costs[(i << 1) - 1];
			if (max < costs[(i << 1) - 1])
			{
				max = costs[(i << 1) - 1];
			}
			cost += costs[i << 1];
			if (max < costs[i << 1])
			{
				max = costs[i << 1];
			}
		}
		cost += max * len / 4;
		return cost;
	}

	@Override
	public final int compareTo(Object obj)
	{
		PathLabel label = (PathLabel) obj;
		// Style fills the high bits so it outranks rank and length; a visible label is forced to a
		// large negative key.
		int lStyle = style << 16;
		int rStyle = label.style << 16;
		if (visible)
		{
			lStyle = -1073741824;
		}
		if (label.visible)
		{
			rStyle = -1073741824;
		}
		int lSortKey = lStyle + (rank * 10 - layer / 10);
		int rSortKey = rStyle + (label.rank * 10 - label.layer / 10);
		// Higher keys sort first, so labels order by descending style, then rank.
		return rSortKey - lSortKey;
	}

}

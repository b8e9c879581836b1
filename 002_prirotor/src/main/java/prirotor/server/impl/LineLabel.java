package prirotor.server.impl;

import prirotor.GeoObject;
import prirotor.PointArray;
import prirotor.labeler.QuickLabeler;
import prirotor.misc.PointFunctions;

public final class LineLabel extends LabelCandidate
{

	// the line's points
	public PointArray points;
	public boolean claimed = false;

	private int spanSq;
	private int maxDeviation;

	// the neighbouring labels along the same line
	private LineLabel prev;
	private LineLabel next;

	public LineLabel(PointArray pa, short l, short r, String txt, short s, LabelPlacement ls, GeoObject go)
	{
		points = pa;
		layer = l;
		rank = r;
		text = txt;
		style = s;
		labelStyle = ls;
		geoObject = go;
	}

	@Override
	public final void place(QuickLabeler labels)
	{
		// The span must cover 0.9 of the label length
		int range = layer * 9 / 10;
		int range2 = range * range;

		// Find the section that best fits the label
		int[] spanIndices = new int[2];
		int x0 = 0;
		int maxSegmentLength2 = 0;
		for (int x1 = 1; x1 < points.size(); x1++)
		{
			int d = segmentLengthSq(points, x1 - 1, x1);
			if (d > maxSegmentLength2)
			{
				x0 = x1 - 1;
				maxSegmentLength2 = d;
			}
		}

		int x1 = x0 + 1;
		int distance2 = segmentLengthSq(points, x0, x1);
		while (distance2 < range2 && (x1 < points.size() - 1 || x0 > 0))
		{
			if (x1 < points.size() - 1)
			{
				x1++;
				distance2 = segmentLengthSq(points, x0, x1);
			}
			if (distance2 < range2 && x0 > 0)
			{
				x0--;
				distance2 = segmentLengthSq(points, x0, x1);
			}
			else if (distance2 >= range2)
			{
				// Stop once the span is long enough; at start 0 the end may still grow
				break;
			}
		}

		spanIndices[0] = x0;
		spanIndices[1] = x1;

		// See how far the label deviates from the line(s)
		x0 = spanIndices[0];
		x1 = spanIndices[1];
		this.boxX = points.getX(spanIndices[0]);
		this.boxY = points.getY(spanIndices[0]);
		this.boxWidth = points.getX(spanIndices[1]);
		this.boxHeight = points.getY(spanIndices[1]);
		// With averaging the span ends are swapped so the box runs left to right.
		if (labelStyle.averaging && (this.boxWidth < this.boxX))
		{
			int tmp = this.boxWidth;
			this.boxWidth = this.boxX;
			this.boxX = tmp;
			tmp = this.boxHeight;
			this.boxHeight = this.boxY;
			this.boxY = tmp;
		}

		int deviation2 = 0;
		for (int x = x0 + 1; x < x1; x++)
		{
			int x_ = points.getX(x);
			int y_ = points.getY(x);
			int x0_ = points.getX(x0);
			int y0_ = points.getY(x0);
			int x1_ = points.getX(x1);
			int y1_ = points.getY(x1);
			int dx = x1_ - x0_;
			int dy = y1_ - y0_;
			int dsq0 = dx * dx + dy * dy;

			int dx_ = x_ - x0_;
			int dy_ = y_ - y0_;
			// u0 is the cross product, so u0 squared over dsq0 is the squared perpendicular
			// distance from the point to the chord.
			int u0 = -dy * dx_ + dx * dy_;

			int dev2 = (dsq0 == 0) ? dx_ * dx_ + dy_ * dy_ : u0 * u0 / dsq0;
			if (dev2 > deviation2)
			{
				deviation2 = dev2;
			}
		}
		maxDeviation = deviation2;

		// Squared distance between the first and last point
		int l = points.size() - 1;
		int dx = points.getX(l) - points.getX(0);
		int dy = points.getY(l) - points.getY(0);
		// spanSq uses the whole line's end-to-end distance, not just the chosen span.
		spanSq = dx * dx + dy * dy;

		// Compute the sort key
		int v = 0;
		if (layer > 0)
		{
			// Ratio of the line's span to the label length, times 100; a line exactly as long as
			// its label scores 100.
			v = 100 * spanSq / (layer * layer);
		}
		sortKey = v - 5 * maxDeviation;
		if (labels.viewOptimization)
		{
			if (labels.isOutside(boxX, boxY) || labels.isOutside(boxWidth, boxHeight))
			{
				// Penalize spans that end outside
				sortKey -= v;
			}
		}
	}

	@Override
	public final boolean tryPlace(int indent, QuickLabeler labels, int horizon)
	{
		if (horizon == -1)
		{
			return false;
		}

		int range = layer * layer;
		if (spanSq <= 4)
		{ // too short to carry a label
			return false;
		}
		// Placed directly only when the line is at least as long as the label and deviates less
		// than rank; otherwise neighbouring lines are followed to lengthen it.
		boolean retval = (spanSq >= range && maxDeviation < rank);
		if (!retval)
		{
			int[] box = { boxX, boxY };
			int[] farbox = { boxWidth, boxHeight };
			if (retval = tryExtend(labels, this, true, box, this, false, farbox))
			{
				boxX = box[0];
				boxY = box[1];
				boxWidth = farbox[0];
				boxHeight = farbox[1];
			}
		}
		if (retval)
		{
			// Shrink the span to the label length, keeping it centred
			LineLabel l = this;
			int dx = l.boxWidth - l.boxX;
			int dy = l.boxHeight - l.boxY;
			int length = (int) Math.sqrt(dx * dx + dy * dy);
			length = length == 0 ? 1 : length;
			// Half the excess length as a percentage of the span, taken off each end: a span of
			// 300 with a label of 200 gives 16, moving each end in by 16%.
			int percentage = 100 * (length - l.layer) / 2 / length;
			l.boxX += dx * percentage / 100;
			l.boxY += dy * percentage / 100;
			l.boxWidth -= dx * percentage / 100;
			l.boxHeight -= dy * percentage / 100;
			if (l.labelStyle.averaging && (l.boxWidth < l.boxX))
			{
				int tmp = l.boxWidth;
				l.boxWidth = l.boxX;
				l.boxX = tmp;
				tmp = l.boxHeight;
				l.boxHeight = l.boxY;
				l.boxY = tmp;
			}
			l.width = (l.boxX + l.boxWidth) / 2;
			l.height = (l.boxY + l.boxHeight) / 2;
			double angleRadians = Math.atan2(l.boxY - l.boxHeight, l.boxWidth - l.boxX);
			// The y difference is negated so the angle runs counterclockwise with y growing
			// downward.
			l.flags = (short) (int) (angleRadians * 572.9577951308232); // angle in tenths of a degree

			if (labels.strictlyInside)
			{
				int ytop = Math.min(boxY, boxHeight);
				int ybot = Math.max(boxY, boxHeight);
				if (labels.isOutsideRect(boxX - rank / 2, ytop - rank / 2, boxWidth + rank / 2, ybot + rank / 2))
				{
					visible = true;
					return false;
				}
			}

			// Create an array of subrectangles, the size is one/nth part of the label length, with n determined by tryMode
			int subrectLength = rank / (labels.tryMode / 2);
			placement = (byte) PointFunctions.nSubrectangles(boxX, boxY, boxWidth, boxHeight, rank / 3, subrectLength);

			// Give up if it overlaps an already placed label
			if (labels.overlapsPlaced(this))
			{
				markChain(false);
				return false;
			}
			else
			{
				markChain(true);
				visible = false;
				labels.hideDuplicates(indent, text);
				labels.addPlaced(this);
				return true;
			}
		}
		return retval;
	}

	// Mark this LineLabel and any neighboring LineLabels with the given visibility
	private void markChain(boolean claim)
	{

		LineLabel l = this;
		do
		{
			// Each chain member drops its claim and takes the result; prev is followed by
			// recursion and next by the loop.
			l.claimed = false;
			l.visible = claim;
			if (l.prev != null && l.prev.claimed)
			{
				l.prev.markChain(claim);
			}
			if (l.next != null && l.next.claimed)
			{
				l = l.next;
			}
			else
			{
				break;
			}
		}
		while (true);
	}

	private boolean tryExtend(QuickLabeler labels, LineLabel l1, boolean start1, int[] box1, LineLabel l2, boolean start2,
			int[] box2)
	{
		// Try to extend the first shape in the given direction. If we can't extend to the end of the shape,
		// then try to extend the second shape in the other direction.
		LineLabel l = findNeighbor(l1, start1, labels);
		if (l == null)
		{
			boolean res = false;
			if (l2 != null)
			{
				res = tryExtend(labels, l2, start2, box2, null, true, box1);
			}
			// Try to scale back the label
			if (!res && squaredDistance(box1, box2) >= ((layer * layer) << 1) / 16)
			{
				int dx = (box2[0] - box1[0]);
				int dy = (box2[1] - box1[1]);
				// Shrink the thing
				box1[0] -= dx / 4;
				box1[1] -= dy / 4;
				res = true;
			}
			return res;
		}

		LineLabel end = l;
		// The neighbour's points are walked away from l1, starting one point past the shared
		// endpoint.
		boolean forward = l.prev == l1;

		// Follow the neighbour's points as long as they stay close to the label line
		int rank2 = rank * rank / 4;
		int start;
		if (forward)
		{
			start = 1;
		}
		else
		{
			start = l.points.size() - 2;
		}
		if (forward)
		{
			for (int i = start; i < l.points.size(); i++)
			{
				int x = l.points.getX(i);
				int y = l.points.getY(i);
				if (PointFunctions.pointDistance2ToLine(x, y, boxX, boxY, boxWidth, boxHeight) > rank2)
				{
					end = null;
					break;
				}
				else
				{
					box1[0] = x;
					box1[1] = y;
					if (squaredDistance(box1, box2) >= layer * layer)
					{
						return true;
					}
				}
			}
		}
		else
		{
			for (int i = start; i >= 0; i--)
			{
				int x = l.points.getX(i);
				int y = l.points.getY(i);
				if (PointFunctions.pointDistance2ToLine(x, y, boxX, boxY, boxWidth, boxHeight) > rank2)
				{
					end = null;
					break;
				}
				else
				{
					box1[0] = x;
					box1[1] = y;
					if (squaredDistance(box1, box2) >= layer * layer)
					{
						return true;
					}
				}
			}
		}
		boolean ok = end != null || l2 != null;
		// Claimed neighbours are skipped by findNeighbor and are resolved later by markChain.
		l.claimed = true;
		if (ok)
		{
			if (l2 == null)
			{
				ok = tryExtend(labels, end, !forward, box1, null, start2, box2);
			}
			else
			{
				ok = tryExtend(labels, l2, start2, box2, end, !forward, box1);
			}
		}
		return ok;
	}

	private LineLabel findNeighbor(LineLabel l, boolean first, QuickLabeler labels)
	{
		// Retrieve the neighbors
		int x;
		int y;
		if (first)
		{
			if (l.prev == null)
			{
				x = l.points.getX(0);
				y = l.points.getY(0);
			}
			else
			{
				if (!l.prev.visible && !l.prev.claimed)
				{
					return l.prev;
				}
				else
				{
					return null;
				}
			}
		}
		else
		{
			if (l.next == null)
			{
				x = l.points.getX(l.points.size() - 1);
				y = l.points.getY(l.points.size() - 1);
			}
			else
			{
				if (!l.next.visible && !l.next.claimed)
				{
					return l.next;
				}
				else
				{
					return null;
				}
			}
		}
		// Links are made in both directions, so the neighbour can later find this line through
		// prev or next without another search.
		LineLabel neighbor = labels.findLineNeighbor(x, y, this);
		if (neighbor != null)
		{
			if (first)
			{
				l.prev = neighbor;
			}
			else
			{
				l.next = neighbor;
			}
			// When the neighbour starts at the shared point this line becomes its prev, otherwise
			// its next.
			boolean start_ = neighbor.points.getX(0) == x && neighbor.points.getY(0) == y;
			if (start_)
			{
				neighbor.prev = l;
			}
			else
			{
				neighbor.next = l;
			}
		}
		if (neighbor == null || neighbor.visible || neighbor.claimed)
		{
			return null;
		}
		return neighbor;
	}

	private static int squaredDistance(int[] a, int[] b)
	{
		int dx = b[0] - a[0];
		int dy = b[1] - a[1];
		return dx * dx + dy * dy;
	}

	private final static int squaredDistance(int x0, int y0, int x1, int y1)
	{
		int dx = x1 - x0;
		int dy = y1 - y0;
		return dx * dx + dy * dy;
	}

	private final static int segmentLengthSq(PointArray p, int x0, int x1)
	{
		return squaredDistance(p.getX(x1), p.getY(x1), p.getX(x0), p.getY(x0));
	}

	@Override
	public final boolean fitsIn(int l, int t, int r, int b)
	{
		int[] pb = new int[2];
		int[] pe = new int[2];
		int size = points.size();
		if (size == 0)
		{
			return false;
		}
		else
		{
			pb = points.get(0, pb);
			pe = points.get(0, pe);
			for (int z = 1; z < size; z++)
			{
				for (int k = 0; k < 2; k++)
				{
					int v = points.get(k, z);
					if (v < pb[k])
					{
						pb[k] = v;
					}
					if (v > pe[k])
					{
						pe[k] = v;
					}
				}
			}
		}
		// Overlap test between the points' bounding box and the rectangle; touching edges count as
		// fitting.
		return (pe[0] >= l && pb[0] <= r && pe[1] >= t && pb[1] <= b);
	}

}

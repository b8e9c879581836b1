package prirotor.webmap.internal;

import prirotor.misc.PointFunctions;

final class NetworkBuilder
{
	public NetworkBuilder()
	{
		level = 0;
	}
	short		level;
	final int[]	min = new int[2], max = new int[2], span = new int[2], scratch = new int[2];
	final ObjectList
						nodes = new ObjectList(0), links = new ObjectList(0), pending = new ObjectList(0);
	private int			minSize;

	/**
	 * Adds the tile and grows the bounding box; the first tile sets the box instead of merging
	 * into the fields' initial zeros.
	 */
	final void expandBounds(Tile tile)
	{
		nodes.add(tile);
		if (nodes.size == 1)
		{
			min[0] = tile.getMinCoords()[0];
			min[1] = tile.getMinCoords()[1];
			max[0] = tile.getMaxCoords()[0];
			max[1] = tile.getMaxCoords()[1];
			return;
		}
		min[0] = Math.min(min[0], tile.getMinCoords()[0]);
		min[1] = Math.min(min[1], tile.getMinCoords()[1]);
		max[0] = Math.max(max[0], tile.getMaxCoords()[0]);
		max[1] = Math.max(max[1], tile.getMaxCoords()[1]);
	}

	/**
	 * Does nothing when no tiles were added, so minSize is then left unset.
	 */
	final void build()
	{
		if (nodes.size == 0) return;
		// Get the size of the smallest side.
		Tile tile = (Tile)nodes.elements[0];
		minSize = Math.min(tile.getMaxCoords()[0] - tile.getMinCoords()[0], tile.getMaxCoords()[1] - tile.getMinCoords()[1]);
		for (int i = 1; i < nodes.size; ++i)
		{
			tile = (Tile)nodes.elements[i];
			minSize = Math.min(minSize, tile.getMaxCoords()[0] - tile.getMinCoords()[0]);
			minSize = Math.min(minSize, tile.getMaxCoords()[1] - tile.getMinCoords()[1]);
		}
		for (int i = 0; i < nodes.size; ++i)
		{
			tile = (Tile)nodes.elements[i];
			WebMapUtils.buildRingLinks(links, tile);
		}
		for (int i = 0; i < nodes.size; ++i)
		{
			tile = (Tile)nodes.elements[i];
			int[] x = null, y = null;
			if (tile.edges != null)
			{
				x = (int[])tile.edges.values[0];
				y = (int[])tile.edges.values[1];
			}
			// A nonzero level restricts linking to that one layer; level 0 uses every layer of the
			// tile.
			if (level != 0)
			{
				PrimitiveTable layer = tile.findLayer(level);
				if (layer == null || !layer.info.hasFlag((short)10)) continue;
				connect(tile, layer, x, y);
			}
			else
				for (int j = 0; j < tile.layers.length; ++j)
				{
					PrimitiveTable layer = tile.layers[j];
					if (!layer.info.hasFlag((short)10)) continue;
					connect(tile, layer, x, y);
				}
		}
		// Swap end data between links whose edges meet.
		for (int i = 0; i < links.size; ++i)
		{
			// The matching link is found by following the nextIndex chain from this link; a link
			// with no end tile, no chain, or equal edges is left alone.
			Link link1 = (Link)links.elements[i];
			if (link1.start == null || link1.end == null || link1.nextIndex < 0 || link1.startEdge == link1.endEdge) continue;
			boolean skip = false;
			int j;
			Link link2;
			for (j = link1.nextIndex; j >= 0; j = link2.nextIndex)
			{
				link2 = (Link)links.elements[j];
				if (link2.startEdge == link2.endEdge) continue;
				if ((link1.startEdge == link2.endEdge) || (link2.startEdge == link1.endEdge))
				{
					skip = true;
					break;
				}
			}
			if (skip)
			{
				Link link3 = (Link)links.elements[j];
				short edge;
				int order;
				int delta;
				// Swap the end data with the matching link.
				delta = link1.endDelta;
				link1.endDelta = link3.endDelta;
				link3.endDelta = delta;
				order = link1.endOrder;
				link1.endOrder = link3.endOrder;
				link3.endOrder = order;
				edge = link1.endEdge;
				link1.endEdge = link3.endEdge;
				link3.endEdge = edge;
				// Check this link again while its edges still differ.
				if (link1.startEdge != link1.endEdge) --i;
			}
		}

		for (int i = 0; i < links.size; ++i)
		{
			Link link1 = (Link)links.elements[i];
			// Exactly one of startDelta and endCost is set, so the pair is one-sided; if neither
			// side's endpoints match, the unmatched id is cleared everywhere it occurs.
			if (link1.start != null && link1.end != null && (link1.startDelta != 0 || link1.endCost != 0)
			            && (link1.startDelta == 0 || link1.endCost == 0))
			{
				if (!WebMapUtils.matchesEndpoints(link1.startSide, link1.start)
				            && !WebMapUtils.matchesEndpoints(link1.endSide, link1.end))
				{
					if (link1.startDelta != 0) clearLinks(link1.start, link1.startDelta);
					else clearLinks(link1.end, link1.endCost);
				}
			}
			// Same one-sided test for the endDelta and endOrder pair.
			if (link1.start != null && link1.end != null && (link1.endDelta != 0 || link1.endOrder != 0)
			            && (link1.endDelta == 0 || link1.endOrder == 0))
			{
				if (!WebMapUtils.matchesEndpoints(link1.startSide, link1.start)
				            && !WebMapUtils.matchesEndpoints(link1.endSide, link1.end))
				{
					if (link1.endDelta != 0) clearLinks(link1.start, link1.endDelta);
					else clearLinks(link1.end, link1.endOrder);
				}
			}
		}
	}

	/**
	 * Zeroes every link id equal to delta on this tile, recursing into the opposite end so the
	 * clearing spreads along connected links, then drops pending events for that tile and id.
	 */
	private void clearLinks(Tile tile, int delta)
	{
		for (int i = 0; i < links.size; ++i)
		{
			Link link1 = (Link)links.elements[i];
			if (link1.start == tile)
			{
				if (link1.startDelta == delta)
				{
					link1.startDelta = 0;
					if (link1.end != null && link1.endCost != 0) clearLinks(link1.end, link1.endCost);
					link1.startCost = 0;
					link1.startOrder = 0;
				}
				else if (link1.endDelta == delta)
				{
					link1.endDelta = 0;
					if (link1.end != null && link1.endOrder != 0) clearLinks(link1.end, link1.endOrder);
					link1.startCost = 0;
					link1.startOrder = 0;
				}
			}
			else if (link1.end == tile)
			{
				if (link1.endOrder == delta)
				{
					link1.endOrder = 0;
					if (link1.start != null && link1.endDelta != 0) clearLinks(link1.start, link1.endDelta);
					link1.startCost = 0;
					link1.startOrder = 0;
				}
				else if (link1.endCost == delta)
				{
					link1.endCost = 0;
					if (link1.start != null && link1.startDelta != 0) clearLinks(link1.start, link1.startDelta);
					link1.startCost = 0;
					link1.startOrder = 0;
				}
			}
		}
		for (int i = 0; i < pending.size; ++i)
		{
			Event e = (Event)pending.elements[i];
			if (e.delta != delta || e.tile != tile) continue;
			// Stepping i back keeps the element that slid into slot i from being skipped.
			pending.removeAt(i);
			--i;
		}
	}

	private void connect(Tile tile, PrimitiveTable layer, int[] x, int[] y)
	{
		PrimitiveTable faces;
		if ((faces = tile.faces) == null) return;
		int featureCount = layer.counts[0];
		short type = layer.info.typeCode;
		// Go through the features, allowing each ring to connect to the others.
		for (int i = 0; i < featureCount; ++i)
		{
			DataObject ring = DataObject.wrap(layer, (short)0, tile, i + 1);
			int ringLen = ring.getLength();
			boolean[] counterclockwise = (boolean[])faces.values[2];
			// Go through the ring.
			for (int j = 0; j < ringLen; ++j)
			{
				// Get the current face.
				int faceIndex = ring.descend(j).getInt();
				// The ring's first face keeps the layer type; later faces get the negated type so
				// they can be told apart.
				short typeCode = j == 0 ? type : (short)-type;
				DataObject face = DataObject.wrap(faces, (short)0, tile, faceIndex);
				int faceLen = face.getLength();
				// If the face is empty, add it without offsets and keep moving.
				if (faceLen == 0)
				{
					WebMapUtils.addSegmentEdges(nodes, pending, minSize, 0, 0, tile, faceIndex, typeCode);
					continue;
				}
				// Get the face's edge array.
				int[] faceArray = (int[])face.getObject();
				int faceOffset = face.getOffset();
				// Start at the last point.
				int rightOffset = counterclockwise[faceOffset + faceLen - 1] ? x[faceArray[faceOffset + faceLen - 1] - 1] : y[faceArray[faceOffset + faceLen - 1] - 1];
				// Go through the face.
				for (int side = 0; side < faceLen; ++side)
				{
					// Set the ring id on both sides of the edge.
					WebMapUtils.setRingId(links, faceIndex, tile, x[faceArray[faceOffset + side] - 1], !counterclockwise[faceOffset + side], typeCode);
					WebMapUtils.setRingId(links, faceIndex, tile, y[faceArray[faceOffset + side] - 1], counterclockwise[faceOffset + side], typeCode);
					// Get the left offset.
					int leftOffset = counterclockwise[faceOffset + side] ? y[faceArray[faceOffset + side] - 1] : x[faceArray[faceOffset + side] - 1];
					// Build a link between the left side, the right side, and the current ring.
					WebMapUtils.addSegmentEdges(nodes, pending, minSize, rightOffset, leftOffset, tile, faceIndex, typeCode);
					// Update the right offset.
					rightOffset = counterclockwise[faceOffset + side] ? x[faceArray[faceOffset + side] - 1] : y[faceArray[faceOffset + side] - 1];
				}
			}
		}
	}

	/**
	 * Returns the clipped segment's offset along the bounding box; Integer.MAX_VALUE marks a link
	 * that cannot be placed.
	 */
	private int estimateCost(int link)
	{
		Tile tile = ((Link)links.elements[link]).start == null ? ((Link)links.elements[link]).end : ((Link)links.elements[link]).start;
		// Get the segment's side.
		int side = ((Link)links.elements[link]).start == null ? ((Link)links.elements[link]).endSide
		            : ((Link)links.elements[link]).startSide;
		// Get the segment.
		int edge1 = tile.vertices.getInt(side, (short)1);
		int edge2 = tile.vertices.getInt(side, (short)2);
		// Get the segment coords.
		int[] x = new int[1], y = new int[1];
		x[0] = edge1;
		y[0] = edge2;
		// Try to clip the segment.
		GeometryHelpers.clipEdge(x, y, min, max, span, scratch);
		return WebMapUtils.getSideOffset(x[0], y[0], min, max);
	}

	final boolean findPath(Tile tile, int startEdge, ObjectList result, FlagSet visited)
	{
		PrimitiveTable edges;
		if ((edges = tile.edges) == null) return false;
		int[] x = null, y = null;
		// The flag array is reallocated only when the link count changed, so flags from a previous
		// search survive otherwise.
		if (visited.flags.length != links.size) visited.flags = new byte[links.size];
		x = (int[])edges.values[0];
		y = (int[])edges.values[1];
		// Add the starting point.
		result.add(new RingRef(tile, startEdge, false));
		// Walk forward from the edge's end point.
		walkPath(startEdge, y[startEdge - 1], true, tile, result, visited);
		// Walk backward from the edge's start point.
		walkPath(startEdge, x[startEdge - 1], false, tile, result, visited);
		if (result.size > 0) return true;
		return false;
	}

	private void walkPath(int edge1, int side, boolean reversed, Tile tile, ObjectList result, FlagSet visited)
	{
		PrimitiveTable edges = tile.edges;
		boolean firstRing = true;
		Tile currentTile = tile;
		// Follow the links until no further link exists.
		while (currentTile.rowRefs.values[side - 1] >= 0)
		{
			int linkIndex = currentTile.rowRefs.values[side - 1];
			Link currentLink = (Link)links.elements[linkIndex];
			int ringIndex;
			// If already visited, we almost have a complete ring.
			if (visited.flags[linkIndex] != 0)
			{
				// If we're about to discard a one-edge ring, clear it.
				if (result.size == 1 && (currentLink.startOrder == edge1 || currentLink.startCost == edge1)) result.clear();
				return;
			}
			// Mark this link as visited.
			visited.flags[linkIndex] = (byte)1;
			// Extract the next coordinate and its side.
			if (currentLink.start == currentTile)
			{
				currentTile = currentLink.end;
				if ((ringIndex = currentLink.startOrder) == 0 || currentTile == null) break;
				side = currentLink.endSide;
			}
			else
			{
				currentTile = currentLink.start;
				if ((ringIndex = currentLink.startCost) == 0 || currentTile == null) break;
				side = currentLink.startSide;
			}
			// Stops once the walk returns to the starting edge on the starting tile, skipping the
			// first step so that start itself does not end it.
			if (!firstRing && currentTile == tile && ringIndex == edge1) break;
			firstRing = false;
			// Check direction and add ring ref.
			PrimitiveTable ringEdges = currentTile.edges;
			int[] x1 = (int[])ringEdges.values[0];
			int[] y1 = (int[])ringEdges.values[1];
			if (x1[ringIndex - 1] == side)
			{
				side = y1[ringIndex - 1];
				if (reversed) result.add(new RingRef(currentTile, ringIndex, false));
				else result.insert(0, new RingRef(currentTile, ringIndex, true));
			}
			else
			{
				side = x1[ringIndex - 1];
				if (reversed) result.add(new RingRef(currentTile, ringIndex, true));
				else result.insert(0, new RingRef(currentTile, ringIndex, false));
			}
		}
	}

	final boolean findRoute(Tile tile, int startEdge, ObjectList result, ObjectList targets, FlagSet visited)
	{
		ObjectList link = new ObjectList();
		if (visited.flags.length != links.size) visited.flags = new byte[links.size];
		if (!WebMapUtils.collectRingSegments(nodes, links, pending, minSize, tile, startEdge, link, targets, visited)) return false;
		// With at most one candidate or one target, add a single ring.
		if (link.size <= 1 || targets.size <= 1)
		{
			if (link.size == 1)
				WebMapUtils.addRingSegments(result, ((Candidate)link.elements[0]).node, ((Candidate)link.elements[0]).side, 0, Integer.MAX_VALUE);
			else // Add the first available segment.
				WebMapUtils.addRingSegments(result, tile, startEdge, 0, Integer.MAX_VALUE);
			return true;
		}
		int i;
		for (i = 1; i < link.size; ++i)
			if (((Candidate)link.elements[i]).node != ((Candidate)link.elements[0]).node || ((Candidate)link.elements[i]).side != ((Candidate)link.elements[0]).side) break;
		// If the only changes were the source index, we're done.
		if (i >= link.size)
		{
			for (int j = 0; j < link.size; ++j)
				WebMapUtils.addRingSegments(result, ((Candidate)link.elements[j]).node, ((Candidate)link.elements[j]).side, ((Candidate)link.elements[j]).cost, ((Candidate)link.elements[j]).order);
			return true;
		}
		for (int j = 0; j < link.size; ++j)
		{
			((Candidate)link.elements[j]).done = false;
			for (i = 0; i < link.size; ++i)
			{
				// A candidate is blocked when another candidate's target feeds into its source.
				if (((Candidate)link.elements[j]).sourceIndex != ((Candidate)link.elements[i]).targetIndex) continue;
				((Candidate)link.elements[j]).done = true;
				break;
			}
		}
		// Start at the first candidate.
		restart: while (true)
		{
			int k = 0;
			int firstLink = ((Candidate)link.elements[0]).sourceIndex;
			while (true)
			{
				Candidate n = (Candidate)link.elements[k];
				WebMapUtils.addRingSegments(result, n.node, n.side, n.cost, n.order);
				int firstNextLink = n.targetIndex;
				int firstPrevLink = n.sourceIndex;
				Tile firstTile = n.node;
				int firstEdge = n.side;
				link.removeAt(k);
				// If this is the last link, add a closing piece if possible.
				if (link.size == 0)
				{
					if (firstLink != firstNextLink && estimateCost(firstNextLink) == Integer.MAX_VALUE)
						// If we can't easily reach our beginning, grab part of an open ring.
						if (!PointFunctions.equals(WebMapUtils.getSegmentCoords((Link)links.elements[firstLink]), WebMapUtils.getSegmentCoords((Link)links.elements[firstNextLink])))
						{
							boolean[] holed = new boolean[1];
							holed[0] = false;
							WebMapUtils.tryCloseRing(links, 2, firstNextLink, result, holed);
						}
					return true;
				}
				// Taken before k is reset, so fallbacks resume from the slot the removed candidate
				// vacated; removal shifted the next one into that slot.
				int startIndex = k % link.size;
				// Try to find a segment that enters where the last one left.
				k = -1;
				for (i = 0; i < link.size; ++i)
					if (((Candidate)link.elements[i]).sourceIndex == firstNextLink)
					{
						k = i;
						break;
					}
				// If we didn't find a connecting link, see if we can close or extend the ring.
				if (k == -1)
				{
					int estimate = estimateCost(firstNextLink);
					// If the link has no estimate, try to close the ring.
					if (estimate == Integer.MAX_VALUE)
					{
						boolean[] holed = new boolean[1];
						holed[0] = false;
						if (!WebMapUtils.tryCloseRing(links, 2, firstNextLink, result, holed))
						{
							// If we didn't close but this ring is already closed, stop here.
							if (holed[0]) return true;
							// Fall back to the next candidate on the same tile edge as the last one.
							int rt;
							// If no candidate shares the last tile and edge, rt ends at link.size
							// and k wraps to startIndex.
							for (rt = 0; rt < link.size; ++rt)
								if ((((Candidate)link.elements[(rt + startIndex) % link.size]).node == firstTile)
								            && (((Candidate)link.elements[(rt + startIndex) % link.size]).side == firstEdge))
								{
									break;
								}
							k = (rt + startIndex) % link.size;
							continue;
						}
						// Closing added nothing, so the walk starts over from whatever candidate
						// is now first.
						if (result.size == 0) continue restart;
						// Continue from the last segment added while closing.
						RingRef last = (RingRef)result.last();
						firstNextLink = last.reversed ? WebMapUtils.getFirstLink(last.tile, last.index) : WebMapUtils.getSecondLink(last.tile, last.index);
						firstPrevLink = !last.reversed ? WebMapUtils.getFirstLink(last.tile, last.index) : WebMapUtils.getSecondLink(last.tile, last.index);
						estimate = estimateCost(firstNextLink);
					}
					int kt = -1, kt2 = -1, kBest = -1, kBest2 = -1, bestEstimate = Integer.MAX_VALUE,
					            actualOffset2 = Integer.MAX_VALUE;
					for (int rt = 0; rt < link.size; ++rt)
					{
						Candidate s = (Candidate)link.elements[rt];
						// If this link is blocked, skip it.
						if (s.done) continue;
						// See if we can reach the destination via this link.
						int est = estimateCost(s.sourceIndex);
						if (est != Integer.MAX_VALUE)
						{
							// Remember the best estimate so far.
							if (est <= bestEstimate)
							{
								if (est < bestEstimate)
								{
									kt = rt;
									bestEstimate = est;
									kBest = s.sourceIndex;
								}
								else if (WebMapUtils.traceNextSegment(links, s.sourceIndex, s.node) < WebMapUtils.traceNextSegment(links, kBest, s.node))
								{
									kt = rt;
									bestEstimate = est;
									kBest = s.sourceIndex;
								}
							}
							if (est == estimate)
							{
								if (firstTile != s.node)
								{
									// Use the closest link when the estimates match.
									int est2 = estimateCost(s.targetIndex);
									int est3 = estimateCost(firstPrevLink);
									if (est2 == est3)
									{
										kt2 = rt;
										actualOffset2 = 0;
										break;
									}
									// Use a link whose exit lies outside the range between the previous and the next link.
									if (!(estimate > est3 ? (est2 > est3 && est2 < estimate) : (est2 > est3 || est2 < estimate)))
									{
										kt2 = rt;
										actualOffset2 = 0;
										break;
									}
								}
								else
									// If both edges come from the same tile,
									// choose the one that goes around the ring first.
									if ((WebMapUtils.traceNextSegment(links, s.sourceIndex, s.node) >= WebMapUtils.traceNextSegment(links, firstNextLink, s.node))
									            && ((actualOffset2 > 0) || (WebMapUtils.traceNextSegment(links, s.sourceIndex, s.node) < WebMapUtils.traceNextSegment(links, kBest2,
									                        s.node))))
									{
										kBest2 = s.sourceIndex;
										kt2 = rt;
										actualOffset2 = 0;
									}
							}
							else if (est >= estimate)
							{
								if ((est - estimate) <= actualOffset2)
								{
									if ((est - estimate) < actualOffset2)
									{
										kBest2 = s.sourceIndex;
										kt2 = rt;
										actualOffset2 = est - estimate;
									}
									else if (WebMapUtils.traceNextSegment(links, s.sourceIndex, s.node) < WebMapUtils.traceNextSegment(links, kBest2, s.node))
									{
										kt2 = rt;
										kBest2 = s.sourceIndex;
									}
								}
							}
						}
					}
					// A candidate at the same or a larger offset than the current exit (kt2) wins
					// over the overall lowest estimate (kt); kt is used only when no such
					// candidate was found.
					k = actualOffset2 == Integer.MAX_VALUE ? kt : kt2;
					// With every candidate blocked or unreachable, continue from startIndex so the
					// loop still removes one candidate per pass and ends.
					if (k == -1) k = startIndex;
				}
			}
		}
	}
}

/*
 * Collects tiles, derives their shared bounds and smallest side, and builds ring edges and link
 * segments between them through RingTrace, then walks those edges to gather vertex chains or
 * ordered routes. The expected order is clear, setRange, addItem for each tile, resolveConflicts,
 * then findChain or findRoute. findChain and findRoute read the edge list that resolveConflicts
 * fills, and the cost used to order routes depends on the bounds from addItem and the points from
 * setRange. Visit flags live in caller-supplied objects sized to the edge list, so one object can
 * be reused across calls.
 */
package prirotor.server.impl;

import prirotor.DataObject;
import prirotor.misc.ObjectArray;
import prirotor.misc.PointFunctions;

public final class SegmentRouter
{
	/**
	 * Smallest lower bound per axis over all added tiles, despite the name; together with
	 * maxBounds it forms the box passed to the clipping and distance helpers in computeCost.
	 */
	final int[] items = new int[2];
	/**
	 * Largest upper bound per axis over all added tiles.
	 */
	final int[] maxBounds = new int[2];
	/**
	 * Copied from the caller by setRange, so later changes to the caller's arrays do not affect
	 * routing; used only by computeCost.
	 */
	final int[] sourcePoint = new int[2];
	final int[] targetPoint = new int[2];

	/**
	 * Tiles in the order they were added; resolveConflicts iterates them in this order when
	 * building edges and links.
	 */
	public final ObjectArray entries = new ObjectArray(0);
	/**
	 * RingEntry objects created by RingTrace.buildRingEntries; positions in this list are the edge
	 * indices stored in tile scratch slots, visit flags and route start and end fields.
	 */
	private final ObjectArray edges = new ObjectArray(0);
	/**
	 * Segments added by RingTrace.addLinkSegments; clearLinks removes those whose face and index
	 * belong to a dropped ring.
	 */
	private final ObjectArray pendingLinks = new ObjectArray(0);
	/**
	 * When nonzero, only the table this value selects from each tile is linked; zero means every
	 * record table of a tile is scanned.
	 */
	public short layer = 0;
	/**
	 * Smallest width or height among the tiles, set by resolveConflicts and passed to the link and
	 * trace helpers; it keeps its old value when resolveConflicts runs on an empty list.
	 */
	private int minExtent;

	/**
	 * Copies only the first two coordinates of each array, so both arrays need a length of at
	 * least two.
	 */
	public final void setRange(final int[] s, final int[] t)
	{
		this.sourcePoint[0] = s[0];
		this.sourcePoint[1] = s[1];
		this.targetPoint[0] = t[0];
		this.targetPoint[1] = t[1];
	}

	/**
	 * Bounds are not reset here; the next addItem overwrites them because the list size is then
	 * one.
	 */
	public final void clear()
	{
		this.entries.setSize(0,true);
		this.edges.setSize(0,true);
		this.pendingLinks.setSize(0,true);
	}

	/**
	 * The first tile seeds the box and later tiles widen it. Example: a tile from (2,3) to (10,8)
	 * then one from (0,5) to (6,12) leave items at (0,3) and maxBounds at (10,12).
	 */
	public final void addItem(final Tile i)
	{
		this.entries.add(i);
		if(this.entries.size()==1)
		{
			this.items[0] = i.getLowerBounds()[0];
			this.items[1] = i.getLowerBounds()[1];
			this.maxBounds[0] = i.getUpperBounds()[0];
			this.maxBounds[1] = i.getUpperBounds()[1];
		}
		else
		{
			this.items[0] = Math.min(this.items[0],i.getLowerBounds()[0]);
			this.items[1] = Math.min(this.items[1],i.getLowerBounds()[1]);
			this.maxBounds[0] = Math.max(this.maxBounds[0],i.getUpperBounds()[0]);
			this.maxBounds[1] = Math.max(this.maxBounds[1],i.getUpperBounds()[1]);
		}
	}

	/**
	 * Runs three passes: build edges for all tiles, create links from qualifying tables, then
	 * reconcile ring numbers on edges and drop links that only one side of an edge carries.
	 */
	public final void resolveConflicts()
	{
		if(this.entries.size()==0)
			return;
		Tile i = (Tile) this.entries.get(0);
		// Example: tiles of 8 by 5 and 6 by 7 give minExtent 5, the shortest side of any tile.
		this.minExtent = Math.min(i.getUpperBounds()[0]-i.getLowerBounds()[0],i.getUpperBounds()[1]-i.getLowerBounds()[1]);
		for(int j = 1;j<this.entries.size();j++)
		{
			i = (Tile) this.entries.get(j);
			this.minExtent = Math.min(this.minExtent,i.getUpperBounds()[0]-i.getLowerBounds()[0]);
			this.minExtent = Math.min(this.minExtent,i.getUpperBounds()[1]-i.getLowerBounds()[1]);
		}
		for(int j = 0;j<this.entries.size();j++)
		{
			i = (Tile) this.entries.get(j);
			// All tiles must have their edges built before any links are made, because
			// assignRingSide looks edges up in the shared list.
			RingTrace.buildRingEntries(this.edges,i);
		}
		ClassTable2 ed;
		int[] i1r;
		int[] i2r;
		for(int j = 0;j<this.entries.size();j++)
		{
			ed = null;
			i1r = null;
			i2r = null;
			i = (Tile) this.entries.get(j);
			// The two neighbour arrays stay null when a tile has no edge data.
			if((ed =i.edgeData)!=null)
			{
				i1r = (int[]) ed.values[0];
				i2r = (int[]) ed.values[1];
			}
			if(this.layer!=0)
			{
				if((ed =i.findTable(this.layer))!=null)
				{
					// Only tables whose class passes isA with the code 10 produce links; other
					// tables are skipped.
					if(ed.classObject.isA((short) 10))
						this.buildLinks(i,ed,i1r,i2r);
				}
			}
			else
			{
				for(int c = 0;c<i.records.length;c++)
				{
					ed = i.records[c];
					if(ed.classObject.isA((short) 10))
						this.buildLinks(i,ed,i1r,i2r);
				}
			}
		}
		final ObjectArray by = this.edges;
		for(int j = 0;j<by.size();j++)
		{
			final RingTrace.RingEntry byEl1 = (RingTrace.RingEntry) by.get(j);
			// Considers only edges with faces on both sides, a parent, and different type codes on
			// the two sides.
			if(byEl1.leftFace!=null&&byEl1.rightFace!=null&&byEl1.parentIndex>=0&&byEl1.leftType!=byEl1.rightType)
			{
				boolean mm = false;
				int mmGrIdx;
				mmGrIdx = byEl1.parentIndex;
				// Climbs the parent chain until it meets an ancestor that also has mixed types and
				// shares one type with this edge across sides; a parent index below zero ends the
				// climb.
				while(mmGrIdx>=0)
				{
					final RingTrace.RingEntry mmGr = (RingTrace.RingEntry) by.get(mmGrIdx);
					if(mmGr.leftType!=mmGr.rightType&&(byEl1.leftType==mmGr.rightType||mmGr.leftType==byEl1.rightType))
					{
						mm = true;
						break;
					}
					mmGrIdx = mmGr.parentIndex;
				}
				if(mm)
				{
					final RingTrace.RingEntry mmGr2 = (RingTrace.RingEntry) by.get(mmGrIdx);
					// Swaps the right-side ring numbers and right type with the matched ancestor,
					// so each edge takes over the other's pairing.
					int s = byEl1.ring0Right;
					byEl1.ring0Right = mmGr2.ring0Right;
					mmGr2.ring0Right = s;
					s = byEl1.ring1Left;
					byEl1.ring1Left = mmGr2.ring1Left;
					mmGr2.ring1Left = s;
					final short t = byEl1.rightType;
					byEl1.rightType = mmGr2.rightType;
					mmGr2.rightType = t;
					if(byEl1.leftType!=byEl1.rightType)
					{
						// Re-examines the same edge when the swap still leaves its two types
						// different, so it can be matched against another ancestor.
						j--;
					}
				}
			}
		}
		for(int j = 0;j<this.edges.size();j++)
		{
			final RingTrace.RingEntry ge = (RingTrace.RingEntry) this.edges.get(j);
			// The first two ring tests together mean exactly one of ring0Left and ring1Right is
			// nonzero, a link present on one face but missing on the other; that one link is
			// cleared unless either slot matches its face's endpoints.
			if(ge.leftFace!=null&&ge.rightFace!=null&&(ge.ring0Left!=0||ge.ring1Right!=0)&&(ge.ring0Left==0||ge.ring1Right==0)&&!RingTrace.matchesEndpoints(
					ge.leftSlot,ge.leftFace)&&!RingTrace.matchesEndpoints(ge.rightSlot,ge.rightFace))
				if(ge.ring0Left!=0)
					this.clearLinks(ge.leftFace,ge.ring0Left);
				else
					this.clearLinks(ge.rightFace,ge.ring1Right);
			// Same test for the other pairing, ring0Right with ring1Left.
			if(ge.leftFace!=null&&ge.rightFace!=null&&(ge.ring0Right!=0||ge.ring1Left!=0)&&(ge.ring0Right==0||ge.ring1Left==0)&&!RingTrace.matchesEndpoints(
					ge.leftSlot,ge.leftFace)&&!RingTrace.matchesEndpoints(ge.rightSlot,ge.rightFace))
				if(ge.ring0Right!=0)
					this.clearLinks(ge.leftFace,ge.ring0Right);
				else
					this.clearLinks(ge.rightFace,ge.ring1Left);
		}
	}

	/**
	 * Removes ring number s from every edge side on tile t, then follows the paired number on the
	 * opposite face, since ring0Left pairs with ring1Right and ring0Right with ring1Left. Zeroing
	 * a value before recursing means the recursive call cannot match that side again, which ends
	 * the chain. The prev links are reset too, so walkChain stops at these edges.
	 */
	private void clearLinks(final Tile t, final int s)
	{
		for(int i = 0;i<this.edges.size();i++)
		{
			final RingTrace.RingEntry by = (RingTrace.RingEntry) this.edges.get(i);
			if(by.leftFace==t)
			{
				if(by.ring0Left==s)
				{
					by.ring0Left = 0;
					if(by.rightFace!=null&&by.ring1Right!=0)
						this.clearLinks(by.rightFace,by.ring1Right);
					by.leftPrev = 0;
					by.rightPrev = 0;
				}
				else if(by.ring0Right==s)
				{
					by.ring0Right = 0;
					if(by.rightFace!=null&&by.ring1Left!=0)
						this.clearLinks(by.rightFace,by.ring1Left);
					by.leftPrev = 0;
					by.rightPrev = 0;
				}
			}
			else if(by.rightFace==t)
			{
				if(by.ring1Left==s)
				{
					by.ring1Left = 0;
					if(by.leftFace!=null&&by.ring0Right!=0)
						this.clearLinks(by.leftFace,by.ring0Right);
					by.leftPrev = 0;
					by.rightPrev = 0;
				}
				else if(by.ring1Right==s)
				{
					by.ring1Right = 0;
					if(by.leftFace!=null&&by.ring0Left!=0)
						this.clearLinks(by.leftFace,by.ring0Left);
					by.leftPrev = 0;
					by.rightPrev = 0;
				}
			}
		}
		// Pending segments for the same tile and ring are removed; the index step back keeps the
		// element that shifted into the removed position from being skipped.
		for(int i = 0;i<this.pendingLinks.size();i++)
		{
			final RingTrace.Segment si = (RingTrace.Segment) this.pendingLinks.get(i);
			if(si.index==s&&si.face==t)
			{
				this.pendingLinks.remove(i);
				i--;
			}
		}
	}

	/**
	 * For each record of the table, reads its list of island rows and turns each island's elements
	 * into edge side assignments and link segments; fd and sd hold the two neighbour arrays of the
	 * tile's edge data, and element values index them from one.
	 */
	private void buildLinks(final Tile feature, final ClassTable2 sr, final int[] fd,
			final int[] sd)
	{
		DataObject rrs;
		final ClassTable2 nRow;
		if((nRow = feature.islands)==null)
		{
			return;
		}
		int ed;
		int sdd;
		DataObject cMulti;
		int cMultiLen;
		int[] cMultiCont;
		int cMultiStart;
		boolean[] level;
		int levelLen;
		int[] levelCont;
		int levelStart;
		int d1;
		int d2;
		int length = sr.offsets[0];
		final short levelTable = sr.classObject.getId();
		for(int i = 0;i<length;i++)
		{
			// Record numbers passed to DataObject.create start at one.
			rrs = DataObject.create(sr,(short) 0,feature,i+1);
			final boolean[] odd = (boolean[]) nRow.values[2];
			ed = rrs.getArraySize();
			for(int j = 0;j<ed;j++)
			{
				sdd = rrs.getArrayValue(j).getInt();
				// The first island of a record is tagged with the table id and later islands with
				// its negation.
				final short type = (short) (j==0?levelTable:-levelTable);
				cMulti = DataObject.create(nRow,(short) 0,feature,sdd);
				cMultiLen = cMulti.getArraySize();
				// An island with no elements still gets link segments, with both endpoints zero.
				if(cMultiLen==0)
					RingTrace.addLinkSegments(this.entries,this.pendingLinks,this.minExtent,0,0,feature,sdd,
							type);
				else
				{
					cMultiCont = (int[]) cMulti.getArrayData();
					cMultiStart = cMulti.getArrayStart();
					level = odd;
					levelLen = cMultiLen;
					levelCont = cMultiCont;
					levelStart = cMultiStart;
					// Starts with the exit point of the last element so that the loop closes the
					// island back on itself.
					d1 =
							level[levelStart+levelLen-1]?
									fd[levelCont[cMultiStart+levelLen-1]-1]:
									sd[levelCont[cMultiStart+levelLen-1]-1];
					for(int k = 0;k<cMultiLen;k++)
					{
						RingTrace.assignRingSide(this.edges,sdd,feature,fd[levelCont[cMultiStart+k]-1],!level[levelStart+k],
								type);
						RingTrace.assignRingSide(this.edges,sdd,feature,sd[levelCont[cMultiStart+k]-1],level[levelStart+k],
								type);
						// With its flag set an element is entered at sd and left at fd, otherwise
						// entered at fd and left at sd. Example: A (flag false, fd 3, sd 4) then B
						// (flag true, fd 7, sd 9) start with d1 7, link 7 to 3, then 4 to 9.
						d2 = level[levelStart+k]?sd[levelCont[cMultiStart+k]-1]:fd[levelCont[cMultiStart+k]-1];
						RingTrace.addLinkSegments(this.entries,this.pendingLinks,this.minExtent,d1,d2,feature,sdd,
								type);
						d1 =
								level[levelStart+k]?
										fd[levelCont[cMultiStart+k]-1]:
										sd[levelCont[cMultiStart+k]-1];
					}
				}
			}
		}
	}

	/**
	 * Takes the edge's left face and slot, or the right ones when the left face is null, reads
	 * fields 1 and 2 of that slot, clips them against the box and the range points, and measures
	 * the result. orderRoutes treats Integer.MAX_VALUE as a cost that cannot be ordered.
	 */
	private int computeCost(final int edgeIdx)
	{
		final RingTrace.RingEntry re = (RingTrace.RingEntry) this.edges.get(edgeIdx);
		final Tile tng;
		final int idx;
		if(re.leftFace==null)
		{
			tng = re.rightFace;
			idx = re.rightSlot;
		}
		else
		{
			tng = re.leftFace;
			idx = re.leftSlot;
		}
		int ii =tng.data.getInt(idx,(short) 1);
		int i2 =tng.data.getInt(idx,(short) 2);
		final int[] d1 =  { ii };
		final int[] d2 =  { i2 };
		GeometryHelpers.clipSegment(d1,d2,this.items,this.maxBounds,this.sourcePoint,this.targetPoint);
		return ServerUtils.edgeDistance(d1[0],d2[0],this.items,this.maxBounds);
	}

/*
* Collects the ring vertices connected to the given slot, walking the
* linked edges in both directions from it.
*/
	public final boolean findChain(final Tile feature, final int slot, final ObjectArray chain,
			final RingTrace.VisitFlags tm)
	{
		final ClassTable2 edgeData;
		if((edgeData = feature.edgeData)==null)
		{
			return false;
		}
		// A new zeroed array is allocated only when the length differs from the edge count;
		// otherwise flags from an earlier call remain set.
		if(tm.flags.length!=this.edges.size())
			tm.flags = new byte[this.edges.size()];
		final int[] i1r = (int[]) edgeData.values[0];
		final int[] i2r = (int[]) edgeData.values[1];
		final int slotVal = slot;
		// The chain runs from the backward end through the start vertex to the forward end: the
		// forward walk appends and the backward walk inserts at the front.
		chain.add(new GeometryHelpers.RingVertex(feature,slotVal,false));
		this.walkChain(slotVal,i2r[slotVal-1],true,feature,chain,tm);
		this.walkChain(slotVal,i1r[slotVal-1],false,feature,chain,tm);
		// Counts any elements the chain held before the call; walkChain can empty the chain.
		if(chain.size()>0)
			return true;
		return false;
	}

	/**
	 * Follows edges from one tile to the next through the scratch slot index and the prev links
	 * until an edge is missing, already visited, or leads back to the start vertex.
	 */
	private void walkChain(final int slot1, final int slot2, final boolean rev, final Tile feature1, final ObjectArray chain,
			final RingTrace.VisitFlags tm)
	{
		int ridx;
		Tile feature=feature1;
		int slot=slot2;
		boolean isFirst = true;
		while(true)
		{
			// A negative scratch value means the slot has no edge.
			if(feature.scratch.get(slot-1)<0)
				return;
			ridx = feature.scratch.get(slot-1);
			final RingTrace.RingEntry re = (RingTrace.RingEntry) this.edges.get(ridx);
			if(tm.flags[ridx]!=0)
			{
				// The chain is emptied when only the start vertex has been collected and the
				// already visited edge links straight back to it.
				if(chain.size()==1&&(re.rightPrev==slot1||re.leftPrev==slot1))
					chain.clear();
				return;
			}
			tm.flags[ridx] = 1;
			int prev =0;
			// Crosses to the face on the other side; a zero prev or a null face marks the end of
			// the linked ring.
			if(re.leftFace==feature)
			{
				feature = re.rightFace;
				prev = re.rightPrev;
				if(prev==0||feature==null)
					return;
				slot = re.rightSlot;
			}
			else
			{
				feature = re.leftFace;
				prev = re.leftPrev;
				if(prev==0||feature==null)
					return;
				slot = re.leftSlot;
			}
			// back at the starting vertex: the ring is closed
			if(!isFirst&&feature==feature1&&prev==slot1)
				break;
			isFirst = false;
			final ClassTable2 pTable = feature.edgeData;
			final int[] pi1 = (int[]) pTable.values[0];
			final int[] pi2 = (int[]) pTable.values[1];
			// Leaves the vertex through whichever neighbour was not the arrival slot. The flag is
			// false when, read front to back, the chain passes the vertex from its values[0]
			// neighbour to its values[1] neighbour.
			if(pi1[prev-1]==slot)
			{
				slot = pi2[prev-1];
				if(rev)
					chain.add(new GeometryHelpers.RingVertex(feature,prev,false));
				else
					chain.add(0,new GeometryHelpers.RingVertex(feature,prev,true));
			}
			else
			{
				slot = pi1[prev-1];
				if(rev)
					chain.add(new GeometryHelpers.RingVertex(feature,prev,true));
				else
					chain.add(0,new GeometryHelpers.RingVertex(feature,prev,false));
			}
		}
	}

	/**
	 * Traces from the given slot with RingTrace.traceRing, then fills phase1 either with ordered
	 * routes or with the segments from a single start.
	 */
	public final boolean findRoute(final Tile tile, final int slot, final ObjectArray phase1, final ObjectArray path,
			final RingTrace.VisitFlags visited)
	{
		final ObjectArray terminalRoutes = new ObjectArray();
		if(visited.flags.length!=this.edges.size())
			visited.flags = new byte[this.edges.size()];
		final boolean ok = RingTrace.traceRing(this.entries,this.edges,this.pendingLinks,this.minExtent,tile,slot,terminalRoutes,path,visited);
		if(!ok)
		{
			return false;
		}
		// Routes are ordered only when there are several and the traced path holds more than one
		// item; otherwise one start is collected in full.
		if(terminalRoutes.size()>1&&path.size()>1)
		{
			this.orderRoutes(terminalRoutes,phase1);
			return true;
		}
		// With no routes, or several routes and a short path, segments are collected from the
		// given tile and slot.
		if(terminalRoutes.size()==1)
		{
			RingTrace.collectSegments(phase1,((RingTrace.PathCursor) terminalRoutes.get(0)).face,
					((RingTrace.PathCursor) terminalRoutes.get(0)).slot,0,Integer.MAX_VALUE);
		}
		else
		{
			RingTrace.collectSegments(phase1,tile,slot,0,Integer.MAX_VALUE);
		}
		return true;
	}

	/**
	 * Joins routes one after another into path, choosing each next route by its start edge and,
	 * when none continues directly, by cost; it always returns true.
	 */
	private boolean orderRoutes(final ObjectArray lines, final ObjectArray path)
	{
		if(lines.size()==0)
			return true;
		final RingTrace.PathCursor p1 = (RingTrace.PathCursor) lines.get(0);
		RingTrace.PathCursor p2;
		int j;
		// Stops at the first route whose face or slot differs from the first route's.
		for(j = 1;j<lines.size();j++)
		{
			p2 = (RingTrace.PathCursor) lines.get(j);
			if(!(p2.face==p1.face&&p2.slot==p1.slot))
				break;
		}
		// all routes share one start: collect them as they are
		if(j>=lines.size())
		{
			for(int k = 0;k<lines.size();k++)
			{
				p2 = (RingTrace.PathCursor) lines.get(k);
				RingTrace.collectSegments(path,p2.face,p2.slot,p2.depth,p2.lastIndex);
			}
			return true;
		}
		// mark routes whose start edge is the end edge of another route
		for(int k = 0;k<lines.size();k++)
		{
			// A route whose start equals its own end counts as closed as well.
			final RingTrace.PathCursor cur = (RingTrace.PathCursor) lines.get(k);
			cur.closed = false;
			for(int m = 0;m<lines.size();m++)
			{
				final RingTrace.PathCursor other = (RingTrace.PathCursor) lines.get(m);
				if(cur.start==other.end)
				{
					cur.closed = true;
					break;
				}
			}
		}
		while(true)
		{
			int current = 0;
			// Restarting after a break begins again from whichever route is first in the list.
			final int firstEdge = ((RingTrace.PathCursor) lines.get(0)).start;
			while(true)
			{
				final RingTrace.PathCursor cur = (RingTrace.PathCursor) lines.get(current);
				RingTrace.collectSegments(path,cur.face,cur.slot,cur.depth,cur.lastIndex);
				int endEdge = cur.end;
				int startEdge = cur.start;
				final Tile face = cur.face;
				final int slot = cur.slot;
				// The removed route is never chosen again, so each pass shortens the list.
				lines.remove(current);
				if(lines.size()==0)
				{
					// After the last route, the path is closed from its final edge only when that
					// edge differs from the first one, has no finite cost, and its points differ
					// from those of the first edge.
					if(firstEdge!=endEdge&&this.computeCost(endEdge)==Integer.MAX_VALUE
							&&!PointFunctions.equals(RingTrace.ringEdgePoints((RingTrace.RingEntry) this.edges.get(firstEdge)),
									RingTrace.ringEdgePoints((RingTrace.RingEntry) this.edges.get(endEdge))))
					{
						final boolean[] stopped = { false };
						RingTrace.closeRingPath(this.edges,2,endEdge,path,stopped);
					}
					return true;
				}
				// Index of the route that followed the removed one, wrapped to the list size.
				final int fallback = current%lines.size();
				current = -1;
				for(int k = 0;k<lines.size();k++)
				{
					final RingTrace.PathCursor next = (RingTrace.PathCursor) lines.get(k);
					if(next.start==endEdge)
					{
						current = k;
						break;
					}
				}
				if(current==-1)
				{
					int endCost;
					// An end edge without a finite cost is first extended with closeRingPath, and
					// the search then continues from the path's last vertex.
					if((endCost = this.computeCost(endEdge))==Integer.MAX_VALUE)
					{
						final boolean[] stopped = { false };
						if(!RingTrace.closeRingPath(this.edges,2,endEdge,path,stopped))
						{
							if(stopped[0])
								return true;
							int k;
							// Searches from the fallback position for a route with the same face
							// and slot as the one just collected; when none exists, k reaches the
							// size and the result equals fallback.
							for(k = 0;k<lines.size()&&(((RingTrace.PathCursor) lines.get((k+fallback)%lines.size())).face!=face
									||((RingTrace.PathCursor) lines.get((k+fallback)%lines.size())).slot!=slot);k++)
							{
							}
							current = (k+fallback)%lines.size();
							continue;
						}
						// An empty path leaves no vertex to continue from, so the whole ordering
						// restarts.
						if(path.size()==0)
							break;
						final GeometryHelpers.RingVertex last = (GeometryHelpers.RingVertex) path.getLast();
						// The reversed flag on the last vertex decides which of its two links
						// gives the new end edge and which the start edge.
						endEdge = last.reversed?RingTrace.ringIndexAtLink(last.ring,last.index):RingTrace.ringIndexAtOtherLink(last.ring,last.index);
						startEdge = !last.reversed?RingTrace.ringIndexAtLink(last.ring,last.index):RingTrace.ringIndexAtOtherLink(last.ring,last.index);
						endCost = this.computeCost(endEdge);
					}
					// Candidates must be unclosed and have a finite start cost. Example: endCost
					// 40 and candidates costing 35, 55 and 48 give bestAfter 48 with gap 8; if all
					// were below 40, such as 10 and 35, bestAny picks 10 and the order wraps
					// round.
					int bestAny = -1;
					int bestAfter = -1;
					int bestAnyEdge = -1;
					int bestAfterEdge = -1;
					int bestGap = Integer.MAX_VALUE;
					int bestCost = Integer.MAX_VALUE;
					for(int k = 0;k<lines.size();k++)
					{
						final RingTrace.PathCursor cand = (RingTrace.PathCursor) lines.get(k);
						int cost;
						if(!cand.closed&&(cost = this.computeCost(cand.start))!=Integer.MAX_VALUE)
						{
							if(cost<=bestCost)
							{
								if(cost<bestCost)
								{
									bestAny = k;
									bestCost = cost;
									bestAnyEdge = cand.start;
								}
								else if(RingTrace.oppositeEndpointValue(this.edges,cand.start,cand.face)<RingTrace.oppositeEndpointValue(this.edges,bestAnyEdge,cand.face))
								{
									bestAny = k;
									bestCost = cost;
									bestAnyEdge = cand.start;
								}
							}
							if(cost==endCost)
							{
								// On the same face, the candidate whose opposite endpoint is at or
								// after the end edge's and smallest among these is preferred.
								if(face==cand.face)
								{
									if(RingTrace.oppositeEndpointValue(this.edges,cand.start,cand.face)>=RingTrace.oppositeEndpointValue(this.edges,endEdge,cand.face)
											&&(bestGap>0||RingTrace.oppositeEndpointValue(this.edges,cand.start,cand.face)<RingTrace.oppositeEndpointValue(this.edges,bestAfterEdge,cand.face)))
									{
										bestAfter = k;
										bestGap = 0;
										bestAfterEdge = cand.start;
									}
								}
								else
								{
									// On another face with equal cost, the first candidate whose
									// end cost equals the current start cost, or falls outside the
									// cyclic range from start cost to end cost, is taken at once.
									final int candEndCost = this.computeCost(cand.end);
									final int startCost = this.computeCost(startEdge);
									if(candEndCost==startCost||!RingTrace.isInCyclicRange(candEndCost,startCost,endCost))
									{
										bestAfter = k;
										bestGap = 0;
										break;
									}
								}
							}
							else if(cost>=endCost&&cost-endCost<=bestGap)
							{
								// Ties in gap are broken by the smaller opposite endpoint value.
								if(cost-endCost<bestGap)
								{
									bestAfter = k;
									bestGap = cost-endCost;
									bestAfterEdge = cand.start;
								}
								else if(RingTrace.oppositeEndpointValue(this.edges,cand.start,cand.face)<RingTrace.oppositeEndpointValue(this.edges,bestAfterEdge,cand.face))
								{
									bestAfter = k;
									bestAfterEdge = cand.start;
								}
							}
						}
					}
					// Uses the nearest candidate at or above the end cost when one exists,
					// otherwise the lowest cost one, and the fallback when no candidate qualifies.
					if((current = bestGap==Integer.MAX_VALUE?bestAny:bestAfter)==-1)
						current = fallback;
				}
			}
		}
	}
}

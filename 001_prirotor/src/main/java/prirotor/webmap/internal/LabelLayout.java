/*
 * Gathers map tiles, links their shared edges, and builds ordered chains of ring pieces along the
 * shared boundary. Tiles are added with extendBounds, and layout must run once after the last one,
 * because it fills links and candidates, which traceRoute and resolveConflicts later read. layout
 * computes the smallest tile span, traces edge links, registers ring ids and boundary segments for
 * qualifying records, then realigns mismatched link kinds and drops one-sided span assignments.
 * Both tracing methods take a MarkBuffer sized to the link list so each link is visited at most
 * once per trace.
 */
package prirotor.webmap.internal;

import prirotor.misc.PointFunctions;

final class LabelLayout
{
    /**
     * Union of all added tiles' boxes, widened by extendBounds and used by measureCost to clip
     * positions.
     */
    final int[] minBounds = new int[2];
    final int[] maxBounds = new int[2];
    final int[] scale = new int[2];
    final int[] offset = new int[2];
    /**
     * Tiles in insertion order, each cast to MapTile wherever read.
     */
    final ObjectList items = new ObjectList(0);
    /**
     * EdgeLink entries produced by WebMapUtils.traceRings; their positions act as the rank values
     * held in CandidateNode.
     */
    final ObjectList links = new ObjectList(0);
    /**
     * BoundarySegment entries added during placement and pruned by clearAssignment.
     */
    final ObjectList candidates = new ObjectList(0);
    /**
     * Zero means every qualifying record of a tile is placed; any other value selects a single
     * record of that type.
     */
    short zoomLevel;
    /**
     * Smallest width or height over all tiles, computed at the start of layout before any segment
     * is added.
     */
    private int minSpan;

    public LabelLayout()
    {
        this.zoomLevel = 0;
    }

    /**
     * Appends the tile and grows the combined box; the first tile copies its box outright, since
     * the arrays start at zero and a min against zero would be wrong.
     */
    final void extendBounds(MapTile tile)
    {
        this.items.push(tile);

        if (this.items.size == 1)
        {
            this.minBounds[0] = tile.getMinBounds()[0];
            this.minBounds[1] = tile.getMinBounds()[1];
            this.maxBounds[0] = tile.getMaxBounds()[0];
            this.maxBounds[1] = tile.getMaxBounds()[1];
        }
        else
        {
            this.minBounds[0] = Math.min(this.minBounds[0], tile.getMinBounds()[0]);
            this.minBounds[1] = Math.min(this.minBounds[1], tile.getMinBounds()[1]);
            this.maxBounds[0] = Math.max(this.maxBounds[0], tile.getMaxBounds()[0]);
            this.maxBounds[1] = Math.max(this.maxBounds[1], tile.getMaxBounds()[1]);
        }
    }

    final void layout()
    {
        // With no tiles there is nothing to span or link, and minSpan keeps its previous value.
        if (this.items.size == 0) return;

        MapTile item = (MapTile)this.items.elements[0];
        // Seeds minSpan from the first tile so the loop below can start at index 1; for a 30 by 12
        // box the seed is 12.
        this.minSpan = Math.min(item.getMaxBounds()[0] - item.getMinBounds()[0], item.getMaxBounds()[1] - item.getMinBounds()[1]);

        for (int i = 1; i < this.items.size; ++i)
        {
            MapTile item2 = (MapTile)this.items.elements[i];
            this.minSpan = Math.min(this.minSpan, item2.getMaxBounds()[0] - item2.getMinBounds()[0]);
            this.minSpan = Math.min(this.minSpan, item2.getMaxBounds()[1] - item2.getMinBounds()[1]);
        }

        // All links must exist before placement, because assignRingId writes ring ids into this
        // list.
        for (int i = 0; i < this.items.size; ++i)
        {
            WebMapUtils.traceRings(this.links, (MapTile)this.items.elements[i]);
        }

        for (int i = 0; i < this.items.size; ++i)
        {
            MapTile feat = (MapTile)this.items.elements[i];
            // Tiles without fine data pass null arrays; placeLabel indexes them only when a ring
            // has at least one entry.
            int[] xData = null;
            int[] yData = null;
            if (feat.fineData != null)
            {
                xData = (int[])feat.fineData.values[0];
                yData = (int[])feat.fineData.values[1];
            }

            // A non-zero zoom level processes just the record of that type, and only when its
            // class is a subtype of type code 10.
            if (this.zoomLevel != 0)
            {
                InstanceData record = feat.findRecordByType(this.zoomLevel);
                if (record != null && record.classTable.isSubtypeOf((short)10))
                {
                    this.placeLabel(feat, record, xData, yData);
                }
            }
            else
            {
                for (int j = 0; j < feat.records.length; ++j)
                {
                    InstanceData record = feat.records[j];
                    if (record.classTable.isSubtypeOf((short)10))
                    {
                        this.placeLabel(feat, record, xData, yData);
                    }
                }
            }
        }

        // Each link whose two kinds differ searches its nextIndex chain for a partner that can
        // supply the missing kind, then exchanges the second span ids and end kinds with it.
        for (int i = 0; i < this.links.size; ++i)
        {
            EdgeLink link = (EdgeLink)this.links.elements[i];
            // Links with an open end, no chain, or kinds that already match need no exchange.
            if (link.startNode == null || link.endNode == null ||
                link.nextIndex < 0 || link.startKind == link.endKind)
                continue;
            int j = link.nextIndex;
            boolean swapped = false;
            // Stops at the first chain entry that is itself mismatched and whose kinds cross with
            // this link's kinds; a negative index ends the search with no partner.
            while (j >= 0)
            {
                EdgeLink link2 = (EdgeLink)this.links.elements[j];
                if (link2.startKind != link2.endKind &&
                    (link.startKind == link2.endKind || link2.startKind == link.endKind))
                {
                    swapped = true;
                    break;
                }
                j = link2.nextIndex;
            }
            if (swapped)
            {
                EdgeLink link2 = (EdgeLink)this.links.elements[j];
                int t = link.aSpan2;
                link.aSpan2 = link2.aSpan2;
                link2.aSpan2 = t;
                t = link.bSpan2;
                link.bSpan2 = link2.bSpan2;
                link2.bSpan2 = t;
                short k = link.endKind;
                link.endKind = link2.endKind;
                link2.endKind = k;
                // still mismatched after the swap: examine this link again
                if (link.startKind != link.endKind)
                {
                    // Stepping i back makes the loop's ++i revisit this same link, so it keeps
                    // searching its chain after the exchange.
                    --i;
                }
            }
        }

        // Removes span assignments that exist on only one side of a link, for both the first and
        // second span pairs.
        for (int i = 0; i < this.links.size; ++i)
        {
            EdgeLink link = (EdgeLink)this.links.elements[i];
            // The empty statement skips links with an open end, with both or neither first span
            // set, or with either end on a tile edge boundary.
            if (link.startNode == null || link.endNode == null || (link.aSpan1 == 0 && link.bSpan1 == 0) || ((link.aSpan1 != 0 && link.bSpan1 != 0) || WebMapUtils.isOnEdgeBoundary(link.startPos, link.startNode) || WebMapUtils.isOnEdgeBoundary(link.endPos, link.endNode)))
                ;
            else if (link.aSpan1 != 0)
            {
                // Only the start side holds a first span id, so that id is withdrawn from the
                // start tile.
                this.clearAssignment(link.startNode, link.aSpan1);
            }
            else
            {
                this.clearAssignment(link.endNode, link.bSpan1);
            }
            // The same one-sided test for the second span pair; unlike the first pair, it is
            // written as a positive condition.
            if (link.startNode != null && link.endNode != null && (link.aSpan2 != 0 || link.bSpan2 != 0) && ((link.aSpan2 == 0 || link.bSpan2 == 0) && !WebMapUtils.isOnEdgeBoundary(link.startPos, link.startNode) && !WebMapUtils.isOnEdgeBoundary(link.endPos, link.endNode)))
            {
                if (link.aSpan2 != 0)
                {
                    this.clearAssignment(link.startNode, link.aSpan2);
                }
                else
                {
                    this.clearAssignment(link.endNode, link.bSpan2);
                }
            }
        }
    }

    /**
     * Withdraws a span id from a tile across all links and cascades to the paired id on the far
     * side. aSpan1 pairs with bSpan1 and aSpan2 with bSpan2. Each id is zeroed before the
     * recursive call, so the cascade cannot match that same link field again. Clearing a pairing
     * also resets both ring tags on that link.
     */
    private void clearAssignment(MapTile feat, int id)
    {
        for (int i = 0; i < this.links.size; ++i)
        {
            EdgeLink link = (EdgeLink)this.links.elements[i];
            // Per link, only the first matching field on the tile's side is cleared; the start
            // side tests aSpan1 before aSpan2.
            if (link.startNode == feat)
            {
                if (link.aSpan1 == id)
                {
                    link.aSpan1 = 0;
                    if (link.endNode != null && link.bSpan1 != 0)
                    {
                        this.clearAssignment(link.endNode, link.bSpan1);
                    }
                    link.leftTag = 0;
                    link.rightTag = 0;
                }
                else if (link.aSpan2 == id)
                {
                    link.aSpan2 = 0;
                    if (link.endNode != null && link.bSpan2 != 0)
                    {
                        this.clearAssignment(link.endNode, link.bSpan2);
                    }
                    link.leftTag = 0;
                    link.rightTag = 0;
                }
            }
            else if (link.endNode == feat)
            {
                if (link.bSpan2 == id)
                {
                    link.bSpan2 = 0;
                    if (link.startNode != null && link.aSpan2 != 0)
                    {
                        this.clearAssignment(link.startNode, link.aSpan2);
                    }
                    link.leftTag = 0;
                    link.rightTag = 0;
                }
                else if (link.bSpan1 == id)
                {
                    link.bSpan1 = 0;
                    if (link.startNode != null && link.aSpan1 != 0)
                    {
                        this.clearAssignment(link.startNode, link.aSpan1);
                    }
                    link.leftTag = 0;
                    link.rightTag = 0;
                }
            }
        }

        // Drops every boundary segment recorded for this tile and id, because its assignment no
        // longer stands.
        for (int i = 0; i < this.candidates.size; ++i)
        {
            BoundarySegment pair = (BoundarySegment)this.candidates.elements[i];
            if (pair.index == id && pair.tile == feat)
            {
                this.candidates.removeAt(i);
                // removeAt shifts later entries down, so i is stepped back to test the entry that
                // moved into this slot.
                --i;
            }
        }
    }

    /**
     * Registers ring ids on the links and adds boundary segments for each ring of each item in the
     * record. Nothing is done when the tile has no fill data. Each ring entry has two endpoint
     * indices, one in xData and one in yData, and the direction flag decides which endpoint is the
     * entry and which is the exit.
     */
    private void placeLabel(MapTile feat, InstanceData record, int[] xData, int[] yData)
    {
        if (feat.fillData == null)
        {
            return;
        }

        // Item numbers are one-based, so item i is read at i + 1.
        int count = record.counts[0];
        short typeCode = record.classTable.typeCode;
        short signedTypeCode = typeCode;

        for (int i = 0; i < count; ++i)
        {
            DataCursor curs = DataCursor.wrap(record, (short)0, feat, i + 1);
            int numRings = curs.getLength();
            // Third column of the fill data: one direction flag per ring entry, indexed from the
            // ring's offset.
            boolean[] directions = (boolean[])feat.fillData.values[2];

            for (int j = 0; j < numRings; ++j)
            {
                int ring = curs.advance(j).getInt();
                // the outer ring keeps the type code, inner rings get it negated
                signedTypeCode = (j == 0 ? typeCode : (short)(-typeCode));
                DataCursor curs2 = DataCursor.wrap(feat.fillData, (short)0, feat, ring);
                int ringSize = curs2.getLength();
                // An empty ring still gets a segment call, with 0 as both vertex indices.
                if (ringSize == 0)
                {
                    WebMapUtils.addBoundarySegments(this.items, this.candidates, this.minSpan, 0, 0, feat, ring, signedTypeCode);
                    continue;
                }
                int[] indices = (int[])curs2.getObject();
                int ringStart = curs2.getOffset();
                // Starts from the exit vertex of the ring's last entry, so the first segment
                // closes the ring by joining its last entry to its first. Indices are one-based,
                // hence the minus one.
                int prevIndex = (directions[ringStart + ringSize - 1] ? xData[indices[ringStart + ringSize - 1] - 1] : yData[indices[ringStart + ringSize - 1] - 1]);

                for (int k = 0; k < ringSize; ++k)
                {
                    WebMapUtils.assignRingId(this.links, ring, feat, xData[indices[ringStart + k] - 1], !directions[ringStart + k], signedTypeCode);
                    WebMapUtils.assignRingId(this.links, ring, feat, yData[indices[ringStart + k] - 1], directions[ringStart + k], signedTypeCode);
                    // Entry vertex: yData when the direction flag is set, xData otherwise; the
                    // exit vertex below takes the other array.
                    int index = (directions[ringStart + k] ? yData[indices[ringStart + k] - 1] : xData[indices[ringStart + k] - 1]);
                    // Joins the previous entry's exit to this entry's entry. With flags false then
                    // true, entry 0 runs from x to y and entry 1 from y to x.
                    WebMapUtils.addBoundarySegments(this.items, this.candidates, this.minSpan, prevIndex, index, feat, ring, signedTypeCode);
                    prevIndex = (directions[ringStart + k] ? xData[indices[ringStart + k] - 1] : yData[indices[ringStart + k] - 1]);
                }
            }
        }
    }

    /**
     * Finds a link's position along the combined box's outline. It reads columns 1 and 2 of the
     * coarse data at the link's vertex, clips that point to the box, and converts it to an offset
     * along the edge. The start tile is used unless it is null, so at least one end must be set.
     * Callers treat Integer.MAX_VALUE as having no usable position.
     */
    private int measureCost(int candIndex)
    {
        MapTile boundaryTile = ((EdgeLink)this.links.elements[candIndex]).startNode;
        int boundaryIndex = ((EdgeLink)this.links.elements[candIndex]).startPos;
        if (boundaryTile == null)
        {
            boundaryTile = ((EdgeLink)this.links.elements[candIndex]).endNode;
            boundaryIndex = ((EdgeLink)this.links.elements[candIndex]).endPos;
        }

        int minX = boundaryTile.coarseData.getInt(boundaryIndex, (short)1);
        int maxX = boundaryTile.coarseData.getInt(boundaryIndex, (short)2);
        int[] xs = new int[1];
        int[] ys = new int[1];
        xs[0] = minX;
        ys[0] = maxX;
        GeometryHelpers.clipEdge(xs, ys, this.minBounds, this.maxBounds, this.scale, this.offset);
        return WebMapUtils.edgeOffset(xs[0], ys[0], this.minBounds, this.maxBounds);
    }

    /**
     * Builds the chain of ring pieces joined to the given ring and reports whether any remain in
     * queue. It seeds queue with the ring itself, then walks forward from its y-end vertex and
     * backward from its x-end vertex.
     */
    final boolean traceRoute(MapTile feat, int ringNum, ObjectList queue, MarkBuffer marker)
    {
        if (feat.fineData == null)
        {
            return false;
        }

        // A new array is allocated only on a size change; marks left from an earlier trace over
        // the same links are kept.
        if (marker.flags.length != this.links.size)
        {
            marker.flags = new byte[this.links.size];
        }

        int[] xData = (int[])feat.fineData.values[0];
        int[] yData = (int[])feat.fineData.values[1];
        queue.push(new GeometryHelpers.RingPart(feat, ringNum, false));
        this.walkChain(ringNum, yData[ringNum - 1], true, feat, queue, marker);
        this.walkChain(ringNum, xData[ringNum - 1], false, feat, queue, marker);
        if (queue.size > 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Follows links from vertex to vertex across tiles, adding each ring reached to queue. Forward
     * walks append; backward walks insert at the front, so the final order runs backward part,
     * start, forward part. A negative work-list entry, an already marked link, a zero ring tag or
     * a null tile ends the walk.
     */
    private void walkChain(int startRingNum, int startIndex, boolean forward, MapTile feat, ObjectList queue, MarkBuffer marker)
    {
        EdgeLink curNode;
        MapTile curFeat = feat;
        int curVertex = startIndex;
        int ringNum = startRingNum;
        int[] xData;
        int[] yData;
        boolean first = true;
        while (true)
        {
            // The work list is read from the tile the walk is currently on, because feat is
            // reassigned at each step.
            if (feat.workList.values[curVertex - 1] < 0)
            {
                return;
            }
            int ringLink = feat.workList.values[curVertex - 1];
            curNode = (EdgeLink)this.links.elements[ringLink];
            if (marker.flags[ringLink] != 0)
                break;
            marker.flags[ringLink] = 1;

            // Leaving through the start side moves to the end tile, using rightTag as its ring;
            // otherwise the walk moves to the start tile and uses leftTag.
            if (curNode.startNode == feat)
            {
                feat = curNode.endNode;
                ringNum = curNode.rightTag;
                if (ringNum != 0 && feat != null)
                {
                    curVertex = curNode.endPos;
                }
                else
                {
                    return;
                }
            }
            else
            {
                feat = curNode.startNode;
                ringNum = curNode.leftTag;
                if (ringNum != 0 && feat != null)
                {
                    curVertex = curNode.startPos;
                }
                else
                {
                    return;
                }
            }

            // back at the starting ring: the chain is closed
            if (!first && feat == curFeat)
            {
                if (ringNum == startRingNum)
                {
                    return;
                }
            }
            first = false;
            xData = (int[])feat.fineData.values[0];
            yData = (int[])feat.fineData.values[1];
            // Entering at the ring's x-end continues from its y-end, and the piece is stored
            // unreversed on a forward walk; entering at the y-end flips both choices.
            if (xData[ringNum - 1] == curVertex)
            {
                curVertex = yData[ringNum - 1];
                if (forward)
                {
                    queue.push(new GeometryHelpers.RingPart(feat, ringNum, false));
                }
                else
                {
                    queue.insert(0, new GeometryHelpers.RingPart(feat, ringNum, true));
                }
            }
            else
            {
                curVertex = xData[ringNum - 1];
                if (forward)
                {
                    queue.push(new GeometryHelpers.RingPart(feat, ringNum, true));
                }
                else
                {
                    queue.insert(0, new GeometryHelpers.RingPart(feat, ringNum, false));
                }
            }
        }

        // If only the seed piece remains and the last link's tags name the start ring, the ring
        // closes on itself; clearing queue makes traceRoute return false.
        if (queue.size == 1 && (curNode.rightTag == startRingNum || curNode.leftTag == startRingNum))
        {
            queue.clear();
        }
    }

    /**
     * Orders the candidate pieces gathered by traceRingEdge into chains and appends them to
     * edgeFeats as segments. A piece's otherRank names the link where it ends, and the next piece
     * is the one whose rank equals it. When no such piece exists, the next piece is chosen by
     * boundary position from measureCost. Returns false only when traceRingEdge fails.
     */
    final boolean resolveConflicts(MapTile feat, int ringNum, ObjectList edgeFeats, ObjectList connFeats, MarkBuffer marker)
    {
        ObjectList nodes = new ObjectList();
        if (marker.flags.length != this.links.size)
        {
            marker.flags = new byte[this.links.size];
        }
        if (!WebMapUtils.traceRingEdge(this.items, this.links, this.candidates, this.minSpan, feat, ringNum, nodes, connFeats, marker))
            return false;
        // With one piece, or one connected tile, no ordering is needed: the whole single piece, or
        // the requested ring, is added over the full 0 to Integer.MAX_VALUE range.
        if (nodes.size <= 1 || connFeats.size <= 1)
        {
            if (nodes.size == 1)
            {
                MapTile c1 = ((CandidateNode)nodes.elements[0]).node;
                WebMapUtils.addSegments(edgeFeats, c1, ((CandidateNode)nodes.elements[0]).index, 0, Integer.MAX_VALUE);
            }
            else
            {
                WebMapUtils.addSegments(edgeFeats, feat, ringNum, 0, Integer.MAX_VALUE);
            }
            return true;
        }
        int curVertex;
        if (nodes.size != 0)
        {
            CandidateNode candidate = (CandidateNode)nodes.elements[0];
            // Advances while each node has the same tile and ring as the first; reaching the end
            // means every piece belongs to one ring, so the pieces are added in list order.
            for (curVertex = 1; curVertex < nodes.size && !(((CandidateNode)nodes.elements[curVertex]).node != candidate.node) && ((CandidateNode)nodes.elements[curVertex]).index == candidate.index; ++curVertex)
                ;
            if (curVertex >= nodes.size)
            {
                for (curVertex = 0; curVertex < nodes.size; ++curVertex)
                {
                    CandidateNode candArg = (CandidateNode)nodes.elements[curVertex];
                    WebMapUtils.addSegments(edgeFeats, candArg.node, candArg.index, candArg.priority, candArg.depth);
                }
                return true;
            }
            else
            {
                // a node is done when another node's other rank leads to it
                for (curVertex = 0; curVertex < nodes.size; ++curVertex)
                {
                    ((CandidateNode)nodes.elements[curVertex]).done = false;
                    // The inner scan includes the node itself, so a piece whose rank equals its
                    // own otherRank is also marked done.
                    for (int j = 0; j < nodes.size; ++j)
                    {
                        CandidateNode nextNode = (CandidateNode)nodes.elements[j];
                        if (((CandidateNode)nodes.elements[curVertex]).rank == nextNode.otherRank)
                        {
                            ((CandidateNode)nodes.elements[curVertex]).done = true;
                            break;
                        }
                    }
                }
                // Each pass builds one chain, starting from whichever piece is first in the list;
                // continue nextChain starts a new one.
                nextChain:
                while (true)
                {
                    int i = 0;
                    int firstRank = ((CandidateNode)nodes.elements[0]).rank;
                    while (true)
                    {
                        CandidateNode thisNode = (CandidateNode)nodes.elements[i];
                        WebMapUtils.addSegments(edgeFeats, thisNode.node, thisNode.index, thisNode.priority, thisNode.depth);
                        int nextRank = thisNode.otherRank;
                        int curRank = thisNode.rank;
                        MapTile curNode = thisNode.node;
                        int curIndex = thisNode.index;
                        nodes.removeAt(i);
                        if (nodes.size == 0)
                        {
                            // After the last piece, a chain that ends off the box outline, away
                            // from its first link's coordinates, is closed with tryClosePolygon
                            // before returning.
                            if (firstRank != nextRank && this.measureCost(nextRank) == Integer.MAX_VALUE)
                            {
                                int[] firstPoint = WebMapUtils.getRingCoordinates((EdgeLink)this.links.elements[firstRank]);
                                if (!PointFunctions.equals(firstPoint, WebMapUtils.getRingCoordinates((EdgeLink)this.links.elements[nextRank])))
                                {
                                    boolean[] status = new boolean[1];
                                    status[0] = false;
                                    WebMapUtils.tryClosePolygon(this.links, 2, nextRank, edgeFeats, status);
                                    return true;
                                }
                            }
                            return true;
                        }
                        // Index of the slot after the removed node, wrapped: removing index 3 of 4
                        // leaves 3 nodes, giving 0.
                        int wrapIndex = i % nodes.size;
                        i = -1;
                        // direct successor: the node whose rank continues this one
                        for (int r = 0; r < nodes.size; ++r)
                        {
                            if (((CandidateNode)nodes.elements[r]).rank == nextRank)
                            {
                                i = r;
                                break;
                            }
                        }
                        if (i != -1)
                            continue;
                        // With no direct successor, p is where the chain leaves the box outline;
                        // Integer.MAX_VALUE means it is not on the outline.
                        int p = this.measureCost(nextRank);
                        if (p == Integer.MAX_VALUE)
                        {
                            boolean[] status = new boolean[1];
                            status[0] = false;
                            // When closing fails and no status is set, the scan resumes at the
                            // next remaining piece of the same tile and ring, starting from
                            // wrapIndex. If none exists, r equals nodes.size, and the result falls
                            // back to wrapIndex itself.
                            if (!WebMapUtils.tryClosePolygon(this.links, 2, nextRank, edgeFeats, status))
                            {
                                if (status[0])
                                    return true;
                                int r;
                                for (r = 0; r < nodes.size; ++r)
                                {
                                    CandidateNode other = (CandidateNode)nodes.elements[(r + wrapIndex) % nodes.size];
                                    if (other.node == curNode && other.index == curIndex)
                                        break;
                                }
                                i = (r + wrapIndex) % nodes.size;
                                continue;
                            }
                            // An empty result gives no last piece to continue from, so a new chain
                            // begins.
                            if (edgeFeats.size == 0)
                            {
                                continue nextChain;
                            }
                            GeometryHelpers.RingPart edgeSeg = (GeometryHelpers.RingPart)edgeFeats.peek();
                            // The chain continues from the last added piece: its left and right
                            // links swap roles when it is reversed, and p is recomputed from the
                            // new exit link.
                            nextRank = (edgeSeg.reversed ? WebMapUtils.getLeftLink(edgeSeg.ring, edgeSeg.index) : WebMapUtils.getRightLink(edgeSeg.ring, edgeSeg.index));
                            curRank = (!edgeSeg.reversed ? WebMapUtils.getLeftLink(edgeSeg.ring, edgeSeg.index) : WebMapUtils.getRightLink(edgeSeg.ring, edgeSeg.index));
                            p = this.measureCost(nextRank);
                        }
                        // no direct successor: choose by position along the boundary
                        int bestCandIdx = -1;
                        int chosenIdx = -1;
                        int bestRankSide = -1;
                        int chosenRank = -1;
                        int bestCostDelta = Integer.MAX_VALUE;
                        int bestRankCost = Integer.MAX_VALUE;
                        for (int r = 0; r < nodes.size; ++r)
                        {
                            CandidateNode candidateNode = (CandidateNode)nodes.elements[r];
                            if (candidateNode.done)
                                continue;
                            int cost = this.measureCost(candidateNode.rank);
                            if (cost == Integer.MAX_VALUE)
                                continue;
                            if (cost <= bestRankCost)
                            {
                                if (cost < bestRankCost)
                                {
                                    bestCandIdx = r;
                                    bestRankCost = cost;
                                    bestRankSide = candidateNode.rank;
                                }
                                else if (WebMapUtils.findOppositeRecord(this.links, candidateNode.rank, candidateNode.node) < WebMapUtils.findOppositeRecord(this.links, bestRankSide, candidateNode.node))
                                {
                                    bestCandIdx = r;
                                    bestRankCost = cost;
                                    bestRankSide = candidateNode.rank;
                                }
                            }
                            // A piece at exactly p on another tile is taken at once if its end
                            // matches curRank's position or lies outside the span running forward
                            // from curRank's position to p, wrapping when p is not above it.
                            if (cost == p)
                            {
                                if (curNode != candidateNode.node)
                                {
                                    int otherCost = this.measureCost(candidateNode.otherRank);
                                    int curCost = this.measureCost(curRank);
                                    if (otherCost == curCost)
                                    {
                                        chosenIdx = r;
                                        bestCostDelta = 0;
                                        break;
                                    }
                                    // With curCost 10 and p 40, an end at 25 is skipped; with
                                    // curCost 40 and p 10, ends at 50 or 5 are skipped and 25 is
                                    // taken.
                                    boolean skip = (p > curCost ? otherCost > curCost && otherCost < p : otherCost > curCost || otherCost < p);
                                    if (!skip)
                                    {
                                        chosenIdx = r;
                                        bestCostDelta = 0;
                                        break;
                                    }
                                }
                                else if (WebMapUtils.findOppositeRecord(this.links, candidateNode.rank, candidateNode.node) >= WebMapUtils.findOppositeRecord(this.links, nextRank, candidateNode.node) && (bestCostDelta > 0 || WebMapUtils.findOppositeRecord(this.links, candidateNode.rank, candidateNode.node) < WebMapUtils.findOppositeRecord(this.links, chosenRank, candidateNode.node)))
                                {
                                    chosenIdx = r;
                                    bestCostDelta = 0;
                                    chosenRank = candidateNode.rank;
                                }
                            }
                            else if (cost >= p && cost - p <= bestCostDelta)
                            {
                                if (cost - p < bestCostDelta)
                                {
                                    chosenIdx = r;
                                    bestCostDelta = cost - p;
                                    chosenRank = candidateNode.rank;
                                }
                                else if (WebMapUtils.findOppositeRecord(this.links, candidateNode.rank, candidateNode.node) < WebMapUtils.findOppositeRecord(this.links, chosenRank, candidateNode.node))
                                {
                                    chosenIdx = r;
                                    chosenRank = candidateNode.rank;
                                }
                            }
                        }
                        // If no piece lies at or after p, the walk wraps to the lowest position;
                        // with p 40 and positions 10 and 20, the piece at 10 is chosen. If nothing
                        // qualifies, the walk continues at wrapIndex.
                        i = (bestCostDelta == Integer.MAX_VALUE ? bestCandIdx : chosenIdx);
                        if (i == -1)
                        {
                            i = wrapIndex;
                        }
                    }
                }
            }
        }
        return true;
    }
}

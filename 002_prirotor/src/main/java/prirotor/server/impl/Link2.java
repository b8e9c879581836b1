/*
 * Treats one link of a tile definition as a TileNode plus a link index, and reads that link's
 * data, per-search state and neighbouring chain from the arrays the index selects. Fixed data such
 * as end nodes, lengths, names, flags and levels comes from network.definition. Weight, next link
 * and mark are kept in the TileNode's own distances, parentIndices, children and flags arrays.
 * Several methods walk outward from one end node: Node.advance crosses to the paired node, the
 * single link met there is taken, and the walk goes on from that link's far end until a node state
 * of -2, an unloaded tile or a change of tile key stops it.
 */
package prirotor.server.impl;

/**
 * Instances are mutable: assign, moveToNextLink on its result and the forward traces in Node
 * overwrite both fields in place.
 */
public final class Link2
{
    TileNode network;
    short                  index;

    /**
     * Copies the TileNode reference and the index, so the copy shares the same TileNode object.
     */
    Link2(final Link2 copy)
    {
        network = copy.network;
        index = copy.index;
    }

    Link2()
    {
    }

    final void assign(final TileNode network, final short index)
    {
        this.network = network;
        this.index = index;
    }

    /**
     * Puts node on this link's start node and lets Node.traverse walk the chain. With true,
     * traverse assigns each link it passes to this object, so afterwards this Link2 names the last
     * link on that side, not the original one.
     */
    public final void traceForward(final Node node) throws Exception
    {
        node.assign(network, network.definition.startNodes[index]);
        node.traverse(this, true);
    }

    /**
     * Same start node as traceForward, but with false this link is left unchanged and only node
     * ends at the far end of the chain.
     */
    public final void traceBackward(final Node node) throws Exception
    {
        node.assign(network, network.definition.startNodes[index]);
        node.traverse(this, false);
    }

    /**
     * Starts from the end node; like traceForward, this object is overwritten with the last link
     * passed.
     */
    public final void traceReverse(final Node node) throws Exception
    {
        node.assign(network, network.definition.endNodes[index]);
        node.traverse(this, true);
    }

    public final void traceReverseBack(final Node node) throws Exception
    {
        node.assign(network, network.definition.endNodes[index]);
        node.traverse(this, false);
    }

    public final int getLength()
    {
        return network.definition.lengths[index];
    }

    /**
     * Sums this link's length with every link chained to it, first on the start side, then on the
     * end side. For example, a link of 100 joined to one of 40 at its start and one of 60 at its
     * end gives 200.
     */
    public final int getTotalLength() throws Exception
    {
        int total = network.definition.lengths[index];
        short side = network.definition.startNodes[index];
        boolean backward = false;

        // A start node at -2 has nothing to follow, so the walk begins on the end side with
        // backward already set.
        if (network.definition.nodeState[side] == -2)
        {
            side = network.definition.endNodes[index];
            backward = true;
        }

        // Both ends at -2: the link stands alone and its own length is the total.
        if (network.definition.nodeState[side] == -2)
        {
            return total;
        }
        final Node walker = new Node(network, side);

        while (true)
        {
            if (walker.network.definition.nodeState[walker.index] == -2)
            {
                return total;
            }
            else if (walker.network.definition.nodeState[walker.index] == -1)
            {
                // An unloaded node ends the whole sum at once, without visiting any side not yet
                // walked.
                RouteTile.logger.info("Not loaded (length)");
                return total;
            }
            // Only crossings whose neighbour shares this tile key are followed; leaving for a
            // different key ends the walk on that side.
            if (walker.network.definition.neighbours[walker.index].getTileKey() != walker.network.definition.getTileKey())
            {
                // The second side is done, so the loop ends and the sum so far is returned.
                if (backward) break;
                walker.assign(network, network.definition.endNodes[index]);
                backward = true;
                continue;
            }
            walker.advance();

            // Exactly one link must meet at the crossed node. The Error thrown otherwise is not an
            // Exception, so catch blocks for Exception do not stop it.
            if (walker.getPartCount() != 1)
            {
                throw new Error("Not connected");
            }
            final short linkIndex = walker.getPartAt((byte)0);
            total += walker.network.definition.lengths[linkIndex];

            // Continue from whichever end of the added link the walker did not arrive at.
            if (walker.network.definition.startNodes[linkIndex] == walker.index)
            {
                walker.assign(walker.network, walker.network.definition.endNodes[linkIndex]);
            }
            else
            {
                walker.assign(walker.network, walker.network.definition.startNodes[linkIndex]);
            }
            // Start side finished: restart from this link's end node. On the end side, a -2 is
            // caught at the top of the loop instead.
            if (!backward && walker.network.definition.nodeState[walker.index] == -2)
            {
                walker.assign(network, network.definition.endNodes[index]);
                backward = true;
            }
        }
        return total;
    }

    public final byte getKind()
    {
        return network.definition.speeds[index];
    }

    public final String getFirstName()
    {
        return network.definition.names[index];
    }

    public final String getSecondName()
    {
        return network.definition.routeNumbers[index];
    }

    /**
     * Combines name and route number. For example, "Ring" with "" gives "Ring", "A1" with "A1
     * North" gives "A1 North", and "Ring" with "B2" gives "B2/Ring".
     */
    public final String getDisplayName()
    {
        final String firstName = network.definition.names[index];
        final String secondName = network.definition.routeNumbers[index];

        if (firstName.length() == 0)
        {
            return secondName;
        }
        if (secondName.length() == 0)
        {
            return firstName;
        }
        if (secondName.contains(firstName))
        {
            return secondName;
        }
        return secondName + "/" + firstName;
    }

    public final int getWeight()
    {
        return network.distances[index];
    }

    /**
     * clearNextLink writes -1, so a cleared entry reports false.
     */
    public final boolean hasNextLink()
    {
        return network.parentIndices[index] >= 0;
    }

    /**
     * Fills result, not this, from the children and parentIndices entries that setNextLink stored.
     * On -1, result is left untouched.
     */
    public final boolean moveToNextLink(final Link2 result)
    {
        if (network.parentIndices[index] == -1)
        {
            return false;
        }
        result.network = network.children[index];
        result.index = network.parentIndices[index];
        return true;
    }

    public final void setWeight(final int newWeight)
    {
        network.distances[index] = newWeight;
    }

    /**
     * Both arrays are written together so that moveToNextLink can rebuild nextLink from them.
     */
    public final void setNextLink(final Link2 nextLink)
    {
        network.parentIndices[index] = nextLink.index;
        network.children[index] = nextLink.network;
    }

    public final void clearNextLink()
    {
        network.parentIndices[index] = -1;
        network.children[index] = null;
    }

    public final void setMarked(final boolean marked)
    {
        network.flags[index] = marked;
    }

    public final boolean isMarked()
    {
        return network.flags[index];
    }

    /**
     * True only when lowerResLevels exists and holds a non-zero value; resolveKey reads that array
     * without this check.
     */
    public final boolean isSpecial()
    {
        return network.definition.lowerResLevels != null && network.definition.lowerResLevels[index] != 0;
    }

    /**
     * Fetches the tile packed with this tile key, this level and node 0. That tile's definition
     * maps the stored lower-resolution value, and the mapped value is packed with the same key and
     * level.
     */
    public final long resolveKey(final TileCache tiles) throws Exception
    {
        final int level = network.definition.tileLevel;
        final short nodeIndex = network.definition.lowerResLevels[index];
        final int tileIndex = network.definition.getTileKey();

        final TileNode gridDefinition = tiles.getTile(Cluster2.pack(tileIndex, level, (short)0));
        final short normalized = gridDefinition.definition.mapNodeIndex(nodeIndex);
        final int tileIndex2 = network.definition.getTileKey();
        return Cluster2.pack(tileIndex2, level, normalized);
    }

    /**
     * Without startSideLevels the lowerResLevels value is used. A negative startSideLevels entry
     * only marks the side closed (see isForwardOpen); its absolute value gives the key, so -5 and
     * 5 give the same key.
     */
    public final long getForwardKey() throws Exception
    {
        final int level = network.definition.tileLevel;
        final short n = network.definition.startSideLevels == null ? network.definition.lowerResLevels[index] : (short)Math.abs(network.definition.startSideLevels[index]);
        final int tileIndex = network.definition.getTileKey();
        return Cluster2.pack(tileIndex, level, n);
    }

    /**
     * Mirror of getForwardKey for the end side, using endSideLevels.
     */
    public final long getBackwardKey() throws Exception
    {
        final int level = network.definition.tileLevel;
        final short n = network.definition.endSideLevels == null ? network.definition.lowerResLevels[index] : (short)Math.abs(network.definition.endSideLevels[index]);
        final int tileIndex = network.definition.getTileKey();
        return Cluster2.pack(tileIndex, level, n);
    }

    /**
     * Open when there is no per-side data or the stored value is not negative.
     */
    public final boolean isForwardOpen()
    {
        return network.definition.startSideLevels == null || network.definition.startSideLevels[index] >= 0;
    }

    public final boolean isBackwardOpen()
    {
        return network.definition.endSideLevels == null || network.definition.endSideLevels[index] >= 0;
    }

    public final byte getLeftLane()
    {
        return network.definition.roadClasses[index];
    }

    public final byte getRightLane()
    {
        return network.definition.linkTypes[index];
    }

    public final boolean isCompatibleWith(final Link2 other, final Node elbow, final boolean propagateRight, final boolean turnRight, final int mode)
    {
        // This link must allow travel for mode in the direction that RouteTile.differs derives
        // from the two flags.
        if (!testBit(RouteTile.differs(propagateRight, turnRight), mode))
        {
            return false;
        }
        if (other != null && other.index >= 0)
        {
            // The other link's class comes from its side at the elbow: forwardClass when its start
            // node index equals elbow.index, backwardClass otherwise. Only the index is compared,
            // not the tile.
            final byte otherClass = other.network.definition.startNodes[other.index] == elbow.index ? other.network.definition.forwardClass[other.index] : other.network.definition.backwardClass[other.index];
            final byte thisClass = propagateRight ? network.definition.forwardClass[index] : network.definition.backwardClass[index];

            // Different classes, or class 15 on either side, are accepted only when both links
            // carry the same linkId.
            if (otherClass != thisClass || otherClass == 15 || thisClass == 15)
            {
                if (network.definition.linkIds[index] != other.network.definition.linkIds[other.index]) return false;
            }
        }
        boolean restricted = true;

        if (other != null)
        {
            // With turnRight, other's turnRestrictions are checked against this link's id;
            // otherwise this link's list is checked against other's id. With no other link the
            // result stays true.
            if (turnRight)
            {
                restricted = TurnRestriction.isAllowed(network.definition.linkIds[index], other.network.definition.turnRestrictions[other.index], mode);
            }
            else
            {
                restricted = TurnRestriction.isAllowed(other.network.definition.linkIds[other.index], network.definition.turnRestrictions[index], mode);
            }
        }
        return restricted;
    }

    /**
     * Reads bit mode of the flag byte for the chosen direction. For example, flags 0b0101 with
     * mode 2 give (5 >> 2) & 1 = 1, so the result is true.
     */
    public final boolean testBit(final boolean propagateRight, final int mode)
    {
        final int bit;

        if (propagateRight)
        {
            bit = network.definition.forwardFlags[index] >> mode & 1;
        }
        else
        {
            bit = network.definition.backwardFlags[index] >> mode & 1;
        }
        return bit == 1;
    }

    /**
     * Gives the position on the whole route in units of 1/10000. For a link that has splits, the
     * passed ratio is first replaced by a split offset; outIndex counts from 1.
     */
    public final int getPercentAlong(final int outIndex, int splitRatio, final LongList route) throws Exception
    {
        if (network.definition.nodeLinkMap != null)
        {
            // Split link: take the ratio from the split offsets of this link
            if ((network.definition.directional[outIndex - 1] && splitRatio == 10000) || (!network.definition.directional[outIndex - 1] && splitRatio == 0))
            {
                // At the direction's far end (10000 when directional, 0 when not), the ratio
                // becomes the next larger split offset of this link after the one at outIndex, or
                // 10000 if there is none. For example, offsets 2000, 5000 and 8000 with outIndex
                // at 2000 give 5000.
                final short minValue = network.definition.nodeLinkOrder[outIndex - 1];
                short maxValue = 10000;

                for (int i = 0; i < network.definition.nodeLinkOrder.length; i++)
                {
                    if (network.definition.nodeLinkMap[i] == index && network.definition.nodeLinkOrder[i] > minValue && network.definition.nodeLinkOrder[i] < maxValue)
                    {
                        maxValue = network.definition.nodeLinkOrder[i];
                    }
                }
                splitRatio = maxValue;
            }
            else
            {
                splitRatio = network.definition.nodeLinkOrder[outIndex - 1];
            }
        }
        // A single-link route needs no scaling: the ratio already covers it.
        if (route.getSize() == 1)
        {
            return splitRatio;
        }
        // len sums the lengths of the route links before this one, and total is the chain length
        // from getTotalLength.
        int len = 0;
        final Link2 scratch = new Link2();
        final int total = getTotalLength();

        for (int i = 0; i < route.getSize(); i++)
        {
            network.owner.applyValue(route.get(i), scratch);

            if (scratch.isSameLink(this))
            {
                // For example, links of 300 and 200 with this one second, a ratio of 5000 and a
                // total of 500 give (300*10000 + 5000*200) / 500 = 8000.
                return (len * 10000 + splitRatio * scratch.getLength()) / total;
            }
            len += scratch.getLength();
        }
        throw new Exception("Internal, part of link not found.");
    }

    public final boolean hasSplits()
    {
        return network.definition.nodeLinkMap != null;
    }

    /**
     * False only when a directional array exists and its entry at outIndex - 1 is false.
     */
    public final boolean isAllowedAt(final int outIndex)
    {
        if (network.definition.directional != null && !network.definition.directional[outIndex - 1])
        {
            return false;
        }
        return true;
    }

    /**
     * The index is packed 1-based, the same way as in Node.getId and the ids collected below.
     */
    public final long getId()
    {
        return ServerUtils.packWithShift(network.definition.tileId, index + 1);
    }

    /**
     * The definition is compared by identity, so two TileNodes over the same definition object
     * still name the same link.
     */
    public final boolean isSameLink(final Link2 other)
    {
        if (index != other.index || network.definition != other.network.definition)
        {
            return false;
        }
        return true;
    }

    /**
     * True when target is this link or lies somewhere on the chain through either end, searched
     * start side first.
     */
    public final boolean connects(final Link2 target) throws Exception
    {
        if (index == target.index && network.definition == target.network.definition)
        {
            return true;
        }
        short side1 = network.definition.startNodes[index];
        if (network.definition.nodeState[side1] != -2)
        {
            if (searchPath(side1, target))
            {
                return true;
            }
        }
        final short side2 = network.definition.endNodes[index];

        if (network.definition.nodeState[side2] != -2)
        {
            if (searchPath(side2, target))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Follows the chain one link at a time until target appears. Here a state of -3 stops the walk
     * as well as -2 and -1.
     */
    private boolean searchPath(short side, final Link2 target) throws Exception
    {
        final Node nextNode = new Node();
        TileNode current = network;

        while (true)
        {
            if (current.definition.nodeState[side] == -2)
            {
                return false;
            }
            else if (current.definition.nodeState[side] == -1 || current.definition.nodeState[side] == -3)
            {
                RouteTile.logger.info("Tile not loaded (ids)");
                return false;
            }

            if (current.definition.neighbours[side].getTileKey() != current.definition.getTileKey())
            {
                return false;
            }
            nextNode.assign(current, side);
            nextNode.advance();

            final short nodeindex = nextNode.index;
            current = nextNode.network;

            if (nextNode.getPartCount() != 1)
            {
                throw new Error("Not connected");
            }
            final short linkIndex = nextNode.getPartAt((byte)0);

            if (linkIndex == target.index && current.definition == target.network.definition)
            {
                return true;
            }

            if (current.definition.startNodes[linkIndex] == nodeindex)
            {
                side = current.definition.endNodes[linkIndex];
            }
            else
            {
                side = current.definition.startNodes[linkIndex];
            }
        }
    }

    /**
     * Both traces use false, so this link is not changed while nodeA and nodeB reach the far ends
     * on the start and end sides. If a trace fails, the exception is printed and the string is
     * still built.
     */
    @Override
    public final String toString()
    {
        final Node nodeA = new Node();
        final Node nodeB = new Node();

        try
        {
            traceBackward(nodeA);
            traceReverseBack(nodeB);
        }
        catch (final Exception ignored)
        {
            ignored.printStackTrace();
        }
        return "Link " + network.definition.tileId + ":" + (index + 1) + " " + nodeA.toString() + "->" + nodeB.toString();
    }

    /**
     * Collects the ids of the whole chain in order. For example, with links B, A found on the
     * start side and C, D on the end side, the list becomes B, A, this, C, D.
     */
    public final void collectLinks(final LongList result) throws Exception
    {
        final int mark = result.getSize();
        result.add(ServerUtils.packWithShift(network.definition.tileId, index + 1));

        short side1 = network.definition.startNodes[index];
        if (network.definition.nodeState[side1] != -2)
        {
            collectTiles(side1, true, mark, result);
        }
        side1 = network.definition.endNodes[index];

        if (network.definition.nodeState[side1] != -2)
        {
            collectTiles(side1, false, mark, result);
        }
    }

    /**
     * Writes this link's entries through writeLinks and, when the link has splits, keeps only the
     * run whose split offsets lie in [minIndex, maxIndex). dirs must run parallel to ids from
     * position 0, because both are cut at the same sizes.
     */
    final void trimRange(final int minIndex, final int maxIndex, final LongList ids, final ByteBuffer2 dirs) throws Exception
    {
        final int mark = ids.getSize();
        network.definition.writeLinks(index, false, mark, ids, dirs);
        if (network.definition.nodeLinkMap == null)
        {
            return;
        }
        int tail = ids.getSize() - 1;

        // Entries at or above maxIndex are dropped from the tail until the first one below it.
        while (tail >= mark && network.definition.nodeLinkOrder[Cluster2.unpackSize(ids.get(tail)) - 1] >= maxIndex)
        {
            --tail;
        }
        ids.setSize(tail + 1);
        dirs.setSize(tail + 1);
        // Then entries below minIndex are removed at mark, keeping ids and dirs in step.
        while (ids.getSize() > mark)
        {
            if (network.definition.nodeLinkOrder[Cluster2.unpackSize(ids.get(mark)) - 1] >= minIndex)
            {
                break;
            }
            ids.removeAt(mark);
            dirs.removeAt(mark);
        }
    }

    /**
     * With before true, each id is inserted at mark, so ids found farther out end up ahead of
     * nearer ones.
     */
    private void collectTiles(short side, final boolean before, final int mark, final LongList result) throws Exception
    {
        final Node nextNode = new Node();
        TileNode current = network;

        while (true)
        {
            if (current.definition.nodeState[side] == -2)
            {
                return;
            }
            else if (current.definition.nodeState[side] == -1)
            {
                RouteTile.logger.info("Tile not loaded (ids)");
                return;
            }
            if (current.definition.neighbours[side].getTileKey() != current.definition.getTileKey())
            {
                return;
            }
            nextNode.assign(current, side);
            nextNode.advance();
            final short nodeindex = nextNode.index;
            current = nextNode.network;

            if (nextNode.getPartCount() != 1)
            {
                throw new Error("Not connected");
            }
            final short id = nextNode.getPartAt((byte)0);

            if (before)
            {
                result.insertAt(mark, ServerUtils.packWithShift(current.definition.tileId, id + 1));
            }
            else
            {
                result.add(ServerUtils.packWithShift(current.definition.tileId, id + 1));
            }

            if (current.definition.startNodes[id] == nodeindex)
            {
                side = current.definition.endNodes[id];
            }
            else
            {
                side = current.definition.startNodes[id];
            }
        }
    }

    /**
     * Same walk as collectTiles, but for a tile with a split map the ids and indices are left to
     * writeLinks; otherwise one id is recorded and 1 appended to indices.
     */
    void collectSegments(short side, final boolean before, final int mark, final LongList result, final ByteBuffer2 indices) throws Exception
    {
        final Node nextNode = new Node();
        TileNode current = network;

        while (true)
        {
            if (current.definition.nodeState[side] == -2)
            {
                return;
            }
            else if (current.definition.nodeState[side] == -1)
            {
                RouteTile.logger.info("Tile not loaded (ids)");
                return;
            }
            if (current.definition.neighbours[side].getTileKey() != current.definition.getTileKey())
            {
                return;
            }
            nextNode.assign(current, side);

            nextNode.advance();
            final short nodeindex = nextNode.index;
            current = nextNode.network;

            if (nextNode.getPartCount() != 1)
            {
                throw new Error("Not connected");
            }
            final short id = nextNode.getPartAt((byte)0);

            if (current.definition.nodeLinkMap == null)
            {
                if (before)
                {
                    result.insertAt(mark, ServerUtils.packWithShift(current.definition.tileId, id + 1));
                }
                else
                {
                    result.add(ServerUtils.packWithShift(current.definition.tileId, id + 1));
                }
                indices.append((byte)1);
            }
            else
            {
                current.definition.writeLinks(id, before, mark, result, indices);
            }
            if (current.definition.startNodes[id] == nodeindex)
            {
                side = current.definition.endNodes[id];
            }
            else
            {
                side = current.definition.startNodes[id];
            }
        }
    }

    /**
     * True when some link on the chain from side resolves, via resolveKey, to key. resolveKey
     * reads lowerResLevels, so every tile crossed must carry that array.
     */
    boolean reachesKey(short side, final long key, final TileCache tiles) throws Exception
    {
        final Node nextNode = new Node();
        TileNode current = network;

        while (true)
        {
            if (current.definition.nodeState[side] == -2)
            {
                return false;
            }
            else if (current.definition.nodeState[side] == -1)
            {
                RouteTile.logger.debug("Tile not loaded (ids)");
                return false;
            }
            if (current.definition.neighbours[side].getTileKey() != current.definition.getTileKey())
            {
                return false;
            }
            nextNode.assign(current, side);
            nextNode.advance();
            final short nodeindex = nextNode.index;

            current = nextNode.network;

            if (nextNode.getPartCount() != 1)
            {
                throw new Error("Not connected");
            }
            final short linkIndex = nextNode.getPartAt((byte)0);
            final Link2 link = new Link2();
            link.assign(current, linkIndex);

            if (link.resolveKey(tiles) == key)
            {
                return true;
            }

            if (current.definition.startNodes[linkIndex] == nodeindex)
            {
                side = current.definition.endNodes[linkIndex];
            }
            else
            {
                side = current.definition.startNodes[linkIndex];
            }
        }
    }
}

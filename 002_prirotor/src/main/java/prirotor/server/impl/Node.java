/*
 * Points at one node of a tile definition, and inspects or walks the links that meet there. When
 * the node sits on a tile-key boundary, this includes links listed in a neighbouring definition. A
 * node's links are a slice of nodeLinks bounded by the running nodeOffsets, and a non-negative
 * nodeState is the index of the paired node in neighbours[index], which advance uses to cross
 * over. traverse drives Link2's traces by following single-link nodes until a -2 state, an
 * unresolved tile or a change of key ends the chain.
 */
package prirotor.server.impl;

public final class Node
{
    TileNode network;
    short                  index;

    public Node()
    {
    }

    Node(final TileNode network, final short index)
    {
        this.network = network;
        this.index = index;
    }

    public final long getId()
    {
        return ServerUtils.packWithShift(network.definition.tileId, index + 1);
    }

    @Override
    public final String toString()
    {
        return "Node " + network.definition.tileId + ":" + (index + 1) + "[" + getX() + "," + getY() + "]";
    }

    final void assign(final TileNode network, final short index)
    {
        this.network = network;
        this.index = index;
    }

    /**
     * Counts this node's links, plus those at the paired node when the neighbour has a different
     * tile key. moveToPart and canReach number parts in that same order.
     */
    public final short getPartCount()
    {
        short n = getSpan(index, network.definition);

        if (network.definition.neighbours[index] != null && network.definition.neighbours[index].getTileKey() != network.definition.getTileKey())
        {
            n += getSpan(network.definition.nodeState[index], network.definition.neighbours[index]);
        }
        return n;
    }

    /**
     * nodeOffsets holds running end positions: with [2, 5, 6], node 0 has 2 links, node 1 has 3
     * and node 2 has 1.
     */
    private static short getSpan(final short side, final RouteTile network)
    {
        if (side == 0)
        {
            return network.nodeOffsets[side];
        }
        return (short)(network.nodeOffsets[side] - network.nodeOffsets[side - 1]);
    }

    public final short getPartAt(final byte index)
    {
        return resolvePart(network.definition, this.index, index);
    }

    /**
     * With those offsets, part 1 of node 1 is nodeLinks[3].
     */
    private static short resolvePart(final RouteTile definition, final int side, final byte index)
    {
        final short offset = side == 0 ? 0 : definition.nodeOffsets[side - 1];
        return definition.nodeLinks[offset + index];
    }

    public final void moveToPart(final byte index, final Link2 result) throws Exception
    {
        final short span = getSpan(this.index, network.definition);

        // Parts past the local span continue in the neighbour's list: with a span of 2, part 3 is
        // part 1 of the paired node, in the TileNode that resolveChild returns.
        if (index >= span)
        {
            final RouteTile target = network.definition.neighbours[this.index];
            result.assign(network.resolveChild(target), resolvePart(target, network.definition.nodeState[this.index], (byte)(index - span)));
            return;
        }
        result.assign(network, getPartAt(index));
    }

    public final int getX()
    {
        return network.definition.nodeX[this.index];
    }

    public final int getY()
    {
        return network.definition.nodeY[this.index];
    }

    /**
     * Picks the part the same way as moveToPart, then checks it with reachInto; origin and temp
     * are both changed.
     */
    public final boolean canReach(final byte middle, final Node origin, final Link2 temp) throws Exception
    {
        final short span = getSpan(index, network.definition);

        if (middle >= span)
        {
            return reachInto(network.definition.nodeState[index], network.resolveChild(network.definition.neighbours[index]), (byte)(middle - span), origin, temp);
        }
        return reachInto(this.index, this.network, middle, origin, temp);
    }

    /**
     * Puts origin at the end of the chain walked from the link's end node, and returns true when
     * that is not the node the link was taken from. Otherwise origin is traced again from the
     * link's start and false is returned.
     */
    private static boolean reachInto(final short fromIndex, final TileNode tile, final byte middle, final Node origin, final Link2 temp) throws Exception
    {
        temp.assign(tile, resolvePart(tile.definition, fromIndex, middle));
        temp.traceReverse(origin);

        if (origin.index != fromIndex || origin.network != tile) return true;
        temp.traceForward(origin);
        return false;
    }

    /**
     * Moves this node along the chain. With forward true, result is overwritten with each link
     * passed.
     */
    final void traverse(final Link2 result, final boolean forward) throws Exception
    {
        while (network.definition.nodeState[index] != -2)
        {
            final short[] states = network.definition.nodeState;

            if (states[index] == -1)
            {
                // Tries relax, then relax with this definition, re-reading the same states array
                // each time, so only in-place changes to it let the walk go on.
                network.relax(getX(), getY());
                if (states[index] == -1)
                {
                    network.relax(getX(), getY(), network.definition);
                    if (states[index] == -1)
                    {
                        RouteTile.logger.debug("Not connected at " + getX() + "," + getY());
                        return;
                    }
                }
            }
            else if (states[index] == -3)
            {
                // After the neighbour is resolved, a state of -2 ends the chain here.
                network.definition.resolveNeighbour(this.index, this.network.owner);
                if (states[index] == -2)
                {
                    return;
                }
            }

            if (network.definition.neighbours[index].getTileKey() != network.definition.getTileKey())
            {
                return;
            }
            advance();

            // More than one link is only logged; the walk goes on with part 0.
            if (getPartCount() != 1)
            {
                RouteTile.logger.info("Multiple links in connected node");
            }
            final short linkIndex = getPartAt((byte)0);

            if (forward)
            {
                result.assign(network, linkIndex);
            }
            if (network.definition.startNodes[linkIndex] == index)
            {
                index = network.definition.endNodes[linkIndex];
            }
            else
            {
                index = network.definition.startNodes[linkIndex];
            }
        }
    }

    /**
     * Crosses to the paired node: the current nodeState becomes the index, and the neighbour
     * definition is turned into its TileNode. Callers rule out negative states first.
     */
    final void advance() throws Exception
    {
        final short prev = index;
        index = network.definition.nodeState[prev];
        network = network.resolveChild(network.definition.neighbours[prev]);
    }
}

/*
 * Finds a lowest-cost path over a tiled link graph with a best-first search, then turns the result
 * into named route pieces. computeLinkCosts seeds the open array from start positions, and
 * prepareReverseLinks records goal links with a cost for each direction. findRoute or resume then
 * repeatedly polls the cheapest open link, notes goal hits and relaxes its neighbours until a stop
 * rule fires. All search state lives in the instance: the sorted open array, goal arrays, best
 * result, running centres and shared scratch objects. traceRoute follows next-link chains from a
 * reached link to build ReversibleRoute entries, and splitLink cuts one link at a cost fraction.
 */
package prirotor.server.impl;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;

public final class RouteCalculator2
{
    static
    {
        LogManager.getLogger("prirotor.server.routemodule.RouteCalculator");
    }

    public interface Listener
    {
    }

    /**
     * A start or goal position on a link. nodeId names the link and is rewritten to the loaded
     * link's id once processed. cost is a position along the link scaled so that 10000 is the
     * whole link. direction is 1, 0 or -1; in the lookups, -1 matches either direction. index is a
     * base cost added when the link's end nodes are reached.
     */
    static final class LinkPosition implements Cloneable
    {
        long nodeId;
        int cost;
        int direction;
        final int index;

        LinkPosition(long nodeId, int cost, int direction, int index)
        {
            this.nodeId = nodeId;
            this.cost = cost;
            this.direction = direction;
            this.index = index;
        }

        @Override
        protected final Object clone() throws CloneNotSupportedException
        {
            return super.clone();
        }

        /**
         * Mirrors the position onto the other direction of travel, so a cost of 2500 becomes 7500.
         * A direction other than 0 or 1, such as -1, is left unchanged so that it still matches
         * both ways.
         */
        public final void reverse()
        {
            this.cost = 10000 - this.cost;
            if (this.direction == 1)
                this.direction = 0;
            else if (this.direction == 0)
                this.direction = 1;
        }
    }

    /**
     * Tile-backed graph access; its loader also supplies the speed limits, coordinate scales,
     * length unit and route flags used below.
     */
    final TileCache graph;
    // open links sorted by descending weight, the cheapest one is last
    private Link2[] heap = new Link2[0];
    private int heapSize = 0;
    /**
     * Goal links, parallel by index to goalForwardCosts and goalBackwardCosts; stays null until
     * addGoalNode runs or findRoute fills in empty arrays.
     */
    private Link2[] goalNodes;
    private int[] goalForwardCosts;
    private int[] goalBackwardCosts;
    /**
     * Smallest goal cost over both directions, set in findRoute and added to currentCost in the
     * stop bound.
     */
    private int minCost = 0;
    /**
     * Lowest total cost of any goal hit so far; bestNode is the heap entry that produced it.
     */
    private int bestCost = Integer.MAX_VALUE;
    Link2 bestNode = null;
    /**
     * Weight of the link most recently polled from the heap, which is the cheapest open link at
     * that moment.
     */
    private int currentCost = Integer.MAX_VALUE;
    /**
     * Polled links that connect a goal link, in poll order; reaching minClosed entries enables the
     * cost-bound stop.
     */
    final ArrayList<Link2> closedNodes = new ArrayList<>();
    /**
     * Polled links flagged special, collected only while maxGoals is positive.
     */
    final ArrayList<Link2> foundGoals = new ArrayList<>();
    /**
     * The start list passed to computeLinkCosts; findLinkByDirection searches it after its ids
     * have been rewritten.
     */
    private ArrayList<LinkPosition> forwardLinks;
    /**
     * The goal list passed to prepareReverseLinks; findLinkById searches it.
     */
    ArrayList<LinkPosition> backwardLinks;
    /**
     * Negated before being passed to the compatibility and testBit checks, so it selects which
     * travel sense the mode rules are tested for.
     */
    boolean forward = true;
    /**
     * Index into the settings' transportationTypes, used for the maximum speed and for the
     * mode-specific link checks.
     */
    private int mode = 0;
    int maxIterations = 50000;
    private int maxHeapSize = 1000;
    private int minClosed = 1;
    /**
     * When positive, special links count as goals and the search stops once this many are found;
     * while it is zero, findRoute needs goal links.
     */
    int maxGoals = 0;
    /**
     * Scratch objects shared by expand and relaxEdges. addToHeapTail stores copies, so overwriting
     * these on the next pass leaves heap entries unchanged.
     */
    private final Node scratchPointA = new Node();
    private final Node scratchPointB = new Node();
    private final Link2 scratchNodeA = new Link2();
    private final Link2 scratchNodeB = new Link2();
    /**
     * Running mean of the goal links' start points; estimateCost steers towards it and
     * approxRemainingSteps2 measures from it.
     */
    private int goalCenterX;
    private int goalCenterY;
    private int goalSamples = 0;
    /**
     * Running mean of the nodes passed to expand, used as the search origin in
     * approxRemainingSteps2.
     */
    private int expandedCenterX;
    private int expandedCenterY;
    private int expansions = 0;
    /**
     * Weight of the change in distance to the goal centre within estimateCost; findRoute sets it
     * from the graph level count.
     */
    private float costWeight = 0.0F;
    /**
     * Share of the time-based term in the blended cost; the rest comes from length. With 0.8, cost
     * is 80% time and 20% length.
     */
    float blendFactor = 0.8F;
    /**
     * Coordinate-to-distance factors for distance(); findRoute replaces both with the loader's
     * scales before searching.
     */
    private double lonScale = 1.554;
    private double latScale = 2.22;
    /**
     * Number of steps run; traceRoute also uses it as an upper bound on the number of route
     * pieces.
     */
    int iterations = 0;
    private final int shiftLimit = 10;
    Listener listener;

    /**
     * Wraps the tiles in a TileCache and takes the iteration limit from the graph settings'
     * maxSteps; mode must be a valid transportationTypes index.
     */
    public RouteCalculator2(RouteGraphTiles graphTiles, int mode)
        throws Exception
    {
        this.graph = new TileCache(graphTiles);
        this.mode = mode;
        this.maxIterations = graphTiles.settings.maxSteps;
    }

    /**
     * Offers every link meeting at node `from` the entry cost `cost`, with prevLink as its
     * predecessor. It is used only for seeding, so no per-link estimate is added.
     */
    private void expand(Node from, int cost, Link2 prevLink) throws Exception
    {
        Node node = this.scratchPointB;
        Link2 oldLink = this.scratchNodeA;
        Link2 newLink = this.scratchNodeB;
        short linkCount = from.getPartCount();
        for (byte i = 0; i < linkCount; ++i)
        {
            // moveToPart loads the outgoing link into newLink, and canReach loads the link whose
            // weight is kept into oldLink, returning the direction used to mark it.
            from.moveToPart(i, newLink);
            boolean direction = from.canReach(i, node, oldLink);
            // Skips the predecessor in either form and anything isCompatibleWith rejects for this
            // mode and sense.
            if (!newLink.isSameLink(prevLink) && !oldLink.isSameLink(prevLink)
                    && newLink.isCompatibleWith(prevLink, from, direction, !this.forward, this.mode))
            {
                int prevCost = oldLink.getWeight();
                int newCost = cost + 0;
                // Only a strict improvement is kept. A weight of Integer.MAX_VALUE means the link
                // was never reached, so it is inserted; otherwise its heap slot is moved.
                if (newCost < prevCost)
                {
                    oldLink.setWeight(newCost);
                    oldLink.setMarked(direction);
                    oldLink.setNextLink(prevLink);
                    if (prevCost == Integer.MAX_VALUE)
                        addToHeapTail(oldLink);
                    else
                        updateHeap(oldLink);
                }
            }
        }

        // Incremental mean in integer arithmetic. With 2 earlier expansions, a mean of 100 and a
        // new x of 130, the result is (2*100+130)/3 = 110.
        this.expandedCenterX = (this.expansions * this.expandedCenterX + from.getX()) / (this.expansions + 1);
        this.expandedCenterY = (this.expansions * this.expandedCenterY + from.getY()) / (this.expansions + 1);
        ++this.expansions;
    }

    /**
     * Turns each start position into seed costs: converts its cost into a fraction of the loaded
     * link, settles the allowed direction, then expands from each permitted end node. Each entry's
     * nodeId is replaced by the loaded link's id, so later lookups in forwardLinks match by that
     * id.
     */
    public final void computeLinkCosts(ArrayList<LinkPosition> rawLinks)
        throws Exception
    {
        this.forwardLinks = rawLinks;

        for (LinkPosition link : rawLinks)
        {
            Link2 curLink = new Link2();
            Node node1 = new Node();
            Node node2 = new Node();
            int tileIndex = Cluster2.unpackSize(link.nodeId);
            int direction = link.direction;
            this.graph.applyLastValue(link.nodeId, curLink);
            LongList links = new LongList();
            curLink.traceBackward(node1);
            curLink.traceReverseBack(node2);
            curLink.collectLinks(links);
            // Converts the raw position into a fraction along the whole link, where 10000 is the
            // full length, using the tile index and the link's member ids.
            link.cost = curLink.getPercentAlong(tileIndex, link.cost, links);
            // When the link is not allowed at this tile index, directions 1 and 0 swap; -1 stays
            // and allows both ends.
            if (!curLink.isAllowedAt(tileIndex))
                if (direction == 1)
                    direction = 0;
                else if (direction == 0)
                    direction = 1;
            link.direction = direction;
            boolean forwardDirectionAllowed = true;
            boolean reverseDirectionAllowed = true;
            // Direction 1 blocks expansion from the forward end and 0 blocks the reverse end; any
            // other value allows both.
            if (direction == 1)
                forwardDirectionAllowed = false;
            else if (direction == 0)
                reverseDirectionAllowed = false;
            curLink.traceForward(node1);
            // At each end, a predecessor is dropped and the weight lowered to link.index whenever
            // the base cost beats the stored weight, so a seed is never reached through an older,
            // dearer path.
            if (curLink.hasNextLink() && link.index < curLink.getWeight())
                curLink.clearNextLink();
            if (link.index < curLink.getWeight())
                curLink.setWeight(link.index);
            curLink.traceReverse(node2);
            if (curLink.hasNextLink() && link.index < curLink.getWeight())
                curLink.clearNextLink();
            if (link.index < curLink.getWeight())
                curLink.setWeight(link.index);
            int length = curLink.getTotalLength();
            byte speed = curLink.getKind();
            if (forwardDirectionAllowed && curLink.testBit(!this.forward, this.mode))
            {
                curLink.traceForward(node1);
                // The cost to reach the forward end is the base plus the fraction times the time
                // to cross the link. With cost 2500, length 400, speed 50 and index 0, this is
                // 2500*400/50000 = 20; the reverse end gets 7500*400/50000 = 60.
                this.expand(node1, link.index + link.cost * length / (speed * 1000), curLink);
            }

            if (reverseDirectionAllowed && curLink.testBit(this.forward, this.mode))
            {
                curLink.traceReverse(node2);
                this.expand(node2, link.index + (10000 - link.cost) * length / (speed * 1000), curLink);
            }

            // Records the travel sense on the link only when the base cost is still below its
            // stored weight.
            if (link.index < curLink.getWeight())
                curLink.setMarked(link.direction == 1);
            link.nodeId = curLink.getId();
        }

    }

    /**
     * Returns the first start entry whose id is one of fromLink's member ids and whose direction
     * is the requested one (1 for forward, 0 otherwise) or -1. Member ids are tried in order, and
     * for each id the start list is tried in order. Returns null when nothing matches.
     */
    final LinkPosition findLinkByDirection(Link2 fromLink, boolean forward) throws Exception
    {
        LongList links = new LongList();
        fromLink.collectLinks(links);

        for (int i = 0; i < links.getSize(); ++i)
        {
            byte direction = (byte) (forward ? 1 : 0);
            long linkId = links.get(i);

            for (LinkPosition link : this.forwardLinks)
                if (link.nodeId == linkId && (link.direction == -1 || link.direction == direction))
                    return link;
        }

        return null;
    }

    /**
     * Registers each goal position as a goal link with its base cost (link.index) for the
     * reachable direction(s). The id is rewritten before any other work, and the cost is again
     * turned into a fraction of the whole link.
     */
    public final void prepareReverseLinks(ArrayList<LinkPosition> rawLinks)
        throws Exception
    {
        this.backwardLinks = rawLinks;

        for (LinkPosition link : rawLinks)
        {
            Link2 curLink = new Link2();
            Node node1 = new Node();
            Node node2 = new Node();
            int tileIndex = Cluster2.unpackSize(link.nodeId);
            this.graph.applyLastValue(link.nodeId, curLink);
            link.nodeId = curLink.getId();
            curLink.traceBackward(node1);
            curLink.traceReverseBack(node2);
            LongList links = new LongList();
            curLink.collectLinks(links);
            link.cost = curLink.getPercentAlong(tileIndex, link.cost, links);
            if (!curLink.isAllowedAt(tileIndex))
                link.direction = link.direction == 1 ? 0 : (link.direction == 0 ? 1 : -1);
            curLink.traceForward(node1);
            int lastIndex = curLink.index;
            // A -1 goal is reachable both ways, so it is added with the same cost as both a
            // forward and a backward goal.
            if (link.direction == -1)
            {
                this.addGoalNode(curLink, link.index, true);
                this.addGoalNode(curLink, link.index, false);
            }
            else
                this.addGoalNode(curLink, link.index, link.direction == 1);
            curLink.traceReverse(node2);
            // The reverse end is added as a separate goal only when tracing to it moved the link
            // to another index; the same link twice would be merged by addGoalNode anyway.
            if (lastIndex != curLink.index)
                this.addGoalNode(curLink, link.index, link.direction == 1);
        }

    }

    /**
     * Linear search of the goal list. Either side being -1 counts as a direction match. Returns
     * null if nothing is found.
     */
    private LinkPosition findLinkById(long linkId, int direction)
    {
        for (LinkPosition next : this.backwardLinks)
            if (next.nodeId == linkId && (direction == -1 || next.direction == -1 || next.direction == direction))
                return next;
        return null;
    }

    /**
     * Two passes over fromLink's member ids. The first accepts only goals matching the requested
     * direction. The second ignores direction. An exact match on any member therefore wins over a
     * loose match on an earlier member.
     */
    final LinkPosition findLinkForNode(Link2 fromLink, int direction) throws Exception
    {
        LongList links = new LongList();
        fromLink.collectLinks(links);

        for (int i = 0; i < links.getSize(); ++i)
        {
            long linkId = links.get(i);
            LinkPosition nextLink;
            if ((nextLink = this.findLinkById(linkId, direction)) != null)
                return nextLink;
        }

        for (int i = 0; i < links.getSize(); ++i)
        {
            long linkId = links.get(i);
            LinkPosition nextLink;
            if ((nextLink = this.findLinkById(linkId, -1)) != null)
                return nextLink;
        }

        return null;
    }

    /**
     * Adds a goal link or, if isSameLink finds it already present, keeps the lower cost for the
     * given direction. The arrays grow by one per new goal, and each new goal also moves the goal
     * centre.
     */
    private void addGoalNode(Link2 link, int cost, boolean forward) throws Exception
    {
        int i;

        if (this.goalNodes != null)
            for (i = 0; i < this.goalNodes.length; ++i)
                if (this.goalNodes[i].isSameLink(link))
                {
                    if (forward && this.goalForwardCosts[i] > cost)
                        this.goalForwardCosts[i] = cost;
                    else if (!forward && this.goalBackwardCosts[i] > cost)
                        this.goalBackwardCosts[i] = cost;
                    return;
                }

        // Copies the three parallel arrays into arrays one longer so their indexes stay aligned.
        // The stored link is a copy, so callers may reuse their Link2.
        Link2[] newNodes = new Link2[this.goalNodes == null ? 1 : this.goalNodes.length + 1];
        int[] newForwardCosts = new int[newNodes.length];
        int[] newBackwardCosts = new int[newNodes.length];
        if (this.goalNodes != null)
        {
            System.arraycopy(this.goalNodes, 0, newNodes, 0, this.goalNodes.length);
            System.arraycopy(this.goalForwardCosts, 0, newForwardCosts, 0, this.goalNodes.length);
            System.arraycopy(this.goalBackwardCosts, 0, newBackwardCosts, 0, this.goalNodes.length);
        }

        this.goalNodes = newNodes;
        this.goalForwardCosts = newForwardCosts;
        this.goalBackwardCosts = newBackwardCosts;
        this.goalNodes[this.goalNodes.length - 1] = new Link2(link);
        // cost for a direction that has not been given
        this.goalForwardCosts[this.goalNodes.length - 1] = 536870911;
        this.goalBackwardCosts[this.goalNodes.length - 1] = 536870911;
        if (forward)
            this.goalForwardCosts[this.goalNodes.length - 1] = cost;
        else
            this.goalBackwardCosts[this.goalNodes.length - 1] = cost;
        Node node = new Node();
        link.traceBackward(node);
        // Incremental mean of the goal start points, e.g. with one earlier sample at 200 and a new
        // point at 260, the centre becomes (200+260)/2 = 230.
        this.goalCenterX = (this.goalSamples * this.goalCenterX + node.getX()) / (this.goalSamples + 1);
        this.goalCenterY = (this.goalSamples * this.goalCenterY + node.getY()) / (this.goalSamples + 1);
        ++this.goalSamples;
    }

    /**
     * Runs the search until a goal-count or cost-bound stop, an empty heap, or maxIterations
     * steps. Returns true if a stop fired, if the heap emptied after bestNode was set, or if any
     * special goals were collected. Needs at least one seeded heap entry and either goal links or
     * a positive maxGoals.
     */
    public final boolean findRoute()
        throws Exception
    {
        if (this.heapSize <= 0)
            throw new Exception("No start nodes defined");
        else if (this.goalNodes == null && this.maxGoals == 0)
            throw new Exception("No goal nodes defined");
        else
        {
            // Level count 0 gives the goal-distance term weight 0.3, level 1 gives 0.5, and any
            // deeper level gives 0.9.
            this.costWeight = this.graph.getLevelCount() == 0 ? 0.3F : (this.graph.getLevelCount() == 1 ? 0.5F : 0.9F);
            int startLatitude;
            if (this.goalSamples > 0)
            {
                startLatitude = this.goalCenterY;
            }
            else
            {
                // Without goal samples, there is no goal centre to aim at, so the distance term is
                // switched off. The reference latitude comes from heap[0], the costliest open
                // entry.
                if (this.heapSize <= 0)
                    throw new Exception("No start nodes defined");
                Node point = new Node();
                this.heap[0].traceBackward(point);
                startLatitude = point.getY();
                this.costWeight = 0.0F;
            }

            this.lonScale = this.graph.loader.xScale;
            this.latScale = this.graph.loader.yScale;
            // For length unit 1, coordinates scaled by yScale are treated as degrees: one degree
            // of latitude is 111000 m, and longitude shrinks by cos(latitude). At 60 degrees,
            // lonScale becomes xScale*55500.
            if (this.graph.loader.lengthUnit == 1)
            {
                this.latScale *= 111000.0;
                this.lonScale *= 111000.0 * Math.cos((double) startLatitude * this.graph.loader.yScale * 3.141592653589793 / 180.0);
            }

            this.minCost = Integer.MAX_VALUE;
            // Empty goal arrays let pollNextNode and the goal checks loop over them without null
            // tests.
            if (this.goalNodes == null)
            {
                this.goalNodes = new Link2[0];
                this.goalForwardCosts = new int[0];
                this.goalBackwardCosts = new int[0];
            }

            int i;
            for (i = 0; i < this.goalForwardCosts.length; ++i)
            {
                if (this.goalForwardCosts[i] < this.minCost)
                    this.minCost = this.goalForwardCosts[i];
                if (this.goalBackwardCosts[i] < this.minCost)
                    this.minCost = this.goalBackwardCosts[i];
            }

            boolean found = false;

            for (i = 0; i < this.maxIterations; ++i)
            {
                // The checks run in this order: goal count first, then the cost bound, then an
                // empty heap ends the search, found if a goal was reached.
                if (this.maxGoals > 0 && this.foundGoals.size() >= this.maxGoals)
                    found = true;
                else
                    if (this.minClosed > 0 && this.closedNodes.size() >= this.minClosed && this.bestCost < this.currentCost + this.minCost)
                        found = true;
                    else if (this.heapSize == 0)
                    {
                        found = this.bestNode != null;
                        break;
                    }

                if (found)
                    break;
                this.step();
            }

            // Running out of iterations still reports success when special goals were collected.
            if (!found && (this.maxGoals <= 0 || this.foundGoals.size() <= 0))
                return false;
            else
                return true;
        }
    }

    /**
     * Continues a finished search. Collected special goals are relaxed again so the search can go
     * past them. currentCost is reset to 0, so the cost bound tests bestCost against minCost alone
     * until the next poll. There is no empty-heap check here, so an empty heap reaches
     * pollNextNode, which throws.
     */
    public final boolean resume() throws Exception
    {
        for (Link2 goal : this.foundGoals)
            this.relaxEdges(goal);

        this.currentCost = 0;

        for (int i = 0; i < this.maxIterations; ++i)
        {
            if (this.minClosed > 0 && this.closedNodes.size() >= this.minClosed && this.bestCost < this.currentCost + this.minCost)
                return true;

            if (this.maxGoals > 0 && this.foundGoals.size() >= this.maxGoals)
                return true;

            this.step();
        }

        return false;
    }

    /**
     * Estimates the total step count. It finds the open endpoint nearest the goal centre, takes
     * its distance from the expanded centre as the progress made so far (at least 1), and adds the
     * remaining distance. The result scales the steps so far by the square of the total-to-done
     * ratio.
     */
    public final int approxRemainingSteps2() throws Exception
    {
        if (this.iterations == 0 || this.foundGoals.size() + this.closedNodes.size() == 0 || this.goalSamples == 0)
            throw new Exception("This method may only be called after some higher level links are found and goal links are defined, approxRemainingSteps().");
        else
        {
            int minDistance = Integer.MAX_VALUE;
            int nearestX = 0;
            int nearestY = 0;
            Node point = new Node();

            for (int j = 0; j < this.heapSize; ++j)
            {
                Link2 link;
                (link = this.heap[j]).traceBackward(point);
                int distance;
                if ((distance = (int) this.distance(point.getX(), point.getY(), this.goalCenterX, this.goalCenterY)) < minDistance)
                {
                    minDistance = distance;
                    nearestX = point.getX();
                    nearestY = point.getY();
                }

                link.traceReverseBack(point);
                if ((distance = (int) this.distance(point.getX(), point.getY(), this.goalCenterX, this.goalCenterY)) < minDistance)
                {
                    minDistance = distance;
                    nearestX = point.getX();
                    nearestY = point.getY();
                }
            }

            int initialDistance = (int) this.distance(nearestX, nearestY, this.expandedCenterX, this.expandedCenterY);
            if (initialDistance == 0)
                initialDistance = 1;

            int remainingDistance = initialDistance + minDistance;
            // Fewer than 10 steps give too little to go on, so the distance is multiplied by 4,
            // which gives a 16 times larger estimate.
            if (this.iterations < 10)
                remainingDistance <<= 2;

            // With a progress distance of 1000, 1000 remaining and 200 steps, the result is
            // (2000*2000)/(1000*1000)*200 = 800.
            return (int) ((double) remainingDistance * (double) remainingDistance / ((double) initialDistance * (double) initialDistance) * (double) this.iterations);
        }
    }

    /**
     * One search step: takes the cheapest open link and pushes costs to its neighbours. Callers
     * must ensure the heap is not empty, because pollNextNode throws Error when it is.
     */
    private void step() throws Exception
    {
        ++this.iterations;

        Link2 link;
        if ((link = this.pollNextNode()) != null)
            this.relaxEdges(link);
    }

    /**
     * Builds route pieces by following next-link pointers from `link`. Consecutive links with the
     * same display name and right lane share one ReversibleRoute. Returns the id of the last node
     * reached and loads outEnd with the last link visited. When isFirst is false, the walk starts
     * at the link after `link` and returns at once if there is none, or if that link has no next
     * link.
     */
    public final long traceRoute(Link2 link, boolean backward, boolean isFirst, ArrayList<ReversibleRoute> routes, Link2 outEnd) throws Exception
    {
        Link2 curLink = new Link2();
        Node point = new Node();
        if (isFirst)
        {
            curLink.assign(link.network, link.index);
            if (curLink.isMarked())
                curLink.traceReverse(point);
            else
                curLink.traceForward(point);
        }
        else
        {
            boolean valid = link.moveToNextLink(curLink);
            if (link.isMarked())
                link.traceBackward(point);
            else
                link.traceReverseBack(point);
            if (!valid || !curLink.hasNextLink())
            {
                if (valid)
                    outEnd.assign(curLink.network, curLink.index);
                else
                    outEnd.assign(link.network, link.index);
                return point.getId();
            }
        }

        int speedKmh = this.graph.loader.settings.transportationTypes[this.mode].maxSpeed;
        // left accumulates a time estimate that starts at 4 per piece, and lon accumulates length;
        // they become originX and originY.
        int left = 4;
        int lon = 0;
        String curName = null;
        byte curRight = 0;
        ReversibleRoute route = new ReversibleRoute();
        route.flags = (byte) this.graph.loader.settings.raveLevels[this.graph.loader.level];
        boolean markLinks = curLink.isMarked();

        while (true)
        {
            String linkName = curLink.getDisplayName();
            byte linkRight = curLink.getRightLane();
            // A change of name or right lane closes the current piece. Its segments are reversed
            // as a whole before storing, so they run in the opposite order to the walk.
            if (curName != null && (curRight != linkRight || !curName.equals(linkName)))
            {
                route.name = curName;
                route.originX = left;
                route.originY = lon;
                route.mask = curRight;
                reverseLongs(route.segmentIds, 0, route.segmentIds.getSize());
                reverseBytes(route.directions, 0, route.directions.getSize());
                routes.add(route);
                // More pieces than search steps means the next-link chain loops, so the walk fails
                // instead of running forever.
                if (routes.size() > this.iterations)
                    throw new Exception("Failed to trace route, loop in graph.");
                route = new ReversibleRoute();
                route.flags = (byte) this.graph.loader.settings.raveLevels[this.graph.loader.level];
                left = 4;
                lon = 0;
            }

            // The speed is clamped to at least 1 and to the mode's maximum. Time is the ceiling of
            // length over speed, e.g. length 250 at speed 60 adds (250+59)/60 = 5.
            int speed = Math.min(speedKmh, Math.max(curLink.getKind(), 1));
            left += (curLink.getTotalLength() + speed - 1) / speed;
            lon += curLink.getTotalLength();
            curName = linkName;
            curRight = linkRight;
            int startIndex = route.segmentIds.getSize();
            LongList segmentIds = route.segmentIds;
            ByteBuffer2 directions = route.directions;
            int segmentStart = segmentIds.getSize();
            // Writes this link's segment ids and directions. Segments at its start and end nodes
            // are added too, unless that node's nodeState entry is -2.
            curLink.network.definition.writeLinks(curLink.index, false, segmentStart, segmentIds, directions);
            short startNode = curLink.network.definition.startNodes[curLink.index];
            if (curLink.network.definition.nodeState[startNode] != -2)
                curLink.collectSegments(startNode, true, segmentStart, segmentIds, directions);
            short endNode = curLink.network.definition.endNodes[curLink.index];
            if (curLink.network.definition.nodeState[endNode] != -2)
                curLink.collectSegments(endNode, false, segmentStart, segmentIds, directions);
            // Marked links have their new segments reversed in place; for unmarked ones, each
            // direction byte is flipped (0 becomes 1, anything else 0).
            if (markLinks)
            {
                reverseLongs(route.segmentIds, startIndex, route.segmentIds.getSize());
                reverseBytes(route.directions, startIndex, route.directions.getSize());
            }
            else
            {
                for (int i = startIndex; i < route.directions.getSize(); ++i)
                    route.directions.setByte(i, (byte) (route.directions.getByte(i) == 0 ? 1 : 0));
            }

            if (markLinks)
                curLink.traceBackward(point);
            else
                curLink.traceReverseBack(point);
            // moveToNextLink reloads curLink in place. When there is no next link, the endpoint is
            // taken from the far end of the current link. A next link without its own next link
            // ends the walk without its segments being added.
            if (!curLink.moveToNextLink(curLink))
            {
                if (markLinks = curLink.isMarked())
                    curLink.traceForward(point);
                else
                    curLink.traceReverse(point);
                break;
            }

            if (!curLink.hasNextLink())
                break;

            markLinks = curLink.isMarked();
        }

        route.name = curName;
        route.mask = curRight;
        route.originX = left;
        route.originY = lon;
        reverseLongs(route.segmentIds, 0, route.segmentIds.getSize());
        reverseBytes(route.directions, 0, route.directions.getSize());
        routes.add(route);
        outEnd.assign(curLink.network, curLink.index);
        return point.getId();
    }

    /**
     * Removes the cheapest open link from the tail of the heap. If it connects a goal, it is
     * recorded and may become the best result. Special links count towards maxGoals. An empty heap
     * is reported with an Error, not an Exception.
     */
    private Link2 pollNextNode() throws Exception
    {
        if (this.heapSize == 0)
            throw new Error("No route available");
        else
        {
            Link2 best = this.heap[--this.heapSize];
            this.currentCost = best.getWeight();

            for (int i = 0; i < this.goalNodes.length; ++i)
            {
                if (best.connects(this.goalNodes[i]))
                {
                    Node point = new Node();
                    boolean marked;
                    if (marked = best.isMarked())
                        best.traceBackward(point);
                    else
                        best.traceReverseBack(point);

                    this.closedNodes.add(best);
                    // Adds half the link's crossing cost, blended like estimateCost. With length
                    // 200, speed 50 and blend 0.8: 0.8*(100*10/50) + 0.2*100 = 36, after rounding.
                    int halfWay = best.getTotalLength() / 2;
                    int speed = Math.min(this.graph.loader.settings.transportationTypes[this.mode].maxSpeed, best.getKind());
                    int corrValue = (int) (this.blendFactor * (float) (halfWay * 10 / speed) + (1.0F - this.blendFactor) * (float) halfWay + 0.5F);
                    int totalCost;
                    // Marked links use the goal's forward cost, unmarked ones its backward cost.
                    // Only the first goal that connects is considered.
                    if ((totalCost = best.getWeight() + corrValue + (marked ? this.goalForwardCosts[i] : this.goalBackwardCosts[i])) < this.bestCost)
                    {
                        this.bestCost = totalCost;
                        this.bestNode = best;
                    }
                    break;
                }
            }

            if (this.maxGoals > 0 && best.isSpecial())
            {
                // The first special goal found raises the target by half, e.g. 4 becomes 6, while
                // 1 stays 1 because of integer division.
                if (this.foundGoals.size() == 0)
                    this.maxGoals += this.maxGoals / 2;
                this.foundGoals.add(best);
            }

            return best;
        }
    }

    /**
     * Pushes the cost of crossing `link` to every compatible link at its exit node. The entry and
     * exit nodes depend on the link's marked direction. New links enter the heap; cheaper paths
     * reposition existing ones.
     */
    private void relaxEdges(Link2 link) throws Exception
    {
        Node conn = this.scratchPointA;
        Node node = this.scratchPointB;
        Link2 tmpLink = this.scratchNodeA;
        Link2 otherLink = this.scratchNodeB;
        int connCost = link.getWeight();
        if (link.isMarked())
        {
            link.traceBackward(node);
            link.traceReverse(conn);
        }
        else
        {
            link.traceReverseBack(node);
            link.traceForward(conn);
        }

        connCost = Math.min(connCost, link.getWeight());
        // The estimate needs the entry node, which is computed before the loop; after that,
        // scratchPointB is free to be reused as canReach's target.
        int linkCost = this.estimateCost(link, node, conn);
        Node scratch = this.scratchPointB;
        short linkCount = conn.getPartCount();

        for (byte i = 0; i < linkCount; ++i)
        {
            conn.moveToPart(i, otherLink);
            // Links whose left-lane value is above 10 are not followed.
            if (!otherLink.isSameLink(link) && otherLink.getLeftLane() <= 10)
            {
                boolean direction = conn.canReach(i, scratch, tmpLink);
                if (otherLink.isCompatibleWith(link, conn, direction, !this.forward, this.mode))
                {
                    // A penalty of 20 applies only when both the first and second names differ, so
                    // a shared name of either kind avoids it.
                    boolean hasNameChangePenalty = !link.getFirstName().equals(otherLink.getFirstName()) && !link.getSecondName().equals(otherLink.getSecondName());
                    int nameChangePenalty = hasNameChangePenalty ? 20 : 0;
                    int prevCost = tmpLink.getWeight();
                    int newCost;
                    // For a link already reached, a goal-adjacent update is refused when
                    // isBetterThanGoal says the new total with the goal cost exceeds the stored
                    // one.
                    if ((newCost = connCost + linkCost + nameChangePenalty) < prevCost && (prevCost == Integer.MAX_VALUE || !this.isBetterThanGoal(tmpLink, direction, newCost)))
                    {
                        tmpLink.setWeight(newCost);
                        tmpLink.setNextLink(link);
                        tmpLink.setMarked(direction);
                        if (prevCost == Integer.MAX_VALUE)
                            this.addToHeapTail(tmpLink);
                        else
                            this.updateHeap(tmpLink);
                    }
                    else if (this.isWorseThanGoal(tmpLink, direction, newCost))
                    {
                        tmpLink.setWeight(newCost);
                        tmpLink.setNextLink(link);
                        tmpLink.setMarked(direction);
                    }
                }
            }
        }

    }

    /**
     * Only on graphs with level count 0. For the first goal connected to `node`, it compares the
     * new cost plus the goal cost for `direction` against the stored weight plus the goal cost for
     * the opposite direction. Returns true when the new total is smaller.
     */
    private boolean isWorseThanGoal(Link2 node, boolean direction, int newCost) throws Exception
    {
        if (graph.getLevelCount() != 0)
            return false;
        else
            for (int i = 0; i < this.goalNodes.length; ++i)
                if (node.connects(this.goalNodes[i]))
                {
                    int newTotalCost = newCost + (direction ? this.goalForwardCosts[i] : this.goalBackwardCosts[i]);
                    int worstTotalCost = node.getWeight() + (direction ? this.goalBackwardCosts[i] : this.goalForwardCosts[i]);
                    if (newTotalCost < worstTotalCost)
                        return true;
                    else
                        return false;
                }

        return false;
    }

    /**
     * Same comparison as isWorseThanGoal, but returns true when the new total is larger. It
     * returns false when the level count is not 0 or no goal connects.
     */
    private boolean isBetterThanGoal(Link2 node, boolean direction, int newCost) throws Exception
    {
        if (graph.getLevelCount() != 0)
            return false;
        else
            for (int i = 0; i < this.goalNodes.length; ++i)
                if (node.connects(this.goalNodes[i]))
                {
                    int newTotalCost = newCost + (direction ? this.goalForwardCosts[i] : this.goalBackwardCosts[i]);
                    int prevTotalCost = node.getWeight() + (direction ? this.goalBackwardCosts[i] : this.goalForwardCosts[i]);
                    if (newTotalCost > prevTotalCost)
                        return true;
                    else
                        return false;
                }

        return false;
    }

    /**
     * Restores descending order after a link's weight changed. It finds the entry with isSameLink,
     * moves it towards index 0 while it is heavier than its predecessor, then towards the tail
     * while lighter than its successor. A link not in the heap is inserted instead.
     */
    private void updateHeap(Link2 link)
    {
        int index = -1;

        int i;
        for (i = 0; i < this.heapSize; ++i)
            if (this.heap[i].isSameLink(link))
            {
                index = i;
                break;
            }

        // i is reused to hold the new weight for the comparisons.
        i = link.getWeight();

        Link2 tmp;
        for (; index > 0 && i > this.heap[index - 1].getWeight(); --index)
        {
            tmp = this.heap[index];
            this.heap[index] = this.heap[index - 1];
            this.heap[index - 1] = tmp;
        }

        if (index >= 0)
            for (; index < this.heapSize - 1 && i < this.heap[index + 1].getWeight(); ++index)
            {
                tmp = this.heap[index];
                this.heap[index] = this.heap[index + 1];
                this.heap[index + 1] = tmp;
            }
        else
            this.addToHeapTail(link);
    }

    /**
     * Inserts a copy of the link, keeping weights in descending order so the cheapest entry is
     * last. The array grows to size*3/2+3 when full, e.g. 0 to 3, then 7, then 13.
     */
    private void addToHeapTail(Link2 link)
    {
        if (this.heapSize == this.heap.length)
        {
            Link2[] newHeap = new Link2[this.heapSize * 3 / 2 + 3];
            System.arraycopy(this.heap, 0, newHeap, 0, this.heapSize);
            this.heap = newHeap;
        }

        int index;
        // Scanning from the tail, entries not heavier than the new one are shifted up one slot.
        // With weights [50,30,30], a new 30 lands at index 1, so the older equal entries stay
        // nearer the tail and are polled first.
        for (index = this.heapSize - 1; index >= 0; --index)
        {
            if (this.heap[index].getWeight() > link.getWeight())
            {
                this.heap[index + 1] = new Link2(link);
                ++this.heapSize;
                return;
            }

            this.heap[index + 1] = this.heap[index];
        }

        this.heap[0] = new Link2(link);
        ++this.heapSize;
    }

    /**
     * Scaled Euclidean distance, truncated to a whole number. A scaled dx of 30 and dy of 40 give
     * 50.
     */
    private float distance(int x1, int y1, int x2, int y2)
    {
        double dx = (double) (x2 - x1) * this.lonScale;
        double dy = (double) (y2 - y1) * this.latScale;
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Cost of crossing a link. Its length is adjusted by how much the crossing moves away from the
     * goal centre, then a time term and a length term are blended. With length 300, costWeight
     * 0.5, 100 closer to the goal and speed 50: run 250, time 50, result 0.8*50+0.2*250 = 90.
     */
    private int estimateCost(Link2 link, Node from, Node to) throws Exception
    {
        int len = link.getTotalLength();
        float dist = this.distance(to.getX(), to.getY(), this.goalCenterX, this.goalCenterY)
                - this.distance(from.getX(), from.getY(), this.goalCenterX, this.goalCenterY);
        int fastestSpeed = this.graph.loader.settings.transportationTypes[this.mode].maxSpeed;
        float runCost = (float) len + this.costWeight * dist;
        float miliTime = 10.0F * runCost / (float) Math.min(fastestSpeed, link.getKind());
        float blendedCost = miliTime * this.blendFactor + runCost * (1.0F - this.blendFactor);
        return (int) (blendedCost + 0.5F);
    }

    /**
     * Builds a route from one end of a link to a point given as a fraction of its total length
     * (costLimit out of 10000). It finds the member segment holding that point, keeps the segments
     * on the side chosen by exitNode, and sets length (originY) and time (originX). It returns
     * null when a split link would be cut at its very end.
     */
    public final ReversibleRoute splitLink(long nodeId, int costLimit, long exitNode, boolean exitForward) throws Exception
    {
        ReversibleRoute route;
        (route = new ReversibleRoute()).flags = (byte) this.graph.loader.settings.raveLevels[this.graph.loader.level];
        Link2 link = new Link2();
        this.graph.applyValue(nodeId, link);
        link.collectLinks(route.segmentIds);
        boolean complexLink = route.segmentIds.getSize() > 1 && link.hasSplits();
        LongList allLinks = route.segmentIds;
        // each sub link is loaded into the same link object
        Link2 subLink = link;
        LongList segmentIds = allLinks;
        int totalCost = costLimit;
        int totalLength = link.getTotalLength();
        // target is the point's position scaled by 10000. Each segment's length*10000 is
        // subtracted until the point falls inside one. With total 300, costLimit 5000 and segments
        // 100 and 200: 1500000 leaves 500000 after the first segment, giving 500000/200 = 2500
        // within the second.
        int target = totalLength * totalCost;

        for (int i = 0; i < segmentIds.getSize(); ++i)
        {
            link.network.owner.applyValue(segmentIds.get(i), subLink);
            int cost = subLink.getLength();
            if (target - cost * 10000 <= 0)
            {
                totalCost = cost == 0 ? 0 : target / cost;
                // From here on, link holds the segment containing the point, so mainId, the name
                // and the lengths refer to that segment.
                long mainId = link.getId();
                route.limit = totalCost;
                route.name = link.getDisplayName();
                route.mask = link.getRightLane();
                Node exitPoint = new Node();
                link.traceReverseBack(exitPoint);
                int segmentsToRemove;
                // segmentsToRemove is 1 when the segment's traceReverseBack node is exitNode.
                // exitKey starts equal to it and is inverted when exitForward is false.
                int exitKey = segmentsToRemove = exitPoint.getId() == exitNode ? 1 : 0;
                if (!exitForward)
                    exitKey = segmentsToRemove == 0 ? 1 : 0;

                // When the exit is not at that node, the length runs from the segment start to the
                // point, and the ids after mainId are popped. Split links keep the whole list
                // instead.
                if (segmentsToRemove == 0)
                {
                    route.originY = totalCost * link.getLength() / 10000;
                    if (complexLink)
                    {
                        if (totalCost == 0)
                            return null;
                    }
                    else
                        while (route.segmentIds.peek() != mainId)
                            route.segmentIds.pop();
                }
                else
                {
                    // Otherwise, the length is the part after the point, and the ids before mainId
                    // are dropped.
                    route.originY = (10000 - totalCost) * link.getLength() / 10000;
                    if (complexLink)
                    {
                        if (totalCost == 10000)
                            return null;
                    }
                    else
                        while (route.segmentIds.get(0) != mainId)
                            route.segmentIds.removeAt(0);
                }

                // exitKey 0 means the route runs opposite to the stored order, so the ids are
                // reversed.
                if (exitKey == 0)
                    reverseLongs(route.segmentIds, 0, route.segmentIds.getSize());

                for (int j = 0; j < route.segmentIds.getSize(); ++j)
                    if (route.segmentIds.get(j) != mainId)
                    {
                        Link2 other = new Link2();
                        this.graph.applyLastValue(route.segmentIds.get(j), other);
                        route.originY += other.getLength();
                    }

                // Time is length divided by the segment's speed value.
                route.originX = route.originY / link.getKind();

                while (route.directions.getSize() < route.segmentIds.getSize())
                    route.directions.append((byte) (exitKey != 0 ? 1 : 0));

                // For links with splits, each kept id is replaced by its trimmed pieces. The cut
                // segment is limited to the part on the kept side of the point, pieces running
                // backwards are reversed with their directions flipped, and the limit becomes the
                // full 10000.
                if (link.hasSplits())
                {
                    LongList completeSegments = new LongList();
                    ByteBuffer2 directions = new ByteBuffer2();
                    Link2 scratch = new Link2();

                    for (int k = 0; k < route.segmentIds.getSize(); ++k)
                    {
                        this.graph.applyValue(route.segmentIds.get(k), scratch);
                        int startLimit = 0;
                        int endLimit = 10000;
                        if (route.segmentIds.get(k) == mainId)
                            if (segmentsToRemove != 0)
                                startLimit = totalCost;
                            else
                                endLimit = totalCost;

                        int segmentIndex = completeSegments.getSize();
                        scratch.trimRange(startLimit, endLimit, completeSegments, directions);
                        if (route.directions.getByte(k) == 0)
                        {
                            reverseLongs(completeSegments, segmentIndex, completeSegments.getSize());
                            reverseBytes(directions, segmentIndex, completeSegments.getSize());

                            for (int l = segmentIndex; l < directions.getSize(); ++l)
                                directions.setByte(l, (byte) (directions.getByte(l) == 1 ? 0 : 1));
                        }
                    }

                    route.segmentIds = completeSegments;
                    route.directions = directions;
                    route.limit = 10000;
                }

                return route;
            }

            target -= cost * 10000;
        }

        // Reached only when costLimit lies beyond the summed segment lengths.
        throw new Exception("Internal, part of link not found.");
    }

    /**
     * Reverses the range [start, limit) in place; a range of 0 or 1 element is left unchanged.
     * With start 2 and limit 5, entries 2 and 4 swap and entry 3 stays.
     */
    static void reverseLongs(LongList list, int start, int limit)
    {
        for (int i = 0; i < (limit - start) / 2; ++i)
        {
            long tmp = list.get(start + i);
            list.set(start + i, list.get(limit - 1 - i));
            list.set(limit - 1 - i, tmp);
        }

    }

    /**
     * Byte counterpart of reverseLongs, with the same half-open range; it keeps direction flags
     * aligned with reversed segment ids.
     */
    static void reverseBytes(ByteBuffer2 list, int start, int limit)
    {
        for (int i = 0; i < (limit - start) / 2; ++i)
        {
            byte tmp = list.getByte(start + i);
            list.setByte(start + i, list.getByte(limit - 1 - i));
            list.setByte(limit - 1 - i, tmp);
        }

    }
}

/*
 * Runs a best-first search over a road graph. seed puts each traversable direction of every seed
 * link in a priority queue. run then keeps polling the queue head and asks the termination whether
 * that node ends the search, expanding it if not; an empty queue means no route. samplePoints
 * turns the links still recorded as unsettled into coordinate samples spaced along each link.
 */
package prirotor.server.impl;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.list.array.TLongArrayList;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.PriorityQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

public final class RouteCalculator
{
	private static final Logger log = LogManager.getLogger("com.mivalor.route.routing.RouteCalculator");

	@NonNull
	public final Graph graph;
	@NonNull
	private final CostFunction costFunction;
	@NonNull
	public final Termination stopCondition;
	@NonNull
	public final Transportation vehicleProfile;
	@NonNull
	public final ArrayList<LinkWeight> seeds;

	public final PriorityQueue<Graph.SearchNode> openQueue = new PriorityQueue<>();

	// meta information, used for queries helping to find where a route is going
	private final TIntHashSet unsettled = new TIntHashSet(10_000);

	public RouteCalculator(@NonNull Graph graph, @NonNull Transportation vehicleProfile, @NonNull ArrayList<LinkWeight> seeds,
	                       @NonNull Termination stopCondition, @NonNull CostFunction costFunction)
	{
		this.graph = graph;
		this.stopCondition = stopCondition;
		this.costFunction = costFunction;
		this.vehicleProfile = vehicleProfile;
		// Seeding happens in the constructor, so the queue is ready before run is called.
		seed(seeds);
		this.seeds = seeds;
	}

	private void seed(@NonNull ArrayList<LinkWeight> seeds)
	{
		for (LinkWeight linkWeight : seeds)
		{
			if (graph.canTraverse(linkWeight.link, true, vehicleProfile.code))
				openQueue.add(graph.startNode(linkWeight.link, true, linkWeight.weight, costFunction));
			if (graph.canTraverse(linkWeight.link, false, vehicleProfile.code))
				openQueue.add(graph.startNode(linkWeight.link, false, linkWeight.weight, costFunction));
			unsettled.add(linkWeight.link);
		}
	}

	/**
	 * Find a route
	 */
	public final void run() throws RouteNotFoundException
	{
		long t = System.currentTimeMillis();
		while (!step())
		{
		}
		if (log.isTraceEnabled())
			log.trace("Calculated route in " + (System.currentTimeMillis() - t) + "ms, " + stopCondition.getIterations() + " calculation steps");
	}

	private boolean step() throws RouteNotFoundException
	{
		Graph.SearchNode current = openQueue.poll();
		// The queue ran dry before the stop condition accepted any node.
		if (current == null)
			throw new RouteNotFoundException();

		if (stopCondition.accept(current))
			return true;

		// Expansion pushes successor nodes into openQueue, using the vehicle code to decide
		// traversal.
		current.expand(openQueue, costFunction, vehicleProfile.code, unsettled);
		return false;
	}

	/**
	 * Get a representative sample of openQueue's unsettled edges, for queries in directions our search didn't go yet
	 */
	@NonNull
	public final TLongArrayList samplePoints(int spacing)
	{
		TIntArrayList settled = new TIntArrayList(openQueue.size() << 1);
		for (Graph.SearchNode n : openQueue)
		{
			settled.add(n.node);
			// Both signs of each queued node id are removed, so an entry is dropped whichever sign
			// it is stored with.
			settled.add(-n.node);
		}
		unsettled.removeAll(settled);

		int[] links = unsettled.toArray(new int[unsettled.size()]);
		TLongArrayList points = new TLongArrayList(links.length * 3 / 2);
		for (int link : links)
		{
			int lid = Math.abs(link);
			int length = graph.getLength(lid);
			// short links are represented by their midpoint
			if (length < spacing)
			{
				points.add(graph.getMidpoint(lid));
				continue;
			}

			long from = graph.getFromCoord(lid);
			long to = graph.getToCoord(lid);
			// Example: length 250 with spacing 100 gives n = 3 and f = 1/6, 1/2, 5/6, the centres
			// of three equal pieces.
			int n = (int) Math.ceil((double) length / spacing);
			for (int i = 0; i < n; i++)
			{
				double f = (i + 0.5) / n;
				points.add(GeoUtil.packLatLng(GeoUtil.unpackLat(from) * f + GeoUtil.unpackLat(to) * (1 - f),
						GeoUtil.unpackLng(from) * f + GeoUtil.unpackLng(to) * (1 - f)));
			}
		}
		return points;
	}
}

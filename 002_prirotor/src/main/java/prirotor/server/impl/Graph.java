/*
 * Holds a road network as a LinkTable of per-link arrays plus an AdjacencyList that maps each node
 * to the links touching it, and runs route-search expansion over them. load either parses text
 * files, checks them and can cache them as a binary graph.itf, or reads that binary file directly
 * when it exists. SearchNode is one step of a best-first search over links, holding a link, its
 * travel direction and its accumulated cost. expand pushes reachable successors into a priority
 * queue ordered by cost plus estimate. The remaining methods read link endpoints, metrics and
 * coordinates by link index.
 */
package prirotor.server.impl;

import gnu.trove.set.hash.TIntHashSet;

import java.io.File;
import java.io.IOException;
import java.util.PriorityQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class Graph {
	private static final Logger logger = LogManager.getLogger("com.mivalor.route.graph.Graph");

	protected final @NonNull LinkTable links;
	protected final @NonNull AdjacencyList nodes;

	private Graph(final @NonNull LinkTable links, final @NonNull AdjacencyList nodes) {
		this.links = links;
		this.nodes = nodes;
	}

	public static @NonNull Graph load(final String directoryBase, boolean store) throws IOException {
		// The presence of graph.itf selects the format. The text files are parsed only when it is
		// absent, so deleting it forces a re-parse.
		if(!new File(directoryBase + "/graph.itf").exists()) {
			String filename = directoryBase;
			logger.info("Loading graph in text format at " + filename);
			final long t0 = System.currentTimeMillis();
			final Graph graph = new Graph(
					LinkTable.load(filename + "/links.txt"),
					AdjacencyList.load(filename + "/nodes.txt")
					);
			logger.info("Done loading graph in text format, verifying");
			// Topology and value checks run only on text input; the binary branch below skips
			// them.
			graph.verifyTopology();

			if (logger.isInfoEnabled())
				logger.info("Loaded graph from text with " + graph.nodes.keys.length + " nodes and " + graph.links.lengths.length + " links in " + (System.currentTimeMillis() - t0)
						+ "ms");
		
			if(store) {
				logger.info("Storing graph in optimized format that will be used in next load.");
				try {
					Graph.store(directoryBase, graph);
				} catch(Exception e) {
					logger.error("Failed storing graph in optimized format", e);
					// A failed store can leave a partial graph.itf, which the next load would pick
					// before the text files, so it is removed. The graph already in memory is
					// still returned.
					try {
						if(new File(directoryBase + "/graph.itf").exists())
							new File(directoryBase + "/graph.itf").delete();
					} catch (Exception e1) {
						logger.error("Failed deleting partly created graph file", e1);
					}
				}
			}
			
			return graph;
	} else {
		final String path = directoryBase + "/graph.itf";
		logger.debug("Loading graph at " + directoryBase);

		final long t0 = System.currentTimeMillis();
		final Graph graph;
		try (ArrayReader input = new ArrayReader(path)) {

			// Read order must mirror store exactly: node data first, then three int and three byte
			// link arrays, since ArrayReader has no field names to match on.
			final AdjacencyList nodes = AdjacencyList.read(input);
	
			final LinkTable links = new LinkTable();
			links.fromNodes = input.readIntArray();
			links.toNodes = input.readIntArray();
			links.lengths = input.readIntArray();
			links.speeds = input.readByteArray();
			links.flags = input.readByteArray();
			links.funcClasses = input.readByteArray();
	
			graph = new Graph(links, nodes);
	
		}
		if (logger.isInfoEnabled())
			logger.info("Loaded graph with " + graph.nodes.keys.length + " nodes and " + graph.links.lengths.length + " links in " + (System.currentTimeMillis() - t0) + "ms");
		return graph;
	}
	}

	/**
	 * Writes in the exact order that the binary branch of load reads. The writer is closed even
	 * when a write throws, and load then deletes the partial file.
	 */
	private static void store(final String directoryBase, final Graph graph) throws IOException {
		final long t0 = System.currentTimeMillis();

		try (ArrayWriter array = new ArrayWriter(directoryBase + "/graph.itf", 1)) {
			logger.info("Storing nodes");
			graph.nodes.write(array);
			logger.info("Storing links");

			final LinkTable t = graph.links;
			array.writeIntArray(t.fromNodes);
			array.writeIntArray(t.toNodes);
			array.writeIntArray(t.lengths);
			array.writeByteArray(t.speeds);
			array.writeByteArray(t.flags);
			array.writeByteArray(t.funcClasses);

		}

		if (logger.isInfoEnabled())
			logger.info("Stored graph with " + graph.nodes.keys.length + " nodes and " + graph.links.lengths.length + " links in " + (System.currentTimeMillis() - t0) + "ms");
	}

	private void verifyTopology() throws IOException {
		for (int node = 0; node < nodes.keys.length; node++)
			for (int linkID = nodes.startOf(node); linkID < nodes.ends[node]; linkID++) {
				final int link = nodes.targets[linkID];
				if (links.fromNodes[link] != node && links.toNodes[link] != node) {
					logger.error("Topology error for link " + link + ", node " + node);
					throw new IOException("Invalid topology between link " + link + " and node " + node);
				}
			}

		for (int link = 0; link < links.lengths.length; link++) {
			// Speeds are signed bytes, so only 1 to 127 pass. Lengths must be positive, and
			// funcClasses values must lie from 0 to 10.
			if (links.speeds[link] <= 0) {
				logger.error("Invalid speed for link " + link + ", speed= " + links.speeds[link]);
				throw new IOException("Invalid speed for link " + link + ", speed= " + links.speeds[link]);
			}

			if (links.lengths[link] <= 0) {
				logger.error("Invalid length for link " + link + ", length= " + links.lengths[link]);
				throw new IOException("Invalid length for link " + link + ", length= " + links.lengths[link]);
			}

			if (links.funcClasses[link] < 0 || links.funcClasses[link] > 10) {
				logger.error("Invalid func class for link " + link + ", funcClass= " + links.funcClasses[link]);
				throw new IOException("Invalid func class for link " + link + ", funcClass= " + links.funcClasses[link]);
			}
		}

	}

	/**
	 * One frontier entry. The node field holds a link index, since the constructor stores its link
	 * argument there. forward says whether that link is travelled from its from end to its to end.
	 * parent chains back to the start entry, which has a null parent.
	 */
	public final class SearchNode implements Comparable<SearchNode> {
		public final int node;
		private final boolean forward;
		public final @Nullable SearchNode parent;
		public final float cost;
		private final float estimate;

		private SearchNode(final int link, final boolean forward, final @Nullable SearchNode parent, final float cost, final float estimate) {
			this.node = link;
			this.forward = forward;
			this.parent = parent;
			this.cost = cost;
			this.estimate = estimate;
		}

		public float priority() {
			return cost + estimate;
		}

		// Traversal

		public void expand(final @NonNull PriorityQueue<SearchNode> frontier, final @NonNull CostFunction cost, final int linkRulesMask, @NonNull final TIntHashSet visited) {
			// The node reached at the end of this link in its travel direction; the successors are
			// the other links meeting there.
			final int nodeHere = forward ? links.toNodes[node] : links.fromNodes[node];

			for (int i = nodes.startOf(nodeHere), linksEnd = nodes.ends[nodeHere]; i < linksEnd; i++) {
				final int nextLink = nodes.targets[i];

				// Skips turning straight back onto the same link.
				if (nextLink == node) continue;
				// A successor is travelled forward when it leaves from nodeHere. Otherwise it is
				// entered at its to end and travelled backward.
				final boolean forward = links.fromNodes[nextLink] == nodeHere;

				if (canTraverse(nextLink, forward, linkRulesMask) && !visited.contains(nextLink)) {
					// The coordinate passed is the far end of the successor in its travel
					// direction. The estimate is read from the cost function right after this
					// link's cost is computed, the same pairing that startNode uses.
					final float newCost = cost.computeCost(this.cost, nextLink, links, nodes.keys[forward ? links.toNodes[nextLink] : links.fromNodes[nextLink]]);
					final float estimate = cost.getCost();
					final SearchNode newNode = new SearchNode(nextLink, forward, this, newCost, estimate);
					frontier.add(newNode);
					// Links are marked visited when queued, not when dequeued. So each link enters
					// the frontier at most once per visited set, and a later path that reaches it
					// is not queued.
					visited.add(newNode.node);
				}

			}
		}

		// Accessors

		// Start/end node
		public int getTo() {
			// For a backward link the to and from ends swap, so getTo gives the node the search
			// reaches and getFrom the node it left.
			return forward ? links.toNodes[node] : links.fromNodes[node];
		}

		public int getFrom() {
			return forward ? links.fromNodes[node] : links.toNodes[node];
		}

		public long getFromCoord() {
			return nodes.keys[getFrom()];
		}

		public long getToCoord() {
			return nodes.keys[getTo()];
		}

		@Override
		public @NonNull String toString() {
			return new StringBuilder().append(GeoUtil.formatPoint(nodes.keys[getFrom()])).append("->").append(GeoUtil.formatPoint(nodes.keys[getTo()])).toString();
		}

		// Link attributes
		public int getLinkLength() {
			return links.lengths[node];
		}

		public byte getLinkSpeed() {
			return links.speeds[node];
		}

		public byte getFuncClass() {
			return links.funcClasses[node];
		}

		@Override
		public int compareTo(final SearchNode o) {
			// signum keeps the sign of small differences. A gap of 0.4 would cast straight to 0
			// and compare as equal, while signum yields 1.
			return (int) Math.signum(priority() - o.priority());
		}

	}

	public boolean canTraverse(final int link, final boolean forward, final int linkFilterMask) {
		// lower four bits hold the forward rules, upper four bits the backward rules
		int acl = links.flags[link];
		if (!forward) acl = acl >> 4;

		return (acl & linkFilterMask) != 0;
	}

	// Start node

	public @NonNull SearchNode startNode(final int link, final boolean forward, final float startOffset, final CostFunction cost) {
		// The cost of the whole link, starting from zero; it is scaled below by the part still to
		// travel.
		final float distanceAlongLink = cost.computeCost(0, link, links, nodes.keys[forward ? links.toNodes[link] : links.fromNodes[link]]);

		final float estimate = cost.getCost();
		// startOffset is measured from the from end. With offset 0.25 and a full link cost of 100,
		// forward travel starts at cost 75 and backward travel at 25.
		return new SearchNode(link, forward, null, (forward ? 1f - startOffset : startOffset) * distanceAlongLink, estimate);
	}

	public int fromNode(final int link) {
		return links.fromNodes[link];
	}

	public int toNode(final int link) {
		return links.toNodes[link];
	}

	// Metrics

	public int getLength(final int link) {
		return links.lengths[link];
	}

	public byte getSpeed(final int link) {
		return links.speeds[link];
	}

	// Coordinates
	public long getMidpoint(final int link) {
		final long fromCoord = nodes.keys[fromNode(link)];
		final long toCoord = nodes.keys[toNode(link)];
		// Averages the two endpoints' latitudes and longitudes, then repacks the result into one
		// long.
		return GeoUtil.packLatLng((GeoUtil.unpackLat(fromCoord) + GeoUtil.unpackLat(toCoord)) / 2.0, (GeoUtil.unpackLng(fromCoord) + GeoUtil.unpackLng(toCoord)) / 2.0);
	}

	public long getToCoord(final int link) {
		return nodes.keys[toNode(link)];
	}

	public long getFromCoord(final int link) {
		return nodes.keys[fromNode(link)];
	}

	public float weightOf(final LinkWeight linkWeight, final int node) {
		// weight is the share measured from the from node, and any other node gets the complement.
		// So weight 0.3 gives 0.3 at the from end and 0.7 at the to end.
		if (node == fromNode(linkWeight.link)) {
			return linkWeight.weight;
		} else
			return 1 - linkWeight.weight;
	}

}

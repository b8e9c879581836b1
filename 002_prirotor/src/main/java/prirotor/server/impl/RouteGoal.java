package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class RouteGoal extends Termination
{
	private final int targetA;
	private final int targetB;
	private final long limit;
	private final float startWeight;
	@NonNull
	public final LinkWeight sourceEdge;
	@Nullable
	public Graph.SearchNode result;

	public RouteGoal(@NonNull LinkWeight sourceEdge, long limit, @NonNull Graph graph, @NonNull LinkWeight start)
	{
		this.targetA = graph.fromNode(sourceEdge.link);
		this.targetB = graph.toNode(sourceEdge.link);
		this.sourceEdge = sourceEdge;
		this.limit = limit;
		this.startWeight = start.weight;
	}

	@Override
	public final boolean accept(Graph.@Nullable SearchNode n) throws RouteNotFoundException
	{
		if (n == null)
			throw new RouteNotFoundException("No route found");
		int to = n.getTo();
		// Reaching either end node of the source edge ends the search; the node reached is kept in
		// result. On the start link itself only the way past the destination reaches it.
		if ((to == targetA || to == targetB) && reachesPast(n, sourceEdge, targetB, startWeight))
		{
			result = n;
			return true;
		}

		iterations++;
		// Counts only nodes that did not reach the goal; more than 5,000,000 stops the search.
		if (iterations > 5_000_000) throw new RouteNotFoundException("Max Iterations");
		return false;
	}

	@Override
	public final boolean isDone()
	{
		return result != null;
	}
}

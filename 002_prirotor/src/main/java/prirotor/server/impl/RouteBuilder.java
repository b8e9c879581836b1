/*
 * Builds a route between snapped start, via and end points over a multi-level routing network and
 * writes it as compressed binary files. Callers first set the start point, any via points and the
 * end point, each snapped to a link by findLink. connectViaPoints then runs calculateLevels for
 * each leg, and buildRoutePart stitches the calculators' results into routeParts.
 * computePartBreaks groups those parts, and save fills in geometry, computes directions and writes
 * the part files, an index file and a simplified whole-route file. routeParts and partBreaks are
 * shared state, so connectViaPoints must complete before save is called.
 */
package prirotor.server.impl;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import prirotor.ClassObject;
import prirotor.IntArray;
import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.misc.PointFunctions;

/**
 * Keeps the snapped endpoints, the built route pieces and the totals of the last written index for
 * one route; a new connect replaces routeParts.
 */
public final class RouteBuilder
{
	private static final Logger LOG = LogManager.getLogger(
		"prirotor.server.routemodule.RouteConstructor"
	);
 
	/**
	 * Transportation type index resolved from the profile name; it is passed to every nearest-link
	 * lookup and every calculator this class creates.
	 */
	private final int profileIndex;
	final RoutingScheme network;
	/**
	 * Link ids returned by findLink; the matching positions below are what findNearestLink wrote
	 * into index[0].
	 */
	long startLink, endLink;
	int startPosition, endPosition;
	/**
	 * Parallel with viaIndices: entry k of each list describes the same via point, and addViaPoint
	 * appends to both or to neither.
	 */
	final LongList viaPoints = new LongList();
	final IntArray viaIndices = new IntArray();
	/**
	 * Ordered route pieces produced by connectLinks and merged by connectViaPoints; read by save,
	 * writePart and writeRoute.
	 */
	private ArrayList<ReversibleRoute> routeParts;
	/**
	 * Exclusive end indexes into routeParts, one per group, in ascending order; writeRoute and
	 * writePart read them from the back.
	 */
	private IntArray partBreaks = new IntArray();
	private boolean hasSummaryPart = false;

	/** Search radius used when looking for the nearest link */
	private int searchRadius = 100;
	
	private final int defaultRadius = 100;
	
	/** Class defs for serialization */
	private ClassObject routeLinkClass = null;
	private ClassObject routeIndexClass = null;
	
	boolean enabled = true;
	
	private ArrayList<RouteCalculator2> searchLevels = null;
	
	/** Heading passed to the calculators, only used when not negative */
	float heading = -11.0F;
	
	/** Accumulated values of the last written route index */
	int totalTime = 0;
	int totalLength = 0;
	
	/**
	 * When above 1, connectViaPoints sets the last part's limit to 10000, and save clips a part
	 * only when its limit is below 10000.
	 */
	double detourFactor = 0;
	
	 
	public RouteBuilder(RoutingScheme network, String profile) throws Exception {
		this.network = network;
		this.profileIndex = network.getTransportationTypeIndex(profile);

		// Converts network.searchRadius into level-0 units: it is divided by 111111 when level 0's
		// lengthUnit is 1, otherwise by 1, and then by yScale; e.g. radius 5000, unit 0, yScale 2
		// gives 2500.
		double unitToPixelRatio = network.getLevel(0).lengthUnit == 1 ? 111111.0 : 1.0;
		searchRadius = (int)(network.searchRadius / unitToPixelRatio / network.getLevel(0).yScale);
	}
	
	public final void setStartPoint(int x, int y) throws RaveException
	{
		// One-element array that findNearestLink fills with the position on the found link.
		int index[] = new int[1];
		try
		{
			startLink = findLink(x, y, index);
			startPosition = index[0];
		}
		catch (RaveException e)
		{
			// Any failure from findLink is replaced by a message naming the point, so the original
			// text is dropped.
			throw new RaveException("No road found near start point!");
		}
	}
	
	public final void addViaPoint(int x, int y) throws RaveException
	{
		int index[] = new int[1];
		try
		{
			// findLink runs before add, so a failed lookup leaves both lists unchanged;
			// connectViaPoints visits via points in this insertion order.
			viaPoints.add( findLink(x, y, index) );
			viaIndices.add( index[0] );
		}
		catch (RaveException e)
		{
			throw new RaveException("No road found near via point!");
		}
	}
	
	public final void setEndPoint(int x, int y) throws Exception
	{
		int index[] = new int[1];
		try
		{
			endLink = findLink(x, y, index);
			endPosition = index[0];
		}
		catch (RaveException e)
		{
			throw new RaveException("No road found near end point!");
		}
	}
       
  	/**
  	 * Tries searchRadius/20, then /4, then the full radius, and keeps the first non-zero link id;
  	 * e.g. radius 100 tries 5, 25, 100. With integer division a radius below 20 makes the first
  	 * try use 0.
  	 */
  	private long findLink(int x, int y, int index[]) throws RaveException
  	{
		// widen the search radius step by step
  		long l = network.getLevel(0).findNearestLink(x, y, searchRadius / 20, profileIndex, index);
  		if (l == 0) {
  			l = network.getLevel(0).findNearestLink(x, y, searchRadius / 4, profileIndex, index);
  		}
  		if (l == 0) {
  			l = network.getLevel(0).findNearestLink(x, y, searchRadius, profileIndex, index);
  		}
  		// A result of 0 means nothing was found at that radius; after all three tries this throws.
  		if (l == 0) throw new RaveException("No data near point");
  		return l;
  	}
  	
	/**
	 * Route from point a to c via point b
	 */
	boolean connectViaPoints(long aBestId, int aPosition, 
		long cBestId, int cPosition, LongList bLinks, IntArray bPositions, boolean start) throws Exception
	{
		// With no via points the single leg fills routeParts directly; otherwise each leg is built
		// on its own, and its parts and breaks are set aside before the next leg, because
		// connectLinks replaces routeParts.
		IntArray[] partBreaksLocal = null;
		ArrayList<ArrayList<ReversibleRoute>> rrl = null;
		if (bLinks.getSize() == 0)
		{
			if (!connectLinks(aBestId, aPosition, cBestId, cPosition)) return false;
		}
		else {
			if (!start) throw new Exception("Unordered via point not yet supported");
			rrl = new ArrayList<ArrayList<ReversibleRoute>>();
			partBreaksLocal = new IntArray[bLinks.getSize()+1];
		
			// Leg ii runs from a (first leg) or via point ii-1 to via point ii or c (last leg);
			// two via points give legs a→b0, b0→b1, b1→c.
			for (int ii = 0; ii < bLinks.getSize()+1; ii++) {
				long beginLink;
				int beginIndex;
				if (ii == 0) {
					beginLink = aBestId;
					beginIndex = aPosition;
				} else {
					beginLink = bLinks.get(ii-1);
					beginIndex = bPositions.get(ii-1);
				}
				long endLink;
				int endIndex;
				if (ii == bLinks.getSize()) {
					endLink = cBestId;
					endIndex = cPosition;
				} else {
					endLink = bLinks.get(ii);
					endIndex = bPositions.get(ii);
				}
				// A failed leg ends the whole call with false; routeParts then holds whatever the
				// last attempt left.
				if (!connectLinks(beginLink, beginIndex, endLink, endIndex)) return false;
				if (routeParts.size() > 0) {
					// The first piece of each leg is tagged: 13 on the final leg, 14 on the
					// others; writePart stores mask as a column.
					routeParts.get(0).mask = (byte)(ii == bLinks.getSize() ? 13 : 14);
				}
				rrl.add(routeParts);
				// Fresh containers keep the lists already stored in rrl and partBreaksLocal from
				// being changed by later legs.
				routeParts = new ArrayList<ReversibleRoute>();
				partBreaksLocal[ii] = partBreaks;
				partBreaks = new IntArray();
			}
			// Legs are appended from the last to the first, matching writePart and writeRoute,
			// which read routeParts from the back.
			for (int ii = rrl.size()-1; ii >= 0; ii--) {
				routeParts.addAll(rrl.get(ii));
				IntArray temp = partBreaksLocal[ii];
				for (int jj = 0; jj < temp.size(); jj++) {
					partBreaks.add(temp.get(ii));
				}
			}
		}
		
		if (detourFactor > 1 && routeParts.size() > 0) {
			routeParts.get(routeParts.size()-1).limit = 10000;
		}

		// Groups are computed once over the merged list of all legs.
		computePartBreaks();
		return true;
	}
	
	private boolean connectLinks(long aBestId, int aPosition, long cBestId, int cPosition)
		throws Exception
	{
		// Same-link case: no search runs. The link is traced toward one of its ends, chosen by
		// comparing the two positions, and splitLink cuts it from aPosition to that node, giving a
		// single piece; cPosition is only compared.
		if (aBestId == cBestId) {
			LOG.warn("Route starting and ending in same link!");
			routeParts = new ArrayList<ReversibleRoute>();
			RouteCalculator2 calulatorTemp = new RouteCalculator2(network.getLevel(0), this.profileIndex);
			calulatorTemp.listener = null;

			Link2 searchLinkTemp = new Link2();
			calulatorTemp.graph.applyValue(aBestId, searchLinkTemp);
			
			Node startNode = new Node();
			if (cPosition > aPosition) {
				searchLinkTemp.traceReverseBack(startNode);
			} else {
				searchLinkTemp.traceBackward(startNode);
			}
			ReversibleRoute rr = calulatorTemp.splitLink(aBestId, aPosition, startNode.getId(), true);
			routeParts.add(rr);
			return true;
		}
		// Forward calculators per level go into gAis and reverse ones into gRis; both are flushed
		// in the finally block whatever the outcome.
		ArrayList<RouteCalculator2> gAis = new ArrayList<RouteCalculator2>();
		ArrayList<RouteCalculator2> gRis = new ArrayList<RouteCalculator2>();
		try
		{
			// The forward search starts at a and targets c, and the reverse search starts at c and
			// targets a; each seed list holds one LinkPosition.
			int maxLevel = network.levels.size();
			ArrayList<RouteCalculator2.LinkPosition> startA = new ArrayList<RouteCalculator2.LinkPosition>();
			startA.add(new RouteCalculator2.LinkPosition(aBestId, aPosition, -1, 0));
			ArrayList<RouteCalculator2.LinkPosition> endA = new ArrayList<RouteCalculator2.LinkPosition>();
			endA.add(new RouteCalculator2.LinkPosition(cBestId, cPosition, -1, 0));
			ArrayList<RouteCalculator2.LinkPosition> endR = new ArrayList<RouteCalculator2.LinkPosition>();
			endR.add(new RouteCalculator2.LinkPosition(aBestId, aPosition, -1, 0));
			ArrayList<RouteCalculator2.LinkPosition> startR = new ArrayList<RouteCalculator2.LinkPosition>();
			startR.add(new RouteCalculator2.LinkPosition(cBestId, cPosition, -1, 0));
			
			if (!calculateLevels(0, maxLevel-1, startA, endA, endR, startR, gAis, gRis)) return false;
			
			// Reverse calculators are unwound from the top level down. At the top the partner is
			// the last forward calculator, whose bestNode mark picks the side; lower levels use
			// the side reported by the previous buildRoutePart call, and nextSelectedA carries the
			// link where the previous piece ended.
			int i = gRis.size()-1;

			routeParts = new ArrayList<ReversibleRoute>();
			
			RouteCalculator2 gAi = null;
			RouteCalculator2 gRi = null;
			boolean[] reverseAgainst = new boolean[1];
			long nextSelectedA = 0;
			for (; i >= 0; i--) {
				int nextSide;

				if (i == gRis.size()-1) {
					gAi = gAis.get(gAis.size()-1);
					nextSelectedA = 0;
					nextSide = !gAi.bestNode.isMarked() ? 1 : 0;
				} else {
					gAi = gRis.get(i+1);
					nextSide = reverseAgainst[0] ? 1 : 0;
				}
				gRi = gRis.get(i);
				
				nextSelectedA = buildRoutePart(gRi, nextSelectedA, nextSide, gAi, 
					-1, i == gRis.size()-1, routeParts, reverseAgainst);
				
			}
			
			// reverse routeparts
			for (int j = 0; j < routeParts.size()/2; j++) {
				// Mirrored swaps reverse the list order, and rInv.reverse() flips each piece, so
				// the reverse-search pieces are turned around before the forward pieces are
				// appended.
				ReversibleRoute tempR = routeParts.get(routeParts.size()-1-j);
				routeParts.set(routeParts.size()-1-j, routeParts.get(j));
				routeParts.set(j, tempR);
			}
			for (ReversibleRoute rInv : routeParts) {
				rInv.reverse();
			}

			// Forward calculators unwind from the top. The top one gets no partner and selectA 0,
			// which sends buildRoutePart into its bestNode case; side -1 there means any matching
			// goal is accepted.
			for (i = gAis.size()-1; i >= 0; i--) {
				int nextSide = -1;
				if (i == gAis.size()-1) {
					gAi = null;
					nextSelectedA = 0;
				} else {
					gAi = gAis.get(i+1);
					nextSide = reverseAgainst[0] ? 1 : 0;
				}
				gRi = gAis.get(i);
				
				nextSelectedA = buildRoutePart(gRi, nextSelectedA, nextSide, gAi, 
					-1, i == gAis.size()-1, routeParts, reverseAgainst);
			}
		}
		catch (Throwable err)
		{
			// Errors as well as exceptions are wrapped, so callers only see Exception.
			throw new Exception(err);
		}
		finally
		{
			for (RouteCalculator2 t : gAis) {
				t.graph.flush();
			}
			for (RouteCalculator2 t : gRis) {
				t.graph.flush();
			}
			
			// run a GC after every ninth calculated route
			gcCounter ++;
			// gcCounter is static, so the count spans all builder instances, and it advances even
			// when the search failed or threw.
			if (gcCounter > 8) {
				gcCounter = 0;
				long total = Runtime.getRuntime().totalMemory();
				long t1 = System.currentTimeMillis();
				Runtime.getRuntime().gc();
				if (LOG.isDebugEnabled()) LOG.debug("GC: " + total + " -> " + Runtime.getRuntime().totalMemory() + " in "
					+ (System.currentTimeMillis()-t1));
			}
		}
		return true;
	}
	private static int gcCounter = 0;

	/**
	 * Sizes each piece as twice its segment count, and maxParts is 200 when the total exceeds
	 * 8099, otherwise 100. Each round targets remaining/(remaining/maxParts + 1), because the
	 * partBreaks.size() terms cancel. Example: sizes 20, 40, 60 give a first target of 120/2=60
	 * and take pieces 0 and 1; the second target is 60 and takes piece 2, so partBreaks becomes
	 * [2, 3]. With no pieces no break is added.
	 */
	private void computePartBreaks() {
		int totalLength = 0;
		for (ReversibleRoute rr : routeParts) {
			totalLength += rr.segmentIds.getSize() << 1;
		}
        int pc = 0;
        int done = 0;
        int maxParts = totalLength/100 > 80 ? 200 : 100;

        while (pc < routeParts.size()) {
        	int partLength = 0;
        	int remaining = totalLength - done;
            int avgPartSize = remaining / (partBreaks.size() + remaining/maxParts + 1 - partBreaks.size());
            for (; partLength < avgPartSize && pc < routeParts.size(); pc++)
            {
                ReversibleRoute rr = routeParts.get(pc);
            	// Once past half the target, a piece larger than the whole target starts the next
            	// group instead; with a positive target the first piece of a round is taken, since
            	// partLength starts at 0.
            	if (partLength > avgPartSize/2 && (rr.segmentIds.getSize() << 1) > avgPartSize) {
					break;
				}
            	partLength += rr.segmentIds.getSize() << 1;
            }
            done += partLength;
            partBreaks.add(pc);
        }
        // the summary part is always written
        hasSummaryPart = (partBreaks.size() >= 0);
	}

	/**
	 * Finds the goal link in gAi where this piece starts, traces the route from it into resparts,
	 * and returns the link id reached so the next call can join there. With selectA 0 and no
	 * partner it starts from bestNode. With a selectA it picks a found goal that is, or reaches,
	 * that link, preferring the side requested by side. Otherwise the partner's bestNode position
	 * is matched in backwardLinks, and the goal at the same index is used.
	 */
	private long buildRoutePart(RouteCalculator2 gAi, long selectA, int side,
		RouteCalculator2 gRi, int forwardSelect, boolean first,
		ArrayList<ReversibleRoute> resparts, boolean[] reverseAgainst) throws Exception {
		Link2 gRiL = null;
		// special case, no start node for part
		if (selectA == 0 && gRi == null) {
			gRiL = gAi.bestNode;
			forwardSelect = gAi.findLinkForNode(gAi.bestNode, gAi.bestNode.isMarked() ? 1 : 0).cost;
		} else if (selectA != 0) {
			for (int i = 0; i < gAi.foundGoals.size(); i++) {
				Link2 startA = gAi.foundGoals.get(i);
				
				boolean sideOfA = startA.isMarked();
				boolean sameDirectionB = false;
				// A goal matches when its own key resolves to selectA, or when either end node
				// whose nodeState is not -2 reaches selectA in the partner's graph.
				if (startA.resolveKey(gRi.graph) == selectA) {
					sameDirectionB = true;
				} else {
					short startNode = startA.network.definition.startNodes[startA.index];
					if (startA.network.definition.nodeState[startNode] != -2
						&& startA.reachesKey(startNode, selectA, gRi.graph)) {
						sameDirectionB = true;
					} else {
						short endNode = startA.network.definition.endNodes[startA.index];
						sameDirectionB = startA.network.definition.nodeState[endNode] != -2
							&& startA.reachesKey(endNode, selectA, gRi.graph);
					}
				}
				if (sameDirectionB) {
					gRiL = startA;
					if (side == -1) {
						break;
					}
					
					// the link type decides if the side is flipped in the connected tile
					short linkType = startA.network.definition.linkTypes[startA.index];
					boolean[] typeDirections = gRi.graph.getTile(
						Cluster2.pack(
							Cluster2.unpackIndex(startA.network.definition.tileId), 
							startA.network.definition.tileLevel, 0))
						.definition.directional;
					// The table is indexed by linkType - 1; a null table or a true entry keeps the
					// side unchanged.
					if (typeDirections != null && !typeDirections[linkType - 1]) {
						sideOfA = !sideOfA;
					}
					// side 1 wants a marked goal and side 0 an unmarked one; if none matches, gRiL
					// keeps the last goal that reached selectA.
					if (sideOfA == (side == 1)) {
						break;
					}
				}
			}
		} else {
			RouteCalculator2.LinkPosition endPosition = gRi.findLinkForNode(gRi.bestNode,
				gRi.bestNode.isMarked() ? 1 : 0);
			boolean found = false;
			for (int i = 0; i < gRi.backwardLinks.size(); i++) {
				// The match is by reference, so only the object returned by findLinkForNode
				// counts, and index i must line up with gAi.foundGoals.
				if (gRi.backwardLinks.get(i) == endPosition) {
					gRiL = gAi.foundGoals.get(i);
					forwardSelect = -1;
					found = true;
					break;
				}
			}
			if (!found) throw new IllegalArgumentException("LinkPosition not found in endLinks");
		}
		if (gRiL == null) throw new Exception("Internal, can not connect route parts");

		ReversibleRoute rr;
		
		Link2 aInvertL = gRiL;
		Node b = new Node();
		// Marked links are traced backward and others reverse-back to get the node at the piece's
		// start, which splitLink uses as its end node.
		if (aInvertL.isMarked()) {
			aInvertL.traceBackward(b);
		} else {
			aInvertL.traceReverseBack(b);
		}
		long linkId = aInvertL.getId();
		long nodeId = b.getId();

		// add first part up to forwarded node
		if (first && forwardSelect >= 0) {
			rr = gAi.splitLink(linkId, forwardSelect, nodeId, false);
			// A split whose originY is 0 is dropped; writeRoute sums originY as length.
			if (rr != null && rr.originY > 0) {
				resparts.add(rr);
				rr.forward = true;
			}
		}

		Link2 aInvert = new Link2();
		
		// traceRoute appends the traversed pieces to resparts, fills aInvert with the link at the
		// far end and returns a node id, which is compared with b below.
		long a = gAi.traceRoute(aInvertL, 
			false, first && forwardSelect < 0, resparts, aInvert);
		
		long newReversePoint = aInvert.getId();

		aInvert.traceReverseBack(b);

		// check what side of GR we are backtracing against, gAi does not know
		reverseAgainst[0] = b.getId() == a;
		RouteCalculator2.LinkPosition b2 = gAi.findLinkByDirection(aInvert, reverseAgainst[0]);
		// A negative cost means no usable position on the link. The end split is kept if it has
		// length or if resparts would otherwise stay empty.
		if (b2 != null && b2.cost >= 0) {
			rr = gAi.splitLink(newReversePoint, b2.cost, a, true);
			if (rr != null && (rr.originY > 0 || resparts.size() == 0)) {
				resparts.add(rr);
				rr.forward = false;
			}
		}
		return newReversePoint;
	}
	
	/**
	 * Runs a forward and a reverse search level by level until a level
	 * finds the route or the last level is reached.
	 */
	private boolean calculateLevels(
		int aStart, int end, ArrayList<RouteCalculator2.LinkPosition> startA, 
		ArrayList<RouteCalculator2.LinkPosition> endA,
		ArrayList<RouteCalculator2.LinkPosition> endR, ArrayList<RouteCalculator2.LinkPosition> startR,
		ArrayList<RouteCalculator2> gAis, ArrayList<RouteCalculator2> gRis) 
	throws Exception {
		// Each pass runs a forward and a reverse calculator capped at 20 goals, and their goals
		// seed the next level. A pass that finishes the forward search returns with one more entry
		// in gAis than in gRis, and connectLinks relies on that. Otherwise the loop continues to
		// end or the top level, where one unrestricted forward search runs.
		int aLevel = aStart;
		while (true) {
			
			LOG.trace("Calculating in level " + aLevel);
			if (aLevel == end || aLevel == network.levels.size()-1) {
				break;
			}
			// forward search
			RouteCalculator2 gA = new RouteCalculator2(network.getLevel(aLevel), profileIndex);
			gA.listener = null;
			if (heading >= 0) gA.blendFactor = heading;
			
			gA.computeLinkCosts(startA);
			
			gA.prepareReverseLinks(endA);
			gA.maxGoals = 20;
			if (!gA.findRoute()) return false;

			// Example: searchRadius 1000 and qualityVsSpeed 5 give optSteps 50. A search that took
			// fewer iterations resumes for the rest of that budget with 100 goals, then gets its
			// old limit back.
			int optSteps = network.searchRadius * network.qualityVsSpeed / 100;
			if (gA.iterations < optSteps) {
				// if a level was found very fast, try to calculate a 
				// little more in that level
				gA.maxGoals = network.qualityVsSpeed * 20;
				int temp = gA.maxIterations;
				gA.maxIterations = optSteps - gA.iterations;
				gA.resume();
				gA.maxIterations = temp;
			}
			
			// reverse search
			RouteCalculator2 gR = new RouteCalculator2(
				network.getLevel(aLevel), profileIndex);
			gR.listener = null;
			if (heading >= 0) gR.blendFactor = heading;
			gR.forward = false;
			
			gR.computeLinkCosts(startR);
			gR.prepareReverseLinks(endR);
			gR.maxGoals = 20;
			if (!gR.findRoute()) return false;

			if (gR.iterations < optSteps) {
				// if a level was found very fast, try to calculate a 
				// little more in that level
				gR.maxGoals = 20 * network.qualityVsSpeed;
				int temp = gR.maxIterations;
				gR.maxIterations = optSteps - gR.iterations;
				gR.resume();
				gR.maxIterations = temp;
			}

			// estimate the remaining steps from both searches
			int remainingA = gA.approxRemainingSteps2();
			int remainingR = gR.approxRemainingSteps2();
			// Example: remainingA 40 and remainingR 100 give 140/4 + 40 = 75; at level 0 with
			// qualityVsSpeed below 8 this is shifted to 600.
			int approxSteps = (remainingA + remainingR) / 4 + Math.min(remainingA, remainingR);
			if (aLevel == 0 && network.qualityVsSpeed < 8) {
				approxSteps <<= 3;
			}
			
			// A finishing budget is set only for small estimates or qualityVsSpeed above 9; e.g.
			// radius 1000 and quality 5 give threshold 500, so 75 earns 1000*5/40 = 125. Slow
			// types then get radius/4, and a reverse search with closed nodes gets radius/2, which
			// is checked last and wins.
			int remainingMaxSteps = 0;
			if (approxSteps < (network.searchRadius 
				* network.qualityVsSpeed / 10) || network.qualityVsSpeed > 9) {
				remainingMaxSteps = network.searchRadius * 
					network.qualityVsSpeed / (network.qualityVsSpeed > 8 ? 10 : 40);
			}

			TransportationType tt = network.transportationTypes[profileIndex];
			
			if (tt.maxSpeed < 10) {
				remainingMaxSteps = network.searchRadius / 4;
			}
			
			if (gR.closedNodes.size() > 0) {
				remainingMaxSteps = network.searchRadius / 2;
			}
			
			if (remainingMaxSteps > 0) {
				// With maxGoals 0 the resumed search runs to a full route within the budget
				// instead of collecting more goals.
				gA.maxGoals = 0;
				gA.maxIterations = remainingMaxSteps;
				if (gA.resume()) {
					LOG.trace("Estimated steps: " + approxSteps 
						+ " actual steps: " + gA.iterations + " in level " + aLevel);
					gAis.add(gA);
					return true;
				} else {
					LOG.trace("Estimated steps: " + approxSteps 
						+ " actual steps more than: " + gA.iterations + " in level " + aLevel);
					if (gR.closedNodes.size() > 0) {
						LOG.warn("Complete calc reverse but no solution forward, reverse nsteps=" + gR.iterations + " forward nsteps=" + gA.iterations);
					}
				}
			}

			ArrayList<RouteCalculator2.LinkPosition> nextStartA = new ArrayList<RouteCalculator2.LinkPosition>();
			ArrayList<RouteCalculator2.LinkPosition> nextEndA = new ArrayList<RouteCalculator2.LinkPosition>();
			ArrayList<RouteCalculator2.LinkPosition> nextEndR = new ArrayList<RouteCalculator2.LinkPosition>();
			ArrayList<RouteCalculator2.LinkPosition> nextStartR = new ArrayList<RouteCalculator2.LinkPosition>();
			Link2 t = new Link2();
			Node b = new Node();
			// For each forward goal, the end it was reached through (forward key if marked, else
			// backward key) seeds the next forward search, and the other end becomes a target of
			// the next reverse search. Position is 0 or 10000 and the side flag follows the mark;
			// a position is reversed when its end is not open, and the goal's weight is carried as
			// its cost.
			for (int i = 0; i < gA.foundGoals.size(); i++) {
				Link2 a = gA.foundGoals.get(i);
				t.assign(a.network, a.index);
				
				boolean selectedA = t.isMarked();
				
				// start link for the forward search in the next level
				RouteCalculator2.LinkPosition startPointUp = new 
					RouteCalculator2.LinkPosition(0, selectedA ? 0 : 10000, selectedA ? 1 : 0, t.getWeight());
				
				// second candidate, end link for the reverse search in the next level
				RouteCalculator2.LinkPosition secondSta = new 
					RouteCalculator2.LinkPosition(0, !selectedA ? 0 : 10000, !selectedA ? 1 : 0, t.getWeight());

				if (selectedA) {
					t.traceForward(b);
					startPointUp.nodeId = t.getForwardKey();
					if (!t.isForwardOpen()) {
						startPointUp.reverse();
					}
				} else {
					t.traceReverse(b);
					startPointUp.nodeId = t.getBackwardKey();
					if (!t.isBackwardOpen()) {
						startPointUp.reverse();
					}
				}

				if (selectedA) {
					t.traceReverse(b);
					secondSta.nodeId = t.getBackwardKey();
					if (!t.isBackwardOpen()) {
						secondSta.reverse();
					}
				} else {
					t.traceForward(b);
					secondSta.nodeId = t.getForwardKey();
					if (!t.isForwardOpen()) {
						secondSta.reverse();
					}
				}
				
				nextStartA.add(startPointUp);
				nextEndR.add(secondSta);
			}
			
			// Reverse goals mirror this: the end reached becomes a target of the next forward
			// search, and the other end seeds the next reverse search.
			for (int i = 0; i < gR.foundGoals.size(); i++) {
				
				Link2 a = gR.foundGoals.get(i);
				t.assign(a.network, a.index);
				
				boolean selectedA = t.isMarked();

				RouteCalculator2.LinkPosition backPointUp = new 
					RouteCalculator2.LinkPosition(0, !selectedA ? 0 : 10000, !selectedA ? 1 : 0, t.getWeight());
			
				RouteCalculator2.LinkPosition secondBackUp = new 
					RouteCalculator2.LinkPosition(0, selectedA ? 0 : 10000, selectedA ? 1 : 0, t.getWeight());
				
				if (selectedA) {
					t.traceReverse(b);
					backPointUp.nodeId = t.getBackwardKey();
					if (!t.isBackwardOpen()) {
						backPointUp.reverse();
					}
				} else {
					t.traceForward(b);
					backPointUp.nodeId = t.getForwardKey();
					if (!t.isForwardOpen()) {
						backPointUp.reverse();
					}
				}
				
				if (selectedA) {
					t.traceForward(b);
					secondBackUp.nodeId = t.getForwardKey();
					if (!t.isForwardOpen()) {
						secondBackUp.reverse();
					}
				} else {
					t.traceReverse(b);
					secondBackUp.nodeId = t.getBackwardKey();
					if (!t.isBackwardOpen()) {
						secondBackUp.reverse();
					}
				}

				nextEndA.add(backPointUp);
				nextStartR.add(secondBackUp);

			}

			gAis.add(gA);
			gRis.add(gR);
			
			// Example: with searchRadius 1000 an estimate above 2000 raises end by one, allowing
			// another intermediate level unless the top level is reached first.
			if (approxSteps > network.searchRadius << 1) {
				end++;
			}
			
			startR = nextStartR;
			endR = nextEndR;
			endA = nextEndA;
			startA = nextStartA;
			aLevel++;
		}
		
		// The level where the loop stopped runs only a forward search, with no goal cap or budget
		// change, and it must report closed nodes.
		RouteCalculator2 gA = new RouteCalculator2(
			network.getLevel(aLevel), profileIndex);
		gA.listener = null;
		if (heading >= 0) gA.blendFactor = heading;

		gA.computeLinkCosts(startA);
		
		gA.prepareReverseLinks(endA);

		if (!gA.findRoute()) return false; // must find a route searching all of it
		if (gA.closedNodes.size() > 0) {
			gAis.add(gA);
		} else {
			throw new Exception("Internal, no returned route");
		}

		return true;
	}
	

	/**
	 * Builds the schemas once; routeLinkClass guards repeat calls. writePart fills RouteLink
	 * columns 0–5 in this field order, columns 6 and 7 with name offsets and characters, and 8–10
	 * with point counts and coordinates; writeRoute fills RouteIndex columns 0–6 in this order, so
	 * reordering fields changes the output.
	 */
	private void defineClasses() {
		if (routeLinkClass != null) {
			return;
		}
		
		ClassObjectHelper point;

		point = ClassObjectHelper.create("Point", 50);
		ClassObjectHelper.addShortField(point, "x", (short)0);
		ClassObjectHelper.addShortField(point, "y", (short)0);
		
		ClassObjectHelper coords;
		coords = ClassObjectHelper.create("PointArray", 51);
		ClassObjectHelper.addShortField(coords, "index", (short)13);
		
		ClassObjectHelper.addRefField(coords, "values", point);
		
		routeLinkClass = ClassObjectHelper.create("RouteLink", 52);
		ClassObjectHelper.addShortField(routeLinkClass, "length", (short)0);
		ClassObjectHelper.addShortField(routeLinkClass, "time", (short)0);
		ClassObjectHelper.addShortField(routeLinkClass, "seqno", (short)2);

		ClassObjectHelper.addShortField(routeLinkClass, "type", (short)2);
		ClassObjectHelper.addShortField(routeLinkClass, "startDir", (short)2);
		
		ClassObjectHelper.addShortField(routeLinkClass, "endDir", (short)2);
		ClassObjectHelper.addTypedField(routeLinkClass, "name", "string");
		ClassObjectHelper.addRefField(routeLinkClass, "points", coords);

		routeIndexClass = ClassObjectHelper.create("RouteIndex", 53);

		ClassObjectHelper.addShortField(routeIndexClass, "xmin", (short)0);
		ClassObjectHelper.addShortField(routeIndexClass, "ymin", (short)0);
		ClassObjectHelper.addShortField(routeIndexClass, "xmax", (short)0);
		ClassObjectHelper.addShortField(routeIndexClass, "ymax", (short)0);
		
		ClassObjectHelper.addShortField(routeIndexClass, "level", (short)2);
		ClassObjectHelper.addShortField(routeIndexClass, "acclen", (short)0);
		ClassObjectHelper.addShortField(routeIndexClass, "acctime", (short)0);
	}
	
	/**
	 * Writes one row per group plus the summary row. Row i covers pieces from the previous break
	 * (0 for the last row) up to partBreaks[n-1-i]; e.g. [2, 3] gives row 0 as pieces 2–3 and row
	 * 1 as pieces 0–2. Each group's box is seeded from the first via point of its first piece, so
	 * that piece needs at least one point.
	 */
	private void writeRoute(OutputStream out) throws IOException {
		// define route index class

		defineClasses();
		
		WritableClassTable ct = new WritableClassTable(routeIndexClass);
		
		ct.setCountAll(partBreaks.size() + (hasSummaryPart ? 1 : 0));
		
		// bounding box of the current part and of the whole route
		int[] partMin = new int[2];
		int[] partMax = new int[2];
		int[] routeMin = new int[2];
		int[] routeMax = new int[2];
        
		int accLength = 0;
        int accTime = 0;
        for (int i = 0; i < partBreaks.size(); i++) {
            int startB = i == partBreaks.size() - 1 ? 0 : partBreaks.get(partBreaks.size() - 2 - i);
            int endB = partBreaks.get(partBreaks.size() - 1 - i);
        	ReversibleRoute rr = routeParts.get(startB);
        	partMin[0] = rr.viaPoints.getX(0);
        	partMin[1] = rr.viaPoints.getY(0);
        	partMax[0] = rr.viaPoints.getX(0);
        	partMax[1] = rr.viaPoints.getY(0);
            for (int j = startB; j < endB; j++) {
                rr = routeParts.get(j);
                for (int p = 0; p < rr.viaPoints.size(); p++) {
                	int x = rr.viaPoints.getX(p);
                	int y = rr.viaPoints.getY(p);
                	if (x < partMin[0]) partMin[0] = x;
                	if (x > partMax[0]) partMax[0] = x;
                	if (y < partMin[1]) partMin[1] = y;
                	if (y > partMax[1]) partMax[1] = y;
                }
                // Length and time keep accumulating across rows, so each row holds running totals
                // and the final values match the summary row.
                accLength += rr.originY;
                accTime += rr.originX;
            }
			((int[]) ct.values[0])[i] = partMin[0];
			((int[]) ct.values[1])[i] = partMin[1];
			((int[]) ct.values[2])[i] = partMax[0];
			((int[]) ct.values[3])[i] = partMax[1];
			((short[]) ct.values[4])[i] = (short) (0);
			((int[]) ct.values[5])[i] = accLength;
			((int[]) ct.values[6])[i] = accTime;
			
			if (i == 0) {
				routeMin[0] = partMin[0];
				routeMin[1] = partMin[1];
				routeMax[0] = partMax[0];
				routeMax[1] = partMax[1];
			} else {
				routeMin[0] = Math.min(routeMin[0], partMin[0]);
				routeMin[1] = Math.min(routeMin[1], partMin[1]);
				routeMax[0] = Math.max(routeMax[0], partMax[0]);
				routeMax[1] = Math.max(routeMax[1], partMax[1]);
			}
		}

		if (hasSummaryPart) {
			((int[]) ct.values[0])[partBreaks.size()] = routeMin[0];
			((int[]) ct.values[1])[partBreaks.size()] = routeMin[1];
			((int[]) ct.values[2])[partBreaks.size()] = routeMax[0];
			((int[]) ct.values[3])[partBreaks.size()] = routeMax[1];
			((short[]) ct.values[4])[partBreaks.size()] = (short)1;
			((int[]) ct.values[5])[partBreaks.size()] = accLength;
			((int[]) ct.values[6])[partBreaks.size()] = accTime;
		}
		
		// Totals of the written route are kept for callers after save.
		totalTime = accTime;
		totalLength = accLength;
		writeData(ct, out);
	}
	
	/**
	 * Builds the path as canonical directory, separator, link id and a two-character suffix: the
	 * index padded to two digits, or "II" for -1; link 42 with index 3 gives "4203". Indexes of
	 * 100 or more throw an Error.
	 */
	private static String partFileName(File target, int index, long link) throws IOException {
		String s;
		if (index == -1 )s = "II"; else s = Integer.toString(index);

    	if (s.length() == 1) s= "0" + s; else if (s.length() > 2) {
    		throw new Error("Too many parts in route");
    	}
    	
    	return target.getCanonicalPath() + File.separator + Long.toString(link) + s;		
	}
	
	public final void save(File target, long link) throws IOException, RaveException {
		
        for (ReversibleRoute rr : routeParts) {
        	// rr.flags selects the level, and min(flags, 1) is the geometry type required for that
        	// level.
        	RouteGraphTiles level = network.getLevel(rr.flags);
        	int minRequiredType = Math.min(rr.flags, 1);
    	
        	// clip the geometry down to the type the level requires
        	if (rr.type != minRequiredType) {

        		// Pieces above the required type load each segment's Link object, collect its
        		// geometry into t and append the points to viaPoints.
        		if (rr.type > minRequiredType) {
        			short linkClassId = level.dataset.classObjectByName("Link").getId();
        			PointArray t = new PointArray();
        			int[] xy = new int[2];
        			for (int i = 0; i < rr.segmentIds.getSize(); i++) {
        				long key = rr.segmentIds.get(i);
        				level.collectGeometry(
        					RouteGraphTiles.getObjectWithRetry(level.dataset, linkClassId, key, level.database),
        					rr.flags, minRequiredType, t);
        				byte seg = rr.directions.getByte(i);
        				// Clipping applies only at the open end: the first segment of a backward
        				// piece or the last segment of a forward piece, when limit is below 10000.
        				if (rr.limit < 10000 && ((i == 0 && !rr.forward) || (i == rr.segmentIds.getSize()-1 && rr.forward))) {
        					boolean reverse = !rr.forward;
        					PointFunctions.clipLineRelative(t, rr.limit, reverse, seg == 1, rr.viaPoints);
        				} else {
        					// Every segment but the last omits its final point in traversal order;
        					// direction byte 1 walks the points in stored order, other values walk
        					// them backward.
        					boolean inclLastPoint = i == rr.segmentIds.getSize()-1 ? false : true;

        					if (seg == 1) {

        						for (int j = 0; j < t.size() - (inclLastPoint ? 1 : 0); j++) {
        							t.get(j, xy);
        							rr.viaPoints.add(xy);
        						}
        					} else {
        						for (int j = t.size()-1; j >= (inclLastPoint ? 1 : 0); j--) {
        							t.get(j, xy);
        							rr.viaPoints.add(xy);
        						}
        					}
        				}					
					}
        		}
        		rr.type = (byte)minRequiredType;
        	}
        }
        
		ReversibleRoute currentPart = null, nextPart = null;
		nextPart = routeParts.get(0);
		// Each piece gets directions from its neighbours; the first has a null previous and the
		// last a null next. routeParts must not be empty, because get(0) runs first.
		for (int i = 0; i < routeParts.size(); i++) {
			ReversibleRoute previous = currentPart;
			currentPart = nextPart;
			nextPart = i == routeParts.size() - 1 ? null : routeParts.get(i + 1);
			network.getLevel(0).computeDirections(currentPart, nextPart, previous);
		}
        
        // write the route parts
        for (int i = 0; i < partBreaks.size(); i++) {
        	// File i holds the same group as index row i, since writePart and writeRoute both
        	// count breaks from the back.
        	savePart(partFileName(target, i, link), i);
        }
        
        // write the route index
        String targetName = partFileName(target, -1, link);
        FileOutputStream fout = null;
        try {
        	fout = new FileOutputStream(targetName);
			writeRoute(fout);
        } finally {
        	if (fout != null) {
        		fout.close();
        	}
        }

        // Simplification changes viaPoints in place, so the full-detail files must be written
        // before it, and directions are recomputed on the reduced points.
        if (partBreaks.size() > 0) {

	        for (ReversibleRoute rr : routeParts) {
	        	RouteGraphTiles level = network.getLevel(rr.flags);
	        	RouteGraphTiles.simplifyLine(rr.viaPoints, level.settings.maxLowResError);
	        }
	        
			currentPart = null; nextPart = null;
			nextPart = routeParts.get(0);
			for (int i = 0; i < routeParts.size(); i++) {
				ReversibleRoute previous = currentPart;
				currentPart = nextPart;
				nextPart = i == routeParts.size() - 1 ? null : routeParts.get(i + 1);
				network.getLevel(0).computeDirections(currentPart, nextPart, previous);
			}
			
			// write the whole simplified route as the last part
			savePart(partFileName(target, partBreaks.size(), link), partBreaks.size());
			
        }

	}
	
	/**
	 * Closes the stream even when writing fails.
	 */
	private void savePart(String targetName, int partIndex) throws IOException {
		FileOutputStream fout = null;
        try {
        	fout = new FileOutputStream(targetName);
        	writePart(partIndex, fout);
        } finally {
        	if (fout != null) {
        		fout.close();
        	}
        }
	}
	
	/**
	 * partIndex equal to the break count means the whole route, from piece 0 to the end. Otherwise
	 * the group is counted from the back; with [2, 3], index 0 covers pieces 2–3 and index 1
	 * covers 0–2. Name and point counts are summed first so the column arrays are sized before
	 * they are filled.
	 */
	private void writePart(int partIndex, OutputStream out)
		throws IOException {

		defineClasses();
		WritableClassTable ct = new WritableClassTable(routeLinkClass);

		int partIndex2 = partBreaks.size() - partIndex - 1;
		int startPart = 0;
		int endPart = routeParts.size();
		if (partIndex < partBreaks.size()) {
			startPart = partIndex2 == 0 ? 0 : partBreaks.get(partIndex2 - 1);
			endPart = partBreaks.get(partIndex2);
		}
		int viaPointCount = 0, nameCharCount = 0;
		for (int ii = endPart-1; ii >= startPart; ii--) {
			ReversibleRoute rr = routeParts.get(ii);
			viaPointCount += rr.viaPoints.size();
			nameCharCount += rr.name.length();
		}
		ct.setCountAll(endPart-startPart);
		ct.setCount(7, nameCharCount);
		ct.setCount(9, viaPointCount);
		ct.setCount(10, viaPointCount);
		
		int pc = 0;
		int nameOffset = 0;
		
		for (int i = 0; i < endPart-startPart; i++)
		{
			// Rows are written from endPart-1 down to startPart, reversing routeParts order within
			// the group.
			ReversibleRoute rr = routeParts.get(endPart-1-i);

			((int[]) ct.values[0])[i] = rr.originY;
			((int[]) ct.values[1])[i] = rr.originX;
			((short[]) ct.values[2])[i] = (short) (0);
			((short[]) ct.values[3])[i] = (short) (rr.mask);
			((short[]) ct.values[4])[i] = rr.heading;
			((short[]) ct.values[5])[i] = rr.backHeading;
			
			char[] strbuffer = (char[])ct.values[7];
			for (int j = 0; j < rr.name.length(); j++) {
				strbuffer[nameOffset++] = rr.name.charAt(j);
			}
			
			((int[]) ct.values[6])[i] = nameOffset;
			int[] pointsx = (int[])ct.values[9];
			int[] pointsy = (int[])ct.values[10];
			for (int j = 0; j < rr.viaPoints.size(); j++) {
				pointsx[pc] = rr.viaPoints.getX(j);
				pointsy[pc++] = rr.viaPoints.getY(j);
			}
			((int[]) ct.values[8])[i] = pc;
		}
		
		writeData(ct, out);
	}
	
	/**
	 * TableCompressor encodes the table through the IntEncoder's bit writer, and finish returns
	 * the packed ints, each written as four big-endian bytes.
	 */
	private static void writeData(WritableClassTable ct, OutputStream out) throws IOException {
		IntArray dst;
		IntEncoder encoder = new IntEncoder();
        TableCompressor.getInstance().encode(ct, encoder);
        dst = encoder.bitWriter.finish();
		
		int position = dst.size();
		
	    DataOutputStream dos = null;
		try {
			dos = new DataOutputStream(out);
			
			for (int ii = 0; ii < position; ii++) {				
				dos.writeInt(dst.get(ii));
			}			
		} finally {
	        if (dos != null) {
		        // Closing the DataOutputStream also closes the stream passed in, so callers cannot
		        // write to it afterwards.
		        dos.close();
	        }
		}
	}
}
